import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas. Its thread runs the game loop: it changes scene whenever a scene sets
 * nextScene, updates the current scene and repaints it. Paint and keys go to the current scene.
 * It starts on the logo, which has no number. Scene numbers: 0 play, 1 main menu, 3 scores, 4
 * sound, 5 help and about, 6 high score name entry (OptionsForm's form), 7 intro, 8 ending.
 */
public class GameCanvas extends Canvas implements Runnable {
    public GameCanvas(GameMidlet midlet)
    {
        this.midlet = midlet;
        instance = this;
        
        setFullScreenMode(true);
        font = Font.getDefaultFont();
        MusicPlayer.loadMusic();
        
        new Thread(this).start();
    }
    
    public void run()
    {
        scene = LogoScreen.getInstance(this);
        scene.load();
        scene.onShow();
        
        while (running)
        {
            long frameStart = System.currentTimeMillis();
            
            if (nextScene != currentScene)
            {
                changeScene(nextScene);
            }
            
            if (scene != null)
            {
                scene.update();
            }
            
            followSound();
            repaint();
            serviceRepaints();
            
            long rest = FRAME_TIME - (System.currentTimeMillis() - frameStart);
            
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException ex) {
            }
        }
    }
    
    // The old scene is hidden and released while currentScene still names it, since scenes that
    // serve several numbers choose what to release by it.
    private void changeScene(int target)
    {
        if (scene != null)
        {
            scene.onHide();
            scene.release();
        }
        
        currentScene = target;
        
        switch (target)
        {
            case 0:
                scene = GameScreen.getInstance(this);
                break;
            case 1:
                scene = MainMenuScreen.getInstance(this);
                break;
            case 6:
                // The name entry is an LCDUI form. It makes the canvas current again itself.
                scene = null;
                OptionsForm.getInstance(this).show();
                midlet.display.setCurrent(OptionsForm.instance.form);
                return;
            case 7:
            case 8:
                scene = IntroScreen.getInstance(this);
                break;
            default:
                scene = MenuPageScreen.getInstance(this);
        }
        
        scene.load();
        scene.onShow();
    }
    
    protected void paint(Graphics g)
    {
        Scene current = scene;
        
        if (current != null)
        {
            g.setFont(font);
            current.paint(g);
        }
    }
    
    protected void keyPressed(int keyCode)
    {
        Scene current = scene;
        
        if (current != null)
        {
            current.keyPressed(keyCode);
        }
    }
    
    // Only play repeats a held key until it is released.
    protected void keyReleased(int keyCode)
    {
        if (currentScene == 0)
        {
            GameScreen.instance.keyReleased();
        }
    }
    
    protected void hideNotify()
    {
        if (currentScene == 0)
        {
            GameScreen.instance.openMenuIfIdle();
        }
    }
    
    /**
     * Called when the MIDlet starts or pauses. Play stops behind the in-game menu, and the music
     * follows the sound setting.
     */
    public static void syncState()
    {
        instance.hideNotify();
        followSound();
    }
    
    // The music plays while sound is on, whichever screen turned it.
    private static void followSound()
    {
        if (musicPlaying != GameMidlet.soundOn)
        {
            musicPlaying = GameMidlet.soundOn;
            MusicPlayer.setPlaying(musicPlaying);
        }
    }
    
    // Drops the key that play repeats, so no key carries over a menu or scene change.
    public static void resetInput()
    {
        if (GameScreen.instance != null)
        {
            GameScreen.instance.pendingKey = -99;
        }
    }
    
    public void shutdown()
    {
        running = false;
        MusicPlayer.setPlaying(false);
    }
    
    public void exitGame()
    {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }
    
    private static final int FRAME_TIME = 50;
    
    public static GameCanvas instance;
    public static Font font;
    static boolean musicPlaying = false;
    
    public GameMidlet midlet;
    public Scene scene;
    public volatile boolean running = true;
    public volatile int currentScene = -1;
    public volatile int nextScene = -1;
    public long score;
    public String message;
    public String defaultMessage;
    public long elapsedTime;
}
