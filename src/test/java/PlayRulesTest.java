/*
 * Builds a small room straight on GameScreen's fields before every test. The tests then call
 * Enemy, Bullet and GameScreen methods from the test thread to check movement, firing, bullet
 * hits, pickups, experience and gates. The map is 5 rows by 6 columns of 24-pixel tiles, and only
 * tile 0 is listed as walkable. The player is made with the same enemy helper, holding 20 bullets
 * in fire mode 1.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules of play on a small room made here. The canvas stays on the main menu, so the test
 * drives GameScreen's update itself.
 */
public class PlayRulesTest extends GameTestBase {
    /**
     * A tile value left out of walkableTiles, so it blocks movement and bullets in this room.
     */
    static final byte WALL = 9;
    GameScreen world;

    @Before
    public void smallRoom() {
        world = GameScreen.getInstance(game);
        world.tileMap = new byte[5][6];
        world.mapRows = 5;
        world.mapCols = 6;
        // These sizes must match the tile array: 6 columns of 24 give 144 and 5 rows give 120, and
        // the edge checks below rely on them.
        world.mapWidth = 144;
        world.mapHeight = 120;
        world.walkableTiles = new byte[] { 0 };
        world.player = enemy(24, 24, 20, 1, 5);
        world.player.alive = true;
        world.enemies = new Enemy[0];
        world.triggers = new Trigger[0];
        // A fresh Vector, so pick can expect the pickup list to be empty after collecting.
        world.effects = new Vector();
        world.state = 0;
        world.gameState = 0;
        world.level = 1;
        world.exp = 0;
        world.expNeeded = 100;
        world.playerLevel = 1;
    }

    /**
     * Builds a 24-by-24 enemy at x,y with the given bullet count, fire mode and fire delay; every
     * other argument is the same for every test, and the health checks below start from 300.
     */
    Enemy enemy(int x, int y, int bullets, int fireMode, int fireDelay) {
        return new Enemy(world, null, x, y, 24, 24, (byte) 0, (byte) 0, (byte) 6, bullets, (byte) 1, (byte) 0,
                false, fireDelay, (byte) fireMode, 300, 2);
    }

    /**
     * Launches a bullet of the given owner, direction and kind at x,y, with all other launch
     * arguments fixed.
     */
    Bullet bullet(Enemy owner, int x, int y, int direction, int kind) {
        Bullet b = new Bullet(world, owner);
        b.launch(3, x, y, (byte) direction, null, 80, 5, (byte) kind, (byte) 7, (byte) 7);
        return b;
    }

    @Test
    public void moveEnemyGoesStraightSlidesAlongWallsAndStopsAtEdges() {
        // 2 moves right, 4 down and 7 diagonally up-left, as the edge checks below bear out, so
        // equal steps bring the enemy back to (48,48).
        Enemy e = enemy(48, 48, 0, 0, 5);
        assertTrue(e.move((byte) 2));
        assertTrue(e.move((byte) 4));
        assertTrue(e.move((byte) 7));
        assertEquals(48, e.x);
        assertEquals(48, e.y);

        // Column 3 spans x 72 to 95, directly against the right side of an enemy 24 wide at x 48.
        for (int row = 0; row < 5; row++) {
            world.tileMap[row][3] = WALL;
        }
        e.x = 48;
        assertFalse("a wall with no opening", e.move((byte) 2));
        assertEquals(48, e.x);
        // Opening row 3 (y 72 to 95) turns the blocked move right into a sidestep toward it: x
        // stays 48 and y grows by 2.
        world.tileMap[3][3] = 0;
        assertTrue("slides toward the opening", e.move((byte) 2));
        assertEquals(48, e.x);
        assertEquals(50, e.y);

        // Each edge refuses an outward move: x 0 going left, y 0 going up, x at mapWidth less 24
        // going right, and y at mapHeight less 24 going down.
        e.x = 0;
        assertFalse(e.move((byte) 6));
        e.y = 0;
        assertFalse(e.move((byte) 0));
        e.x = world.mapWidth - 24;
        assertFalse(e.move((byte) 2));
        e.y = world.mapHeight - 24;
        assertFalse(e.move((byte) 4));
    }

