/*
 * Tests that the game saves to record 1 of the "nemom" store. The record holds saveData, with the
 * language index at byte 80 and the trial count at byte 81.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class SaveTest {
    @Test
    public void recordOneHoldsTheSaveWithTheLanguageAtByte80AndTheTrialCountAt81() throws Exception {
        GameScreen screen = Phone.start();
        assertTrue(screen.isFirstRun());
        GameScreen.saveData[81] = 1;
        // No record yet: writeRecord has nothing to overwrite.
        GameScreen.writeRecord(GameScreen.saveData, GameScreen.saveData.length);
        assertTrue(screen.isFirstRun());

        // Saving the language is what creates the record.
        screen.saveLanguageIndex(1);
        assertFalse(screen.isFirstRun());
        RecordStore store = RecordStore.openRecordStore("nemom", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // The record is as long as saveData: 82 bytes.
        assertEquals(82, record.length);
        assertEquals(1, record[80]);
        assertEquals(1, record[81]);

        GameScreen.saveData[81] = 2;
        GameScreen.writeRecord(GameScreen.saveData, GameScreen.saveData.length);
        // Clearing saveData makes both reads below come from the store, not from memory.
        Arrays.fill(GameScreen.saveData, (byte) 0);
        assertEquals(2, screen.readTrialCount());
        assertEquals(1, screen.loadLanguageIndex());
    }
}
