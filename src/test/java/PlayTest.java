/*
 * Plays through the canvas's own loop. Most tests call quietRoom to reach room one with enemies
 * parked, set fields on GameScreen and its enemies while the in-game menu holds the loop, then
 * resume and send keys. They check movement, combat, bombs, gates and the in-game menu. The loop
 * runs on its own thread, so checks whose timing varies wait on a condition instead of a fixed
 * number of frames.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest extends PlayTestBase {
    @Test
    public void newGameShowsIntroLoadsAndOpensRoomOne() throws Exception {
        // Going to the main menu first makes this a new game even if another test already started
        // one.
        toMainMenu();
        openMenuItem(0);
        waitForScene(7);
        frames(4);
        assertTrue("the intro scrolls", IntroScreen.instance.yPos > 0);
        // -1 ends the intro once it has scrolled, moving on to scene 0.
        press(-1);
        waitForScene(0);
        world = GameScreen.instance;
        // Loading is over once state reaches 0. At that point the bar reads 140, gameState 1 shows
        // the room's name box, and the player stands at (50,264) with all 11 enemies built.
        waitFor(new Condition() { public boolean holds() { return world.state == 0; } });
        assertEquals("the loading bar filled", 140, world.loadProgress);
        assertEquals("the room's name box", 1, world.gameState);
        assertEquals(1, world.level);
        assertEquals(1, world.subLevel);
        assertEquals(50, world.player.x);
        assertEquals(264, world.player.y);
        assertEquals(11, world.enemies.length);
        for (int i = 0; i < 11; i++) {
            assertNotNull(world.enemies[i]);
        }
    }

    @Test
    public void keysMoveEightWaysAndStopAtTheEdges() throws Exception {
        quietRoom();
        resume();
        // Only the sign of each change is compared, so step size doesn't matter. -4 and 54 go
        // right, -3 and 52 left, -2 and 56 down, -1 and 50 up, and 49, 51, 55 and 57 go
        // diagonally.
        int[] keys = { -4, -3, -2, -1, 54, 52, 56, 50, 49, 51, 55, 57 };
        int[] dx = { 1, -1, 0, 0, 1, -1, 0, 0, -1, 1, -1, 1 };
        int[] dy = { 0, 0, 1, -1, 0, 0, 1, -1, -1, -1, 1, 1 };
        for (int i = 0; i < keys.length; i++) {
            int x = world.player.x;
            int y = world.player.y;
            press(keys[i]);
            assertEquals("x after key " + keys[i], Integer.signum(dx[i]), Integer.signum(world.player.x - x));
            assertEquals("y after key " + keys[i], Integer.signum(dy[i]), Integer.signum(world.player.y - y));
        }
        // A held key repeats every frame until it is released.
        game.keyPressed(-3);
        waitFor(new Condition() { public boolean holds() { return world.player.x == 0; } });
        frames(2);
        assertEquals(0, world.player.x);
        game.keyReleased(-3);
        assertEquals(-99, world.pendingKey);
    }

    @Test
    public void bulletsHurtAnEnemyWhoseDeathPaysAndDropsAToken() throws Exception {
        quietRoom();
        // Enemy 7 is put 40 pixels right of the player and 2 above, in the path of the player's
        // rightward fire.
        final Enemy box = world.enemies[7];
        box.x = world.player.x + 40;
        box.y = world.player.y - 2;
        box.alive = true;
        world.player.facing = 2;
        world.coins = 0;
        world.exp = 10;
        resume();
        // Select fires the player's three-bullet spread.
        press(-5);
        int flying = 0;
        for (int i = 0; i < world.player.bullets.length; i++) {
            if (world.player.bullets[i].alive) {
                flying++;
            }
        }
        assertEquals("the spread", 3, flying);
        frames(10);
        assertTrue(box.health < box.maxHealth);
        // 53 fires again until the death timer starts or the box is gone, and each press lets
        // frames pass for reloading.
        while (box.deathTimer == 0 && box.alive) {
            press(53);
        }
        waitFor(new Condition() { public boolean holds() { return !box.alive; } });
        // The death pays 150 coins and 5 exp, 10 to 15, and leaves one Spark. Walking right with
        // -4 collects it, setting gameState 3 and a banner.
        assertEquals(150, world.coins);
        assertEquals(15, world.exp);
        assertEquals(1, world.effects.size());
        final Spark token = (Spark) world.effects.elementAt(0);
        game.keyPressed(-4);
        waitFor(new Condition() { public boolean holds() { return world.effects.size() == 0; } });
        game.keyReleased(-4);
        assertEquals(3, world.gameState);
        assertTrue(world.banner.length() > 0);
    }

    @Test
    public void enemiesWakeNearThePlayerMoveAndHurt() throws Exception {
        quietRoom();
        Enemy[] e = world.enemies;
        // Six enemies are placed around the start at (50,264), while enemy 4 stays parked in the
        // far corner and must stay asleep.
        int[][] spots = { { 120, 200 }, { 120, 320 }, { 0, 200 }, { 0, 320 }, { 110, 264 }, { 60, 200 } };
        int[] which = { 0, 1, 2, 5, 7, 3 };
        for (int i = 0; i < which.length; i++) {
            e[which[i]].x = spots[i][0];
            e[which[i]].y = spots[i][1];
        }
        e[1].facing = 2;
        e[5].facing = 6;
        resume();
        frames(1);
        for (int i = 0; i < which.length; i++) {
            assertTrue("enemy " + which[i] + " woke", e[which[i]].alive);
        }
        assertFalse("too far to wake", e[4].alive);
        // After 30 frames, enemy 0 has kept x 120 and turned to 5, the down-left direction toward
        // the player. Enemy 7 hasn't moved, and enemies 1 and 5 have left their spots.
        frames(30);
        assertEquals("the hunter stays", 120, e[0].x);
        assertEquals("and faces the player", 5, e[0].facing);
        assertEquals("the box never moves", 110, e[7].x);
        assertTrue("the walker walks", e[1].x != 120 || e[1].y != 320);
        assertTrue("the jumper walks", e[5].x != 0 || e[5].y != 320);
        // The chaser picks its axis at random and may wander first, so it gets time to step in.
        final Enemy chaser = e[2];
        waitFor(new Condition() { public boolean holds() { return chaser.x > 0 || chaser.y > 200; } });

        // A touch costs 20, then a short cooldown protects the player.
        hold();
        for (int i = 0; i < e.length; i++) {
            park(e[i]);
        }
        e[3].x = world.player.x;
        e[3].y = world.player.y;
        e[3].alive = true;
        // A zero cooldown lets the touch cost its 20 on the next frame.
        world.player.cooldown = 0;
        int health = world.player.health;
        world.menuOpen = false;
        frames(1);
        assertEquals(health - 20, world.player.health);
        assertTrue(world.player.cooldown > 0);
        park(e[3]);

        // So does an enemy bullet.
        waitFor(new Condition() { public boolean holds() { return world.player.cooldown == 0; } });
        // Enemy 1 fires left from 60 pixels away. Moving it to the corner afterwards means only
        // its bullet can reach the player.
        hold();
        e[1].x = world.player.x + 60;
        e[1].y = world.player.y;
        e[1].alive = true;
        e[1].facing = 6;
        e[1].reloadTimer = 0;
        e[1].fire();
        e[1].x = world.mapWidth - 30;
        health = world.player.health;
        world.menuOpen = false;
        waitFor(new Condition() { public boolean holds() { return world.player.cooldown > 0; } });
        assertEquals(health - 20, world.player.health);
    }

    @Test
    public void bombShakesThenHitsEveryEnemyOnScreen() throws Exception {
        quietRoom();
        // Enemy 0 at (150,150) is on screen, but enemy 8 in the far corner is not. Key 48 spends a
        // bomb and sets gameState 2, and once that returns to 0 only enemy 0 has lost 30.
        Enemy near = world.enemies[0];
        Enemy far = world.enemies[8];
        near.x = 150;
        near.y = 150;
        near.alive = true;
        far.alive = true;
        world.bombCount = 5;
        resume();
        press(48);
        assertEquals(4, world.bombCount);
        assertEquals(2, world.gameState);
        waitFor(new Condition() { public boolean holds() { return world.gameState == 0; } });
        assertEquals(near.maxHealth - 30, near.health);
        assertEquals(far.maxHealth, far.health);

        // With no bombs left, 48 changes neither the count nor gameState.
        world.bombCount = 0;
        press(48);
        assertEquals(0, world.bombCount);
        assertEquals(0, world.gameState);
    }

    @Test
    public void starOnAGateTakesThePlayerToItsTarget() throws Exception {
        quietRoom();
        // At (220,260) the player stands on a gate, so triggerReady is set after one frame. Key 42
        // moves to sub-level 2 at (168,264), shows the name box, lowers weaponType from 2 to 1 and
        // loads 3 triggers.
        world.player.x = 220;
        world.player.y = 260;
        world.player.weaponType = 2;
        resume();
        assertTrue(world.triggerReady);
        press(42);
        assertEquals(2, world.subLevel);
        assertEquals(168, world.player.x);
        assertEquals(264, world.player.y);
        assertEquals(1, world.gameState);
        assertEquals("firepower drops a step", 1, world.player.weaponType);
        assertEquals(3, world.triggers.length);

        // The new room's enemies spawn away from where the player arrives, not from the gate left.
        int[][] gates = { { 168, 264 }, { 48, 24 }, { 216, 96 }, { 48, 24 }, { 216, 96 }, { 48, 24 } };
        for (int i = 0; i < gates.length; i++) {
            playing();
            hold();
            world.player.x = gates[i][0];
            world.player.y = gates[i][1];
            world.player.health = world.player.maxHealth;
            resume();
            press(42);
            for (int j = 0; j < world.enemies.length; j++) {
                Enemy e = world.enemies[j];
                assertTrue("enemy " + j + " after gate " + i, Math.abs(e.x - world.player.x) > 20
                        && Math.abs(e.y - world.player.y) > 20);
            }
        }
    }

    @Test
    public void inGameMenuPausesTogglesMusicAndLeaves() throws Exception {
        quietRoom();
        resume();
        GameMidlet.soundOn = true;
        // -6 opens the in-game menu, and while it is open -4 leaves the player's x unchanged.
        // Select on the first entry closes the menu.
        press(-6);
        assertTrue(world.menuOpen);
        int x = world.player.x;
        press(-4);
        assertEquals("play waits behind the menu", x, world.player.x);
        press(-5);
        assertFalse("back to game", world.menuOpen);
        // Select on the second entry turns sound off in both the field and the stored setting and
        // stops music. The menu stays open, 53 restarts music, and -7 closes it.
        press(-6);
        press(-2);
        press(-5);
        assertFalse(GameMidlet.soundOn);
        assertFalse(GameMidlet.isSoundOn());
        assertFalse(GameCanvas.musicPlaying);
        press(53);
        assertTrue(GameCanvas.musicPlaying);
        press(-7);
        assertFalse(world.menuOpen);

        // Hiding the canvas or pausing the MIDlet stops play behind the menu and drops the held key.
        game.keyPressed(-4);
        frames(1);
        game.hideNotify();
        assertTrue(world.menuOpen);
        assertEquals(-99, world.pendingKey);
        press(-7);
        game.midlet.pauseApp();
        assertTrue(world.menuOpen);

        // The cursor kept its place on entry 1 from the sound toggle, so one step down reaches 2,
        // and select there returns to the main menu.
        press(-2);
        assertEquals("main menu", 2, world.menuCursor);
        press(-5);
        waitForScene(1);
    }
}
