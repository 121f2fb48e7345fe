/*
 * Base enemy with a fixed pool of Bullet objects, a facing among eight directions, and tick
 * counters for stun, reload, cooldown, hit flash, death and respawn. Subclasses drive it each
 * tick. update counts the shared timers down and advances live bullets. fire picks free pool slots
 * and launches one or three bullets from an edge of the sprite chosen by facing. move asks the
 * world whether a step is allowed before it changes x and y. takeDamage pays the world a reward
 * and starts the death countdown; die then kills the pool, sets the respawn delay and drops an
 * item, and reset restores health and repositions the enemy from a world spawn point.
 */
import javax.microedition.lcdui.Image;

public class Enemy extends Sprite {

    public GameScreen world;
    public byte shooting;
    public byte kind;
    /**
     * Direction 0 to 7, clockwise from north as move uses it: 0 up, 2 right, 4 down, 6 left, odd
     * values diagonal.
     */
    public byte facing;
    public byte framesPerFacing;
    public byte speed = 2;
    public boolean alive = true;
    /**
     * A pool slot is free to launch while its alive flag is false.
     */
    public Bullet[] bullets;
    public byte weaponType;
    public byte fireMode;
    /**
     * Ticks until fire may launch again; set to fireDelay when a shot's last bullet goes out.
     */
    public int reloadTimer = 0;
    public boolean autoFire;
    public boolean stunned = false;
    public byte stunTimer;
    public int fireDelay;
    public byte turnSide = 0;
    public int maxHealth;
    public int health;
    public byte hitFlashTimer;
    public byte deathTimer;
    public int respawnTimer;
    public byte cooldown = 0;

    public Enemy(GameScreen worldIn, Image enemyImage, int posX, int posY, int frameW, int frameH, byte startDir,
            byte initShoot, byte initFrames, int bulletCount, byte weapon, byte kindIn, boolean autoFireIn,
            int shootDelay, byte fireModeIn, int maxHealthIn, int speedIn) {
        super(enemyImage, posX, posY, frameW, frameH);
        this.autoFire = autoFireIn;
        this.speed = (byte) speedIn;
        this.fireMode = fireModeIn;
        this.fireDelay = shootDelay;
        this.maxHealth = maxHealthIn;
        // The constructor leaves the enemy inactive, overriding the field initializer of true.
        this.alive = false;
        this.health = maxHealth;
        this.world = worldIn;
        this.kind = kindIn;
        this.framesPerFacing = initFrames;
        this.shooting = initShoot;
        this.weaponType = weapon;
        this.deathTimer = 0;
        // A count of 0 leaves no pool at all, so update, stun and die all check bullets for null.
        if (bulletCount == 0) {
            bullets = null;
        } else {
            bullets = new Bullet[bulletCount];
            for (int i = 0; i < bullets.length; i++) {
                bullets[i] = new Bullet(world, this);
            }
        }
        this.reloadTimer = 0;
        this.facing = startDir;
        this.hitFlashTimer = 0;
    }

    /**
     * Runs one tick of the shared timers. While stunned, only stunTimer counts down before the
     * early return, so bullets, cooldown and reload stay frozen. A stun of 8 lasts 8 calls.
     */
    public void update() {
        if (stunned) {
            stunTimer--;
            if (stunTimer <= 0) {
                stunned = false;
            }
            return;
        }
        if (this.cooldown > 0) {
            cooldown--;
        }
        if (bullets != null) {
            for (int i = 0; i < bullets.length; i++) {
                if (bullets[i].alive) {
                    bullets[i].update();
                }
            }
        }
        if (reloadTimer > 0) {
            reloadTimer--;
        }
    }