    @Test
    public void fireSendsOneShotOrASpreadThenReloads() {
        // Mode 0 sends one bullet in the facing direction. Its life and damage come from the kind
        // lookups, and reloadTimer starts at the fire delay of 10.
        Enemy e = enemy(48, 48, 3, 0, 10);
        e.facing = 2;
        e.fire();
        assertEquals(1, flying(e));
        assertEquals(2, e.bullets[0].direction);
        assertEquals(GameScreen.getLifeFor((byte) 1), e.bullets[0].life);
        assertEquals(GameScreen.getDamageFor((byte) 1), e.bullets[0].damage);
        assertEquals(10, e.reloadTimer);
        // While reloadTimer is non-zero, a second fire adds nothing and leaves shooting at 0.
        e.fire();
        assertEquals("reloading", 1, flying(e));
        assertEquals(0, e.shooting);

        e.bullets[0].alive = false;
        e.reloadTimer = 0;
        // Mode 1 fans three bullets: facing 0 gives 7, 0 and 1, the facing and one direction on
        // each side, with one less than 0 wrapping to 7.
        e.fireMode = 1;
        e.facing = 0;
        e.fire();
        assertEquals(3, flying(e));
        assertEquals(7, e.bullets[0].direction);
        assertEquals(0, e.bullets[1].direction);
        assertEquals(1, e.bullets[2].direction);
        assertEquals(10, e.reloadTimer);
    }

