/**
 * Play as the canvas runs it: a new game from the main menu, then a quiet room for each test.
 */
public abstract class PlayTestBase extends GameTestBase {
    static GameScreen world;

    // Starts a new game from the main menu unless one is being played, and waits for control.
    static void playing() throws Exception {
        if (game.currentScene != 0) {
            openMenuItem(0);
            waitForScene(7);
            press(-5);
            waitForScene(0);
            world = GameScreen.instance;
        }
        waitFor(new Condition() {
            public boolean holds() {
                return world.state == 0 && world.gameState == 0 && !world.player.stunned;
            }
        });
    }

    static void toMainMenu() throws Exception {
        game.nextScene = 1;
        waitForScene(1);
    }

    // Holds the loop behind the in-game menu while the test sets the room up.
    static void hold() throws InterruptedException {
        world.menuOpen = true;
        frames(1);
    }

    static void resume() throws InterruptedException {
        world.menuOpen = false;
        frames(1);
    }

    // Parks every enemy asleep in the far corner and puts the player back at the start, whole.
    static void quietRoom() throws Exception {
        playing();
        hold();
        for (int i = 0; i < world.enemies.length; i++) {
            park(world.enemies[i]);
        }
        world.effects.removeAllElements();
        world.player.x = 50;
        world.player.y = 264;
        world.player.health = world.player.maxHealth;
        world.player.cooldown = 0;
        world.pendingKey = -99;
    }

    static void park(Enemy enemy) {
        enemy.alive = false;
        enemy.health = enemy.maxHealth;
        enemy.deathTimer = 0;
        enemy.x = world.mapWidth - 30;
        enemy.y = 0;
    }
}
