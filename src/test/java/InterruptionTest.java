import static org.junit.Assert.*;

import org.junit.Test;

/** Job 18: hidden during play the sound stops; shown again, the pause menu opens. */
public class InterruptionTest {
    @Test
    public void hidingStopsTheSoundAndShowingOpensThePauseMenu() throws Exception {
        Phone p = Phone.start();
        p.waitState(4);
        p.press(Phone.SOFT_LEFT); // sound on
        p.waitState(5);
        p.newGame(0);
        p.call("playSound", 8);
        assertEquals(8, p.getInt("currentSound"));
        p.call("hideNotify");
        assertEquals(-1, p.getInt("currentSound"));
        p.frames(5);
        assertEquals(7, p.state());
        p.call("showNotify");
        p.waitState(10);
        assertEquals(10, p.getInt("menuId"));
    }
}
