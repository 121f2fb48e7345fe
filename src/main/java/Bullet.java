import javax.microedition.lcdui.Image;

/**
 * One bullet of an enemy or of the player. It flies along one of the 8 directions that
 * Enemy.move uses, and bursts where it meets an unwalkable tile, a target or a bullet of the
 * other side. The burst lasts as many updates as drawProjectiles has frames for its kind.
 */
public class Bullet {
    public Bullet(GameScreen world, Enemy owner)
    {
        this.world = world;
        this.owner = owner;
        alive = false;
    }
    
    /**
     * life is the flight time in updates and damage what a hit takes from the target. Kind 3 is
     * drawn with its direction as the frame.
     */
    public void launch(int speed, int x, int y, byte direction, Image image,
        int life, int damage, byte kind, byte width, byte height)
    {
        this.speed = (byte)speed;
        posX = x;
        posY = y;
        this.direction = direction;
        this.image = image;
        this.life = life;
        this.damage = damage;
        this.kind = kind;
        this.width = width;
        this.height = height;
        frame = direction;
        explodeTimer = 0;
        alive = true;
    }
    
    public void update()
    {
        if (explodeTimer > 0)
        {
            explodeTimer--;
            
            if (explodeTimer == 0)
            {
                alive = false;
            }
            
            return;
        }
        
        life--;
        
        if (life <= 0)
        {
            alive = false;
            return;
        }
        
        // canMove answers true where the tile ahead is walkable.
        if (!world.canMove(posX, posY, direction, speed, width, height, world.walkableTiles))
        {
            burst();
            return;
        }
        
        posX += STEP_X[direction] * speed;
        posY += STEP_Y[direction] * speed;
        
        // An enemy bullet hits the player and meets player bullets; a player bullet hits enemies
        // and meets enemy bullets.
        boolean fromEnemy = owner != world.player;
        
        if (world.hitByBullet(this, posX, posY, width, height, fromEnemy)
            || world.checkAttack(posX, posY, width, height, fromEnemy))
        {
            burst();
        }
    }
    
    private void burst()
    {
        switch (kind)
        {
            case 0:
                explodeTimer = 3;
                break;
            case 3:
                explodeTimer = 10;
                break;
            default:
                explodeTimer = 8;
        }
    }
    
    // Steps per direction: 0 is up and each next one turns clockwise.
    private static final int[] STEP_X = { 0, 1, 1, 1, 0, -1, -1, -1 };
    private static final int[] STEP_Y = { -1, -1, 0, 1, 1, 1, 0, -1 };
    
    public GameScreen world;
    public Enemy owner;
    public byte speed;
    public byte direction;
    public int life;
    
    public int posX;
    public int posY;
    public byte width;
    public byte height;
    public Image image;
    public byte kind;
    public byte frame;
    public int damage;
    public byte explodeTimer;
    public boolean alive;
}
