/*
 * Enemy that turns toward the player each tick and fires at random, but never moves. Its update
 * handles stun recovery first, then the death countdown. Only when neither applies does it aim,
 * maybe fire, and hand the shared timers to Enemy.update.
 */
import javax.microedition.lcdui.Image;

public final class HunterEnemy extends Enemy {

    public HunterEnemy(GameScreen worldIn, Image enemyImage, int posX, int posY, int frameW, int frameH, byte startDir,
            byte initShoot, byte initFrames, int bulletCount, byte weapon, byte kindIn, boolean autoFireIn,
            int shootDelay, byte fireModeIn, int maxHealthIn, int speedIn) {
        super(worldIn, enemyImage, posX, posY, frameW, frameH, startDir, initShoot, initFrames, bulletCount, weapon,
                kindIn, autoFireIn, shootDelay, fireModeIn, maxHealthIn, speedIn);
    }

    public final void update() {
        if (stunned) {
            stunTimer--;
            if (stunTimer <= 0) {
                stunned = false;
            }
            return;
        }
        if (deathTimer > 0) {
            deathTimer--;
            if (deathTimer <= 0) {
                die();
            }
            return;
        }

        // Bits: 1 when the player is more than 12 px to the right, 2 to the left, 4 below, 8
        // above. Within 12 px on an axis, no bit is set for it, and 1/2 or 4/8 never combine.
        // Example: enemy at (0,0), player at (20,30) gives 5, so facing becomes 3.
        byte mask = 0;
        if (x < world.player.x - 12) {
            mask |= 1;
        }
        if (x > world.player.x + 12) {
            mask |= 2;
        }
        if (y < world.player.y - 12) {
            mask |= 4;
        }
        if (y > world.player.y + 12) {
            mask |= 8;
        }

        // Face toward the player based on the mask
        switch (mask) {
            // Pure horizontal / vertical
            case 1:
                facing = 2;
                break; // East
            case 2:
                facing = 6;
                break; // West
            case 4:
                facing = 4;
                break; // South
            case 8:
                facing = 0;
                break; // North

            // Diagonals
            case 5:
                facing = 3;
                break; // +x, +y → SE
            case 6:
                facing = 5;
                break; // -x, +y → SW
            case 9:
                facing = 1;
                break; // +x, -y → NE
            case 10:
                facing = 7;
                break; // -x, -y → NW
        }
        // Fires only on ticks where nextRandom returns 0, and fire's own reload check can still
        // cancel the shot.
        if (GameMidlet.nextRandom(GameScreen.random, 10) == 0) {
            fire();
        }
        // Called after fire, so a freshly armed reloadTimer is already counted down once this
        // tick. stunned is false here, so the base stun branch is skipped.
        super.update();
        // Cleared every tick, so shooting reads 1 only between fire and this line.
        shooting = 0;
        if (hitFlashTimer > 0) {
            hitFlashTimer--;
        }
    }
}
