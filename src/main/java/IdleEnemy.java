/*
 * Enemy that never moves or fires; each tick it only recovers from stun, runs its death countdown
 * into die, or fades its hit flash.
 */
import javax.microedition.lcdui.Image;

public final class IdleEnemy extends Enemy {

    public IdleEnemy(GameScreen worldIn, Image enemyImage, int posX, int posY, int frameW, int frameH, byte startDir,
            byte initShoot, byte initFrames, int bulletCount, byte weapon, byte kindIn, boolean autoFireIn,
            int shootDelay, byte fireModeIn, int maxHealthIn, int speedIn) {
        super(worldIn, enemyImage, posX, posY, frameW, frameH, startDir, initShoot, initFrames, bulletCount, weapon,
                kindIn, autoFireIn, shootDelay, fireModeIn, maxHealthIn, speedIn);
    }

    /**
     * Never calls Enemy.update, so this type's bullets, reload and cooldown never advance.
     */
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
        if (hitFlashTimer > 0) {
            hitFlashTimer--;
            return;
        }
    }
}
