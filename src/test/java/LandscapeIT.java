import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** A 640x360 screen: the buffer is drawn as it is, so up and down move the highlight and a tap is not turned. */
public class LandscapeIT {

    @Test
    public void upAndDownMoveTheHighlightAndTapsAreNotTurned() throws Exception {
        GameHost game = GameHost.start(640, 360);
        game.key(GameHost.LEFT);
        game.key(GameHost.DOWN);
        game.waitForHighlight(1);
        game.key(GameHost.RIGHT);
        game.key(GameHost.DOWN);
        game.waitForHighlight(2);
        game.key(GameHost.UP);
        game.waitForHighlight(1);
        // The tap goes to item 1's buffer point unturned, so reaching ABOUT shows the landscape
        // screen does not rotate touches.
        game.tap(1);
        assertEquals(GameHost.ABOUT, game.state());
    }
}
