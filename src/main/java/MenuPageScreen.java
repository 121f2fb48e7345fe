import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Single shared screen for scenes 2 (loading), 3 (scores), 4 (sound) and 5 (help/about). Every
 * public hook switches on game.currentScene, so the scene must already be set before any hook is called.
 */
public final class MenuPageScreen implements Scene {
    
    public GameCanvas game;
    public static MenuPageScreen instance = null;
    
    // Scores screen
    public String[] playerNames;
    public int[] scores;
    public DataStore scoreStore;
    public int scrollIndex = 0;    // menu scroll offset
	public Image loadingImage; // loading screen
	public Image helpBg;
	public Image backImage;
	public byte selectedPage;
	public int tick = 0;
	public Image menuSel;
	public byte page = 0;
	public Image mainMenuBg = null;  // background image
    
    
    // Menu content
    private String[] helpText = {
             "---游戏说明---",
          "这是一款射击类游",
          "戏，采用科幻的题",
          "材来带动玩家无限",
          "的想象力，其爽快",
          "的操作，及火暴的",
          "画面令人震撼；创",
          "造传奇，化不可能",
          "为可能，更能使玩",
          "家欲罢不能。游戏",
          "中人物可以杀怪获",
          "得经验从而升级，",
          "利用道具增长自己",
          "的血量，如何打造",
          "自己最强的战士，",
          "将由玩家决定。",
          "             ",
          
          "---操作说明---",
          "导航键：",
          "上下左右控制主角",
          "移动。",
          "确认键:开火",
          "数字键：",
          "2,8,4,6的功能等",
          "同于导航键的上下",
          "左右，1，3，7，9",
          "分别为左上方，右",
          "上方，左下方，右",
          "下方移动，5 等同",
          "于确认键，0 为大",
          "爆破, * 键为进入",
          "该传送点.",
          "左软键：",
          "弹出菜单暂停游戏",
          "在菜单中，上下键",
          "为移动光标，确认",
          "键为选择光标所在",
          "的菜单指令。",
         }; 
    
     private String[] aboutText = {
              "【关于发行】",
              "游戏名称：光晕",
              "客服：",
              "Email:",
              "helpdesk",
              "      @mail.example",
           };
     
     private String[] soundText = {
             "－＝声音设置＝－",
              "　＜　开　＞　",
              "　＜　关　＞　",
          };
     
     
	/**
	 * Created once. The game passed on later calls is ignored.
	 */
	public static MenuPageScreen getInstance(GameCanvas game) {
		if(instance == null) instance = new MenuPageScreen(game);
		return instance;
	}

	private MenuPageScreen(GameCanvas game) {
		this.game = game;
	}
    
    public void onCreate() {
    }

	/**
	 * Keys are reset on both show and hide so input from the previous screen is not read here.
	 */
	public void onShow() {
		GameCanvas.resetInput();
	}
	
	public void onHide() {
		GameCanvas.resetInput();
	}

	// Handle keypad events
    public void keyPressed(int keyCode) {
        switch (game.currentScene) {

        case 3: // scores
        	handleScoreKey(keyCode);
            break;
            
        case 4: // sound settings
        	handleSoundKey(keyCode);
            break;
            
        case 5: // help / about text
        	handleHelpKey(keyCode);
            break;
        }
    }
    
    // Key codes: -1 up, -2 down, -3 left, -4 right, -5 select, -7 right soft key
    private void handleSoundKey(int keyCode) {
    	switch(keyCode) {
        	case -4:
    		case -3:
        	case Canvas.KEY_NUM4:
    		case Canvas.KEY_NUM6:
    			GameMidlet.soundOn = !GameMidlet.soundOn;
    			GameCanvas.resetInput();
    			return;
    			
    		case -7:
    		case -5:
    		case Canvas.KEY_NUM5:
    			GameMidlet.setSoundOn(GameMidlet.soundOn);
    			GameCanvas.resetInput();
    			game.nextScene = 1;
    			break;
		}
    }
    