    /**
     * Sets shooting to 1 when a free slot is found and reload allows it, or to 0 and stops when
     * reload is still running. Each free slot found in pool order takes one bullet of the shot.
     */
    public final void fire() {
        byte bulletCount = 0;
        byte currentDir = this.facing;
        switch (fireMode) {
            case 0:
                currentDir = this.facing;
                bulletCount = 1;
                break;
            case 1: // 3‑bullet spread
                // The spread covers facing-1, facing and facing+1 with wrap; facing 0 gives
                // directions 7, 0, 1.
                bulletCount = 3;
                currentDir = (byte) (facing - 1 >= 0 ? facing - 1 : 7);    // start with the counter-clockwise neighbor
                break;
        }

        for (int b = 0; b < bullets.length; b++) {
            if (!bullets[b].alive) {
                if (reloadTimer > 0) {
                    this.shooting = 0;
                    return;
                } else {
                    // Reload is armed only when the last bullet of the shot is about to launch. In
                    // spread mode the count runs 3, 2, 1, so the third free slot arms it, and the
                    // first two pass the reloadTimer check. If fewer than three slots are free,
                    // the shot ends short and no reload is set.
                    if (bulletCount == 1) {
                        reloadTimer = fireDelay;
                    }
                }
                this.shooting = 1;

                // The launch point depends on facing, not currentDir, so all bullets of a spread
                // start at one spot and only their directions differ. They always travel at speed
                // + 1.
                switch (facing) {
                    case 0:
                        // x is centered on the sprite: width 16 and bullet width 4 give x
                        // + 6.
                        bullets[b].launch(speed + 1, x + (width - GameScreen.getBulletWidth(weaponType)) / 2, y - GameScreen.getBulletHeight(weaponType), currentDir,
                                world.getBulletImage(weaponType), GameScreen.getLifeFor(weaponType), GameScreen.getDamageFor(weaponType), weaponType,
                                (byte) GameScreen.getBulletWidth(weaponType), (byte) GameScreen.getBulletHeight(weaponType));
                        break;
                    case 1:
                        bullets[b].launch(speed + 1, x + width, y - (GameScreen.getBulletHeight(weaponType)) / 2, currentDir,
                                world.getBulletImage(weaponType),
                                GameScreen.getLifeFor(weaponType), GameScreen.getDamageFor(weaponType), weaponType,
                                (byte) GameScreen.getBulletWidth(weaponType), (byte) GameScreen.getBulletHeight(weaponType));
                        break;
                    case 2:
                        // Right edge, vertically centered: a height of 16 and a bullet height of 4
                        // give y + 6.
                        bullets[b].launch(speed + 1, x + width, y + (height - GameScreen.getBulletHeight(weaponType)) / 2, currentDir,
                                world.getBulletImage(weaponType),
                                GameScreen.getLifeFor(weaponType), GameScreen.getDamageFor(weaponType), weaponType,
                                (byte) GameScreen.getBulletWidth(weaponType), (byte) GameScreen.getBulletHeight(weaponType));
                        break;
                    case 3:
                        bullets[b].launch(speed + 1, x + width, y + height, currentDir, world.getBulletImage(weaponType),
                                GameScreen.getLifeFor(weaponType), GameScreen.getDamageFor(weaponType), weaponType,
                                (byte) GameScreen.getBulletWidth(weaponType), (byte) GameScreen.getBulletHeight(weaponType));
                        break;
                    case 4:
                        bullets[b].launch(speed + 1, x + (width - GameScreen.getBulletWidth(weaponType)) / 2, y + height, currentDir,
                                world.getBulletImage(weaponType),
                                GameScreen.getLifeFor(weaponType), GameScreen.getDamageFor(weaponType), weaponType,
                                (byte) GameScreen.getBulletWidth(weaponType), (byte) GameScreen.getBulletHeight(weaponType));
                        break;
                    case 5:
                        bullets[b].launch(speed + 1, x - GameScreen.getBulletWidth(weaponType), y + height - 5, currentDir,
                                world.getBulletImage(weaponType),
                                GameScreen.getLifeFor(weaponType), GameScreen.getDamageFor(weaponType), weaponType,
                                (byte) GameScreen.getBulletWidth(weaponType), (byte) GameScreen.getBulletHeight(weaponType));
                        break;
                    case 6:
                        bullets[b].launch(speed + 1, x - GameScreen.getBulletWidth(weaponType), y + (height - GameScreen.getBulletHeight(weaponType)) / 2, currentDir,
                                world.getBulletImage(weaponType),
                                GameScreen.getLifeFor(weaponType), GameScreen.getDamageFor(weaponType), weaponType,
                                (byte) GameScreen.getBulletWidth(weaponType), (byte) GameScreen.getBulletHeight(weaponType));
                        break;
                    case 7:
                        bullets[b].launch(speed + 1, x - GameScreen.getBulletWidth(weaponType), y - GameScreen.getBulletHeight(weaponType) / 2, currentDir,
                                world.getBulletImage(weaponType),
                                GameScreen.getLifeFor(weaponType), GameScreen.getDamageFor(weaponType), weaponType,
                                (byte) GameScreen.getBulletWidth(weaponType), (byte) GameScreen.getBulletHeight(weaponType));
                        break;
                }
                bulletCount--;
                if (bulletCount == 0) {
                    return;   // all bullets of this shot launched
                }
                // Steps clockwise to the next spread direction, wrapping 7 back to 0.
                if (++currentDir > 7) {
                    currentDir = 0;
                }
            }
        }
    }

