/*
 * Drives an enemy that wanders. After the stun and death checks it runs the Enemy base update.
 * Then, unless a hit flash is counting down, it steps in its facing, turns to a random one of 8
 * facings when blocked, and fires on about one update in ten.
 */
import javax.microedition.lcdui.Image;

public final class Walker extends Enemy {
    public Walker(GameScreen worldIn, Image enemyImage, int posX,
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
        if (stunned)
        {
            stunTimer--;
            
            if (stunTimer <= 0)
            {
                stunned = false;
            }
            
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
        
        // The base update runs only when the enemy is neither stunned nor in its death delay.
        super.update();
        
        if (hitFlashTimer > 0)
        {
            hitFlashTimer--;
        }
        else
        {
            // Blocked: pick a new random direction.
            if (!move(facing))
            {
                shooting = 0;
                facing = (byte)GameMidlet.nextRandom(GameScreen.random, 8);
            }
            else
            {
                shooting = 2;
            }
            
            // nextRandom(..., 10) gives 0 to 9, so this fires with a one-in-ten chance per update,
            // whether or not the step succeeded.
            if (GameMidlet.nextRandom(GameScreen.random, 10) == 0)
            {
                fire();
            }
        }
    }
}
