/*
 * Takes Exit twice from the main menu: soft right returns to state 5, and soft left ends the
 * MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 17: Exit asks; no goes back, yes ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        Phone p = Phone.toMainMenu();
        p.moveMenuTo(47);
        p.press(Phone.SELECT);
        p.waitState(15);
        p.press(Phone.SOFT_RIGHT);
        p.waitState(5);
        p.press(Phone.SELECT);
        p.waitState(15);
        p.press(Phone.SOFT_LEFT);
        // The MIDlet has ended once the host's current MIDlet is no longer this one.
        p.waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != p.midlet, 10000);
        assertNull(p.canvas());
        assertEquals(-1, p.state());
    }
}
