/**
 * Holds a rectangle's position and size as four public, mutable int fields.
 */
public class Bounds {
    public Bounds(int x, int y, int width, int height)
    {
        positionX = x;
        positionY = y;
        this.width = width;
        this.height = height;
    }
    
    public int positionX;
    public int positionY;
    public int width;
    public int height;
}
