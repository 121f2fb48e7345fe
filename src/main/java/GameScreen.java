/*
 * Runs the play scene of an eight-direction tile shooter as a lazily created singleton. load
 * fetches every sprite and builds the first room while repainting a progress bar, update advances
 * one tick, paint draws the result, and keyPressed and keyReleased record input that the next tick
 * replays. Two state bytes steer everything: state chooses loading, fade transition or play, and
 * gameState chooses free play, room title card, bomb shake, pickup banner, game over or the
 * pay-to-continue dialog. A room is a byte tile map read from a resource and rendered once into
 * mapImage, and gates in triggers move the player between rooms and worlds through changeRoom,
 * which reloads map, gates and enemies. The public tile and hit tests (canMove, moveEnemy,
 * hitByBullet, checkAttack) take positions from their callers and read the map through the static
 * instance, so that instance must hold the loaded room.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Coordinates assume a 240 by 320 display: culling tests, camera clamps and fade bars all use
 * those numbers. The playfield is drawn 50 px down and the HUD starts at screen row 287, so the
 * visible strip of map is 237 px high.
 */
public final class GameScreen implements Scene {
	public GameCanvas host;
    /**
     * Set once by getInstance. canMove, moveEnemy and canSlide read tileMap, mapWidth, mapHeight,
     * mapCols and mapRows through this reference rather than through this, so a second object
     * would still test against the singleton's map.
     */
    public static GameScreen instance = null;
    /**
     * Edge of one map tile in pixels. Tile (c, r) covers pixels c*24 to c*24+23 across and r*24 to
     * r*24+23 down, so pixel x 50 falls in column 2.
     */
    private static final int BLOCK_SIZE = 24;
    /**
     * -1 until load runs, 1 while loading, 2 during a fade, 0 in play. update and paint both
     * switch on it, and keyPressed ignores every key unless it is 0.
     */
    public byte state;
    public int loadProgress;
    /**
     * Counts ticks of the current fade. update leaves the fade once it passes 5, and the bar
     * drawing widens with it each tick.
     */
    public byte fadeTimer;
    /**
     * Value of state to enter when the fade ends; update only acts on 0, the value every shown
     * beginTransition call passes.
     */
    public int nextScene;
    /**
     * Fade style picked at random by beginTransition: 0 vertical bars, 1 horizontal bars, 2 two
     * panels closing from the sides.
     */
    public byte transitionType;
    public Image manImage;
    public Image handImage;
    public Image frogImage;
    public Image bullet1Image;
    public Image bullet2Image;
    public Image bullet3Image;
    public Image bullet4Image;
    public Image bulletBombImage0;
    public Image bulletBombImage1;
    public Image bulletBombImage2;
    public Image worldTiles;
    public Image mapImage;
    public Image rockmanImage;
    public Image tankImage;
    public Image gunImage;
    public Image transgateImage;
    public Image explosionImage;
    public Image textboxImage;
    public Image tokensImage;
    public Image tokenboxImage;
    public Image stateBarImage;
    public Image faceImage;
    public Image faceBgImage;
    public Image faceFrameImage;
    public Image numberImage;
    public Image bombIconImage;
    public Image gameTextImage;
    public Image soundTextImage;
    public Image gameOverImage;
    public Image keyPressImage;
    /**
     * While true, update skips updateGame entirely, so play is paused, and keyPressed routes keys
     * to the three-line pause menu.
     */
    public boolean menuOpen;
    /**
     * Pause-menu row 0 to 2: resume, sound toggle, main menu. It wraps in both directions.
     */
    public byte menuCursor;
    /**
     * 0 after the player's health reaches zero, 1 after a gate finishes a world. The dialog in
     * gameState 6 reads it to choose its text and what a confirmed payment does.
     */
    public int stageResult;
    /**
     * The player is an Enemy as well, so the same fields drive both; most hit tests shrink its 24
     * by 24 box by 5 px on every side to a 14 by 14 core.
     */
    public Enemy player;
    public int tickCount;
    /**
     * Key code held down, or -99 for none. keyPressed stores it, every play tick replays it
     * through handleCommand, and keyReleased clears it, so holding a direction keeps moving.
     */
    public int pendingKey;
    /**
     * Indexed [row][column]. Each byte is both the frame drawn from worldTiles by buildMapImage
     * and the code tested against walkableTiles.
     */
    public byte[][] tileMap;
    public int mapCols;
    public int mapRows;
    public int mapWidth;
    public int mapHeight;
    /**
     * Top-left of the view in map pixels. drawBackground recomputes them during paint, so the bomb
     * in updateGame culls with the values from the last frame painted.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Tile codes the movement tests accept for the current world; loaded by loadTileTypes and
     * passed by callers into canMove and moveEnemy.
     */
    public byte[] walkableTiles;
    public byte[] hazardTiles;
    public Enemy[] enemies;
    public Trigger[] triggers;
    public int level;
    public int subLevel;
    /**
     * Recomputed every play tick by checkTriggerHit, so it is true only while the player stands on
     * an enabled gate; triggerIndex then names that gate.
     */
    public boolean triggerReady;
    public byte triggerIndex;
    /**
     * Set by the star key while triggerReady; the next tick consumes it and clears both flags
     * before switching rooms.
     */
    public boolean triggerPressed;
    public boolean transitioning;
    /**
     * 0 free play, 1 room title card, 2 bomb shake, 3 pickup banner over play, 4 game over, 6
     * revive or next-stage dialog. Change it through setGameState so its timer is primed and the
     * menu closes.
     */
    public byte gameState;
    public byte stateTimer;
    /**
     * Counts up to a ceiling of 60 on the game-over screen; keys are ignored there until it
     * reaches 60.
     */
    public int gameOverTimer;
    /**
     * Holds Spark pickups dropped by spawnItemDrop. It is created once and emptied on each room
     * change, so drops do not carry between rooms.
     */
    public Vector effects;
    public byte shakeTimer;
    public byte bannerTimer;
    public String banner;
    public int coins;
    public int playerLevel;
    public int expNeeded;
    public int exp;
    /**
     * Game-over image offset in 1/32 px units: drawGameOver draws it at scrollY >> 5, so 3200
     * places it 100 px down.
     */
    public int scrollY;
    public int scrollVelocity;
    public int bombCount;
    /**
     * Dialog cursor: 0 for the confirm line, 1 for the restart line.
     */
    public int menuSelection;
    /**
     * Shared by spawn picking, item drops and fade style, so one seeded sequence serves the whole
     * scene.
     */
    public static Random random = new Random();
    
    /**
     * Private so getInstance is the only way in. state -1 makes paint draw nothing until load has
     * run. The gameplay values match what resetState sets again at each load.
     */
    private GameScreen(GameCanvas game) {
        state = -1;
        loadProgress = 0;
        fadeTimer = 0;
        nextScene = -1;
        menuOpen = false;
        menuCursor = 0;
        stageResult = 0;
        tickCount = 0;
        pendingKey = -99;
        menuSelection = 0;
        level = 1;
        subLevel = 1;
        triggerReady = false;
        triggerIndex = 0;
        triggerPressed = false;
        transitioning = false;
        stateTimer = 0;
        bombCount = 5;
        effects = null;
        banner = "";
        coins = 0;
        playerLevel = 1;
        expNeeded = 100;
        exp = 10;
        gameOverTimer = 0;
        scrollY = 0;
        scrollVelocity = 0;

        host = game;
    }
    
    /**
     * The game argument is only used on the first call; later calls return the existing object
     * with its original host.
     */
    public static GameScreen getInstance(GameCanvas game) {
        if (instance == null) {
            instance = new GameScreen(game);
        }
        
        return instance;
    }

    /**
     * Drops references so the garbage collector can reclaim them. load must run again before
     * this screen is painted.
     */
    public final void release() {
        manImage = null;
        gameOverImage = null;
        handImage = null;
        frogImage = null;
        bullet1Image = null;
        bullet2Image = null;
        bullet3Image = null;
        bullet4Image = null;
        bulletBombImage0 = null;
        bulletBombImage1 = null;
        bulletBombImage2 = null;
        worldTiles = null;
        mapImage = null;
        transgateImage = null;
        explosionImage = null;
        rockmanImage = null;
        tankImage = null;
        gunImage = null;
        textboxImage = null;
        tokensImage = null;
        tokenboxImage = null;
        stateBarImage = null;
        faceBgImage = null;
        faceImage = null;
        numberImage = null;
        bombIconImage = null;
        gameTextImage = null;
        soundTextImage = null;
        keyPressImage = null;
        player = null;
        tileMap = null;
        walkableTiles = null;
        hazardTiles = null;
        enemies = null;
        triggers = null;
        effects = null;
        banner = null;
        System.gc();
    }
    
