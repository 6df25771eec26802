/*
 * Runs the game on a 360x640 portrait phone, where its screens are turned a quarter, and checks
 * the menu, touch, play, pause, About and exit-confirm screens through the game's own key and
 * pointer handlers. One GameHost is started for the class and shared by every test, so each test
 * may leave the game on any screen and the next one first walks back to the main menu. Assertions
 * read the canvas's private fields, and waits poll for up to ten seconds.
 */
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The jobs on the 360x640 touch phone that the game is made for: its screens are turned a quarter. */
public class PortraitIT {

    /**
     * Static so the suite jar is opened only once for all tests.
     */
    private static GameHost game;

    @BeforeClass
    public static void startSuite() throws Exception {
        game = GameHost.start(360, 640);
    }

    @Before
    public void backToMenu() throws Exception {
        // Tests may end paused, in About or on the confirm screen; toMenu leads back from each of
        // these.
        game.toMenu();
    }

    @Test
    public void startRunsTheSuitesMidletIntoTheMenu() throws Exception {
        assertEquals("IGMIDlet", game.midlet.getClass().getName());
        game.waitForHighlight(0);
    }

    @Test
    public void leftAndRightMoveTheHighlightAndStopAtTheEnds() throws Exception {
        // On the turned screen DOWN and UP leave the highlight in place, LEFT moves to the next
        // item and RIGHT to the previous one; LEFT at item 2 and RIGHT at item 0 stay put.
        game.key(GameHost.DOWN);
        game.key(GameHost.LEFT);
        game.waitForHighlight(1);
        game.key(GameHost.UP);
        game.key(GameHost.LEFT);
        game.waitForHighlight(2);
        game.key(GameHost.LEFT);
        game.key(GameHost.RIGHT);
        game.waitForHighlight(1);
        game.key(GameHost.RIGHT);
        game.key(GameHost.RIGHT);
        game.waitForHighlight(0);
        game.key(GameHost.LEFT);
        game.key(GameHost.FIRE);
        assertEquals(GameHost.ABOUT, game.state());
    }

    @Test
    public void touchHighlightsAndOpensTheItemUnderTheFingerOnly() throws Exception {
        game.press(game.width / 2, game.height / 2);
        game.release(game.width / 2, game.height / 2);
        assertEquals(GameHost.MENU, game.state());
        // Pressing alone already moves the highlight to Exit; only the release opens the confirm
        // screen.
        int[] exit = game.point(2);
        game.press(exit[0], exit[1]);
        game.waitForHighlight(2);
        game.release(exit[0], exit[1]);
        assertEquals(GameHost.CONFIRM, game.state());
    }

    @Test
    public void playCountsTheScoreMovesBubblesAndJumps() throws Exception {
        game.tap(0);
        assertEquals(GameHost.GAME, game.state());
        GameHost.waitFor("the score grows", () -> game.field("score") > 20);
        // The bubbles are found as the first red pixel, so a changed index means they moved.
        int bubbles = game.first(GameHost.RED);
        GameHost.waitFor("the bubbles move", () -> game.first(GameHost.RED) >= 0 && game.first(GameHost.RED) != bubbles);
        int ground = game.field("blockY");
        game.key(GameHost.FIRE);
        GameHost.waitFor("the block jumps", () -> game.field("blockY") < ground);
        GameHost.waitFor("the block lands", () -> game.field("blockY") == ground);
        // A held key arrives as keyRepeated, which must start a new jump just as keyPressed did.
        game.keyRepeated(GameHost.FIRE);
        GameHost.waitFor("a held key jumps again", () -> game.field("blockY") < ground);
    }

    @Test
    public void pauseStopsTheRunThenContinueKeepsAndRestartResetsTheScore() throws Exception {
        game.tap(0);
        GameHost.waitFor("the score grows", () -> game.field("score") > 20);
        game.key(GameHost.RIGHT_SOFT);
        assertEquals(GameHost.PAUSED, game.state());
        Thread.sleep(50); // a frame begun before the pause may still count
        int paused = game.field("score");
        Thread.sleep(100);
        assertEquals(paused, game.field("score"));
        game.key(GameHost.FIRE);
        assertEquals(GameHost.GAME, game.state());
        assertTrue(game.field("score") >= paused);
        // During a run a tap on item 0 pauses, as RIGHT_SOFT did.
        game.tap(0);
        assertEquals(GameHost.PAUSED, game.state());
        int before = game.field("score");
        // LEFT moves the pause highlight to the second item, which restarts the run with a lower
        // score.
        game.key(GameHost.LEFT);
        game.key(GameHost.FIRE);
        assertEquals(GameHost.GAME, game.state());
        assertTrue(game.field("score") < before);
    }

    @Test
    public void aboutGoesBackOnFireEitherSoftKeyOrReturn() throws Exception {
        int[] keys = {GameHost.FIRE, GameHost.LEFT_SOFT, GameHost.RIGHT_SOFT};
        for (int key : keys) {
            game.tap(1);
            assertEquals(GameHost.ABOUT, game.state());
            game.key(GameHost.UP);
            assertEquals(GameHost.ABOUT, game.state());
            game.key(key);
            assertEquals(GameHost.MENU, game.state());
        }
        game.tap(1);
        // A tap on the About screen's item 0 goes back as well.
        game.tap(0);
        assertEquals(GameHost.MENU, game.state());
    }

    @Test
    public void noThanksGoesBackWhereExitWasChosen() throws Exception {
        game.tap(2);
        assertEquals(GameHost.CONFIRM, game.state());
        game.tap(1);
        assertEquals(GameHost.MENU, game.state());
        game.tap(0);
        game.key(GameHost.RIGHT_SOFT);
        // On the pause screen Exit is item 3, and No on the confirm screen returns there rather
        // than to the menu.
        game.tap(3);
        assertEquals(GameHost.CONFIRM, game.state());
        game.tap(1);
        assertEquals(GameHost.PAUSED, game.state());
    }
}
