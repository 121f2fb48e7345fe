/*
 * Drives an enemy that, once any stun, death delay and hit flash are over, steps in its current
 * facing each update and turns to a random one of 8 facings when blocked. Unlike Chaser and
 * Walker, its update never fires or advances bullets.
 */
import javax.microedition.lcdui.Image;

public final class Jumper extends Enemy {
    public Jumper(GameScreen worldIn, Image enemyImage, int posX,
        int posY, int frameW, int frameH, byte startDir, byte initShoot,
        byte initFrames, int bulletCount, byte weapon, byte kindIn,
        boolean autoFireIn, int shootDelay, byte fireModeIn, int maxHealthIn,
        int speedIn)
    {
        super(worldIn, enemyImage, posX, posY, frameW, frameH, startDir,
            initShoot, initFrames, bulletCount, weapon, kindIn, autoFireIn,
            shootDelay, fireModeIn, maxHealthIn, speedIn);
    }

    public final void update()
    {
        // The stun branch always returns, so the update that clears the stun does no movement.
        if (stunned)
        {
            stunTimer--;
            if (stunTimer > 0) { return; }
            
            stunned = false;
            
            return;
        }
        
        if (deathTimer > 0)
        {
            deathTimer--;
            
            if (deathTimer <= 0)
            {
                die();
            }
            
            return;
        }
        
        if (hitFlashTimer > 0)
        {
            hitFlashTimer--;
        }
        else
        {
            if (!move(facing))
            {
                shooting = 0;
                facing = (byte)GameMidlet.nextRandom(GameScreen.random, 8);
            }
            else
            {
                shooting = 2;
            }
        }
    }
}