    /**
     * The two lists are scanned with contains, so order and repeats do not matter, and a code can
     * sit in both, as 12 and 14 do in world 1. A world outside 1 to 3 leaves the previous lists in
     * place.
     */
    private void loadTileTypes(int world) {
        switch (world) {
            case 1:
                walkableTiles = new byte[] { 0, 1, 2, 3, 4, 8, 9, 10, 12, 13, 14, 27, 28, 29, 31, 33, 35, 37 };
                hazardTiles = new byte[] {
                		11, 12, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 32, 34, 36, 38, 39, 40, 41 };
                break;
            case 2:
                walkableTiles = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 24, 36, 48, 49 };
                hazardTiles = new byte[] {
                		10, 11, 16, 17, 18, 19, 20, 21, 22, 23, 25, 28, 29, 30, 31, 32, 33, 34, 35, 37, 38, 39, 40,
                		42, 43, 44, 45, 46, 47 };
                break;
            case 3:
                walkableTiles = new byte[] { 0, 1, 3 };
                hazardTiles = new byte[] { 2, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22,
                		23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45,
                		46, 47, 48, 49 };
        }
    }
    
    /**
     * Order matters. loadMap sets tileMap and the map size that buildMapImage and spawnEnemies
     * read. walkableTiles must already be loaded, which setPlayerStart does. The effects list is
     * created once and emptied on every room change.
     */
    private void loadLevel(int world, int subLevel) {
        // Only the first room creates the list; later calls reuse it, so the Vector reference held
        // here stays the same for the session.
        if (effects == null) {
            effects = new Vector();
        }
        
        effects.removeAllElements();
        loadTriggers(world, subLevel);
        loadMap(world, subLevel);
        buildMapImage();
        spawnEnemies(world, subLevel);
    }
    
    /**
     * Gates come in linked pairs: the eighth argument names a room and the last two numbers match
     * the spot of a gate placed in that room. In world 1, room 1's first gate leads to room 2 at
     * (168, 264), where room 2's first gate stands and points back to (220, 260).
     */
    private void loadTriggers(int world, int subLevel) {
        // The old array is dropped and collection requested before the new one is built, so both
        // room layouts are not held at once.
        triggers = null;
        System.gc();
        switch (world) {
            case 1:
                switch (subLevel) {
                    case 1:
                        triggers = new Trigger[2];
                        triggers[0] = new Trigger(transgateImage, 220, 260, 21, 16, false, 2, true, 168, 264);
                        triggers[1] = new Trigger(transgateImage, 48, 24, 21, 16, false, 6, true, 264, 240);
                        break;
                    case 2:
                        triggers = new Trigger[3];
                        triggers[0] = new Trigger(transgateImage, 168, 264, 21, 16, false, 1, true, 220, 260);
                        triggers[1] = new Trigger(transgateImage, 216, 264, 21, 16, false, 5, true, 24, 216);
                        triggers[2] = new Trigger(transgateImage, 336, 48, 21, 16, false, 3, true, 312, 336);
                        break;
                    case 3:
                        triggers = new Trigger[3];
                        triggers[0] = new Trigger(transgateImage, 312, 336, 21, 16, false, 2, true, 336, 48);
                        triggers[1] = new Trigger(transgateImage, 240, 336, 21, 16, false, 1, true, 50, 264);
                        triggers[2] = new Trigger(transgateImage, 24, 0, 21, 16, false, 4, true, 48, 312);
                        break;
                    case 4:
                        triggers = new Trigger[3];
                        triggers[0] = new Trigger(transgateImage, 48, 312, 21, 16, false, 3, true, 24, 0);
                        triggers[1] = new Trigger(transgateImage, 120, 168, 21, 16, false, 6, true, 264, 240);
                        triggers[2] = new Trigger(transgateImage, 336, 24, 21, 16, true, 7, true, 144, 264);
                        break;
                    case 5:
                        triggers = new Trigger[1];
                        triggers[0] = new Trigger(transgateImage, 216, 24, 21, 16, false, 2, true, 216, 264);
                        break;
                    case 6:
                        triggers = new Trigger[1];
                        triggers[0] = new Trigger(transgateImage, 216, 96, 21, 16, false, 1, true, 48, 24);
                        break;
                    case 7:
                        triggers = new Trigger[4];
                        triggers[0] = new Trigger(transgateImage, 144, 264, 21, 16, true, 4, true, 336, 24);
                        triggers[1] = new Trigger(transgateImage, 0, 144, 21, 16, false, 1, true, 48, 24);
                        triggers[2] = new Trigger(transgateImage, 264, 144, 21, 16, false, 5, true, 24, 216);
                        triggers[3] = new Trigger(transgateImage, 144, 0, 21, 16, true, 5, true, 24, 216);
                }
                break;
            case 2:
                switch (subLevel) {
                    case 1:
                        triggers = new Trigger[2];
                        triggers[0] = new Trigger(transgateImage, 336, 144, 21, 16, false, 1, true, 0, 312);
                        triggers[1] = new Trigger(transgateImage, 0, 0, 21, 16, false, 2, true, 0, 120);
                        break;
                    case 2:
                        triggers = new Trigger[4];
                        triggers[0] = new Trigger(transgateImage, 0, 120, 21, 16, false, 1, true, 0, 0);
                        triggers[1] = new Trigger(transgateImage, 672, 144, 21, 16, false, 1, true, 0, 120);
                        triggers[2] = new Trigger(transgateImage, 672, 0, 21, 16, false, 3, true, 0, 336);
                        triggers[3] = new Trigger(transgateImage, 672, 200, 21, 16, false, 2, true, 0, 120);
                        break;
                    case 3:
                        triggers = new Trigger[3];
                        triggers[0] = new Trigger(transgateImage, 0, 336, 21, 16, false, 2, true, 672, 0);
                        triggers[1] = new Trigger(transgateImage, 120, 240, 21, 16, false, 1, true, 336, 144);
                        triggers[2] = new Trigger(transgateImage, 288, 336, 21, 16, false, 4, true, 24, 24);
                        break;
                    case 4:
                        triggers = new Trigger[9];
                        triggers[0] = new Trigger(transgateImage, 216, 24, 21, 16, false, 4, true, 24, 24);
                        triggers[1] = new Trigger(transgateImage, 216, 120, 21, 16, false, 4, true, 24, 192);
                        triggers[2] = new Trigger(transgateImage, 216, 192, 21, 16, false, 4, true, 24, 192);
                        triggers[3] = new Trigger(transgateImage, 48, 24, 21, 16, false, 4, true, 192, 120);
                        triggers[4] = new Trigger(transgateImage, 48, 192, 21, 16, false, 4, true, 192, 192);
                        triggers[5] = new Trigger(transgateImage, 48, 120, 21, 16, false, 4, true, 192, 120);
                        triggers[6] = new Trigger(transgateImage, 96, 72, 21, 16, false, 3, true, 0, 336);
                        triggers[7] = new Trigger(transgateImage, 144, 72, 21, 16, false, 4, true, 192, 120);
                        triggers[8] = new Trigger(transgateImage, 120, 144, 21, 16, false, 5, true, 0, 216);
                        break;
                    case 5:
                        triggers = new Trigger[3];
                        triggers[0] = new Trigger(transgateImage, 0, 216, 21, 16, false, 4, true, 120, 144);
                        triggers[1] = new Trigger(transgateImage, 96, 144, 21, 16, false, 1, true, 0, 0);
                        triggers[2] = new Trigger(transgateImage, 216, 216, 21, 16, true, 1, true, 0, 0);
                }
                break;
            case 3:
                switch (subLevel) {
                    case 1:
                        triggers = new Trigger[1];
                        triggers[0] = new Trigger(transgateImage, 0, 144, 21, 16, false, 2, true, 336, 192);
                        break;
                    case 2:
                        triggers = new Trigger[5];
                        triggers[0] = new Trigger(transgateImage, 336, 192, 21, 16, false, 1, true, 0, 144);
                        triggers[1] = new Trigger(transgateImage, 336, 0, 21, 16, false, 1, true, 0, 216);
                        triggers[2] = new Trigger(transgateImage, 192, 48, 21, 16, false, 2, true, 336, 192);
                        triggers[3] = new Trigger(transgateImage, 48, 48, 21, 16, false, 3, true, 0, 72);
                        triggers[4] = new Trigger(transgateImage, 0, 0, 21, 16, false, 1, true, 0, 144);
                        break;
                    case 3:
                        triggers = new Trigger[2];
                        triggers[0] = new Trigger(transgateImage, 456, 96, 21, 16, false, 1, true, 0, 0);
                        triggers[1] = new Trigger(transgateImage, 456, 48, 21, 16, false, 4, true, 0, 264);
                        break;
                    case 4:
                        triggers = new Trigger[1];
                        triggers[0] = new Trigger(transgateImage, 72, 120, 21, 16, true, 1, true, 0, 0);
                }
        }
    }
    
    /**
     * Picks a random tile whose code is listed in walkableTiles and that lies more than 20 px from
     * the player on both axes. The map must hold at least one such tile, or the loop does not end.
     */
    private int[] pickSafeSpawn() {
        int tileX = 0;
	    int tileY = 0;
	    
	    do {
	        tileX = GameMidlet.nextRandom(random, mapCols);
	        // Example: with the player at (50, 264), tile (1, 11) lies at (24, 264), which gives
	        // dx 26 but dy 0, so it is rejected and a new pair is drawn.
	        tileY = GameMidlet.nextRandom(random, mapRows);
	    } while(!contains(tileMap[tileY][tileX], walkableTiles)
	    		|| Math.abs(tileX * BLOCK_SIZE - player.x) <= 20 || Math.abs(tileY * BLOCK_SIZE - player.y) <= 20);
	    
	    int[] newPos = new int[2];
	    newPos[0] = tileX * BLOCK_SIZE;
	    newPos[1] = tileY * BLOCK_SIZE;
	    return newPos;
	}

    /**
     * Like pickSafeSpawn, but keeps a walkable tile only when it lies between 30 and 100 px from
     * the player on both axes. With the player at (50, 264), tile (4, 8) at (96, 192) gives dx 46
     * and dy 72 and passes. If no tile in that ring is walkable, the loop does not end.
     */
    public final int[] pickSpawnNearPlayer() {
        int tileX = 0;
        int tileY = 0;
	    
	    do {
	        tileX = GameMidlet.nextRandom(random, mapCols);
	        tileY = GameMidlet.nextRandom(random, mapRows);
	    } while(!contains(tileMap[tileY][tileX], walkableTiles)
	    		|| Math.abs(tileX * BLOCK_SIZE - player.x) >= 100 || Math.abs(tileX * BLOCK_SIZE - player.x) <= 30
	    		|| Math.abs(tileY * BLOCK_SIZE - player.y) >= 100 || Math.abs(tileY * BLOCK_SIZE - player.y) <= 30);
	    
	    int[] newPos = new int[2];
	    newPos[0] = tileX * BLOCK_SIZE;
	    newPos[1] = tileY * BLOCK_SIZE;
	    return newPos;
	}
    
    /**
     * Every room of worlds 1 to 3 gets the same eleven-enemy roster at fresh random spots; only
     * the positions differ between rooms. pickSafeSpawn measures from player.x and player.y, so
     * callers must place the player first, as changeRoom does.
     */
    private void spawnEnemies(int world, int subLevel) {
	    enemies = null;
	    System.gc();
	    switch (world) {
	        case 1:
	        case 2:
	        case 3:
	            switch (subLevel) {
	                case 1:
	                case 2:
	                case 3:
	                case 4:
	                case 5:
	                case 6:
	                case 7:
	                    // Slots are filled in the order 0, 9, 1, 2, 3, 4, 5, 6, 10, 7, 8, which
	                    // still sets each of the eleven once; the index is what drawEnemies and
	                    // the hit loops walk.
	                    enemies = new Enemy[11];
	                    
	                    int[] pos = pickSafeSpawn();
	                    enemies[0] = new HunterEnemy(this, gunImage, pos[0], pos[1], 24, 24, (byte)0, (byte)0,
	                    		(byte)1, 10, (byte)0, (byte)2, true, 10, (byte)0, 50, 2);
	                    pos = pickSafeSpawn();
	                    enemies[9] = new HunterEnemy(this, gunImage, pos[0], pos[1], 24, 24, (byte)0, (byte)0, (byte)1, 10, (byte)1, (byte)2, true, 10, (byte)1, 50, 2);
	
	                    pos = pickSafeSpawn();
	                    enemies[1] = new Walker(this, tankImage, pos[0], pos[1], 24, 24, (byte)0, (byte)0,
	                    		(byte)4, 10, (byte)1, (byte)1, true, 10, (byte)0, 50, 2);
	                    pos = pickSafeSpawn();
	                    enemies[2] = new Chaser(this, tankImage, pos[0], pos[1], 24, 24, (byte)0, (byte)0, (byte)4, 10, (byte)1, (byte)1, true, 10, (byte)1, 50, 2);
	
	                    pos = pickSafeSpawn();
	                    enemies[3] = new Chaser(this, handImage, pos[0], pos[1], 24, 24, (byte)0, (byte)0,
	                    		(byte)4, 0, (byte)1, (byte)1, true, 10, (byte)0, 30, 2);
	                    pos = pickSafeSpawn();
	                    enemies[4] = new Chaser(this, handImage, pos[0], pos[1], 24, 24, (byte)0, (byte)0,
	                    		(byte)4, 0, (byte)1, (byte)1, true, 10, (byte)0, 40, 2);
	
	                    pos = pickSafeSpawn();
	                    enemies[5] = new Jumper(this, frogImage, pos[0], pos[1], 24, 24, (byte)0, (byte) 0,
	                    		(byte)5, 0, (byte)1, (byte)1, true, 10, (byte)0, 20, 2);
	
	                    pos = pickSafeSpawn();
	                    enemies[6] = new Chaser(this, rockmanImage, pos[0], pos[1], 24, 24, (byte)0, (byte)0,
	                    		(byte)4, 0, (byte)1, (byte)1, true, 10, (byte)0, 30, 2);
	                    pos = pickSafeSpawn();
	                    enemies[10] = new Chaser(this, rockmanImage, pos[0], pos[1], 24, 24, (byte)0, (byte)0,
	                    		(byte)4, 10, (byte)3, (byte)1, true, 10, (byte)0, 80, 2);
	
	                    pos = pickSafeSpawn();
	                    enemies[7] = new IdleEnemy(this, tokenboxImage, pos[0], pos[1], 25, 29, (byte)0, (byte)0,
	                    		(byte)1, 0, (byte)1, (byte)3, true, 10, (byte)0, 20, 2);
	                    pos = pickSafeSpawn();
	                    enemies[8] = new IdleEnemy(this, tokenboxImage, pos[0], pos[1], 25, 29, (byte)0, (byte)0,
	                    		(byte)1, 0, (byte)1, (byte)3, true, 10, (byte)0, 20, 2);
	            }
	    }
	}
    
    /**
     * The old tile sheet is dropped before the new one loads, so the two sheets are not held at
     * once; a world outside 1 to 3 leaves worldTiles null.
     */
    private void loadWorldTiles(int world) {
	    worldTiles = null;
	    System.gc();
	    switch (world) {
	        case 1:
	            worldTiles = GameMidlet.loadImage(worldTiles, "/world1");
	            break;
	        case 2:
	            worldTiles = GameMidlet.loadImage(worldTiles, "/world2");
	            break;
	        case 3:
	            worldTiles = GameMidlet.loadImage(worldTiles, "/world3");
	    }
	}
    
    /**
     * Puts progress back to the start of a new game: world 1 room 1, five bombs, level 1 with 10
     * of 100 experience and no coins. Input and gate flags are cleared too, so nothing pressed
     * before the load carries in.
     */
    private void resetState() {
	    tickCount = 0;
	    gameOverTimer = 0;
	    bombCount = 5;
	    expNeeded = 100;
	    playerLevel = 1;
	    exp = 10;
	    coins = 0;
	    level = 1;
	    subLevel = 1;
	    
	    pendingKey = -99;
	    triggerReady = false;
	    triggerIndex = 0;
	    triggerPressed = false;
	    transitioning = false;
	    stateTimer = 0;
	    
	    menuOpen = false;
	    banner = "";
	    menuCursor = 0;
	}
    
    /**
     * Runs synchronously and sets loadProgress up by 20 seven times, from 0 to 140, the width of
     * the bar drawLoading fills. It always ends in the fade state with gameState 1, so play
     * resumes on the room title card.
     */
    public final void load() {
		// state is set before the first repaint so that paint shows the loading screen rather than
		// the game.
		state = 1;
		loadProgress = 0;
        
        // serviceRepaints makes the host finish the pending paint before loading continues, so the
        // progress bar updates between batches while this thread is busy.
        host.repaint();
		host.serviceRepaints();
		
		manImage = GameMidlet.loadImage(manImage, "/man");
		rockmanImage = GameMidlet.loadImage(rockmanImage, "/rockman");
		tankImage = GameMidlet.loadImage(tankImage, "/tank");
		gunImage = GameMidlet.loadImage(gunImage, "/gun");
		handImage = GameMidlet.loadImage(handImage, "/hand");
		frogImage = GameMidlet.loadImage(frogImage, "/frog");
		loadProgress += 20;

		host.repaint();
		host.serviceRepaints();
		bullet1Image = GameMidlet.loadImage(bullet1Image, "/bullet1");
		bullet2Image = GameMidlet.loadImage(bullet2Image, "/bullet2");
		bullet3Image = GameMidlet.loadImage(bullet3Image, "/bullet3");
		bullet4Image = GameMidlet.loadImage(bullet4Image, "/bullet4");
		bulletBombImage0 = GameMidlet.loadImage(bulletBombImage0, "/bulletbomb0");
		loadProgress += 20;

		host.repaint();
		host.serviceRepaints();
		bulletBombImage1 = GameMidlet.loadImage(bulletBombImage1, "/bulletbomb1");
		bulletBombImage2 = GameMidlet.loadImage(bulletBombImage2, "/bulletbomb2");
		explosionImage = GameMidlet.loadImage(explosionImage, "/explosion");
		transgateImage = GameMidlet.loadImage(transgateImage, "/transgate");
		textboxImage = GameMidlet.loadImage(textboxImage, "/textbox");
		tokensImage = GameMidlet.loadImage(tokensImage, "/tokens");
		tokenboxImage = GameMidlet.loadImage(tokenboxImage, "/tokenbox");
		stateBarImage = GameMidlet.loadImage(stateBarImage, "/statebar");
		faceBgImage = GameMidlet.loadImage(faceBgImage, "/facebg");
		faceFrameImage = GameMidlet.loadImage(faceFrameImage, "/fb");
		loadProgress += 20;

		host.repaint();
		host.serviceRepaints();
		faceImage = GameMidlet.loadImage(faceImage, "/face");
		numberImage = GameMidlet.loadImage(numberImage, "/number");
		bombIconImage = GameMidlet.loadImage(bombIconImage, "/bombicon");
		gameTextImage = GameMidlet.loadImage(gameTextImage, "/gametext");
		soundTextImage = GameMidlet.loadImage(soundTextImage, "/soundtext");
		keyPressImage = GameMidlet.loadImage(keyPressImage, "/keypress");
		loadProgress += 20;

		host.repaint();
		host.serviceRepaints();
		// resetState sets level to 1 first, so loadWorldTiles and setPlayerStart below always
		// start from world 1.
		resetState();
		loadWorldTiles(level);
		loadProgress += 20;

		host.repaint();
		host.serviceRepaints();
		// The player must exist before setPlayerStart and loadLevel. pickSafeSpawn measures from
		// player.x and player.y, and setPlayerStart also loads the walkableTiles that spawn picking
		// reads. transgateImage and worldTiles, loaded above, are needed by loadTriggers and
		// buildMapImage.
		player = new Enemy(this, manImage, 0, 0, 24, 24, (byte)0,
				(byte)0, (byte)6, 20, (byte)1, (byte)0, false, 5, (byte)1, 300, 2);
		// The fresh player starts stunned, which draws its explosion frames and blocks its input
		// until the stun runs out, and is marked alive explicitly.
		player.stun();
		player.alive = true;
		scrollY = 0;
		scrollVelocity = 0;
		menuSelection = 0;
		setPlayerStart(level);
		loadProgress += 20;

		host.repaint();
		host.serviceRepaints();
		loadLevel(level, subLevel);
		loadProgress += 20;

		host.repaint();
		host.serviceRepaints();
		// gameState 1 shows the room title; beginTransition then fades into it from state 2.
		setGameState((byte) 1);
		GameCanvas.resetInput();
		beginTransition(0);
	}

    /**
     * Loads the world's tile lists before placing the player, so any spawn picking that follows
     * reads the right walkableTiles. A world outside 1 to 3 leaves the player where it stands.
     */
    private void setPlayerStart(int world) {
        loadTileTypes(world);
        switch (world) {
            case 1:
                player.x = 50;
                player.y = 264;
                break;
            case 2:
                player.x = 0;
                player.y = 312;
                break;
            case 3:
                player.x = 0;
                player.y = 216;
        }
    }

	/**
	 * Returns on the first enabled gate whose 5 px inset box overlaps the player's inset box,
	 * leaving its index in triggerIndex. Example: player at (216, 256) has core (221, 261, 14,
	 * 14); the gate at (220, 260, 21, 16) shrinks to (225, 265, 11, 6), and all four edge tests
	 * pass.
	 */
	private boolean checkTriggerHit() {
        for(int i = 0; i < triggers.length; i++) {
            if (triggers[i].enabled && rectsOverlap(player.x + 5, player.y + 5, player.width - 10,
            		player.height - 10, triggers[i].x + 5, triggers[i].y + 5, triggers[i].width - 10,
            		triggers[i].height - 10)) {
                triggerIndex = (byte)i;
                return true;
            }
        }

        return false;
    }
    
    /**
     * Collects at most one pickup per tick; a second overlapping pickup waits for a later tick. A
     * collected or dead effect is removed without being updated.
     */
    private void updateEffects() {
        if (effects != null) {
            int count = effects.size();
            int i = 0;
            boolean effectCollected = false;

            // j runs over the original count while i only advances past kept elements, because
            // removeElementAt shifts the next one into slot i. With three effects and the first
            // dead: it is removed, the second is updated at 0, the third at 1.
            for(int j = 0; j < count; j++) {
                Spark effect = (Spark)effects.elementAt(i);
                
                if (!effectCollected 
                        && effect.alive 
                        && rectsOverlap(player.x + 5, player.y + 5, player.width - 10, player.height - 10,
                        		effect.x, effect.y, effect.width, effect.height)) {
                    applyPickup(effect.kind);
                    effects.removeElementAt(i);
                    effectCollected = true;
                } else if (!effect.alive) {
                    effects.removeElementAt(i);
                } else {
                    effect.update();
                    i++;
                }
            }

        } 
    }
    
    /**
     * One game tick. States 0 and 3 run full play, 1 counts down the title card, 2 counts the bomb
     * shake and then applies it, 4 animates game over; 6 waits for keys and does nothing here.
     */
    private void updateGame() {
	    switch (gameState) {
	        case 0:
	        case 3:
	            // In state 3 the banner counts down while play goes on, then returns to free play
	            // after 25 ticks.
	            if (gameState == 3) {
	                bannerTimer--;
	                if (bannerTimer <= 0) {
	                    setGameState((byte) 0);
	                }
	            }
	
	            // Using a gate replaces the whole tick: nothing else moves, and the room change
	            // and fade start immediately.
	            if (triggerPressed && triggerReady) {
	                triggerPressed = false;
	                triggerReady = false;
	                subLevel = triggers[triggerIndex].targetSubLevel;
	                transitioning = true;
	                boolean nextZone = false;
	                // A world-ending gate moves to the next world's room 1. Past world 3 it hands
	                // the coin total to host.score, sets host.nextScene and returns, leaving
	                // transitioning set.
	                if (triggers[triggerIndex].endsWorld) {
	                    level++;
	                    if (level > 3) {
	                    	host.score = coins;
	                    	host.nextScene = 8;
	                        return;
	                    }
	
	                    // Order matters here: the new tile sheet must exist before changeRoom
	                    // builds mapImage, and setPlayerStart loads walkableTiles and the start
	                    // spot that changeRoom and spawn picking use.
	                    loadWorldTiles(level);
	                    setPlayerStart(level);
	                    subLevel = 1;
	                    changeRoom(level, subLevel, player.x, player.y);
	                    nextZone = true;
	                } else {
	                    changeRoom(level, subLevel, triggers[triggerIndex].targetX, triggers[triggerIndex].targetY);
	                }
	
	                transitioning = false;
	                // stageResult 1 makes the dialog shown in gameState 6 offer the next stage; a
	                // plain room change shows the title card instead.
	                stageResult = 1;
	                if (!nextZone) {
	                    setGameState((byte) 1);
	                } else {
	                    setGameState((byte) 6);
	                }
	
	                beginTransition(0);
	                return;
	            }
	
	            // Player, pickups and enemies update in that order, then dormant enemies may wake
	            // and the gate flag is refreshed for the next key press.
	            player.update();
	            updateEffects();
	            if (enemies != null) {
	                for(int i = 0; i < enemies.length; i++) {
	                    if (enemies[i].alive) {
	                        enemies[i].update();
	                        // Contact damage is skipped for kind 3 enemies and while the
	                        // player is stunned or in its hit cooldown.
	                        if (enemies[i].kind != 3
	                                && player.alive
	                                && !player.stunned
	                                && player.cooldown == 0
	                                && rectsOverlap(enemies[i].x, enemies[i].y, enemies[i].width, enemies[i].height,
	                                		player.x + 5, player.y + 5, player.width - 10, player.height - 10)) {
	                            damagePlayer(20);
	                        }
	                    } else if (enemies[i].health <= 0) {
	                        enemies[i].respawnTimer--;
	                        if (enemies[i].respawnTimer <= 0) {
	                            enemies[i].reset();
	                        }
	                    }
	                }
	            }
	
	            updateEnemySpawns();
	            triggerReady = checkTriggerHit();
	
	            // Replays the held key every tick, so a held direction moves one step per tick and
	            // a held fire key keeps calling fire.
	            if (pendingKey != -99) {
	                handleCommand(pendingKey, player.shooting);
	            }
	            break;
	        case 1:
	            stateTimer--;
	            if (stateTimer <= 0) {
	                setGameState((byte) 0);
	            }
	            break;
	        case 2:
	            shakeTimer--;
	            if (shakeTimer > 0) {
	                return;
	            }
	
	            // The bomb lands when the 20-tick shake ends. Play resumes first, then every enemy
	            // inside the 240 by 320 view that is neither stunned nor exploding takes 30
	            // damage.
	            setGameState((byte) 0);
	            // The bomb hits every enemy currently on screen.
	            for(int i = 0; i < enemies.length; i++) {
	                if (enemies[i].x >= cameraX - enemies[i].width && enemies[i].x <= cameraX + 240
	                        && enemies[i].y >= cameraY - enemies[i].height && enemies[i].y <= cameraY + 320
	                        && !enemies[i].stunned
	                        && enemies[i].deathTimer <= 0) {
	                    enemies[i].takeDamage(30);
	                }
	            }
	            break;
	        case 4:
	            // The game-over image is loaded on first use and kept until release.
	            if (gameOverImage == null) {
	                gameOverImage = GameMidlet.loadImage(gameOverImage, "/gameover");
	            }

	            // update has already advanced tickCount this tick, so on this screen it rises by
	            // two per tick and the blinking prompt runs twice as fast.
	            tickCount++;
	            if (tickCount > 1000) {
	                tickCount = 0;
	            }

	            gameOverTimer++;
	            if (gameOverTimer > 60) {
	                gameOverTimer = 60;
	            }
	    }

	}
    
    /**
     * pose is player.shooting. In 0 and 2 the player can move and fire; in 1 only fire keys work.
     */
    private void handleCommand(int keyCode, byte pose) {
	    switch (pose) {
	        case 0:
	            handlePlayerKey(keyCode);
	            break;
	        case 1:
	            handleFireKey(keyCode);
	            break;
	        case 2:
	            handlePlayerKey(keyCode);
	    }
	}
    
    /**
     * The missing break before default does nothing, since default is empty; any key other than
     * fire is ignored.
     */
    private void handleFireKey(int keyCode) {
	    switch (keyCode) {
	        case -5:
	        case Canvas.KEY_NUM5:
	            player.fire();
	        default:
	    }
	}
    
    /**
     * The arrow codes -1 to -4 pair with 2, 8, 4 and 6, and -5 pairs with 5. Setting shooting to 2
     * before a move selects the walking frames in drawPlayer until keyReleased puts it back to 0.
     * The move numbers match canMove's direction codes.
     */
    private void handlePlayerKey(int keyCode) {
	    switch (keyCode) {
	        case -5:
	        case Canvas.KEY_NUM5:
	            player.fire();
	            return;
	        case -4:
	        case Canvas.KEY_NUM6:
	            player.shooting = 2;
	            player.move((byte) 2);
	            return;
	        case -3:
	        case Canvas.KEY_NUM4:
	            player.shooting = 2;
	            player.move((byte) 6);
	            return;
	        case -2:
	        case Canvas.KEY_NUM8:
	            player.shooting = 2;
	            player.move((byte) 4);
	            return;
	        case -1:
	        case Canvas.KEY_NUM2:
	            player.shooting = 2;
	            player.move((byte) 0);
	            return;
	        case Canvas.KEY_NUM1:
	            player.shooting = 2;
	            player.move((byte) 7);
	            return;
	        case Canvas.KEY_NUM3:
	            player.shooting = 2;
	            player.move((byte) 1);
	            return;
	        case Canvas.KEY_NUM7:
	            player.shooting = 2;
	            player.move((byte) 5);
	            return;
	        case Canvas.KEY_NUM9:
	            player.shooting = 2;
	            player.move((byte) 3);
	            return;
	    }
	}

    /**
     * tickCount wraps from 1001 to 0 and drives every frame cycle. The loading state does nothing
     * here because load runs to completion on its own thread of control.
     */
    public final void update() {
        tickCount++;
        if (tickCount > 1000) {
            tickCount = 0;
        }

        switch (state) {
            case 0:
                if (menuOpen) {
                    return;
                }

                updateGame();
                break;
            case 2:
                fadeTimer++;
                if (fadeTimer <= 5) {
                    return;
                }

                // The fade lasts six update calls: fadeTimer reaches 6 on the sixth, and only then
                // does state switch.
                switch (nextScene) {
                    case 0:
                        state = 0;
                }
        }

    }
    
    /**
     * Stun replaces the sprite with explosion frames 10 + (8 - stunTimer), so stunTimer 8 shows
     * frame 10 and 1 shows frame 17. During hit cooldown the sprite is skipped on even values, so
     * it blinks while its bullets still draw.
     */
    private void drawPlayer(Graphics g) {
	    if (player.stunned) {
	        GameMidlet.drawTiledImage(g, explosionImage, player.x - cameraX, player.y - cameraY,
	        		BLOCK_SIZE, BLOCK_SIZE, 10 + (8 - player.stunTimer));
	    } else if (player.cooldown > 0 && player.cooldown % 2 == 0) {
	        drawProjectiles(g, player);
	    } else {
	        // facing * framesPerFacing is the first frame of that facing's strip. Shooting 1 adds 1,
	        // and walking cycles four frames from +2, each held 4 ticks.
	        switch (player.shooting) {
	            case 0:
	                GameMidlet.drawTiledImage(g, player.image, player.x - cameraX, player.y - cameraY,
	                		player.width, player.height, player.facing * player.framesPerFacing);
	                break;
	            case 1:
	                GameMidlet.drawTiledImage(g, player.image, player.x - cameraX, player.y - cameraY,
	                		player.width, player.height, player.facing * player.framesPerFacing + 1);
	                break;
	            case 2:
	                GameMidlet.drawTiledImage(g, player.image, player.x - cameraX, player.y - cameraY,
	                		player.width, player.height, player.facing * player.framesPerFacing + 2 + tickCount / 4 % 4);
	        }
	        drawProjectiles(g, player);
	    }
	}
    
    /**
     * Bullets outside the 240 by 320 view or not alive are skipped. Flying bullets animate by
     * kind, and exploding ones swap to one of the blast sheets instead of their own image.
     */
    private void drawProjectiles(Graphics g, Enemy e) {
        for(int i = 0; i < e.bullets.length; i++) {
            if (e.bullets[i].posX >= cameraX - e.bullets[i].width
                    && e.bullets[i].posX <= cameraX + 240
                    && e.bullets[i].posY >= cameraY - e.bullets[i].height
                    && e.bullets[i].posY <= cameraY + 320
                    && e.bullets[i].alive) {
                if (e.bullets[i].explodeTimer == 0) {
                    switch (e.bullets[i].kind) {
                        case 1:
                            GameMidlet.drawTiledImage(g, e.bullets[i].image, e.bullets[i].posX - cameraX,
                            		e.bullets[i].posY - cameraY, e.bullets[i].width, e.bullets[i].height, tickCount / 4 % 4);
                            continue;
                        case 2:
                            GameMidlet.drawTiledImage(g, e.bullets[i].image, e.bullets[i].posX - cameraX,
                            		e.bullets[i].posY - cameraY, e.bullets[i].width, e.bullets[i].height, tickCount / 2 % 3);
                            continue;
                        case 3:
                            GameMidlet.drawTiledImage(g, e.bullets[i].image, e.bullets[i].posX - cameraX,
                            		e.bullets[i].posY - cameraY, e.bullets[i].width, e.bullets[i].height, e.bullets[i].frame);
                            continue;
                        default:
                            g.drawImage(e.bullets[i].image, e.bullets[i].posX - cameraX,
                            		e.bullets[i].posY - cameraY, 0);
                    }
                } else {
                    switch (e.bullets[i].kind) {
                        case 0:
                            // Shift binds looser than subtraction, so the offset is (15 - width)
                            // >> 1 and centres the 15 px blast across the bullet: width 6 gives 4
                            // px left. The frame counts 3 - explodeTimer % 3, cycling through 3, 2
                            // and 1.
                            GameMidlet.drawTiledImage(g, bulletBombImage2, e.bullets[i].posX - cameraX - (15 - e.bullets[i].width >> 1), e.bullets[i].posY - cameraY, 15, 15, 3 - e.bullets[i].explodeTimer % 3);
                            break;
                        case 1:
                        case 2:
                            // The 12 px blast frames count up as explodeTimer counts down: timer 8
                            // shows frame 0 and timer 1 shows frame 7. Kind 3 does the same from a
                            // timer of 10.
                            GameMidlet.drawTiledImage(g, bulletBombImage0, e.bullets[i].posX - cameraX - (12 - e.bullets[i].width >> 1), e.bullets[i].posY - cameraY, 12, 12, 8 - e.bullets[i].explodeTimer);
                            break;
                        case 3:
                            GameMidlet.drawTiledImage(g, bulletBombImage1, e.bullets[i].posX - cameraX - (12 - e.bullets[i].width >> 1), e.bullets[i].posY - cameraY, 12, 12, 10 - e.bullets[i].explodeTimer);
                    }
                }
            }
        }
    }

    /**
     * Linear scan over a short code list; returns false for an empty list.
     */
    private static boolean contains(byte value, byte[] list) {
        for(int i = 0; i < list.length; i++) {
            if (value == list[i]) {
                return true;
            }
        }

        return false;
    }

    /**
     * Keeps the player 88 px from the left and 72 px from the top of the view. Example: player.x
     * 50 gives -38, clamped to 0; on a 480 px map player.x 400 gives 312, clamped to 240.
     */
    private void drawBackground(Graphics g) {
        cameraX = player.x - 88;
        if (cameraX < 0) {
            cameraX = 0;
        }

        // The upper clamp runs last, so a map narrower than 240 leaves cameraX negative and the
        // map is drawn shifted right: a 216 px map gives -24.
        if (cameraX > mapWidth - 240) {
            cameraX = mapWidth - 240;
        }

        cameraY = player.y - 72;
        if (cameraY < 0) {
            cameraY = 0;
        }

        // mapHeight - 237 lines the map's bottom edge up with the HUD at screen row 287, given the
        // 50 px offset: a 360 px map allows cameraY up to 123.
        if (cameraY > mapHeight - 320 + 33 + 50) {
            cameraY = mapHeight - 320 + 33 + 50;
        }

        g.drawImage(mapImage, -cameraX, -cameraY, 0);
    }
    
    /**
     * Only alive enemies are drawn. Stun and death both show explosion frames in place of the
     * sprite; a recent hit adds a health bar 3 px above.
     */
    private void drawEnemies(Graphics g) {
        if (enemies != null) {
            for(int i = 0; i < enemies.length; i++) {
                if (enemies[i].alive) {
                    if (enemies[i].x >= cameraX - enemies[i].width
                            && enemies[i].x <= cameraX + 240
                            && enemies[i].y >= cameraY - enemies[i].height
                            && enemies[i].y <= cameraY + 320) {
                        if (enemies[i].stunned) {
                            GameMidlet.drawTiledImage(g, explosionImage, enemies[i].x - cameraX,
                            		enemies[i].y - cameraY, BLOCK_SIZE, BLOCK_SIZE, 10 + (8 - enemies[i].stunTimer));
                            continue;
                        }

                        // Death frames run 10 - deathTimer, the opposite direction from stun
                        // frames, so a timer of 10 starts at frame 0.
                        if (enemies[i].deathTimer > 0) {
                            GameMidlet.drawTiledImage(g, explosionImage, enemies[i].x - cameraX,
                            		enemies[i].y - cameraY, BLOCK_SIZE, BLOCK_SIZE, 10 - enemies[i].deathTimer);
                            continue;
                        }

                        if (enemies[i].hitFlashTimer > 0) {
                            drawHpBar(g, enemies[i].x - cameraX, enemies[i].y - cameraY - 3,
                            		enemies[i].maxHealth, enemies[i].health);
                        }

                        switch (enemies[i].kind) {
                            case 0:
                            case 2:
                                switch (enemies[i].shooting) {
                                    case 0:
                                        GameMidlet.drawTiledImage(g, enemies[i].image, enemies[i].x - cameraX,
                                        		enemies[i].y - cameraY, enemies[i].width, enemies[i].height,
                                        		enemies[i].facing * enemies[i].framesPerFacing);
                                        break;
                                    case 1:
                                        GameMidlet.drawTiledImage(g, enemies[i].image, enemies[i].x - cameraX,
                                        		enemies[i].y - cameraY, enemies[i].width, enemies[i].height,
                                        		enemies[i].facing * enemies[i].framesPerFacing + 1);
                                        break;
                                    case 2:
                                        GameMidlet.drawTiledImage(g, enemies[i].image, enemies[i].x - cameraX,
                                        		enemies[i].y - cameraY, enemies[i].width, enemies[i].height,
                                        		enemies[i].facing * enemies[i].framesPerFacing + 2 + tickCount / 4 % 4);
                                }
                                break;
                            // Kind 1 has no separate firing frame: shooting 1 and 2 both cycle
                            // four frames from the start of the facing strip.
                            case 1:
                                switch (enemies[i].shooting) {
                                    case 0:
                                        GameMidlet.drawTiledImage(g, enemies[i].image, enemies[i].x - cameraX,
                                        		enemies[i].y - cameraY, enemies[i].width, enemies[i].height,
                                        		enemies[i].facing * enemies[i].framesPerFacing);
                                        break;
                                    case 1:
                                    case 2:
                                        GameMidlet.drawTiledImage(g, enemies[i].image, enemies[i].x - cameraX,
                                        		enemies[i].y - cameraY, enemies[i].width, enemies[i].height,
                                        		enemies[i].facing * enemies[i].framesPerFacing + tickCount / 4 % 4);
                                }
                                break;
                            // Kind 3 has a single frame and is drawn 5 px higher than its box.
                            case 3:
                                GameMidlet.drawTiledImage(g, enemies[i].image, enemies[i].x - cameraX,
                                		enemies[i].y - cameraY - 5, enemies[i].width, enemies[i].height, 0);
                        }
                    }

                    // Bullets are drawn even when their owner is off-screen, since drawProjectiles
                    // culls each one. Kind 1 enemies may have no bullets.
                    switch (enemies[i].kind) {
                        case 0:
                        case 2:
                            drawProjectiles(g, enemies[i]);
                            break;
                        case 1:
                            if (enemies[i].bullets != null) {
                                drawProjectiles(g, enemies[i]);
                            }
                    }
                }
            }
        }

    }

    /**
     * Each visible gate is drawn twice: the base cycles frames 0 to 2 every 4 ticks, and frame 3
     * is overlaid 2 px to the left, rising 0, 4, 8 then 12 px. At tickCount 9 the rise is 9 / 4 %
     * 4 * 4 = 8 px.
     */
    private void drawTriggers(Graphics g) {
        for(int i = 0; i < triggers.length; i++) {
            if (triggers[i].enabled
                    && triggers[i].x >= cameraX - triggers[i].width
                    && triggers[i].x <= cameraX + 240
                    && triggers[i].y >= cameraY - triggers[i].height
                    && triggers[i].y <= cameraY + 320) {
                GameMidlet.drawTiledImage(g, triggers[i].image, triggers[i].x - cameraX,
                		triggers[i].y - cameraY + 10, triggers[i].width, triggers[i].height,
                		tickCount / 4 % 3);
                GameMidlet.drawTiledImage(g, triggers[i].image, triggers[i].x - cameraX - 2,
                		triggers[i].y - cameraY + 10 - tickCount / 4 % 4 * 4, triggers[i].width,
                		triggers[i].height, 3);
            }
        }

    }
    
    /**
     * Pickups draw the frame equal to their kind, so the same byte picks both the picture and
     * applyPickup's effect. Below 50 lifetime they show only on even values, blinking before they
     * expire.
     */
    private void drawEffects(Graphics g) {
	    int count = effects.size();

	    for(int i = 0; i < count; i++) {
	        Spark effect = (Spark)effects.elementAt(i);
	        if (effect.alive
	                && effect.x >= cameraX - effect.width
	                && effect.x <= cameraX + 240
	                && effect.y >= cameraY - effect.height
	                && effect.y <= cameraY + 320) {
	            if (effect.lifetime < 50) {
	                if (effect.lifetime % 2 == 0) {
	                    GameMidlet.drawTiledImage(g, effect.image, effect.x - cameraX, effect.y - cameraY,
	                    		effect.width, effect.height, effect.kind);
	                }
	            } else {
	                GameMidlet.drawTiledImage(g, effect.image, effect.x - cameraX, effect.y - cameraY,
	                		effect.width, effect.height, effect.kind);
	            }
	        }
	    }
	}

    /**
     * Translates by 50 px so the playfield sits below the top band, and translates back before the
     * HUD so HUD coordinates are screen coordinates. Each state picks its own layers.
     */
    private void paintGame(Graphics g) {
    	g.translate(0, 50);
        switch (gameState) {
            case 0:
                // While a gate switch is marked in progress the playfield is left undrawn.
                if (transitioning) {
                    return;
                }

                drawBackground(g);
                drawTriggers(g);
                drawEffects(g);
                drawEnemies(g);
                drawPlayer(g);
                break;
            case 1:
                drawBackground(g);
                // Shift binds looser than subtraction, so the position is (240 - width) >> 1,
                // centring the title box horizontally and vertically.
                g.drawImage(textboxImage, 240 - textboxImage.getWidth() >> 1,
                		320 - textboxImage.getHeight() >> 1, 0);
                String levelName = getLevelName(level, subLevel);
                int prevColor = g.getColor();
                g.setColor(0xFF, 0xFF, 0xFF);
                g.drawString(levelName, 240 - GameCanvas.font.stringWidth(levelName) >> 1, 154, 0);
                g.setColor(prevColor);
                break;
            case 2:
                // The shake uses a 72 px lead instead of 88 and jitters the map 5 px left or right
                // each tick by shakeTimer's parity, while sprites stay put.
                cameraX = player.x - 72;
                if (cameraX < 0) {
                    cameraX = 0;
                }

                if (cameraX > mapWidth - 240) {
                    cameraX = mapWidth - 240;
                }

                cameraY = player.y - 72;
                if (cameraY < 0) {
                    cameraY = 0;
                }

                if (cameraY > mapHeight - 320 + 33 + 50) {
                    cameraY = mapHeight - 320 + 33 + 50;
                }
                g.drawImage(mapImage, -cameraX + (shakeTimer % 2 != 0 ? 5 : -5), -cameraY, 0);
                drawTriggers(g);
                drawEffects(g);
                drawPlayer(g);
                drawEnemies(g);
                break;
            case 3:
                drawBackground(g);
                drawTriggers(g);
                drawEffects(g);
                drawPlayer(g);
                drawEnemies(g);
                GameMidlet.drawPanel(g, 0, 0, GameCanvas.font.stringWidth(banner) + 20, 30,
                		0xFDE87B, 0xFDE87B);
                int currentColor = g.getColor();
                g.setColor(0x000000);
                g.drawString(banner, 10, 9, 0);
                g.setColor(currentColor);
                break;
            // Without a break this falls into the empty state 5 and default cases, so nothing more
            // is drawn.
            case 4:
                if (gameOverImage != null) {
                    drawBackground(g);
                    drawGameOver(g);
                }
            case 5:
            default:
                break;
            case 6:
                drawBackground(g);
                drawTriggers(g);
                drawEffects(g);
                drawPlayer(g);
                drawEnemies(g);
                drawDeathDialog(stageResult, g);
                break;
            case 7:
                drawBackground(g);
                drawTriggers(g);
                drawEffects(g);
                drawPlayer(g);
                drawEnemies(g);
        }
        // HUD, menu and the soft-key label are drawn in every game state, over whatever the state
        // drew.
        g.translate(0, -50);
        drawHud(g);
        if (menuOpen) {
            drawMenu(g);
        }
        int prevColor = g.getColor();
        g.setColor(0xFFFFFF);
        g.drawString("菜单", 0, 270, 0);
        g.setColor(prevColor);
    }

    /**
     * The panel has three lines of text chosen by stageResult, then two options with a cursor icon
     * at 100 + menuSelection * 20, level with the option at 100 or 120.
     */
    private void drawDeathDialog(int stageResult, Graphics g) {
        GameMidlet.drawPanel(g, 13, 30, 150, 110, 0xFDE87B, 0xFDE87B);
        int color = g.getColor();
        g.setColor(0x000000);
        String deathMsg;
        if (stageResult == 0) {
            deathMsg = "角色已死亡，原地";
            // Each line is centred in a 100 px column starting at x 38: a 60 px line starts at 38
            // + 20 = 58.
            g.drawString(deathMsg, 38 + (100 - GameCanvas.font.stringWidth(deathMsg)) / 2, 40, 0);
            deathMsg = "复活需消费1元/次";
            g.drawString(deathMsg, 38 + (100 - GameCanvas.font.stringWidth(deathMsg)) / 2, 60, 0);
            deathMsg = "不含通讯费。";
            g.drawString(deathMsg, 38 + (100 - GameCanvas.font.stringWidth(deathMsg)) / 2, 80, 0);
        }

        if (stageResult == 1) {
            deathMsg = "开启精彩下一关，";
            g.drawString(deathMsg, 38 + (100 - GameCanvas.font.stringWidth(deathMsg)) / 2, 40, 0);
            deathMsg = "只需消费1元/次";
            g.drawString(deathMsg, 38 + (100 - GameCanvas.font.stringWidth(deathMsg)) / 2, 60, 0);
            deathMsg = "不含通讯费。";
            g.drawString(deathMsg, 38 + (100 - GameCanvas.font.stringWidth(deathMsg)) / 2, 80, 0);
        }

        GameMidlet.drawTiledImage(g, keyPressImage, 45,
        		100 + menuSelection * 20, 12, 12, tickCount / 4 % 2);
        g.drawString("确定付款", 70, 100, 0);
        g.drawString("重新游戏", 70, 120, 0);
        g.setColor(color);
    }

    /**
     * Numbers, bars and icons sit at fixed screen positions over stateBarImage. faceFrameImage is
     * drawn last at the origin, over everything drawn before it.
     */
    private void drawHud(Graphics g) {
        g.drawImage(faceBgImage, 0, 287, 0);
        GameMidlet.drawTiledImage(g, faceImage, 5, 291, 25, 25, 0);
        g.drawImage(stateBarImage, 32, 287, 0);
        drawNumber(g, coins, 170, 295);
        drawNumber(g, playerLevel, 170, 308);
        g.drawImage(bombIconImage, 185, 304, 0);
        drawNumber(g, bombCount, 205, 308);
        // Red while cooldown is above 7, that is for values 8 to 10 right after damagePlayer sets
        // it to 10; yellow otherwise.
        if (player.cooldown > 7) {
            drawBar(g, player.maxHealth, player.health, 111, 294, 0xFF0000);
        } else {
            drawBar(g, player.maxHealth, player.health, 111, 294, 0xFFFF00);
        }

        // Experience uses 0xFF, which is pure blue in the 0xRRGGBB format setColor takes.
        drawBar(g, expNeeded, exp, 111, 309, 0xFF);
        g.drawImage(faceFrameImage, 0, 0, 0);
    }

    /**
     * A full bar is about 31 px. Example: max 300 and current 150 give 15000 / (30000 / 31 = 967)
     * = 15 px. max must be at least 1, since max * 100 / 31 is the divisor.
     */
    private static void drawBar(Graphics g, int max, int current, int x, int y, int color) {
        int from = g.getColor();
        g.setColor(color);
        g.fillRect(x, y, current * 100 / (max * 100 / 31), 5);
        g.setColor(from);
    }

    /**
     * Loading and fade draw the whole screen on their own; state -1 draws nothing.
     */
    public final void paint(Graphics g) {
        switch (state) {
            case 0:
                paintGame(g);
                break;
            case 1:
                drawLoading(g);
                return;
            case 2:
                drawScreen(g);
        }

    }
    
    /**
     * Keys count only in play. The pause menu takes priority, then the soft key that opens it,
     * then the handling for the current gameState.
     */
    public final void keyPressed(int keyCode) {
	    if (state != 0) {
	        return;
	    }
	
	    if (menuOpen) {
	        switch (keyCode) {
	            case -7:
	                menuOpen = false;
	                return;
	            case -6:
	            case -5:
	            case Canvas.KEY_NUM5:
	                // Row 0 resumes, row 1 flips the sound setting and applies it, row 2 asks the
	                // host for another scene through host.nextScene. Rows 1 and 2 leave the menu
	                // open.
	                switch (menuCursor) {
	                    case 0:
	                        GameCanvas.resetInput();
	                        menuOpen = false;
	                        break;
	                    case 1:
	                        GameMidlet.soundOn = !GameMidlet.soundOn;
	                        GameMidlet.setSoundOn(GameMidlet.soundOn);
	                        GameCanvas.resetInput();
	                        break;
	                    case 2:
	                    	host.nextScene = 1;
	                        GameCanvas.resetInput();
	                }
	                return;
	            case -2:
	            case Canvas.KEY_NUM8:
	                menuCursor++;
	                if (menuCursor > 2) {
	                    menuCursor = 0;
	                }
	                break;
	            case -1:
	            case Canvas.KEY_NUM2:
	                menuCursor--;
	                if (menuCursor < 0) {
	                    menuCursor = 2;
	                }
	        }

	        return;
	    }
	
	    // While the revive dialog waits for an answer, the same soft key confirms there instead of
	    // opening the menu.
	    if (keyCode == -6 && !revivePending) {
	        menuOpen = true;
	        return;
	    }
	
	    switch (gameState) {
	    	case 0:
	        case 3:
	            // A stunned player ignores every key, including gates and bombs.
	            if (player.stunned) {
	                return;
	            }

	            if (triggerReady) {
	                switch (keyCode) {
	                    // The '*' key uses the gate under the player.
	                    case Canvas.KEY_STAR:
	                        triggerPressed = true;
	                        return;
	                    default:
	                }
	            }

	            // The count is spent first and restored if it went below zero: with no bombs it
	            // becomes -1, then 0 again, and no shake starts. The key still becomes pendingKey
	            // below.
	            if (keyCode == Canvas.KEY_NUM0) {
	                bombCount--;
	                if (bombCount >= 0) {
	                    setGameState((byte) 2);
	                } else {
	                    bombCount = 0;
	                }
	            }

	            pendingKey = keyCode;
	            break;
	        case 1:
	            // Any key skips the rest of the room title card.
	            setGameState((byte) 0);
	            break;
	        case 4:
	            // Keys are ignored until the 60-tick ceiling is reached. Then host.score gets the
	            // coins and GameMidlet.isHighScore decides between two host scenes.
	            if (gameOverTimer == 60) {
	            	host.score = coins;
	                if (GameMidlet.isHighScore(coins)) {
	                	host.nextScene = 6;
	                } else {
	                	host.nextScene = 1;
	                }

	                GameCanvas.resetInput();
	            }

	            return;
	        case 6:
	            switch (keyCode) {
	                case -7:
	                    // The back key chooses restart directly.
	                    menuSelection = 1;
	                    setGameState((byte) 4);
	                    return;
	                case -6:
	                case -5:
	                case Canvas.KEY_NUM5:
	                    // revivePending is cleared as soon as a choice is confirmed, whatever the
	                    // payment result.
	                    revivePending = false;
	            		if (menuSelection == 1) {
	            			setGameState((byte) 4);
	            			return;
	            		}
	
	            		// The payment request passes two fixed strings and returns a status byte.
	            		// Status 0 revives with full health after a death, or shows the title card
	            		// of the room the gate already loaded; -1, 1 and 2 reopen this dialog.
	            		ChannelConfig cfg = new ChannelConfig();
	            		byte cmdStatus = cfg.requestPayment("1060000000", "BILLING_CODE");
	            		switch (cmdStatus) {
	            			case -1:
	            			case 1:
	            			case 2:
	            				setGameState((byte) 6);
	            				break;
	            			case 0:
	            				if (stageResult == 0) {
	            					player.alive = true;
	            					player.health = player.maxHealth;
	            					setGameState((byte) 0);
	            					return;
	            				}

	            				if (stageResult == 1) {
	            					setGameState((byte) 1);
	            					return;
	            				}
	            				break;
	            		}

	                    return;
	                case -2:
	                case Canvas.KEY_NUM8:
	                    menuSelection++;
	                    // Two options, so moving down from 1 wraps to 0.
	                    menuSelection %= 2;
	                    return;
	                case -1:
	                case Canvas.KEY_NUM2:
	                    menuSelection--;
	                    if (menuSelection < 0) {
	                        menuSelection = 1;
	                    }
	                    return;
	            }

	    }
	}
    
    /**
     * Only the walking and firing poses are reset, and pendingKey returns to -99, so a key tapped
     * and released between ticks is never replayed.
     */
    public final void keyReleased() {
        if (player != null
                && (player.shooting == 2
                || player.shooting == 1)) {
            player.shooting = 0;
        }

        pendingKey = -99;
    }
    
    /**
     * Each style is drawn alone on the full screen, so the game is hidden during a fade.
     */
    private void drawScreen(Graphics g) {
        switch (transitionType) {
            case 0:
                drawBlackBarsV(g);
                return;
            case 1:
                drawBlackBarsH(g);
                return;
            case 2:
                drawBlackBarsBoth(g);
        }

    }
    
    /**
     * 19 black strips 14 px apart, each 2 px wider per tick; at fadeTimer 5 each is 10 px wide,
     * leaving 4 px gaps.
     */
    private void drawBlackBarsV(Graphics g) {
        int prevColor = g.getColor();
        g.setColor(0x000000);

        for(int i = 0; i < 19; i++) {
            g.fillRect(i * 14, 0, fadeTimer * 2, 320);
        }

        g.setColor(prevColor);
    }

    /**
     * 22 strips 15 px apart reach row 315, so the bars cover the full 320 px height as they
     * thicken by 2 px per tick.
     */
    private void drawBlackBarsH(Graphics g) {
        int prevColor = g.getColor();
        g.setColor(0x000000);

        for(int i = 0; i < 22; i++) {
            g.fillRect(0, i * 15, 240, fadeTimer * 2);
        }

        g.setColor(prevColor);
    }

    /**
     * Two panels close from both sides by 25 px per tick; at fadeTimer 5 each is 125 px wide and
     * together they cover the 240 px width.
     */
    private void drawBlackBarsBoth(Graphics g) {
        int prevColor = g.getColor();
        g.setColor(0x000000);
        g.fillRect(0, 0, fadeTimer * 25, 320);
        g.fillRect(240 - fadeTimer * 25, 0, fadeTimer * 25, 320);
        g.setColor(prevColor);
    }

    /**
     * Restarts the fade counter, records the scene to enter, and picks a style with bound 3 for
     * drawScreen's cases 0 to 2.
     */
    private void beginTransition(int nextScene) {
        fadeTimer = 0;
        this.nextScene = nextScene;
        transitionType = (byte)GameMidlet.nextRandom(random, 3);
        state = 2;
    }
    
    /**
     * The 141 by 6 outline at x 57 leaves a 140 px inner run from x 58, which matches the 140 that
     * load's seven steps of 20 add up to. The title text is centred with the same (240 - width) >>
     * 1 rule.
     */
    private void drawLoading(Graphics g) {
        int previous = g.getColor();
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFF0000);
        g.drawRect(57, 150, 141, 6);
        g.setColor(0xFFFFFF);
        g.fillRect(58, 151, loadProgress, 5);
        g.drawString("资料读取中", 240 - GameCanvas.font.stringWidth("资料读取中") >> 1, 110, 0);
        g.setColor(previous);
    }
    
    public final void onShow() {
    }
    
    // Leaving play drops the held key, like a pause.
    public final void onHide() {
    	onPause();
    }
    
    /**
     * Dropping held input here stops a key pressed before the pause from replaying when play
     * resumes.
     */
    public final void onPause() {
    	GameCanvas.resetInput();
    }
    
    /**
     * Opens the pause menu only during free play; input is cleared in every case.
     */
    public final void openMenuIfIdle() {
	    if (state == 0 && gameState == 0) {
	        menuOpen = true;
	    }
	
	    GameCanvas.resetInput();
	}  
    
    /**
     * Reads a resource named from the two numbers, so world 2 room 3 reads map23.dat. The file
     * holds a row count, a column count, then rows times columns tile bytes row by row. A missing
     * resource yields null, and the read then throws NullPointerException, which the IOException
     * catch does not take.
     */
    private void loadMap(int world, int subLevel) {
        InputStream in = this.getClass().getResourceAsStream("/map" + world + subLevel + ".dat");
        
        try {
            tileMap = null;
            System.gc();
            // The byte casts limit both dimensions to 127; a larger stored value would read back
            // negative.
            mapRows = (byte) in.read();
            mapCols = (byte) in.read();
            
            // The pixel size feeds camera clamps, canMove's bounds and buildMapImage: a 15 by 20
            // map is 480 px wide and 360 px high.
            mapWidth = mapCols * BLOCK_SIZE;
            mapHeight = mapRows * BLOCK_SIZE;
            
            tileMap = new byte[mapRows][mapCols];
            
            for(int r = 0; r < mapRows; r++) {
                for(int c = 0; c < mapCols; c++) {
                    // Tile bytes above 127 read back negative after the cast, and a short file
                    // gives -1 for the missing tiles.
                    tileMap[r][c] = (byte)in.read();
                }
            }

        	in.close();
        } catch (IOException e) { /* ignored */ }
    }

    /**
     * Renders the whole room once into a mutable image, so painting is one drawImage per frame
     * instead of one call per tile. Black fills the background first; if creation fails, for
     * example with a zero size, the exception is swallowed and mapImage stays null.
     */
    private void buildMapImage() {
        try {
            mapImage = null;
            System.gc();
            mapImage = Image.createImage(mapWidth, mapHeight);
            Graphics g = mapImage.getGraphics();
            int prevColor = g.getColor();
            g.setColor(0x000000);
            g.fillRect(0, 0, mapWidth, mapHeight);
            g.setColor(prevColor);
            
            for(int r = 0; r < mapRows; r++) {
                for(int c = 0; c < mapCols; c++) {
                	GameMidlet.drawTiledImage(g, worldTiles, c * BLOCK_SIZE, r * BLOCK_SIZE,
                			BLOCK_SIZE, BLOCK_SIZE, tileMap[r][c]);
                }
            }

        } catch (Exception ignored) {
        	/* ignored */
        }
    }

    /**
     * Directions follow the keypad mapping in handlePlayerKey: 0 up, 1 up-right, 2 right, 3
     * down-right, 4 down, 5 down-left, 6 left, 7 up-left. Returns true when the tile the move
     * reaches is listed in walkableTiles. It also returns true whenever the position is not strictly
     * inside the map. Tiles are read through the static instance, so the singleton must hold the
     * loaded map.
     */
    public final boolean canMove(int x, int y, byte direction, byte speed, int width, int height, byte[] walkableTiles) {
	    // Uses this object's map size for the outer gate and the instance's fields inside; for the
	    // singleton both are the same.
	    if (x > 0 && x < mapWidth - width && y > 0 && y < mapHeight - height) {
	        switch (direction) {
	            case 0:
	                if (y <= 0) {
	                    return false;
	                }

	                int checkY = y - speed;
	                if (y - speed < 0) {
	                    checkY = 0;
	                }

	                // Only the top-left corner is tested. Example: x 50, y 264, speed 6 gives row
	                // 258 / 24 = 10 and column 50 / 24 = 2, so tileMap[10][2] decides.
	                int row = checkY / BLOCK_SIZE;
	                int col1 = x / BLOCK_SIZE;
	                
	                if (contains(instance.tileMap[row][col1], walkableTiles)) {
	                    return true;
	                }
	
	                return false;
	            case 1:
	                if (x >= instance.mapWidth - width) {
	                    return false;
	                }
	
	                int checkX = x + speed;
	                if (x + speed > instance.mapWidth - width) {
	                    checkX = instance.mapWidth - width;
	                }
	
	                // The right edge is checkX + width - 1. Example: x 50, width 24, speed 6 gives
	                // checkX 56 and column 79 / 24 = 3.
	                int rightCol = (checkX + width - 1) / BLOCK_SIZE;
	                if (rightCol >= instance.mapCols) {
	                    rightCol = instance.mapCols - 1;
	                }
	                
	                if (y <= 0) {
                        return false;
                    }

	                int checkY1 = y - speed;
	                if (y - speed < 0) {
	                    checkY1 = 0;
	                }

	                int topRow = checkY1 / BLOCK_SIZE;
	                return contains(instance.tileMap[topRow][rightCol], walkableTiles);
	            case 2:
	                if (x >= instance.mapWidth - width) {
	                    return false;
	                }
	
	                int checkX1 = x + speed;
	                if (x + speed > instance.mapWidth - width) {
	                    checkX1 = instance.mapWidth - width;
	                }
	
	                int rightCol1 = (checkX1 + width - 1) / BLOCK_SIZE;
	                if (rightCol1 >= instance.mapCols) {
	                    rightCol1 = instance.mapCols - 1;
	                }
	                
	                int topRow1 = y / BLOCK_SIZE;
	                if (contains(instance.tileMap[topRow1][rightCol1], walkableTiles)) {
	                    return true;
	                }
	
	                return false;
	            case 3:
	                if (x >= instance.mapWidth - width) {
	                    return false;
	                }
	
	                int checkX2 = x + speed;
	                if (x + speed > instance.mapWidth - width) {
	                    checkX2 = instance.mapWidth - width;
	                }
	
	                int rightCol2 = (checkX2 + width - 1) / BLOCK_SIZE;
	                if (rightCol2 >= instance.mapCols) {
	                    rightCol2 = instance.mapCols - 1;
	                }
	                
	                if (y >= instance.mapHeight - height) {
                        return false;
                    }

	                int checkY2 = y + speed;
	                if (y + speed > instance.mapHeight - height) {
	                    checkY2 = instance.mapHeight - height;
	                }

	                int bottomRow = (checkY2 + height - 1) / BLOCK_SIZE;
	                if (bottomRow >= instance.mapRows) {
	                    bottomRow = instance.mapRows - 1;
	                }
	                
	                return contains(instance.tileMap[bottomRow][rightCol2], walkableTiles);
	            case 4:
	                if (y >= instance.mapHeight - height) {
	                    return false;
	                }
	
	                int checkY3 = y + speed;
	                if (y + speed > instance.mapHeight - height) {
	                    checkY3 = instance.mapHeight - height;
	                }
	
	                int bottomRow1 = (checkY3 + height - 1) / BLOCK_SIZE;
	                if (bottomRow1 >= instance.mapRows) {
	                    bottomRow1 = instance.mapRows - 1;
	                }
	                
	                int leftCol3 = x / BLOCK_SIZE;
	                if (contains(instance.tileMap[bottomRow1][leftCol3], walkableTiles)) {
	                    return true;
	                }
	
	                return false;
	            case 5:
	                if (x <= 0) {
	                    return false;
	                }
	
	                int checkX3 = x - speed;
	                if (x - speed < 0) {
	                    checkX3 = 0;
	                }
	
	                int leftCol4 = checkX3 / BLOCK_SIZE;
	                
	                if (y >= instance.mapHeight - height) {
                        return false;
                    }

	                int checkY4 = y + speed;
	                if (y + speed > instance.mapHeight - height) {
	                    checkY4 = instance.mapHeight - height;
	                }

	                int bottomRow2 = (checkY4 + height - 1) / BLOCK_SIZE;
	                if (bottomRow2 >= instance.mapRows) {
	                    bottomRow2 = instance.mapRows - 1;
	                }
	                
	                return contains(instance.tileMap[bottomRow2][leftCol4], walkableTiles);
	            case 6:
	                if (x <= 0) {
	                    return false;
	                }
	
	                // No clamp here: a small overshoot such as x 3 with speed 6 gives -3 / 24,
	                // which Java truncates to 0, so column 0 is read.
	                int leftCol5 = (x - speed) / BLOCK_SIZE;
	                
	                int topRow2 = y / BLOCK_SIZE;
	                if (contains(instance.tileMap[topRow2][leftCol5], walkableTiles)) {
	                    return true;
	                }
	
	                return false;
	            case 7:
	                if (x <= 0) {
	                    return false;
	                }
	
	                int checkX5 = x - speed;
	                if (x - speed < 0) {
	                    checkX5 = 0;
	                }
	
	                int leftCol6 = checkX5 / BLOCK_SIZE;
	                if (y <= 0) {
                        return false;
                    }

	                int checkY5 = y - speed;
	                if (y - speed < 0) {
	                    checkY5 = 0;
	                }

	                int topRow3 = checkY5 / BLOCK_SIZE;
	                return contains(instance.tileMap[topRow3][leftCol6], walkableTiles);
	        }
	
	        return false;
	    } else {
	        return true;
	    }
	}
    
    /**
     * Returns false at once for a bullet already exploding. A player hit costs a fixed 20 health
     * whatever the bullet's damage; an enemy hit stops at the first overlapping enemy in array
     * order, which flashes and takes the bullet's damage, so one bullet hurts at most one enemy
     * per call.
     */
    public final boolean hitByBullet(Bullet bullet, int x, int y, int width, int height, boolean bAttackPlayer) {
	    if (bullet.explodeTimer > 0) {
	        return false;
	    }
	
	    if (bAttackPlayer) {
	        if (player.alive && !player.stunned && player.cooldown == 0
	                && rectsOverlap(x, y, width, height, player.x + 5, player.y + 5,
	                		player.width - 10, player.height - 10)) {
	            damagePlayer(20);
	            return true;
	        }
	    } else {
	        for(int i = 0; i < enemies.length; i++) {
	            if (enemies[i].alive && !enemies[i].stunned && enemies[i].deathTimer <= 0
	                    && rectsOverlap(x, y, width, height, enemies[i].x, enemies[i].y,
	                    		enemies[i].width, enemies[i].height)) {
	                enemies[i].flashHit();
	                enemies[i].takeDamage(bullet.damage);
	                return true;
	            }
	        }
	    }
	
	    return false;
	}
    
    /**
     * Reports whether a rectangle overlaps any live bullet from the other side: the player's when
     * bAttackEnemy is true, otherwise any live enemy's. Enemies whose bullets field is null are
     * skipped; the player's array is read without that check.
     */
    public final boolean checkAttack(int x, int y, int width, int height, boolean bAttackEnemy) {
	    if (bAttackEnemy) {
	        for(int i = 0; i < player.bullets.length; i++) {
	            if (player.bullets[i].alive
	                    && rectsOverlap(x, y, width, height, player.bullets[i].posX,
	                    		player.bullets[i].posY, player.bullets[i].width, player.bullets[i].height)) {
	                return true;
	            }
	        }
	    } else {
	        for(int i = 0; i < enemies.length; i++) {
	            if (enemies[i].alive && enemies[i].bullets != null) {
	                for(int j = 0; j < enemies[i].bullets.length; j++) {
	                    if (enemies[i].bullets[j].alive
	                            && rectsOverlap(x, y, width, height, enemies[i].bullets[j].posX,
	                            		enemies[i].bullets[j].posY,
	                            		enemies[i].bullets[j].width, enemies[i].bullets[j].height)) {
	                        return true;
	                    }
	                }
	            }
	        }
	    }
	
	    return false;
	}

    // When the straight move is blocked, look up to three tiles to each side for an
    // opening and slide diagonally towards the nearer one.
    public final boolean moveEnemy(Enemy entity, int x, int y, byte direction, byte speed, int width, int height, byte[] walkableTiles) {
	    // Returns true without moving the entity when the straight tile is listed. It returns true
	    // after sliding the entity itself one speed step on both axes. It returns false when
	    // neither applies. Only 0, 2, 4 and 6 slide; diagonals test one corner like canMove. The
	    // side check uses entity.x and entity.y, not the x and y arguments.
	    switch (direction) {
	        case 0: {
	            if (y <= 0) {
	                return false;
	            }
	
	            int checkY = y - speed;
	            if (y - speed < 0) {
	                checkY = 0;
	            }
	
	            int row1 = checkY / BLOCK_SIZE;
	            int col1 = x / BLOCK_SIZE;
	            // A column-aligned entity stands in one column, so one tile decides; otherwise it
	            // straddles two columns and both must be listed. After a blocked straddle col1
	            // moves to the right-hand column, so the search ahead starts two columns past the
	            // left one and the search behind starts at the left one.
	            if (x % BLOCK_SIZE == 0) {
	                if (contains(instance.tileMap[row1][col1], walkableTiles)) {
	                    entity.turnSide = 0;
	                    return true;
	                }
	            } else {
	                if (contains(instance.tileMap[row1][col1], walkableTiles) && contains(instance.tileMap[row1][col1 + 1], walkableTiles)) {
	                    entity.turnSide = 0;
	                    return true;
	                }
	
	                col1++;
	            }
	
	            byte turnDir;
	            // turnSide keeps the chosen side (-1 or 1) until a straight pass resets it to
	            // 0. This stops the entity from re-deciding every tick. A result of 0 (nothing
	            // within three tiles) is stored as well, so the search repeats on the next call.
	            if (entity.turnSide == 0) {
	                int aheadSteps = 0;
	                boolean foundAhead = false;
	                // Each loop stops at the first listed tile, within three columns, or at the
	                // map edge. The counter records how far it got, so the nearer side can be
	                // chosen.
	                for (int c = col1 + 1; c < mapCols && ++aheadSteps <= 3; c++) {
	                    if (contains(instance.tileMap[row1][c], walkableTiles)) {
	                        foundAhead = true;
	                        break;
	                    }
	                }
	
	                int backSteps = 0;
	                boolean foundBehind = false;
	                for (int c = col1 - 1; c >= 0 && ++backSteps <= 3; c--) {
	                    if (contains(instance.tileMap[row1][c], walkableTiles)) {
	                        foundBehind = true;
	                        break;
	                    }
	                }
	
	                turnDir = 0;
	                // Ties favour the side behind. Example: entity in column 2 moving up, row
	                // blocked, open tiles in columns 1 and 4: backSteps 1 and aheadSteps 2 give
	                // -1, a slide to the left.
	                if (foundAhead && foundBehind) {
	                    if (backSteps <= aheadSteps) {
	                        turnDir = -1;
	                    } else {
	                        turnDir = 1;
	                    }
	                } else {
	                    if (foundAhead) {
	                        turnDir = 1;
	                    }
	
	                    if (foundBehind) {
	                        turnDir = -1;
	                    }
	                }
	
	                entity.turnSide = turnDir;
	            } else {
	                turnDir = entity.turnSide;
	            }
	
	            // The slide happens only when canSlide reports the side tile as listed
	            // from the current position.
	            if (turnDir == -1
	                    && canSlide(entity.x, entity.y, (byte)6, speed, width, height, walkableTiles)) {
	                // Each slide steps sideways and one step back from the blocked direction:
	                // blocked upward, it moves left or right and down.
	                entity.x -= speed;
	                entity.y += speed;
	                return true;
	            }
	
	            if (turnDir == 1
	                    && canSlide(entity.x, entity.y, (byte)2, speed, width, height, walkableTiles)) {
	                entity.x += speed;
	                entity.y += speed;
	                return true;
	            }
	
	            return false;
	        }
	        // Diagonals neither slide nor touch turnSide; they only report whether the one corner
	        // tile is listed.
	        case 1: {
	            if (x >= instance.mapWidth - width) {
	                return false;
	            }
	
	            int checkX = x + speed;
	            if (x + speed > instance.mapWidth - width) {
	                checkX = instance.mapWidth - width;
	            }
	
	            int col2 = (checkX + width - 1) / BLOCK_SIZE;
	            if (col2 >= instance.mapCols) {
	                col2 = instance.mapCols - 1;
	            }
	            
	            if (y <= 0) {
                    return false;
                }

	            int checkY1 = y - speed;
	            if (y - speed < 0) {
	                checkY1 = 0;
	            }

	            int row1 = checkY1 / BLOCK_SIZE;
	            return contains(instance.tileMap[row1][col2], walkableTiles);
	        }
	        case 2: {
	            if (x >= instance.mapWidth - width) {
	                return false;
	            }
	
	            int checkX1 = x + speed;
	            if (x + speed > instance.mapWidth - width) {
	                checkX1 = instance.mapWidth - width;
	            }
	
	            int col2 = (checkX1 + width - 1) / BLOCK_SIZE;
	            if (col2 >= instance.mapCols) {
	                col2 = instance.mapCols - 1;
	            }
	            
	            int row1 = y / BLOCK_SIZE;
	            // Same straddle rule as the upward case, with rows in place of columns: a
	            // row-aligned entity tests one row, otherwise two, and the side search then scans
	            // up and down the blocked column.
	            if (y % BLOCK_SIZE == 0) {
	                if (contains(instance.tileMap[row1][col2], walkableTiles)) {
	                    entity.turnSide = 0;
	                    return true;
	                }
	            } else {
	                if (contains(instance.tileMap[row1][col2], walkableTiles)
	                        && contains(instance.tileMap[row1 + 1][col2], walkableTiles)) {
	                    entity.turnSide = 0;
	                    return true;
	                }
	
	                row1++;
	            }
	
	            byte turnDir1;
	            if (entity.turnSide == 0) {
	                int belowSteps = 0;
	                boolean foundBelow = false;
	                for (int r = row1 + 1; r < mapRows && ++belowSteps <= 3; r++) {
	                    if (contains(instance.tileMap[r][col2], walkableTiles)) {
	                        foundBelow = true;
	                        break;
	                    }
	                }
	
	                int aboveSteps = 0;
	                boolean foundAbove = false;
	                for (int r = row1 - 1; r >= 0 && ++aboveSteps <= 3; r--) {
	                    if (contains(instance.tileMap[r][col2], walkableTiles)) {
	                        foundAbove = true;
	                        break;
	                    }
	                }
	
	                turnDir1 = 0;
	                if (foundBelow && foundAbove) {
	                    if (aboveSteps <= belowSteps) {
	                        turnDir1 = -1;
	                    } else {
	                        turnDir1 = 1;
	                    }
	                } else {
	                    if (foundBelow) {
	                        turnDir1 = 1;
	                    }
	
	                    if (foundAbove) {
	                        turnDir1 = -1;
	                    }
	                }
	
	                entity.turnSide = turnDir1;
	            } else {
	                turnDir1 = entity.turnSide;
	            }
	
	            if (turnDir1 == -1
	                    && canSlide(entity.x, entity.y, (byte)0, speed, width, height, walkableTiles)) {
	                // Blocked to the right, the slide steps up or down and one step left, away
	                // from the wall.
	                entity.y -= speed;
	                entity.x -= speed;
	                return true;
	            }
	
	            if (turnDir1 == 1
	                    && canSlide(entity.x, entity.y, (byte)4, speed, width, height, walkableTiles)) {
	                entity.y += speed;
	                entity.x -= speed;
	                return true;
	            }
	
	            return false;
	        }
	        case 3: {
	            if (x >= instance.mapWidth - width) {
	                return false;
	            }
	
	            int checkX2 = x + speed;
	            if (x + speed > instance.mapWidth - width) {
	                checkX2 = instance.mapWidth - width;
	            }
	
	            int col2 = (checkX2 + width - 1) / BLOCK_SIZE;
	            if (col2 >= instance.mapCols) {
	                col2 = instance.mapCols - 1;
	            }
	            
	            if (y >= instance.mapHeight - height) {
                    return false;
                }

	            int checkY2 = y + speed;
	            if (y + speed > instance.mapHeight - height) {
	                checkY2 = instance.mapHeight - height;
	            }

	            int row1 = (checkY2 + height - 1) / BLOCK_SIZE;
	            if (row1 >= instance.mapRows) {
	                row1 = instance.mapRows - 1;
	            }
	            
	            return contains(instance.tileMap[row1][col2], walkableTiles);
	        }
	        case 4: {
	            if (y >= instance.mapHeight - height) {
                    return false;
                }

	            int checkY3 = y + speed;
	            if (y + speed > instance.mapHeight - height) {
	                checkY3 = instance.mapHeight - height;
	            }

	            int row1 = (checkY3 + height - 1) / BLOCK_SIZE;
	            if (row1 >= instance.mapRows) {
	                row1 = instance.mapRows - 1;
	            }
	            
	            int col1 = x / BLOCK_SIZE;
	            if (x % BLOCK_SIZE == 0) {
	                if (contains(instance.tileMap[row1][col1], walkableTiles)) {
	                    entity.turnSide = 0;
	                    return true;
	                }
	            } else {
	                if (contains(instance.tileMap[row1][col1], walkableTiles)
	                        && contains(instance.tileMap[row1][col1 + 1], walkableTiles)) {
	                    entity.turnSide = 0;
	                    return true;
	                }
	
	                col1++;
	            }
	
	            byte turnDir2;
	            if (entity.turnSide == 0) {
	                int aheadSteps = 0;
	                boolean foundAhead = false;
	                for (int c = col1 + 1; c < mapCols && ++aheadSteps <= 3; c++) {
	                    if (contains(instance.tileMap[row1][c], walkableTiles)) {
	                        foundAhead = true;
	                        break;
	                    }
	                }
	
	                int backSteps = 0;
	                boolean foundBehind = false;
	                for (int c = col1 - 1; c >= 0 && ++backSteps <= 3; c--) {
	                    if (contains(instance.tileMap[row1][c], walkableTiles)) {
	                        foundBehind = true;
	                        break;
	                    }
	                }
	
	                turnDir2 = 0;
	                if (foundAhead && foundBehind) {
	                    if (backSteps <= aheadSteps) {
	                        turnDir2 = -1;
	                    } else {
	                        turnDir2 = 1;
	                    }
	                } else {
	                    if (foundAhead) {
	                        turnDir2 = 1;
	                    }
	
	                    if (foundBehind) {
	                        turnDir2 = -1;
	                    }
	                }
	
	                entity.turnSide = turnDir2;
	            } else {
	                turnDir2 = entity.turnSide;
	            }
	
	            if (turnDir2 == -1
	                    && canSlide(entity.x, entity.y, (byte)6, speed, width, height, walkableTiles)) {
	                // Blocked downward, the slide steps left or right and one step up.
	                entity.x -= speed;
	                entity.y -= speed;
	                return true;
	            }
	
	            if (turnDir2 == 1
	                    && canSlide(entity.x, entity.y, (byte)2, speed, width, height, walkableTiles)) {
	                entity.x += speed;
	                entity.y -= speed;
	                return true;
	            }
	
	            return false;
	        }
	        case 5: {
	            if (x <= 0) {
	                return false;
	            }
	
	            int checkX3 = x - speed;
	            if (x - speed < 0) {
	                checkX3 = 0;
	            }
	
	            int col1 = checkX3 / BLOCK_SIZE;
	            
	            if (y >= instance.mapHeight - height) {
                    return false;
                }

	            int checkY4 = y + speed;
	            if (y + speed > instance.mapHeight - height) {
	                checkY4 = instance.mapHeight - height;
	            }

	            int row1 = (checkY4 + height - 1) / BLOCK_SIZE;
	            if (row1 >= instance.mapRows) {
	                row1 = instance.mapRows - 1;
	            }
	            
	            return contains(instance.tileMap[row1][col1], walkableTiles);
	        }
	        case 6: {
	            if (x <= 0) {
	                return false;
	            }
	
	            int checkX4 = x - speed;
	            if (x - speed < 0) {
	                checkX4 = 0;
	            }
	
	            int col1 = checkX4 / BLOCK_SIZE;
	          
	            int row1 = y / BLOCK_SIZE;
	            if (y % BLOCK_SIZE == 0) {
	                if (contains(instance.tileMap[row1][col1], walkableTiles)) {
	                    entity.turnSide = 0;
	                    return true;
	                }
	            } else {
	                if (contains(instance.tileMap[row1][col1], walkableTiles)
	                        && contains(instance.tileMap[row1 + 1][col1], walkableTiles)) {
	                    entity.turnSide = 0;
	                    return true;
	                }
	
	                row1++;
	            }
	
	            byte turnDir3;
	            if (entity.turnSide == 0) {
	                int belowSteps = 0;
	                boolean foundBelow = false;
	                for (int r = row1 + 1; r < mapRows && ++belowSteps <= 3; r++) {
	                    if (contains(instance.tileMap[r][col1], walkableTiles)) {
	                        foundBelow = true;
	                        break;
	                    }
	                }
	
	                int aboveSteps = 0;
	                boolean foundAbove = false;
	                for (int r = row1 - 1; r >= 0 && ++aboveSteps <= 3; r--) {
	                    if (contains(instance.tileMap[r][col1], walkableTiles)) {
	                        foundAbove = true;
	                        break;
	                    }
	                }
	
	                turnDir3 = 0;
	                if (foundBelow && foundAbove) {
	                    if (aboveSteps <= belowSteps) {
	                        turnDir3 = -1;
	                    } else {
	                        turnDir3 = 1;
	                    }
	                } else {
	                    if (foundBelow) {
	                        turnDir3 = 1;
	                    }
	
	                    if (foundAbove) {
	                        turnDir3 = -1;
	                    }
	                }
	
	                entity.turnSide = turnDir3;
	            } else {
	                turnDir3 = entity.turnSide;
	            }
	
	            if (turnDir3 == -1
	                    && canSlide(entity.x, entity.y, (byte)0, speed, width, height, walkableTiles)) {
	                // Blocked to the left, the slide steps up or down and one step right.
	                entity.y -= speed;
	                entity.x += speed;
	                return true;
	            }
	
	            if (turnDir3 == 1
	                    && canSlide(entity.x, entity.y, (byte)4, speed, width, height, walkableTiles)) {
	                entity.y += speed;
	                entity.x += speed;
	                return true;
	            }
	
	            return false;
	        }
	        case 7: {
	            if (x <= 0) {
	                return false;
	            }
	
	            int checkX5 = x - speed;
	            if (x - speed < 0) {
	                checkX5 = 0;
	            }
	
	            int col1 = checkX5 / BLOCK_SIZE;
	            if (y <= 0) {
                    return false;
                }

	            int checkY5 = y - speed;
	            if (y - speed < 0) {
	                checkY5 = 0;
	            }

	            int row1 = checkY5 / BLOCK_SIZE;
	            return contains(instance.tileMap[row1][col1], walkableTiles);
	        }
	        default:
	            return false;
	    }
	}
    
    /**
     * Same tile test as canMove but without its map-bounds gate, so at a map edge it answers
     * false instead of true. For 0, 2, 4 and 6 an unaligned position straddles two cells and both
     * must be listed. Diagonals test one corner.
     */
    private static boolean canSlide(int x, int y, byte direction, byte speed, int width, int height, byte[] walkableTiles) {
	    switch (direction) {
	        case 0:
	            if (y <= 0) {
	                return false;
	            }

	            int checkY = y - speed;
	            if (y - speed < 0) {
	                checkY = 0;
	            }

	            int row = checkY / BLOCK_SIZE;
	            int col = x / BLOCK_SIZE;
	            int offsetX = x % BLOCK_SIZE;
	            
	            // offsetX is how far into its column the left edge sits; a nonzero value means the
	            // next column is also covered.
	            if (offsetX == 0) {
	                if (contains(instance.tileMap[row][col], walkableTiles)) {
	                    return true;
	                }
	            } else if (contains(instance.tileMap[row][col], walkableTiles)
	                    && contains(instance.tileMap[row][col + 1], walkableTiles)) {
	                return true;
	            }
	
	            return false;
	        case 1:
	            if (x >= instance.mapWidth - width) {
	                return false;
	            }
	            
	            int checkX = x + speed;
	            if (x + speed > instance.mapWidth - width) {
	                checkX = instance.mapWidth - width;
	            }
	
	            int colRight = (checkX + width - 1) / BLOCK_SIZE;
	            if (colRight >= instance.mapCols) {
	                colRight = instance.mapCols - 1;
	            }
	            
	            if (y <= 0) {
                    return false;
                }

	            int checkY1 = y - speed;
	            if (y - speed < 0) {
	                checkY1 = 0;
	            }

	            int row1 = checkY1 / BLOCK_SIZE;
	            return contains(instance.tileMap[row1][colRight], walkableTiles);
	        case 2:
	            if (x >= instance.mapWidth - width) {
	                return false;
	            }
	            
	            int checkX2 = x + speed;
	            if (x + speed > instance.mapWidth - width) {
	                checkX2 = instance.mapWidth - width;
	            }
	
	            int colRight2 = (checkX2 + width - 1) / BLOCK_SIZE;
	            if (colRight2 >= instance.mapCols) {
	                colRight2 = instance.mapCols - 1;
	            }
	            
	            int row2 = y / BLOCK_SIZE;
	            int offsetY = y % BLOCK_SIZE;
	            
	            if (offsetY == 0) {
	                if (contains(instance.tileMap[row2][colRight2], walkableTiles)) {
	                    return true;
	                }
	            } else if (contains(instance.tileMap[row2][colRight2], walkableTiles)
	                    && contains(instance.tileMap[row2 + 1][colRight2], walkableTiles)) {
	                return true;
	            }
	
	            return false;
	        case 3:
	            if (x >= instance.mapWidth - width) {
	                return false;
	            }
	
	            int checkX3 = x + speed;
	            if (x + speed > instance.mapWidth - width) {
	                checkX3 = instance.mapWidth - width;
	            }
	
	            int colLeft = (checkX3 + width - 1) / BLOCK_SIZE;
	            if (colLeft >= instance.mapCols) {
	                colLeft = instance.mapCols - 1;
	            }
	            
	            if (y >= instance.mapHeight - height) {
                    return false;
                }

	            int checkY2 = y + speed;
	            if (y + speed > instance.mapHeight - height) {
	                checkY2 = instance.mapHeight - height;
	            }

	            int rowBottom = (checkY2 + height - 1) / BLOCK_SIZE;
	            if (rowBottom >= instance.mapRows) {
	                rowBottom = instance.mapRows - 1;
	            }
	            
	            return contains(instance.tileMap[rowBottom][colLeft], walkableTiles);
	        case 4:
	            if (y >= instance.mapHeight - height) {
                    return false;
                }

	            int checkY3 = y + speed;
	            if (y + speed > instance.mapHeight - height) {
	                checkY3 = instance.mapHeight - height;
	            }

	            int rowBottom1 = (checkY3 + height - 1) / BLOCK_SIZE;
	            if (rowBottom1 >= instance.mapRows) {
	                rowBottom1 = instance.mapRows - 1;
	            }
	            
	            int col1 = x / BLOCK_SIZE;
	            int offsetX1 = x % BLOCK_SIZE;
	            
	            if (offsetX1 == 0) {
	                if (contains(instance.tileMap[rowBottom1][col1], walkableTiles)) {
	                    return true;
	                }
	            } else if (contains(instance.tileMap[rowBottom1][col1], walkableTiles)
	                    && contains(instance.tileMap[rowBottom1][col1 + 1], walkableTiles)) {
	                return true;
	            }
	
	            return false;
	        case 5:
	            if (x <= 0) {
	                return false;
	            }
	
	            int checkX4 = x - speed;
	            if (x - speed < 0) {
	                checkX4 = 0;
	            }
	
	            int colLeft1 = checkX4 / BLOCK_SIZE;
	            
	            if (y >= instance.mapHeight - height) {
                    return false;
                }

	            int checkY4 = y + speed;
	            if (y + speed > instance.mapHeight - height) {
	                checkY4 = instance.mapHeight - height;
	            }

	            int rowBottom2 = (checkY4 + height - 1) / BLOCK_SIZE;
	            if (rowBottom2 >= instance.mapRows) {
	                rowBottom2 = instance.mapRows - 1;
	            }
	            
	            return contains(instance.tileMap[rowBottom2][colLeft1], walkableTiles);
	        case 6:
	            if (x <= 0) {
	                return false;
	            }
	
	            int checkX5 = x - speed;
	            if (x - speed < 0) {
	                checkX5 = 0;
	            }
	
	            int colLeft2 = checkX5 / BLOCK_SIZE;
	           
	            int row3 = y / BLOCK_SIZE;
	            int offsetY1 = y % BLOCK_SIZE;
	            if (offsetY1 == 0) {
	                if (contains(instance.tileMap[row3][colLeft2], walkableTiles)) {
	                    return true;
	                }
	            } else if (contains(instance.tileMap[row3][colLeft2], walkableTiles)
	                    && contains(instance.tileMap[row3 + 1][colLeft2], walkableTiles)) {
	                return true;
	            }
	
	            return false;
	        case 7:
	            if (x <= 0) {
	                return false;
	            }
	
	            int checkX6 = x - speed;
	            if (x - speed < 0) {
	                checkX6 = 0;
	            }
	
	            int colLeft3 = checkX6 / BLOCK_SIZE;
	            
	            if (y <= 0) {
                    return false;
                }

	            int checkY5 = y - speed;
	            if (y - speed < 0) {
	                checkY5 = 0;
	            }

	            int row4 = checkY5 / BLOCK_SIZE;
	            return contains(instance.tileMap[row4][colLeft3], walkableTiles);
	        default:
	            return false;
	    }
	}

    
    /**
     * Weapon types 2 and 3 map to bullet4Image and bullet3Image respectively; other types get
     * bullet1Image.
     */
    public final Image getBulletImage(byte weaponType) {
	    switch (weaponType) {
	    	case 0:
	            return bullet1Image;
	        case 1:
	            return bullet2Image;
	        case 2:
	            return bullet4Image;
	        case 3:
	            return bullet3Image;
	        default:
	            return bullet1Image;
	    }
	}
    
    /**
     * Only weapon type 1 gives a 7 px bullet; every other type, including unknown ones, gives 6.
     * getBulletHeight follows the same table.
     */
    public static int getBulletWidth(byte weaponType) {
	    switch (weaponType) {
	    	case 0:
	            return 6;
	        case 1:
	            return 7;
	        case 2:
	            return 6;
	        case 3:
	            return 6;
	        default:
	            return 6;
	    }
	}
    
    public static int getBulletHeight(byte weaponType) {
	    switch (weaponType) {
	    	case 0:
	            return 6;
	        case 1:
	            return 7;
	        case 2:
	            return 6;
	        case 3:
	            return 6;
	        default:
	            return 6;
	    }
	}
    
    /**
     * Unknown weapon types fall back to the type 0 damage.
     */
    public static int getDamageFor(byte weaponType) {
	    switch (weaponType) {
	    	case 0:
	            return 2;
	        case 1:
	            return 5;
	        case 2:
	            return 6;
	        case 3:
	            return 8;
	        default:
	            return 2;
	    }
	}
    
    /**
     * Unknown weapon types fall back to 50, the same as type 3.
     */
    public static int getLifeFor(byte weaponType) {
	    switch (weaponType) {
	        case 0:
	            return 80;
	        case 1:
	            return 60;
	        case 2:
	            return 70;
	        case 3:
	            return 50;
	        default:
	            return 50;
	    }
	}

    /**
     * Edges must cross strictly, so boxes that only share an edge do not overlap: (0, 0, 10, 10)
     * against (10, 0, 10, 10) fails 10 < 10. The first test accepts a box lying strictly inside
     * the second.
     */
    private static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
	    if (x1 > x2 && x1 + w1 < x2 + w2 && y1 > y2 && y1 + h1 < y2 + h2) {
	        return true;
	    } else {
	        return x1 < x2 + w2 && x1 + w1 > x2 && y1 < y2 + h2 && y1 + h1 > y2;
	    }
	}

    
    /**
     * Changes room: puts the player at (x, y), loads the level, whose enemies spawn away from that
     * spot, stuns the player, and lowers fire power by one step. Power steps run fireMode 0 with
     * weaponType 0 to 3, then fireMode 1 with weaponType 0 to 3. applyPickup kind 5 climbs them and
     * this descends.
     */
    private void changeRoom(int world, int subLevel, int x, int y) {
        player.x = x;
        player.y = y;
        loadLevel(world, subLevel);
        player.stun();
        // Example: fireMode 1 with weaponType 0 drops to fireMode 0 with weaponType 3; at fireMode
        // 0 with weaponType 0 it stays at 0.
        player.weaponType--;
        if (player.weaponType < 0) {
            if (player.fireMode == 1) {
                player.fireMode = 0;
                player.weaponType = 3;
            } else {
                player.weaponType = 0;
            }
        }
    }

    /**
     * Every state change closes the pause menu. States 1, 2 and 3 prime their countdowns of 30, 20
     * and 25 ticks; the others keep whatever timer values they had.
     */
    private void setGameState(byte type) {
        gameState = type;
        menuOpen = false;
        switch (gameState) {
            case 1:
                stateTimer = 30;
                return;
            case 2:
                shakeTimer = 20;
                return;
            case 3:
                bannerTimer = 25;
            default:
        }
    }

    /**
     * Yellow fills 20 px and red covers the share of health lost. Example: maxHP 50 gives
     * totalWidth 250; with 30 health red starts 3000 / 250 = 12 px in and spans 2000 / 250 = 8 px.
     * maxHP must be at least 1, because totalWidth is the divisor.
     */
    private static void drawHpBar(Graphics g, int x, int y, int maxHP, int currentHP) {
        int prevColor = g.getColor();
        g.setColor(0xFFCC00);
        g.fillRect(x, y - 5, 20, 3);
        g.setColor(0xFF0000);
        int totalWidth = maxHP * 100 / 20;
        int lostWidth = (maxHP - currentHP) * 100 / totalWidth;
        g.fillRect(x + currentHP * 100 / totalWidth, y - 5, lostWidth, 3);
        g.setColor(0x000000);
        g.drawRect(x - 1, y - 6, 21, 4);
        g.setColor(prevColor);
    }

    /**
     * A world name followed by the room number, as shown on the title card; a world outside 1 to 3
     * yields an empty string.
     */
    private static String getLevelName(int worldIndex, int subLevel) {
        String name = "";
        switch (worldIndex) {
            case 1:
                name = "死亡丛林 " + subLevel;
                break;
            case 2:
                name = "恐怖宫殿 " + subLevel;
                break;
            case 3:
                name = "神秘巢穴 " + subLevel;
        }

        return name;
    }

    /**
     * Creates a 14 by 14 pickup 5 px inside the given spot, which centres it on a 24 px enemy. The
     * kind drawn here, bound 9, matches the nine cases of applyPickup.
     */
    public final void spawnItemDrop(int x, int y) {
        int kind = GameMidlet.nextRandom(random, 9);
        effects.addElement(new Spark(tokensImage, x + 5, y + 5, 14, 14, (byte) kind));
    }
    
    /**
     * An inactive enemy at full health wakes stunned once the player is within 80 px on both axes,
     * so enemies appear near the player instead of all at once. Enemies not alive but with health
     * below maximum are left to the respawn countdown in updateGame.
     */
    private void updateEnemySpawns() {
	    for (int i = 0; i < enemies.length; i++) {
	        if (!enemies[i].alive && enemies[i].health == enemies[i].maxHealth
	                && Math.abs(enemies[i].x - player.x) < 80
	                && Math.abs(enemies[i].y - player.y) < 80) {
	            enemies[i].alive = true;
	            enemies[i].stun();
	        }
	    }
	}
    
    /**
     * Each pickup sets the banner text and switches to gameState 3, which shows it for 25 ticks
     * while play continues. Health pickups clamp at maxHealth.
     */
    private void applyPickup(byte kind) {
        switch (kind) {
            case 0:
                banner = "金钱+300";
                coins += 300;
                break;
            case 1:
                banner = "生命+10";
                player.health += 10;
                if (player.health >= player.maxHealth) {
                    player.health = player.maxHealth;
                }
                break;
            case 2:
                banner = "金钱+500";
                coins += 500;
                break;
            case 3:
                banner = "生命+30";
                player.health += 30;
                if (player.health >= player.maxHealth) {
                    player.health = player.maxHealth;
                }
                break;
            case 4:
                banner = "炸弹+1";
                bombCount++;
                break;
            case 5:
                banner = "火力增强";
                // Climbs the power ladder: past weaponType 3 at fireMode 0 it moves to fireMode 1
                // with weaponType 0; at fireMode 1 it stays at 3. changeRoom steps back down the
                // same ladder.
                player.weaponType++;
                if (player.weaponType > 3) {
                    if (player.fireMode == 0) {
                        player.fireMode = 1;
                        player.weaponType = 0;
                    } else {
                        player.weaponType = 3;
                    }
                }
                break;
            case 6:
                banner = "经验+10";
                addExp(10);
                break;
            case 7:
                banner = "经验+30";
                addExp(30);
                break;
            case 8:
                // Unlike level-ups in addExp, this raise has no 400 ceiling.
                banner = "生命上限+10";
                player.maxHealth += 10;
        }

        setGameState((byte) 3);
    }
    
    /**
     * Draws one 6 by 8 digit tile per character at a 7 px pitch: 305 draws tiles 3, 0 and 5 at x,
     * x + 7 and x + 14. The number must not be negative, since the minus sign fails
     * Integer.parseInt.
     */
    private void drawNumber(Graphics g, int number, int x, int y) {
        String s = String.valueOf(number);
        int i = 0;
        int j = 0;
        int drawX = x;

        while (i < s.length()) {
            j = Integer.parseInt(s.substring(i, i + 1));
            ++i;
            GameMidlet.drawTiledImage(g, numberImage, drawX, y, 6, 8, j);
            drawX += 7;
        }
    }
    
    /**
     * Gains at most one level per call, and any surplus is dropped: exp 95 plus 30 reaches 125,
     * levels up, and restarts at 0.
     */
    public final void addExp(int amount) {
	    exp += amount;
	    if (exp >= expNeeded) {
	        playerLevel++;
	        if (playerLevel > 99) {
	            playerLevel = 99;
	        }
	
	        // The next threshold grows by 10 per level: reaching level 2 needs 120, level 3 needs
	        // 130. fireDelay shrinks by 5 down to 5, and maxHealth grows by 20 up to 400.
	        expNeeded = 100 + playerLevel * 10;
	        player.fireDelay -= 5;
	        if (player.fireDelay < 5) {
	            player.fireDelay = 5;
	        }
	
	        player.maxHealth += 20;
	        if (player.maxHealth > 400) {
	            player.maxHealth = 400;
	        }
	
	        exp = 0;
	        banner = "恭喜你升级了!";
	        setGameState((byte) 3);
	    }
	}
    
    /**
     * The cursor icon sits at 100 + menuCursor * 20, level with the three lines at 100, 120 and
     * 140. The sound line shows one of two words depending on GameMidlet.soundOn.
     */
    private void drawMenu(Graphics g) {
        GameMidlet.drawPanel(g, 78, 90, 120, 70, 0xFDE87B, 0xFDE87B);
        g.drawString("返回游戏", 108, 100, 0);
        g.drawString("音乐", 108, 120, 0);
        if (!GameMidlet.soundOn) {
            g.drawString("关", 145, 120, 0);
        } else {
            g.drawString("开", 145, 120, 0);
        }

        g.drawString("回主菜单", 108, 140, 0);
        GameMidlet.drawTiledImage(g, keyPressImage, 90, 60 + menuCursor * 20 + 40, 12, 12, tickCount / 4 % 2);
    }

    /**
     * Health stops at 0 and opens the death dialog with revivePending set, so the soft key
     * confirms instead of opening the menu. The 10-tick cooldown is set on every hit and blocks
     * further contact and bullet damage while nonzero.
     */
    private void damagePlayer(int damageTaken) {
        player.health -= damageTaken;
        if (player.health <= 0) {
            player.health = 0;
            stageResult = 0;
            setGameState((byte) 6);
            revivePending = true;
        }
        player.cooldown = 10;
    }
    
    /**
     * A fixed-point drop and bounce in 1/32 px units, advanced once per paint. Velocity grows by
     * 34 until gameOverTimer reaches 46; the prompt icon appears once the timer hits 60.
     */
    private void drawGameOver(Graphics g) {
	    scrollY += scrollVelocity;
	    if (gameOverTimer < 46) {
	        scrollVelocity += 34;
	    } else {
	        scrollVelocity = 0;
	    }
	
	    // Passing 3200, 100 px on screen, mirrors the overshoot and halves the velocity upward: a
	    // step landing at 3570 with velocity 510 becomes 2830 with -255.
	    if (scrollY > 3200) {
	        scrollY = 3200 - (scrollY - 3200);
	        scrollVelocity = -(scrollVelocity / 2);
	        if (gameOverTimer > 45) {
	            scrollVelocity = 0;
	        }
	    }
	
	    g.drawImage(gameOverImage, 0, scrollY >> 5, 0);
	    if (gameOverTimer == 60) {
	        GameMidlet.drawTiledImage(g, keyPressImage, 150, 140, 12, 12, tickCount / 4 % 2);
	    }
	}

	/**
	 * True from the player's death until a dialog choice is confirmed; while true, keyPressed
	 * keeps the soft key for the dialog instead of opening the menu.
	 */
	public boolean revivePending = false;
	
}
