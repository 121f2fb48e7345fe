/*
 * Shows the startup logo scene through a single shared instance. load fetches the two images and
 * starts a wipe, which sets phase to 3 and picks one of three black bar patterns at random. paint
 * draws according to phase, and update asks the canvas for scene 1 on its first call. The bar
 * sizes scale with wipeProgress.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoScreen implements Scene {
    private LogoScreen(GameCanvas game)
    {
        random = new Random();
        
        phase = -1;
        wipeProgress = 0;
        
        this.game = game;
    }
    
    /**
     * Returns the single shared instance; later calls ignore their argument.
     */
    public static LogoScreen getInstance(GameCanvas game)
    {
        if (instance == null)
        {
            instance = new LogoScreen(game);
        }
        
        return instance;
    }
    
    public final void onShow()
    {
        
    }
    
    public final void onHide()
    {

    }
    
    public final void onDestroy()
    {
        
    }

    /**
     * Only logoImage is dropped. titleImage stays loaded, so a later load returns it without
     * reading the file again.
     */
    public final void release()
    {
        logoImage = null;
        System.gc();
    }

    public final void load()
    {
        // logoImage is static, so once loaded it is shared across instances until release clears
        // it.
        logoImage = GameMidlet.loadImage(logoImage, "/logo3.png");
        titleImage = GameMidlet.loadImage(titleImage, "/logo1.png");
        
        startWipe(0);
    }

    public final void update()
    {
        game.nextScene = 1;
    }
    
    public final void paint(Graphics g)
    {
        switch (phase)
        {
            case 0:
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, 240, 320);
                
                // Centres the image by halving the margin: a 100-pixel-wide image on the 240-pixel
                // screen gets x = 140 >> 1 = 70.
                g.drawImage(titleImage,
                    (240 - titleImage.getWidth()) >> 1,
                    (320 - titleImage.getHeight()) >> 1,
                    0);
                break;
                
            case 1:
                {
                    int originalColor = g.getColor();
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 0, 240, 320);
                    g.setColor(originalColor);
                }
                break;
                
            case 2:
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, 240, 320);
                
                g.drawImage(logoImage,
                    (240 - logoImage.getWidth()) >> 1,
                    (320 - logoImage.getHeight()) >> 1,
                    0);
                break;
                
            case 3:
                paintWipe(g);
                break;
        }
    }

    public final void keyPressed(int keyCode)
    {

        // Keys are ignored while a wipe runs; only phase 2 reacts, by moving to scene 1.
        if (phase == 3) { return; }

        switch (phase)
        {
            case 0:
                break;
            case 2:
                game.nextScene = 1;
                break;
        }
    }

    private void paintWipe(Graphics g)
    {
        switch (wipeStyle)
        {
            case 0:
                paintVerticalBars(g);
                break;
            case 1:
                paintHorizontalBars(g);
                break;
            case 2:
                paintOpeningBars(g);
                break;
        }
    }

    private void paintVerticalBars(Graphics g)
    {
        int originalColor = g.getColor();
        
        g.setColor(0, 0, 0);
        
        // 19 bars start every 14 pixels, spanning the 240-pixel width. Each bar is 2*wipeProgress
        // wide, so the bars join into solid black at wipeProgress 7.
        for (int i = 0; i < 19; ++i)
        {
            g.fillRect(i * 14, 0, wipeProgress * 2, 320);
        }
        
        g.setColor(originalColor);
    }

    private void paintHorizontalBars(Graphics g)
    {
        int originalColor = g.getColor();
        
        g.setColor(0, 0, 0);
        
        // 22 bars every 15 pixels cover the 320-pixel height; their 2*wipeProgress height closes
        // the gaps from wipeProgress 8 on.
        for (int i = 0; i < 22; ++i)
        {
            g.fillRect(0, i * 15, 240, wipeProgress * 2);
        }
        
        g.setColor(originalColor);
    }

    private void paintOpeningBars(Graphics g)
    {
        int originalColor = g.getColor();
        
        g.setColor(0, 0, 0);
        
        // Two bars grow in from the left and right edges by 25 pixels per step and meet at
        // wipeProgress 5, when each is 125 wide.
        g.fillRect(0, 0, wipeProgress * 25, 320);
        g.fillRect(240 - wipeProgress * 25, 0, wipeProgress * 25, 320);
        
        g.setColor(originalColor);
    }

    private void startWipe(int nextPhase)
    {
        wipeProgress = 0;
        
        // nextRandom(random, 3) gives 0 to 2, matching the three cases in paintWipe.
        wipeStyle = (byte)GameMidlet.nextRandom(random, 3);
        
        phase = 3;
    }
    
    public GameCanvas game;
    
    public static LogoScreen instance = null;

    public byte phase;
    public byte wipeStyle;
    public byte wipeProgress;
    public Random random;
    
    public static Image logoImage;
    public Image titleImage;
}