    /**
     * Scrolling wraps both ways. The bound depends on which main menu item opened the screen: item
     * 3 uses helpText, anything else uses aboutText. With the 6 about lines, down from 5 goes to 0
     * and up from 0 goes to 5.
     */
    private void handleHelpKey(int keyCode) {
    	switch(keyCode) {
    		case -2:
    		case Canvas.KEY_NUM8:
    			scrollIndex++;
    			if(MainMenuScreen.instance.selectedItem == 3) {
        			if(this.scrollIndex>= helpText.length) scrollIndex = 0;
        		} else {
        			if(this.scrollIndex>= aboutText.length) scrollIndex = 0;
        		}
    			break;
        	case -1:
        	case Canvas.KEY_NUM2:    		
        		this.scrollIndex--;
        		if(MainMenuScreen.instance.selectedItem == 3) {
        			if(this.scrollIndex < 0) scrollIndex = helpText.length-1;
        		} else {
        			if(this.scrollIndex < 0) scrollIndex = this.aboutText.length-1;
        		}
        		break;
        	case -7:
        	case -5:
        	case Canvas.KEY_NUM5:
        		game.nextScene = 1;
        		break;
    	}
    }
    
    /**
     * selectedPage is the scores page and only ever holds 0 or 1, one page for each five of the ten
     * slots. Up and down swap between the two pages.
     */
    private void handleScoreKey(int keyCode) {
    	switch(keyCode) {
    		case -2:
    		case Canvas.KEY_NUM8:
    			selectedPage++;
    			if(selectedPage >1) selectedPage = 0;
    			break;
        	case -1:
        	case Canvas.KEY_NUM2:    		
        		this.selectedPage--;
        		if(this.selectedPage <0) selectedPage =1;
        		break;
    		case -7:
        	case -5:
        	case Canvas.KEY_NUM5:
        		game.nextScene = 1;
        		break;
    	}
    }

    // Update [for animated menus]
    public void update() {
    	tick ++;
    	if(tick > 1000) tick = 0;
        switch (game.currentScene) {
	        case 3:
	        	// The page shown follows selectedPage only here, so a key press appears on the next
	        	// tick rather than immediately.
	        	if (page != selectedPage) {
	        		page = selectedPage;
	        	}   
	            break;
        }
    }


    // Render menu
    public void paint(Graphics g) {
        switch (game.currentScene) {
            case 2: // loading
                renderLoading(g);
                break;
            case 3:
                renderScores(g);
                break;
            case 4:
                renderSound(g);
                break;
            case 5:
                renderHelp(g);
                break;
        }
    }
    
    private void renderSound(Graphics g) {
       // draw help background and menu
       g.drawImage(helpBg, 240 / 2, 320 / 2,
                Graphics.HCENTER | Graphics.VCENTER);
       	GameMidlet.drawShadowTextAnchored(g, soundText[0], 0, 240 / 2, 100, Graphics.HCENTER | Graphics.TOP);
        GameMidlet.drawShadowTextAnchored(g, GameMidlet.soundOn ? soundText[1] : soundText[2], 0, 240 / 2, 130, Graphics.HCENTER | Graphics.TOP);
       // draw back button
       g.drawImage(backImage, 240 - backImage.getWidth(), 320 - backImage.getHeight(), 0);
    }
    
