/*
 * A sprite with a kind tag that stays alive for 200 updates and then clears alive.
 */
import javax.microedition.lcdui.Image;

public final class Spark extends Sprite {
    public Spark(Image image, int positionX, int positionY, int width,
        int height, byte kind)
    {
        super(image, positionX, positionY, width, height);
        
        // Counts down once per update; alive becomes false on the 200th update after creation.
        lifetime = 200;
        alive = true;
        this.kind = kind;
    }

    public final void update()
    {
        if (lifetime > 0)
        {
            lifetime--;
            
            // Once lifetime reaches 0, alive stays false and further updates do nothing.
            if (lifetime <= 0)
            {
                alive = false;
            }
        }
    }
    
    public byte kind;
    public int lifetime;
    public boolean alive = true;
}
