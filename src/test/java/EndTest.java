/*
 * Walks the paths that end play: a death and its pay dialog, game over, name entry for a high
 * score, and the end gates that lead from world to world and then to the ending. The shared
 * helpers build on each other. die leaves the pay dialog open (gameState 6). gameOver adds the
 * right soft key and waits out the 60-update timer. throughWorld and nextStage carry a run across
 * worlds. Each test reads ChannelConfig.answer as the payment result and puts it back to unpaid
 * itself after any paid step.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class EndTest extends PlayTestBase {
    @Before
    public void unpaid() {
        ChannelConfig.answer = -1;
    }

    // The player runs into a touching enemy with its last 20 health.
    static void die() throws Exception {
        quietRoom();
        Enemy hand = world.enemies[3];
        hand.x = world.player.x;
        hand.y = world.player.y;
        hand.alive = true;
        world.player.health = 20;
        resume();
        waitFor(new Condition() { public boolean holds() { return world.gameState == 6; } });
        park(hand);
    }

    static void fullTableOf1000() throws Exception {
        // Ten equal scores fill every slot, so a run that ends with 1000 coins does not enter the
        // table, as both no-high-score tests expect.
        clearScores();
        for (int i = 0; i < 10; i++) {
            GameMidlet.saveScore("p", 1000);
        }
    }

    static void gameOver() throws Exception {
        die();
        // -7 is the right soft key; from the pay dialog it leads to game over, which is gameState
        // 4.
        press(-7);
        assertEquals(4, world.gameState);
        waitFor(new Condition() { public boolean holds() { return world.gameOverTimer == 60; } });
    }

    @Test
    public void deathOpensThePayDialogThatUnpaidKeeps() throws Exception {
        die();
        assertEquals(0, world.stageResult);
        assertEquals(0, world.player.health);
        // -6 is the left soft key; while the dialog is open it does not open the in-game menu.
        press(-6);
        assertFalse("left soft confirms instead of opening the menu", world.menuOpen);
        press(-5);
        assertEquals(6, world.gameState);
        assertEquals(0, world.player.health);
        // Down and then select pick the dialog's second choice, which the assertion expects to end
        // in game over.
        press(-2);
        press(-5);
        assertEquals("restart leads to game over", 4, world.gameState);
        press(-5);
        assertEquals("game over waits its 60 updates", 0, game.currentScene);
        waitFor(new Condition() { public boolean holds() { return world.gameOverTimer == 60; } });
        clearScores();
        // With the table cleared, any score gets a slot, so 10 coins are enough to reach name
        // entry (scene 6).
        world.coins = 10;
        press(-5);
        waitForScene(6);
        assertSame(OptionsForm.instance.form, game.midlet.display.getCurrent());
        OptionsForm.instance.commandAction(OptionsForm.instance.backCommand, OptionsForm.instance.form);
        waitForScene(3);
        // loadScores gives empty slots a score of 0, so 0 in slot 0 shows that no record was
        // written.
        assertEquals("back saves nothing", 0, MenuPageScreen.instance.scores[0]);
        press(-5);
    }

    @Test
    public void gameOverWithoutAHighScoreGoesToTheMenu() throws Exception {
        fullTableOf1000();
        gameOver();
        world.coins = 1000;
        // 53 is the 5 key, which acts like select here.
        press(53);
        waitForScene(1);
    }

    @Test
    public void nameEntrySavesTheNameWithTheCoins() throws Exception {
        clearScores();
        GameMidlet.saveScore("top", 900);
        GameMidlet.saveScore("low", 100);
        gameOver();
        world.coins = 500;
        press(-5);
        waitForScene(6);
        OptionsForm form = OptionsForm.instance;
        form.nameField.setString("Ann");
        form.commandAction(form.okCommand, form.form);
        waitForScene(3);
        assertSame(game, game.midlet.display.getCurrent());
        // The table is expected to be ranked from high to low: 500 falls between 900 and 100,
        // which puts it in slot 1.
        assertEquals("Ann", MenuPageScreen.instance.playerNames[1]);
        assertEquals(500, MenuPageScreen.instance.scores[1]);

        press(-5);
        gameOver();
        world.coins = 50;
        press(-5);
        waitForScene(6);
        form = OptionsForm.instance;
        form.nameField.setString("  ");
        form.commandAction(form.okCommand, form.form);
        waitForScene(3);
        // A blank name is saved as the same default name that loadScores gives empty slots; 50
        // ranks after 900, 500 and 100, so it lands in slot 3.
        assertEquals("玩家", MenuPageScreen.instance.playerNames[3]);
        assertEquals(50, MenuPageScreen.instance.scores[3]);
        press(-5);
    }

    @Test
    public void payDialogAnswers() throws Exception {
        // Each of these answers keeps the dialog open; only 0 revives the player, at full health
        // and in the same place.
        byte[] keeping = { -1, 1, 2, 3 };
        die();
        for (int i = 0; i < keeping.length; i++) {
            ChannelConfig.answer = keeping[i];
            press(-5);
            assertEquals(6, world.gameState);
            assertEquals(0, world.player.health);
        }
        ChannelConfig.answer = 0;
        int x = world.player.x;
        press(-5);
        assertEquals("revived", 0, world.gameState);
        assertEquals(world.player.maxHealth, world.player.health);
        assertEquals("in place", x, world.player.x);
    }

    // Uses each gate in turn from where the last one put the player. The last is the world's end
    // gate, which opens the pay dialog for the next stage.
    static void throughWorld(int[][] gates) throws Exception {
        for (int i = 0; i < gates.length; i++) {
            playing();
            hold();
            // Every enemy is parked before the player is moved, so no enemy interrupts the walk
            // between gates.
            for (int j = 0; j < world.enemies.length; j++) {
                park(world.enemies[j]);
            }
            world.player.x = gates[i][0];
            world.player.y = gates[i][1];
            resume();
            assertTrue("a gate at " + gates[i][0] + "," + gates[i][1], world.triggerReady);
            // 42 is the star key, which uses the gate the player stands on.
            press(42);
            // Every gate but the last changes the sub-level, and the loop waits for state 0 and
            // presses select before moving on. The last gate's dialog is left to the caller.
            if (i < gates.length - 1) {
                waitFor(new Condition() { public boolean holds() { return world.state == 0; } });
                press(-5);
            }
        }
    }

    /**
     * Gate positions for each world, in the order throughWorld uses them; each gate is reached
     * from where the one before it placed the player.
     */
    static final int[][] WORLD1 = { { 220, 260 }, { 336, 48 }, { 24, 0 }, { 336, 24 } };
    static final int[][] WORLD2 = { { 0, 0 }, { 672, 0 }, { 288, 336 }, { 120, 144 }, { 216, 216 } };
    static final int[][] WORLD3 = { { 0, 144 }, { 48, 48 }, { 456, 48 }, { 72, 120 } };

    static void nextStage() throws Exception {
        waitFor(new Condition() { public boolean holds() { return world.state == 0; } });
        assertEquals(6, world.gameState);
        // stageResult 1 marks a cleared world, while a death leaves 0.
        assertEquals(1, world.stageResult);
        ChannelConfig.answer = 0;
        press(-5);
        // The answer goes back to unpaid straight away, so later presses in the test stay unpaid.
        ChannelConfig.answer = -1;
        assertEquals("the name box", 1, world.gameState);
    }

    @Test
    public void endGatesLeadThroughThePayDialogToTheNextWorlds() throws Exception {
        toMainMenu();
        playing();
        throughWorld(WORLD1);
        waitFor(new Condition() { public boolean holds() { return world.state == 0; } });
        assertEquals(6, world.gameState);
        press(-5);
        assertEquals("unpaid stays", 6, world.gameState);
        nextStage();
        assertEquals(2, world.level);
        assertEquals(1, world.subLevel);
        assertEquals(0, world.player.x);
        assertEquals(312, world.player.y);
        throughWorld(WORLD2);
        nextStage();
        assertEquals(3, world.level);
        assertEquals(1, world.subLevel);
        assertEquals(216, world.player.y);
    }

    @Test
    public void worldThreesEndGateOpensTheEnding() throws Exception {
        clearScores();
        toMainMenu();
        playing();
        throughWorld(WORLD1);
        nextStage();
        throughWorld(WORLD2);
        nextStage();
        // The coins held at the last gate are expected to become game.score once the ending (scene
        // 8) opens.
        world.coins = 4321;
        throughWorld(WORLD3);
        waitForScene(8);
        assertEquals(4321, game.score);
        frames(3);
        assertTrue("the text scrolls", IntroScreen.instance.yPos > 0);
        press(-5);
        waitForScene(6);
        // OK is sent with the name field left as it is; because the table was cleared, 4321 takes
        // slot 0.
        OptionsForm.instance.commandAction(OptionsForm.instance.okCommand, OptionsForm.instance.form);
        waitForScene(3);
        assertEquals(4321, MenuPageScreen.instance.scores[0]);
        press(-5);
    }

    @Test
    public void endingWithoutAHighScoreGoesToTheMenu() throws Exception {
        fullTableOf1000();
        toMainMenu();
        // Setting nextScene directly opens the ending without any play; a score of 1000 only ties
        // the full table, so it is not entered.
        game.score = 1000;
        game.nextScene = 8;
        waitForScene(8);
        press(-5);
        waitForScene(1);
    }
}
