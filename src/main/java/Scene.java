import javax.microedition.lcdui.Graphics;

/**
 * One screen of the game as GameCanvas runs it. On a scene change the canvas calls onHide and
 * release on the old scene, then load and onShow on the new one. Between changes it calls update
 * once per frame, paint on every repaint and keyPressed for each key.
 */
public interface Scene {
    public void onShow();

    public void onHide();

    public void load();

    public void release();

    public void update();

    public void paint(Graphics g);

    public void keyPressed(int keyCode);
}
