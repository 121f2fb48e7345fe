import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;

/**
 * Starts the game as MicroEmulator's Headless host does and drives it through the canvas's keys.
 * Every test class runs in a JVM of its own (see the pom), so each starts a fresh game.
 */
public abstract class GameTestBase {
    static GameCanvas game;

    @BeforeClass
    public static void startGame() throws Exception {
        org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMidlet" });
        game = GameCanvas.instance;
        waitForScene(1);
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    static void waitForScene(final int number) throws InterruptedException {
        waitFor(new Condition() {
            public boolean holds() { return game.currentScene == number && game.nextScene == number; }
        });
        // The canvas names the scene before it loads it.
        frames(1);
    }

    // The main menu takes keys once its slide-in has ended.
    static void menuReady() throws InterruptedException {
        waitForScene(1);
        waitFor(new Condition() {
            public boolean holds() { return MainMenuScreen.instance.introTimer > 40; }
        });
    }

    // Opens a main menu item with the select key.
    static void openMenuItem(int item) throws InterruptedException {
        menuReady();
        for (int i = 0; i < item; i++) {
            press(-2);
        }
        press(-5);
    }

    // Lets n more frames of the game loop run.
    static void frames(int n) throws InterruptedException {
        Thread.sleep(n * 50 + 60);
    }

    // Holds the key for about one frame, as a player's tap does.
    static void press(int keyCode) throws InterruptedException {
        game.keyPressed(keyCode);
        Thread.sleep(60);
        game.keyReleased(keyCode);
        frames(1);
    }

    static void clearScores() throws Exception {
        try {
            RecordStore.deleteRecordStore("SCORE");
        } catch (Exception ex) {
            // Nothing stored yet.
        }
    }
}
