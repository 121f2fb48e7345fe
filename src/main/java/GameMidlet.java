/*
 * Acts as the MIDlet entry point and as a set of static helpers shared by the screens. The
 * constructor reads the saved sound setting, takes the Display and builds the GameCanvas; the
 * lifecycle methods then show that canvas and forward to it. The static helpers draw tiles, framed
 * panels and shadowed text while restoring the caller's colour or clip, and they produce bounded
 * random numbers. They also keep two record stores: a single record holding the sound switch, and
 * a high-score table of at most ten "name&score" records in descending order.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    public GameMidlet()
    {
        // Read before the canvas is built, so the static soundOn flag is already set when the
        // canvas is constructed.
        soundOn = isSoundOn();
        display = Display.getDisplay(this);
        
        game = new GameCanvas(this);
        // getAppProperty returns null when the application descriptor has no ChannelID entry.
        ChannelConfig.channelId = this.getAppProperty("ChannelID");
    }
    
    public final void startApp()
    {
        display.setCurrent(game);
        GameCanvas.syncState();
    }
    
    public final void pauseApp()
    {
        GameCanvas.syncState();
    }
    
    public final void destroyApp(boolean unconditional)
    {
        // Any exception from shutdown is swallowed so it does not escape destroyApp.
        try {
            game.shutdown();
        }
        catch(Exception ex)
        {}
    }
    
    // Returns the given image if already loaded, otherwise loads it (null on failure).
    public static Image loadImage(Image image, String path)
    {

        if (image != null) { return image; }
        
        try {
            image = Image.createImage(path);
        } catch (Exception ex) {
        }

        return image;
    }
    
    // Draws one tile of a tile set laid out row by row.
    public static void drawTiledImage(Graphics g, Image tileSet, int x, int y,
        int blockWidth, int blockHeight, int index)
    {
        // Tiles are indexed left to right, then top to bottom. With a 64-pixel-wide set and
        // 16-pixel tiles there are 4 per row, so index 6 is column 2, row 1, and the whole image
        // is drawn shifted by -32, -16 so that only that tile shows inside the clip. A set
        // narrower than one tile gives 0 per row, and the modulo then throws ArithmeticException.
        int tilesPerRow = tileSet.getWidth() / blockWidth;
        
        int originalClipX = g.getClipX();
        int originalClipY = g.getClipY();
        int originalClipWidth = g.getClipWidth();
        int originalClipHeight = g.getClipHeight();
        
        g.setClip(x, y, blockWidth, blockHeight);
        
        g.drawImage(tileSet,
            x - (index % tilesPerRow) * blockWidth,
            y - (index / tilesPerRow) * blockHeight,
            0);
        
        // The caller's clip is restored afterwards.
        g.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
    }
    
    public static int nextRandom(Random random, int upperBound)
    {
        int clippedRandom = -1;
        
        if (random != null)
        {
            // Clearing the sign bit makes the value non-negative before the modulo, so the result
            // lies in 0 to upperBound-1. For example, nextInt() of -7 masks to 2147483641, and %
            // 10 gives 1. A null generator yields -1, and an upperBound of 0 throws
            // ArithmeticException.
            clippedRandom = (random.nextInt() & 0x7FFFFFFF) % upperBound;
        }
        
        return clippedRandom;
    }
    
    /**
     * Layers four shapes: an outer rounded rectangle in a fixed colour, borderColor inset by 2
     * pixels, a square-cornered fill in fillColor over that inset, and two outlines in a second
     * fixed colour. The caller's colour is restored at the end.
     */
    public static void drawPanel(Graphics g, int x, int y, int width,
        int height, int borderColor, int fillColor)
    {
        int originalColor = g.getColor();
        
        g.setColor(189 << 16 | 234 << 8 | 238);
        g.fillRoundRect(x, y, width, height, 8, 8);
        
        g.setColor(borderColor);
        g.fillRoundRect(x + 2, y + 2, width - 4, height - 4, 8, 8);
        
        g.setColor(fillColor);
        // The fill is one pixel narrower and shorter than the inset rounded rectangle, so its
        // right and bottom edges still show borderColor.
        g.fillRect(x + 2, y + 2, width - 5, height - 5);
        
        g.setColor(49 << 16 | 87 << 8 | 225);
        g.drawRoundRect(x, y, width, height, 8, 8);
        g.drawRoundRect(x + 2, y + 2, width - 4, height - 4, 8, 8);
        
        g.setColor(originalColor);
    }
    
    // Draws the text with a white copy offset one pixel up and left.
    public static void drawShadowText(Graphics g, String content, int color,
        int x, int y)
    {
        int originalColor = g.getColor();
        
        g.setColor(255 << 16 | 255 << 8 | 255);
        
        // MIDP treats anchor 0 as TOP|LEFT, so x and y are the text's top-left corner.
        g.drawString(content, x - 1, y - 1, 0);
        g.setColor(color);
        g.drawString(content, x, y, 0);
        g.setColor(originalColor);
    }
    
    /**
     * Works like drawShadowText but takes the caller's anchor, so the white copy is placed by the
     * same anchor rule one pixel up and to the left.
     */
    public static void drawShadowTextAnchored(Graphics g, String content, int color,
        int x, int y, int anchor)
    {
        int originalColor = g.getColor();
        
        g.setColor(255 << 16 | 255 << 8 | 255);

        g.drawString(content, x - 1, y - 1, anchor);
        g.setColor(color);
        g.drawString(content, x, y, anchor);
        g.setColor(originalColor);
    }

    /**
     * An empty store means sound has never been saved, so the default is on; otherwise only a
     * stored "0" turns it off.
     */
    public static boolean isSoundOn()
    {
        DataStore store = new DataStore("SOUND");
        
        if (store.size() == 0)
        {
            store.close();
            return true;
        }
        
        String recordData = store.getRecord(0);
        
        store.close();
        
        return !recordData.equals("0");
    }
    
    public static void setSoundOn(boolean value)
    {
        String recordData = value ? "1" : "0";
        
        DataStore store = new DataStore("SOUND");
        // Overwriting record 0 once it exists keeps this store at a single record, which isSoundOn
        // reads back.
        if (store.size() == 0)
        {
            store.addRecord(recordData);
        }
        else
        {
            store.setRecord(recordData, 0);
        }
        
        store.close();
    }
    
    // Records are "name&score", sorted by score from highest; at most 10 are kept.
    public static void saveScore(String name, long score)
    {
        String scoreRecord = name + "&" + score;
        DataStore store = new DataStore("SCORE");
        
        int recordCount = store.size();
        
        if (recordCount <= 0)
        {
            store.addRecord(scoreRecord);
        }
        else
        {
            String recordData = null;
            String storedName = "";
            long currentScore = 0;
            
            long newScore = score;
            String newName = name;
            
            int index = 0;
            int separator = 0;
            
            int record = 0;
            
            // Worked example with stored scores 90 and 50 and a new 70: record 0 is kept, record 1
            // is overwritten with the new entry, and "name&50" is carried. Since record 1 was the
            // last of fewer than 10 records, the carried entry is appended, giving 90, 70, 50. A
            // new 40 displaces nothing and is appended last. With 10 records stored, whatever is
            // carried past the last one is dropped.
            for (record = 0; record < recordCount; ++record)
            {
                // Only the first 10 records are scanned, even if the store holds more.
                if (record > 9) { break; }
                
                recordData = store.getRecord(record);
                
                index = 0;
                storedName = "";
                
                while (true)
                {
                    // Scans for the last "&". storedName ends up as the text between the last two
                    // separators, or from the start of the record, and index points just past the
                    // last separator, where the score digits begin.
                    separator = recordData.indexOf("&", index);
                    
                    if (separator != -1)
                    {
                        storedName = recordData.substring(index, separator);
                        index = separator + 1;
                    }
                    else
                    {
                        break;
                    }
                }
                
                currentScore =
                    Integer.parseInt(recordData.substring(index, recordData.length()));
                
                // Insert here and carry the displaced entry further down.
                if (newScore > currentScore)
                {
                    store.setRecord(scoreRecord, record);
                    
                    scoreRecord = storedName + "&" + currentScore;
                    newName = storedName;
                    newScore = currentScore;
                }
                
                // Appends only after the last existing record, and only while fewer than 10 are
                // stored. newName and newScore hold either the original entry or the last
                // displaced one.
                if (record == recordCount - 1 && recordCount < 10)
                {
                    store.addRecord(newName + "&" + newScore);
                }
            }
        }
        
        store.close();
    }
    
    public static boolean isHighScore(long score)
    {
        DataStore store = new DataStore("SCORE");
        
        int recordCount = store.size();
        
        // A table with fewer than 10 entries accepts any score.
        if (recordCount < 10)
        {
            store.close();
            return true;
        }
        
        // The last record holds the lowest score.
        String recordData = store.getRecord(store.size() - 1);
        long currentScore = 0;
        
        int index = 0;
        int separator = 0;
        
        while (true)
        {
            separator = recordData.indexOf("&", index);
            
            if (separator != -1)
            {
                index = separator + 1;
            }
            else
            {
                break;
            }
        }
        
        currentScore =
            Integer.parseInt(recordData.substring(index, recordData.length()));
        
        // The comparison is strict, so a score equal to the lowest stored one does not qualify.
        if (score > currentScore)
        {
            store.close();
            return true;
        }
        else
        {
            store.close();
            return false;
        }
    }
    
    public GameCanvas game;
    /**
     * Cached copy of the SOUND record, updated by OptionsForm whenever the setting is confirmed.
     */
    public static boolean soundOn;
    public Display display;
}
