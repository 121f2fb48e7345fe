/*
 * Drives the main menu and its pages with key presses on the running canvas. It checks the scene
 * number, selected item, page and scroll index afterwards. All tests share one game, so each
 * leaves the canvas on scene 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest extends GameTestBase {
    @Test
    public void startShowsLogoThenMainMenu() throws Exception {
        assertNotNull(LogoScreen.instance);
        assertNull("the logo was released", LogoScreen.logoImage);
        assertEquals(1, game.currentScene);
    }

    @Test
    public void menuKeysCycleSixItemsAndWrap() throws Exception {
        menuReady();
        // The first expected value, 5, shows the cursor starts at item 0 and wraps backwards. Keys
        // -1, 52, 50 and -3 step back, while -2, 56, -4 and 54 step forward, and six forward steps
        // from 0 wrap to 0.
        int[] keys = { -1, -2, 56, 52, -4, 50, 54, -3, -2, -2, -2, -2, -2, -2 };
        int[] selected = { 5, 0, 1, 0, 1, 0, 1, 0, 1, 2, 3, 4, 5, 0 };
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
            assertEquals("after key " + i, selected[i], MainMenuScreen.instance.selectedItem);
        }
    }

    @Test
    public void selectOpensEachItem() throws Exception {
        // Items 3 and 4 both open scene 5, the shared text page. Item 0's scene 7 is left by
        // setting nextScene, and the others are left with select.
        int[] sceneOfItem = { 7, 3, 4, 5, 5 };
        int[] openKey = { -5, 53, -6, -5, 53 };
        for (int item = 0; item < sceneOfItem.length; item++) {
            menuReady();
            for (int i = 0; i < item; i++) {
                press(-2);
            }
            press(openKey[item]);
            waitForScene(sceneOfItem[item]);
            if (item == 3) {
                assertTrue(game.message.startsWith("游戏帮助"));
            }
            if (item == 0) {
                game.nextScene = 1;
            } else {
                press(-5);
            }
        }
        waitForScene(1);
    }

    @Test
    public void scoresShowTenSlotsOnTwoPages() throws Exception {
        clearScores();
        for (int i = 1; i <= 6; i++) {
            GameMidlet.saveScore("p" + i, i * 100);
        }
        // Six scores fill slots 0 to 5, highest first, and the four unused slots show the
        // placeholder name with score 0.
        openMenuItem(1);
        waitForScene(3);
        MenuPageScreen scores = MenuPageScreen.instance;
        assertEquals("p6", scores.playerNames[0]);
        assertEquals(600, scores.scores[0]);
        assertEquals("p1", scores.playerNames[5]);
        assertEquals("玩家", scores.playerNames[9]);
        assertEquals(0, scores.scores[9]);
        assertEquals(0, scores.page);
        press(-2);
        assertEquals(1, scores.page);
        press(-1);
        assertEquals(0, scores.page);
        press(-7);
        waitForScene(1);
    }

    @Test
    public void soundScreenTogglesSavesAndMusicFollows() throws Exception {
        GameMidlet.soundOn = true;
        openMenuItem(2);
        waitForScene(4);
        frames(1);
        assertTrue(GameCanvas.musicPlaying);
        // -3 turns sound off and stops music at once. After two -4 presses it is off again, and
        // leaving with -7 leaves isSoundOn reading off too.
        press(-3);
        assertFalse(GameMidlet.soundOn);
        assertFalse(GameCanvas.musicPlaying);
        press(-4);
        press(-4);
        assertFalse(GameMidlet.soundOn);
        press(-7);
        waitForScene(1);
        assertFalse(GameMidlet.isSoundOn());
        openMenuItem(2);
        press(54);
        press(-5);
        waitForScene(1);
        assertTrue(GameMidlet.isSoundOn());
        assertTrue(GameCanvas.musicPlaying);
    }

    @Test
    public void helpAndAboutScrollAndWrap() throws Exception {
        openMenuItem(3);
        waitForScene(5);
        MenuPageScreen text = MenuPageScreen.instance;
        press(-2);
        assertEquals(1, text.scrollIndex);
        press(-1);
        press(50);
        assertEquals(37, text.scrollIndex);
        press(56);
        assertEquals(0, text.scrollIndex);
        press(-5);
        openMenuItem(4);
        waitForScene(5);
        // The about page reuses this instance, reopens at 0, and its last line is 5.
        assertEquals(0, text.scrollIndex);
        press(-1);
        assertEquals(5, text.scrollIndex);
        press(-2);
        assertEquals(0, text.scrollIndex);
        press(53);
        waitForScene(1);
    }
}
