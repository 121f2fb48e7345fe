import javax.microedition.lcdui.Image;

/**
 * A short-lived entity that stays alive for 200 updates.
 */
public final class Spark extends Entity {
    public Spark(Image image, int positionX, int positionY, int width,
        int height, byte type)
    {
        super(image, positionX, positionY, width, height);
        
        life = 200;
        alive = true;
        this.type = type;
    }

    public final void update()
    {
        if (life > 0)
        {
            life--;
            
            // Once life reaches 0, alive stays false and further updates do nothing.
            if (life <= 0)
            {
                alive = false;
            }
        }
    }
    
    public byte type;
    public int life;
    public boolean alive = true;
}