    /**
     * The previous colour is saved and restored so the black text colour does not leak into other
     * screens.
     */
    private void renderHelp(Graphics g) {
        // draw help menu
        int i;
        // draw menu background
        g.drawImage(mainMenuBg, 0, 0, 0);
        // draw help string
        int originalColor = g.getColor();

        g.drawImage(helpBg, 240 / 2, 320 / 2,
                Graphics.HCENTER | Graphics.VCENTER);
        if(MainMenuScreen.instance.selectedItem == 3) {
        	int y = 85;
	        g.setColor(0x000000);
	        // At most 10 lines, 20 px apart, and the loop also stops once y passes 235. Help
	        // starts at 85, so it draws 8 lines (y 85 to 225). About starts at 100, so it draws at
	        // most 7.
	        for (i = 0; (i < 10) && (scrollIndex + i < helpText.length); i++) {
	            g.drawString(helpText[scrollIndex + i], 58, y, 0);
	            y += 20;
	            if (y > 235) break;
	        }
        } else {
        	int y = 100;
	        g.setColor(0x000000);
	        for (i = 0; (i < 10) && (scrollIndex + i < aboutText.length); i++) {
	            g.drawString(aboutText[scrollIndex + i], 50, y, 0);
	            y += 20;
	            if (y > 235) break;
	        }
        }
        g.setColor(originalColor);
        // tick / 4 % 2 * 3 alternates between 0 and 3 every 4 ticks. The upper arrow moves up
        // while the lower one moves down.
        GameMidlet.drawTiledImage(g, this.menuSel, 121, 20 - tick / 4 % 2 * 3, 13, 9, 0);
        GameMidlet.drawTiledImage(g, this.menuSel, 121, 282 + tick / 4 % 2 * 3, 13, 9, 1);
        g.drawImage(backImage, 240 - backImage.getWidth(), 320 - backImage.getHeight(), 0);
    }

    // Render scores screen <MIDP1.0 compatible>
    private void renderScores(Graphics g) {
        // draw help background
        g.drawImage(helpBg, 240 / 2, 320 / 2,
                Graphics.HCENTER | Graphics.VCENTER);
        // draw help string
        int y = 100;
        // Page 0 shows slots 0 to 4 and page 1 shows slots 5 to 9. Ranks are printed from 1. This
        // needs the ten-entry arrays filled by loadScores.
        for (int i = page * 5; i < page * 5 + 5; i++) {
            GameMidlet.drawShadowText(g, "" + (i + 1) + " .", 0, 65, y);
            GameMidlet.drawShadowText(g, playerNames[i], 0, 85, y);
            GameMidlet.drawShadowText(g, String.valueOf(scores[i]), 0, 150, y);
            y += 25;
        }
        GameMidlet.drawTiledImage(g, this.menuSel, 121, 80 - tick / 4 % 2 * 3, 13, 9, 0);
        GameMidlet.drawTiledImage(g, this.menuSel, 121, 216 + tick / 4 % 2 * 3, 13, 9, 1);
        g.drawImage(backImage, 240 - backImage.getWidth(), 320 - backImage.getHeight(), 0);
    }

    // Render loading screen <MIDP1.0 compatible>
    private void renderLoading(Graphics g) {
    	g.drawImage(loadingImage, 0, 240/2, 0);
    }

    // Free scene resources
    public void release() {
        switch (game.currentScene) {
        
        case 3:
        	releaseScores();
        	break;
        case 4:
        	clearSoundScreen();
        	break;
        case 5:
        	clearHelpScreen();
        	break;
        case 9:
        	clearInfoScreen();
        	break;
        }
        System.gc();
    }
    
    /**
     * The sound, info and help clears are identical. They drop the backgrounds and clear
     * game.message, but keep backImage and menuSel.
     */
    private void clearSoundScreen() {
    	// destroy all the menu elements
        this.mainMenuBg = null;
    	// clear message string
    	game.message = "";
    	this.helpBg = null;
    	System.gc();
    }
    
    private void clearInfoScreen() {
    	// destroy all the menu elements
        this.mainMenuBg = null;
    	// clear message string
    	game.message = "";
    	this.helpBg = null;
    	System.gc();
    }
    
    private void clearHelpScreen() {
    	// destroy all the menu elements
        this.mainMenuBg = null;
    	// clear message string
    	game.message = "";
    	this.helpBg = null;
    	System.gc();
    }

