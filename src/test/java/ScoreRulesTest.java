/*
 * Checks the score table kept in the SCORE store and DataStore's indexed records, starting each
 * test from an empty table. table() joins every record in index order as name&score text, so one
 * string comparison shows both order and content.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class ScoreRulesTest extends GameTestBase {
    @Before
    public void emptyTable() throws Exception {
        clearScores();
    }

    private static String table() {
        DataStore store = new DataStore("SCORE");
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < store.size(); i++) {
            all.append(store.getRecord(i)).append(' ');
        }
        store.close();
        return all.toString().trim();
    }

    @Test
    public void saveScoreKeepsTenHighestFirst() {
        GameMidlet.saveScore("a", 500);
        GameMidlet.saveScore("b", 100);
        GameMidlet.saveScore("c", 300);
        // saveScore inserts each score in place, highest first.
        assertEquals("a&500 c&300 b&100", table());
        GameMidlet.saveScore("d", 50);
        assertEquals("a&500 c&300 b&100 d&50", table());
        for (int i = 0; i < 6; i++) {
            GameMidlet.saveScore("e" + i, 10 + i);
        }
        // Past ten records the lowest falls off: f pushes out e0, and g, below the tenth, is never
        // stored.
        assertEquals("a&500 c&300 b&100 d&50 e5&15 e4&14 e3&13 e2&12 e1&11 e0&10", table());
        GameMidlet.saveScore("f", 200);
        assertEquals("a&500 c&300 f&200 b&100 d&50 e5&15 e4&14 e3&13 e2&12 e1&11", table());
        GameMidlet.saveScore("g", 5);
        assertEquals(10, new DataStore("SCORE").size());
        assertFalse(table().indexOf("g&5") >= 0);
    }

    @Test
    public void isHighScoreIsStrictAtTheTenth() {
        // With nine entries any score qualifies, even 0. Once ten are stored, a score must beat
        // the tenth, 5, so 5 fails and 6 passes.
        for (int i = 1; i <= 9; i++) {
            GameMidlet.saveScore("p", i * 10);
        }
        assertTrue(GameMidlet.isHighScore(0));
        GameMidlet.saveScore("p", 5);
        assertFalse(GameMidlet.isHighScore(5));
        assertTrue(GameMidlet.isHighScore(6));
    }

    @Test
    public void dataStoreKeepsIndexOrderAcrossAddAndSet() {
        // setRecord replaces by index and addRecord appends, and that order survives closing and
        // reopening the store.
        DataStore store = new DataStore("ORDER");
        store.addRecord("zero");
        store.addRecord("one");
        store.setRecord("first", 0);
        store.addRecord("two");
        store.close();
        store = new DataStore("ORDER");
        assertEquals(3, store.size());
        assertEquals("first", store.getRecord(0));
        assertEquals("one", store.getRecord(1));
        assertEquals("two", store.getRecord(2));
        store.close();
    }
}