    /**
     * Kills every live bullet at once and freezes the enemy's own update for 8 ticks.
     */
    public final void stun() {
        stunned = true;
          if (bullets != null) {
            for (int i = 0; i < bullets.length; i++) {
                bullets[i].alive = false;
            }
        }
        stunTimer = 8;
    }

    /**
     * Returns false when the world refuses the step. In that case the enemy has still turned, but
     * its position is unchanged.
     */
    public final boolean move(byte direction) {
        if (direction != facing) {
            // turnSide is cleared only when the direction actually changes.
            turnSide = 0;
        }
        // Facing is stored before the world check, so the world sees the new direction and a
        // blocked move still turns the enemy.
        facing = direction;
        if (!world.moveEnemy(this, x, y, direction, speed, width, height, world.walkableTiles)) {
            return false;
        }
        // Move if allowed
        switch (facing) {
            case 0:
                y -= speed;
                break;
            // Diagonal steps add speed on both axes, so with speed 2 one step moves 2 pixels on x
            // and 2 on y.
            case 1:
                x += speed;
                y -= speed;
                break;
            case 2:
                x += speed;
                break;
            case 3:
                x += speed;
                y += speed;
                break;
            case 4:
                y += speed;
                break;
            case 5:
                x -= speed;
                y += speed;
                break;
            case 6:
                x -= speed;
                break;
            case 7:
                x -= speed;
                y -= speed;
                break;
        }
        return true;
    }

    public final void flashHit() {
        hitFlashTimer = 10;   // flash for 10 ticks
    }

    /**
     * On reaching zero or below, the enemy grants 150 coins and 5 experience and clamps health to
     * 0. It then starts the 10-tick countdown that subclass updates run down to die.
     */
    public final void takeDamage(int dmg) {
        health -= dmg;
        if (health <= 0) {
            world.coins += 150;
            world.addExp(5);
            health = 0;
            startDeath();
            // we keep alive = true until deathTimer expires
        }
    }

    public final void startDeath() {
        deathTimer = 10;
    }

    /**
     * Kills the whole bullet pool, so no shot outlives its owner, and drops an item at the last
     * position.
     */
    public final void die() {
        alive = false;   // called when deathTimer reaches 0
        if (bullets != null) {
            for (int i = 0; i < bullets.length; i++) {
                bullets[i].alive = false;
            }
        }
        respawnTimer = 400;
        world.spawnItemDrop(x, y);
    }

    /**
     * Restores full health and clears the death, reload and flash timers, then moves to the spawn
     * point the world returns. alive, stunned and facing are left as they were.
     */
    public final void reset() {
        health = maxHealth;
        deathTimer = 0;
        reloadTimer = 0;

        // Pick a new spawn position
        int[] spawn = world.pickSpawnNearPlayer();
        x = spawn[0];
        y = spawn[1];

        hitFlashTimer = 0;
    }
}
