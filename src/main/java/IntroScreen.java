/*
 * Plays one of two scrolling text scenes, chosen by the canvas's currentScene: 7 is the story
 * intro and 8 the closing congratulations. load fetches the scene's picture and resets the scroll,
 * update advances yPos by one each frame, and paint draws the lines rising from y 190, dropping
 * those that pass y 70. paint marks the end by setting yPos to -1. The next update sees that flag
 * and sets nextScene: 0 after the intro, and after the congratulations either 6 for a qualifying
 * high score or 1 otherwise. A single shared instance is created by getInstance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroScreen implements Scene {
    private IntroScreen(GameCanvas game)
    {
        this.game = game;
        yPos = 0;
    }
    
    /**
     * Returns the single shared instance; the GameCanvas passed on later calls is ignored.
     */
    public static IntroScreen getInstance(GameCanvas game)
    {
        if (instance == null)
        {
            instance = new IntroScreen(game);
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

    // Scene 7 shows the intro, scene 8 the congratulations text.
    public final void release()
    {
        switch (game.currentScene) {
            case 7:
                releaseIntro();
                break;
            case 8:
                releaseCongrats();
                break;
        }
    }

    private void releaseCongrats()
    {
        congratsImg = null;
    }

    private void releaseIntro()
    {
        introImg = null;
        
        System.gc();
    }

    public final void load()
    {
        switch (game.currentScene)
        {
            case 7:
                loadIntro();
                break;
            case 8:
                loadCongrats();
                break;
        }
    }

    private void loadCongrats()
    {
        congratsImg = GameMidlet.loadImage(congratsImg, "/congratuation");
        
        yPos = 0;
    }

    private void loadIntro()
    {
        introImg = GameMidlet.loadImage(introImg, "/gameintro");
        
        yPos = 0;
    }

    public final void update()
    {
        switch (game.currentScene)
        {
            case 7:
                updateIntro();
                break;
            case 8:
                updateCongrats();
                break;
        }
    }

    private void updateCongrats()
    {
        // -1 marks that the text has finished scrolling.
        if (yPos != 0xFFFFFFFF)
        {
            ++yPos;
        }
        else
        {
            // A qualifying score goes to scene 6, where OptionsForm asks for a name; any other
            // score goes to scene 1.
            if (GameMidlet.isHighScore(game.score))
            {
                game.nextScene = 6;
            }
            else
            {
                game.nextScene = 1;
            }
        }
    }

    private void updateIntro()
    {
        if (yPos != 0xFFFFFFFF)
        {
            ++yPos;
        }
        else
        {
            game.nextScene = 0;
        }
    }

    public final void paint(Graphics g)
    {
        switch (game.currentScene)
        {
            case 7:
                paintIntro(g);
                break;
            case 8:
                paintCongrats(g);
                break;
        }
    }

    private void paintCongrats(Graphics g)
    {
        try
        {
            // Any exception, such as drawImage on an image left null by a failed load, ends this
            // frame's drawing early and is swallowed by the catch.
            int originalColor = g.getColor();
            
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(congratsImg, 0, 10, 0);
            
            g.setColor(255, 255, 255);
            
            // Line i sits at 190 - yPos + 20*i. With 10 lines, the last starts at 370 - yPos and
            // drops above 70 once yPos passes 300, which is when the finished flag is set.
            int y = 190 - yPos;
            
            for (int i = 0; i < congratsText.length; ++i)
            {
                // Lines scrolled above the top are skipped.
                if (y < 70)
                {
                    y += 20;
                    
                    if (i == congratsText.length - 1)
                    {
                        yPos = 0xFFFFFFFF;
                        
                        break;
                    }
                }
                else
                {
                    g.drawString(congratsText[i], 58, y, 0);
                    
                    y += 20;
                    
                    // Drawing stops once the next line would start below y 290.
                    if (y > 290) { break; }
                }
            }
            
            // Resets the clip to the full 240 by 320 screen that these fills assume.
            g.setClip(0, 0, 240, 320);
            g.setColor(originalColor);
        }
        catch(Exception ex)
        {}
    }

    private void paintIntro(Graphics g)
    {
        try
        {
            int originalColor = g.getColor();
            
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(introImg, 0, 10, 0);
            
            g.setColor(255, 255, 255);
            
            // With 29 intro lines, the last starts at 750 - yPos, so it drops above 70 and ends
            // the scroll once yPos reaches 681.
            int y = 190 - yPos;
            
            for (int i = 0; i < introText.length; ++i)
            {
                if (y < 70)
                {
                    y += 20;
                    
                    if (i == introText.length - 1)
                    {
                        yPos = 0xFFFFFFFF;
                        
                        break;
                    }
                }
                else
                {
                    g.drawString(introText[i], 58, y, 0);
                    
                    y += 20;
                    
                    if (y > 290) { break; }
                }
            }
            
            g.setClip(0, 0, 240, 320);
            g.setColor(originalColor);
        }
        catch(Exception ex)
        {}
    }

    /**
     * Any key skips the intro straight to scene 0. In the congratulations it only ends the scroll,
     * so the high-score check in updateCongrats still runs.
     */
    public final void keyPressed(int keyCode)
    {
        switch (game.currentScene)
        {
            case 7:
                skipIntro();
                break;
            case 8:
                stopScroll();
                break;
        }
    }

    private void stopScroll()
    {
        yPos = 0xFFFFFFFF;
    }

    private void skipIntro()
    {
        game.nextScene = 0;
    }
    
    public GameCanvas game;
    
    public static IntroScreen instance = null;
    
    public int yPos;
    
    /**
     * Story text already broken into lines of at most eight characters, since drawString does not
     * wrap.
     */
    private String[] introText =
    {
        "未来的地球因人口",
        "密度过大，环境严",
        "重污染，人类被迫",
        "进行了一次大规模",
        "的星际移民。最后",
        "在一个与地球类似",
        "的行星上定居下来",
        "。同时为了防止星",
        "际殖民生物的骚扰",
        "，组建了一支由基",
        "因重组后的最强战",
        "士组成的特种部队",
        "。在一次抵御星际",
        "殖民生物的侵略中",
        "，人类损失惨重，",
        "派出的特种部队也",
        "伤亡殆尽。人类最",
        "高指挥部下达最后",
        "指令，集结剩下的",
        "兵力，掩护特种部",
        "队冲入敌军深处，",
        "击杀其首脑，与敌",
        "人做最后一战，任",
        "务代号：光晕。但",
        "最终冲入敌军深处",
        "时，只剩下一名战",
        "士，他能否完成任",
        "务？能否拯救人类",
        "？战斗由此开始…",
    };

    private String[] congratsText =
    {
        "最终，仅存一名的",
        "特种部队战士突破",
        "敌人的重重包围，",
        "进入星际殖民生物",
        "的指挥中心，成功",
        "的击杀了起首脑，",
        "彻底粉碎了敌人的",
        "侵略计划。此次任",
        "务代号：光晕",
        "圆满完成！",
    };

    public Image introImg;
    public Image congratsImg;
}
