import javax.microedition.lcdui.Image;

/**
 * Like Walker, but it never calls the base update and never fires.
 */
public final class Jumper extends Enemy {
    public Jumper(GameScreen world, Image texture, int positionX,
        int positionY, int width, int height, byte state, byte direction,
        byte animationFrames, int speed, byte lastState, byte attackPower,
        boolean canFire, int fireRange, byte health, int hitEffectDuration,
        int spawnDelay)
    {
        super(world, texture, positionX, positionY, width, height, state,
            direction, animationFrames, speed, lastState, attackPower, canFire,
            fireRange, health, hitEffectDuration, spawnDelay);
    }

    public final void update()
    {
        if (stunned)
        {
            stunTimer--;
            // The stun ends on the update where the timer reaches 0, and that update still does
            // nothing else.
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
            // When blocked, a new facing is drawn from 0 to 7.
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