    private void releaseScores() {
        playerNames = null;
        scores = null;
        scoreStore = null;
        this.helpBg = null;
        System.gc();
    }


    // Load scene resources
    public void load() {
        switch (game.currentScene) {
        case 2:
            loadLoadingScreen();
            return;
        case 3:
            loadScores();
            return;
        case 4:
        	loadSoundImages();
        	return;
        case 5:
        	loadHelpImages();
        	return;
        case 9:
        	loadAboutImages();
        	break;
        }
    }

    private void loadLoadingScreen() {
    	//load image
    	this.loadingImage = GameMidlet.loadImage(this.loadingImage, "/loading");
    }
    
    /**
     * scrollIndex goes back to 0 so help or about always opens at the top. Loading the sound
     * screen leaves it unchanged.
     */
    private void loadHelpImages() {
    	this.mainMenuBg = GameMidlet.loadImage(this.mainMenuBg, "/mainMenubg");
    	this.backImage = GameMidlet.loadImage(this.backImage, "/back");
    	this.helpBg = GameMidlet.loadImage(this.helpBg, "/helpbg");
    	this.menuSel = GameMidlet.loadImage(this.menuSel, "/menusel");
    	this.scrollIndex = 0;
    }
    
    private void loadSoundImages() {
    	this.mainMenuBg = GameMidlet.loadImage(this.mainMenuBg, "/mainMenubg");
    	this.backImage = GameMidlet.loadImage(this.backImage, "/back");
    	this.helpBg = GameMidlet.loadImage(this.helpBg, "/helpbg");
    	this.menuSel = GameMidlet.loadImage(this.menuSel, "/menusel");
    }
    
    private void loadAboutImages() {
    	this.mainMenuBg = GameMidlet.loadImage(this.mainMenuBg, "/mainMenubg");
    	this.backImage = GameMidlet.loadImage(this.backImage, "/back");
    	this.helpBg = GameMidlet.loadImage(this.helpBg, "/helpbg");
    	this.menuSel = GameMidlet.loadImage(this.menuSel, "/menusel");
    }
    
    // <MIDP1.0 compatible>
    private void loadScores() {
        // draw menu background
        this.backImage = GameMidlet.loadImage(this.backImage, "/back");
        this.menuSel = GameMidlet.loadImage(this.menuSel, "/menusel");
        this.helpBg = GameMidlet.loadImage(this.helpBg, "/helpbg");
        // instantiate score store object
        scoreStore = new DataStore("SCORE");
        // initialise score arrays
        playerNames = new String[10];
        scores = new int[10];
        // get the player names and scores from the score store.
        // The score records are stored as name&score.

        String currentName = "";
        String currentScore = "";
        int numRecords = scoreStore.size();
        int i = 0;
        // Scores always open on the first page. page catches up on the next tick.
        this.selectedPage = 0;
        // for each of the 10 score slots, extract the name and score
        while (i < 10) {
            // If there is no record, give it the default name and a score of 0
            if (i > numRecords - 1) {
                currentName = "玩家";
                currentScore = "0";
            } else {
                String record = scoreStore.getRecord(i);
                // the name is the text before the last '&', the score the text after it
                currentName = "";
                int start = 0;
                int end = 0;
                // The loop keeps only the text between the last two '&', or from the start if
                // there is just one. For "ab&cd&120" the name is "cd" and the score is "120". With
                // no '&', the name is empty and the whole record is the score.
                while ((end = record.indexOf("&", start)) != -1) {
                    currentName = record.substring(start, end);
                    start = end + 1;
                }
                currentScore = record.substring(start, record.length());
            }

            playerNames[i] = currentName;
            // A score that is not a decimal int makes parseInt throw NumberFormatException out of
            // this method.
            scores[i] = Integer.parseInt(currentScore);
            // iterate i
            i += 1;
        }
        // close the score store
        scoreStore.close();
        helpBg = GameMidlet.loadImage(helpBg, "/helpbg.png");
    }
}