    /**
     * Reads every slot of the owner's bullet array without a null check, so each slot must hold a
     * Bullet, live or dead.
     */
    static int flying(Enemy e) {
        int n = 0;
        for (int i = 0; i < e.bullets.length; i++) {
            if (e.bullets[i].alive) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void bulletBurstsAtWallsTargetsAndOtherBulletsAndRunsOut() {
        // The wall at row 1, column 2 covers x 48 to 71 and y 24 to 47. A bullet at x 40 heading
        // right stops where it is and starts bursting.
        world.tileMap[1][2] = WALL;
        Bullet b = bullet(world.player, 40, 30, 2, 1);
        b.update();
        assertEquals("stopped at the wall", 40, b.posX);
        assertEquals(8, b.explodeTimer);
        // A kind 1 burst lasts 8 updates: the bullet is alive before each one and dead after the
        // eighth.
        for (int i = 0; i < 8; i++) {
            assertTrue(b.alive);
            b.update();
        }
        assertFalse(b.alive);

        int[] kinds = { 0, 1, 2, 3 };
        // Burst length depends on kind: 3, 8, 8 and 10 updates for kinds 0 to 3.
        int[] burst = { 3, 8, 8, 10 };
        for (int i = 0; i < kinds.length; i++) {
            b = bullet(world.player, 40, 30, 2, kinds[i]);
            b.update();
            assertEquals(burst[i], b.explodeTimer);
        }

        // The target covers x 96 to 119 and y 72 to 95, so the bullet at (88,80) moving right
        // reaches it and takes 5 of its 300.
        Enemy target = enemy(96, 72, 0, 0, 5);
        target.alive = true;
        world.enemies = new Enemy[] { target };
        b = bullet(world.player, 88, 80, 2, 1);
        b.update();
        assertEquals(295, target.health);
        assertTrue(target.hitFlashTimer > 0);
        assertTrue(b.explodeTimer > 0);

        // An enemy's bullet inside the player at (24,24) costs the player 20 of 300 and sets a
        // cooldown of 10.
        Bullet enemyShot = bullet(target, 44, 30, 6, 1);
        enemyShot.update();
        assertEquals(280, world.player.health);
        assertEquals(10, world.player.cooldown);

        // The two bullets on row 96, at x 70 and 78, overlap. Updating only the enemy's bullet is
        // enough to set it bursting.
        world.player.bullets[0] = bullet(world.player, 70, 96, 2, 1);
        target.bullets = new Bullet[] { bullet(target, 78, 96, 6, 1) };
        target.bullets[0].update();
        assertTrue("enemy bullet meets a player bullet", target.bullets[0].explodeTimer > 0);

        b = bullet(world.player, 30, 80, 2, 1);
        // With life 1, the next update kills the bullet before it moves, so posX stays 30.
        b.life = 1;
        b.update();
        assertFalse(b.alive);
        assertEquals(30, b.posX);
    }

    /**
     * Drops a spark of the given kind on the player and runs one world update. That update must
     * collect it and leave gameState at 3, as every kind tested here does.
     */
    void pick(int kind) {
        world.effects.addElement(new Spark(null, world.player.x, world.player.y, 14, 14, (byte) kind));
        world.update();
        assertEquals(0, world.effects.size());
        assertEquals(3, world.gameState);
    }

    @Test
    public void pickupsAndExpKeepTheirLimits() {
        Enemy p = world.player;
        world.coins = 0;
        // Kinds 0 and 2 together add 800 coins.
        pick(0);
        pick(2);
        assertEquals(800, world.coins);
        // Kinds 1 and 3 each heal 5 missing points but stop at maxHealth.
        p.health = p.maxHealth - 5;
        pick(1);
        assertEquals(p.maxHealth, p.health);
        p.health = p.maxHealth - 5;
        pick(3);
        assertEquals(p.maxHealth, p.health);
        int bombs = world.bombCount;
        pick(4);
        assertEquals(bombs + 1, world.bombCount);
        // Kind 8 raises maxHealth by 10 without healing, so health stays 300 under a maximum of
        // 310.
        pick(8);
        assertEquals(310, p.maxHealth);
        assertEquals(300, p.health);
        // Kinds 6 and 7 add 40 exp in all, and the banner shows the last one's +30, so kind 6 gave
        // 10.
        pick(6);
        pick(7);
        assertEquals(40, world.exp);
        assertEquals("经验+30", world.banner);

        // 95 plus 10 crosses 100: the level becomes 2, the surplus 5 is dropped and the threshold
        // becomes 120. maxHealth rises 20 to 330, and the player's fire delay of 5 stays at its
        // floor.
        world.exp = 95;
        world.addExp(10);
        assertEquals(2, world.playerLevel);
        assertEquals("surplus dropped", 0, world.exp);
        assertEquals(120, world.expNeeded);
        assertEquals("fire delay floors at 5", 5, p.fireDelay);
        assertEquals(330, p.maxHealth);
        // At level 99 the level no longer rises, but 200 exp still counts as a level-up. maxHealth
        // is capped at 400 rather than 410, exp empties, and the next 50 simply accumulates.
        p.maxHealth = 390;
        world.playerLevel = 99;
        world.addExp(200);
        assertEquals(99, world.playerLevel);
        assertEquals(400, p.maxHealth);
        world.addExp(50);
        assertEquals(99, world.playerLevel);
        assertEquals(50, world.exp);
    }

    /**
     * Puts a gate on the player and runs one update so it can be used. Key 42 and a second update
     * must then move the player to the gate's target x of 50.
     */
    void useGate() {
        world.state = 0;
        world.gameState = 0;
        world.player.stunned = false;
        world.triggers = new Trigger[] { new Trigger(null, world.player.x, world.player.y, 21, 16, false, 1, true, 50, 264) };
        world.update();
        world.keyPressed(42);
        world.update();
        assertEquals(50, world.player.x);
    }

    @Test
    public void firepowerClimbsWithPickupsAndDropsWithEachRoom() {
        Enemy p = world.player;
        p.fireMode = 0;
        p.weaponType = 0;
        // Each kind 5 pickup climbs weaponType 1 to 3 in mode 0, then switches to mode 1 at weapon
        // 0 and climbs again. At mode 1 with weapon 3, the eighth pickup changes nothing.
        int[][] up = { { 0, 1 }, { 0, 2 }, { 0, 3 }, { 1, 0 }, { 1, 1 }, { 1, 2 }, { 1, 3 }, { 1, 3 } };
        for (int i = 0; i < up.length; i++) {
            pick(5);
            assertEquals("mode after pickup " + i, up[i][0], p.fireMode);
            assertEquals("weapon after pickup " + i, up[i][1], p.weaponType);
        }
        // A gate takes one firepower step. Mode 1 with weapon 0 drops to mode 0 with weapon 3, and
        // mode 0 with weapon 0 stays put.
        p.weaponType = 0;
        useGate();
        assertEquals(0, p.fireMode);
        assertEquals(3, p.weaponType);
        p.weaponType = 0;
        useGate();
        assertEquals(0, p.fireMode);
        assertEquals(0, p.weaponType);
    }
}
