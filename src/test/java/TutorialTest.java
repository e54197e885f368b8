import static org.junit.Assert.*;

import org.junit.Test;

/** Job 15: the tutorial from the main menu through its steps, a wrong digit, free play and the win. */
public class TutorialTest {
    static void advanceTo(Phone p, int step) throws Exception {
        for (int i = 0; i < 200 && p.getInt("tutorialStep") < step; i++) p.press(Phone.SELECT);
        assertEquals(step, p.getInt("tutorialStep"));
    }

    @Test
    public void tutorialWalksThroughItsStepsToFreePlayAndItsWin() throws Exception {
        Phone p = Phone.toMainMenu();
        String[] t = (String[]) p.get("strings");
        p.moveMenuTo(103);
        p.press(Phone.SELECT);
        p.waitState(7);
        assertEquals(5, p.getInt("level"));
        // record 100, unshuffled: the top-left box misses 7, 9, 2 and 1
        int[][] solution = (int[][]) p.get("solution");
        assertEquals(7, solution[0][0]);
        assertEquals(t[0], p.get("dialogText"));

        advanceTo(p, 16);
        assertEquals(t[14], p.get("dialogText"));
        advanceTo(p, 22);
        assertEquals(1, PlayTest.cell(p, 2, 2));
        advanceTo(p, 33);
        assertEquals(t[39], p.get("dialogText")); // controls 0 wording
        advanceTo(p, 34);
        p.moveTo(0, 0);
        p.waitFor(() -> p.getInt("tutorialStep") == 35, 5000);
        advanceTo(p, 37);

        p.press('3'); // wrong: step 38 explains, the tip follows once, then back to 37
        p.waitFor(() -> p.getInt("tutorialStep") == 38, 5000);
        p.frames(3);
        assertEquals(t[41], p.get("dialogText"));
        advanceTo(p, 39);
        assertEquals(t[145], p.get("dialogText"));
        p.press(Phone.SELECT);
        p.waitFor(() -> p.getInt("tutorialStep") == 37, 5000);
        p.press('7');
        p.waitFor(() -> p.getInt("tutorialStep") == 40, 5000);
        assertEquals(7, PlayTest.cell(p, 0, 0));
        advanceTo(p, 42); // the tip is not shown twice
        advanceTo(p, 43);
        p.moveTo(3, 0); // out of the top-left box
        p.waitFor(() -> p.getInt("tutorialStep") == 44, 5000);
        advanceTo(p, 48);

        // free play to the end: the closing text, picture 2 unlocked
        p.finishPuzzle();
        assertEquals(t[143], p.get("dialogText"));
        assertEquals(2, p.getInt("enabledSlotsMask") & 2);
        p.press(Phone.SELECT);
        p.waitState(18);
        assertEquals(2, p.getInt("bonusCount"));
    }
}
