import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest extends GameTestBase {
    @Test
    public void startReachesMainMenu() throws Exception {
        assertEquals(1, game.currentScene);
    }
}
