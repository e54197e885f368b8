import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10: win states 8, 9, 18 and 13; statistics; the first level 1 win unlocks level 3. */
public class WinTest {
    @Test
    public void solvingAnnouncesTheUnlockedLevelAndCountsTheGame() throws Exception {
        Phone p = Phone.toMainMenu();
        p.newGame(1);
        p.finishPuzzle();
        assertEquals(1, ((int[]) p.get("gamesFinished"))[1]);
        assertEquals(8, p.getInt("enabledSlotsMask") & 8);
        assertFalse((Boolean) p.get("hasSavedGame"));
        p.press(Phone.SELECT);
        p.waitState(18);
        // "NEW LEVEL" with level 3's name, not a picture
        assertEquals(0, p.getInt("bonusCount"));
        assertEquals(1, p.getInt("rewardCount"));
        p.press(Phone.SELECT);
        p.waitState(13);
        p.press(Phone.SOFT_LEFT);
        p.waitState(12);
        assertEquals(1, p.getInt("selectedLevel"));
    }
}
