/*
 * Tests the start-up trial gate: a fresh save leads to scene 88, and a save with two tries used
 * leads to scene 90.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Display;
import org.junit.Test;

public class StartTest {
    @Test
    public void trialGateLeadsToThePromptThenToTheEndOnceTriesAreUsed() throws Exception {
        GameScreen screen = Phone.start();
        assertEquals(88, GameScreen.scene);
        assertEquals("\u4f60\u53ef\u6709 2 \u6b21\u6a5f\u6703\u8a66\u73a9\u6216", GameScreen.trialPromptLines[2]);
        assertSame(screen, Display.getDisplay(NemoMidlet.get()).getCurrent());
        assertNotNull(GameScreen.font);

        // A later start with two tries used goes to scene 90.
        Phone.stopped();
        GameScreen.saveData[81] = 2;
        // This writes saveData, with two tries used, into the store so the restart reads it.
        GameScreen.readOrInitRecord(GameScreen.saveData, GameScreen.saveData.length);
        Field initialized = GameScreen.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        // The private static flag is reset by reflection so that startThread runs the start-up
        // checks again.
        initialized.setBoolean(null, false);
        screen.startThread();
        Phone.waitFor("scene 90", () -> GameScreen.scene == 90);
        assertEquals(2, GameScreen.trialCount);
    }
}
