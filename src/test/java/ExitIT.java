import org.junit.Test;

import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;

/** Yes on the confirm screen ends the MIDlet: the host takes it back. */
public class ExitIT {

    @Test
    public void yesEndsTheMidlet() throws Exception {
        GameHost game = GameHost.start(360, 640);
        game.tap(2);
        assertEquals(GameHost.CONFIRM, game.state());
        game.key(GameHost.FIRE);
        // The midlet field holds the instance started here, so any other current MIDlet, or none,
        // means it ended.
        GameHost.waitFor("the host ends the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != game.midlet);
    }
}
