/*
 * Runs the main menu scene: load fetches the images and resets the counters, update advances
 * introTimer and tick, and paint draws a slide-in intro and then the menu. keyPressed moves the
 * selection or sets game.nextScene, but only after update has finished the intro. release drops
 * the images, so load must run again before the next paint.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenuScreen implements Scene {
	
	public static MainMenuScreen instance = null;
	public Image background; // background image
	public Image menuElement; // foreground element image
	public Image titleImage; // games title image
	public Image menuText; // menu text image strip
	public Image arrowImage; // game arrows image strip
	public Image fireImage;
	
	public byte selectedItem = 0; // which menu option is selectd
	public GameCanvas game;
	public int introTimer;
	public int tick;
	
	public void onCreate() {
    }

	public void onShow() {
	}
	
	public void onHide() {
	}
	
	private MainMenuScreen(GameCanvas game) {
		this.game = game;
	}
	
	/**
	 * Lazily creates the single shared instance; the game argument is only used on the first call
	 * and is ignored afterwards.
	 */
	public static MainMenuScreen getInstance(GameCanvas game) {
		if(instance == null) instance = new MainMenuScreen(game);
		return instance;
	}
	
	public void release() {
		this.background = null;
		this.menuElement = null;
		this.titleImage = null;
		this.menuText = null;
		this.arrowImage = null;
		this.fireImage = null;
		System.gc();
	}
	
	public void load() {
		// Reset here so the slide-in intro replays each time the scene is loaded.
		introTimer = 0;
		tick = 0;
		background = GameMidlet.loadImage(background, "/mainMenubg");
		menuElement = GameMidlet.loadImage(menuElement, "/menuelement");
		titleImage = GameMidlet.loadImage(titleImage, "/gametitle");
		menuText = GameMidlet.loadImage(menuText, "/menutext");
		arrowImage = GameMidlet.loadImage(arrowImage, "/arrow");
		fireImage = GameMidlet.loadImage(fireImage, "/firesoft");
		selectedItem = 0;
	}
	
	 public void update() {
	     // introTimer climbs 0, 2, 4 and so on, and stops at 42, the first value past 40, which
	     // paint and keyPressed treat as the end of the intro.
	     if (introTimer <= 40) {
	            introTimer += 2;
	        }
	        tick++;
	        if (tick > 1000) {
	            tick = 0;
	        }
	}	   
	
	public void paint(Graphics g) {

        // draw background
        g.drawImage(background, 0, 0, 0);

        // animate title and menu panel sliding in

        if ((introTimer > 0) && (introTimer <= 10)) {
            // Title slides right 4 pixels per step, so introTimer 2 gives x = -32 and 10 gives x =
            // 0, its resting position.
            g.drawImage(titleImage, -40 + 4 * introTimer, 10, 0);
        } else if ((introTimer > 10) && (introTimer <= 40)) {
            // Panel slides left 5 pixels per step, from x = 185 at introTimer 12 to x = 45 at 40,
            // which equals the resting x below (120 - 75).
            g.drawImage(menuElement, 240 - (introTimer - 1) * 5, 60, 0);
            g.drawImage(titleImage, 0, 10, 0);
        } else {
            g.drawImage(menuElement, 240 / 2 - 150 / 2, 60, 0);
            g.drawImage(titleImage, 0, 10, 0);
            GameMidlet.drawTiledImage(g, menuText, 37, 240, 92, 20, selectedItem);
            
            // draw arrows beside the selected item
            GameMidlet.drawTiledImage(g, arrowImage, 16, 240, 11, 19, tick / 4 % 3);
            // Each arrow holds each of three frames for 4 ticks; the right arrow uses frames 3 to
            // 5 of the same strip.
            GameMidlet.drawTiledImage(g, arrowImage, 139, 240, 11, 19, tick / 4 % 3 + 3);
        }
    }
	
	// Key codes: -1 up, -2 down, -3 left, -4 right, -5 select, -6 left soft key
	public void keyPressed(int keyCode) {	
        // Keys are ignored until introTimer reaches 42, that is after 21 updates.
        if (introTimer <= 40) {
            return;
        }
        switch (keyCode) {
        case -6:
        case -5:
        case Canvas.KEY_NUM5:
        	switch(selectedItem) {
        	case 0 :
        		// Starting a game restores the default message and zeroes elapsed time before
        		// switching to scene 7.
        		game.message = game.defaultMessage;
        		game.elapsedTime = 0L;
        		game.nextScene = 7;
        		break;
        	case 1:
        		// In MenuPageScreen, scene 3 is the scores page and scene 4 is the sound page.
        		game.nextScene = 3;
        		break;
        	case 2:
        		game.nextScene = 4;
        		break;
        	// Items 3 and 4 both open scene 5. MenuPageScreen tells help from about by checking
        	// selectedItem == 3.
        	case 3:
        		game.message = "游戏帮助：&&导航键：上下左右控制主角移动，确认键为开火。&&数字键：2,8,4,6的功能等同于导航键的上下左右，1，3，7，9分别为左上方，右上方，左下方，右下方移动，5等同于确认键，0为大爆破。&&左软键：弹出菜单，暂停游戏。&&在菜单中，上下键为移动光标，确认键为选择光标所在的菜单指令。";
        		game.nextScene = 5;
        		break;
        	case 4:
        		game.message = "青木工作室出品";
        		game.nextScene = 5;
        		break;
        	case 5:
        		game.exitGame();
        		break;
        	case 6:
        		try {
					game.midlet.platformRequest("http://3g.qq.com/forward.jsp?from=kjavagame&bid=4");
				} catch (ConnectionNotFoundException e) {
					// no browser available; ignore
				}
        		break;
        	}
            break;

        case -4:
        case -2:
        case Canvas.KEY_NUM6:
        case Canvas.KEY_NUM8:
        	// selectedItem wraps within 0 to 5, so moving on from 5 returns to 0 and moving back
        	// from 0 goes to 5.
        	selectedItem++;
            if (selectedItem > 5) {
                selectedItem = 0;
            }
            break;
        case -3:
        case -1:
        case Canvas.KEY_NUM2:
        case Canvas.KEY_NUM4:
            selectedItem--;
            if (selectedItem < 0) {
                selectedItem = 5;
            }
            break;
        default:
        }
    }

	
}
