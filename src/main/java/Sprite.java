import javax.microedition.lcdui.Image;

/**
 * Something drawn in the world: an image with a position and a frame size. All fields are public
 * and mutable.
 */
public class Sprite {
    public Sprite(Image image, int x, int y, int width, int height)
    {
        this.image = image;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
    
    public Image image;
    public int x;
    public int y;
    public int width;
    public int height;
}
