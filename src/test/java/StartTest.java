/*
 * Starts the program, waits for states 1 then 4, checks the loaded text table, answers the sound
 * question with the left soft key, then expects state 5 with sound on and menu 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: splash, logo, sound question, loading, main menu. */
public class StartTest {
    @Test
    public void reachesTheMainMenuThroughTheSoundQuestion() throws Exception {
        Phone p = Phone.start();
        p.waitState(1);
        p.waitState(4);
        String[] texts = (String[]) p.get("strings");
        assertEquals(178, texts.length);
        assertEquals("ENABLE SOUND?", texts[119]);
        p.press(Phone.SOFT_LEFT);
        p.waitState(5);
        assertTrue((Boolean) p.get("soundEnabled"));
        assertEquals(1, p.getInt("menuId"));
        assertNotNull(p.get("answerBoard"));
    }
}
