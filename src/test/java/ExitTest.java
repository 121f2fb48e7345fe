/*
 * Checks that the menu's fifth item stops the game loop after sound is turned off, and that a
 * freshly built MIDlet reloads that off setting.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest extends GameTestBase {
    @Test
    public void exitDestroysTheMidletAndRestartKeepsTheSoundSetting() throws Exception {
        openMenuItem(2);
        waitForScene(4);
        press(-3);
        press(-5);
        openMenuItem(5);
        assertFalse(game.running);

        // The host makes a new MIDlet on the next start.
        GameMidlet.soundOn = true;
        new GameMidlet();
        assertFalse(GameMidlet.soundOn);
        frames(2);
        assertFalse(GameCanvas.musicPlaying);
    }
}
