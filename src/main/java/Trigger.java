import javax.microedition.lcdui.Image;

/**
 * A gate. Used with '*', it takes the player to targetSubLevel at (targetX, targetY), or, when it
 * ends the world, on to the next world.
 */
public class Trigger extends Sprite {
    public Trigger(Image image, int x, int y, int width, int height,
        boolean endsWorld, int targetSubLevel, boolean enabled, int targetX, int targetY)
    {
        super(image, x, y, width, height);
        
        this.endsWorld = endsWorld;
        this.targetSubLevel = targetSubLevel;
        this.enabled = enabled;
        this.targetX = targetX;
        this.targetY = targetY;
    }
    
    public boolean endsWorld;
    public int targetSubLevel;
    public boolean enabled;
    public int targetX;
    public int targetY;
}
