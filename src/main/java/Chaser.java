/*
 * Drives an enemy that, each update, counts down a stun or death delay, advances its live bullets,
 * sometimes fires, and steps toward the player on a randomly chosen axis. Movement alternates
 * between runs, where it keeps stepping in one facing for a random number of updates, and fresh
 * decisions that test a single axis against the player's position. Random numbers come from the
 * shared GameScreen.random through GameMidlet.nextRandom. The player's position is read from the
 * world passed to the constructor.
 */
import javax.microedition.lcdui.Image;

public final class Chaser extends Enemy {
    public Chaser(GameScreen worldIn, Image enemyImage, int posX,
        int posY, int frameW, int frameH, byte startDir, byte initShoot,
        byte initFrames, int bulletCount, byte weapon, byte kindIn,
        boolean autoFireIn, int shootDelay, byte fireModeIn, int maxHealthIn,
        int speedIn)
    {
        super(worldIn, enemyImage, posX, posY, frameW, frameH, startDir,
            initShoot, initFrames, bulletCount, weapon, kindIn, autoFireIn,
            shootDelay, fireModeIn, maxHealthIn, speedIn);
        
        // walkTimer counts how many more updates to keep moving in the current facing.
        walkTimer = 0;
    }

    /**
     * Stun is checked before the death countdown, so a stunned enemy's death delay does not
     * advance until the stun ends. Both branches return, so nothing else runs on that update.
     */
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
        
        // Only bullets flagged alive are updated. bullets may be null, so both this loop and the
        // firing block below check it first.
        if (bullets != null)
        {
            for (int i = 0; i < bullets.length; ++i)
            {
                if (bullets[i].alive)
                {
                    bullets[i].update();
                }
            }
        }
        
        // While the hit flash counts down, the enemy neither fires nor moves.
        if (hitFlashTimer > 0)
        {
            hitFlashTimer--;
        }
        else
        {
            if (bullets != null)
            {
                if (reloadTimer > 0)
                {
                    reloadTimer--;
                }

                // nextRandom(..., 10) returns 0 to 9, so fire() is attempted on about one update
                // in ten once the flash is over.
                if (GameMidlet.nextRandom(GameScreen.random, 10) == 0)
                {
                    fire();
                }
            }
            
            shooting = 2;
            
            // Keep going in the current direction while the timer runs.
            if (walkTimer > 0)
            {
                // The result of move is ignored here, so a blocked step still uses up one update
                // of the run.
                walkTimer--;
                move(facing);
                
                return;
            }

            // Try to step toward the player along a random axis.
            switch (GameMidlet.nextRandom(GameScreen.random, 4))
            {
                case 0:
                    if (x < world.player.x)
                    {
                        facing = 2;

                        if (move(facing))
                        {
                            // A successful step starts a run of 0 to 29 further updates in the
                            // same facing.
                            walkTimer = (byte)GameMidlet.nextRandom(GameScreen.random, 30);
                            shooting = 2;

                            return;
                        }
                    }

                    break;

                case 1:
                    if (x > world.player.x)
                    {
                        facing = 6;

                        if (move(facing))
                        {
                            walkTimer = (byte)GameMidlet.nextRandom(GameScreen.random, 30);
                            shooting = 2;

                            return;
                        }
                    }

                    break;

                case 2:
                    if (y < world.player.y)
                    {
                        facing = 4;

                        if (move(facing))
                        {
                            walkTimer = (byte)GameMidlet.nextRandom(GameScreen.random, 30);
                            shooting = 2;

                            return;
                        }
                    }

                    break;

                case 3:
                    if (y > world.player.y)
                    {
                        facing = 0;

                        if (move(facing))
                        {
                            walkTimer = (byte)GameMidlet.nextRandom(GameScreen.random, 30);
                            shooting = 2;

                            return;
                        }
                    }

                    break;
            }
            
            // Reached when the chosen axis gave no move: pick a random run length and any of the 8
            // facings, which later updates follow through the walkTimer branch.
            walkTimer = (byte)GameMidlet.nextRandom(GameScreen.random, 30);
            facing = (byte)GameMidlet.nextRandom(GameScreen.random, 8);
        }
    }

    /**
     * Set only from nextRandom(..., 30), so it holds 0 to 29.
     */
    public byte walkTimer;
}
