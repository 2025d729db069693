/*
 * Tests scene changes and pause handling while the game loop runs, so every change is seen only
 * after a frame, through Phone.waitFor. The hideNotify test sorts first. The scene test ends with
 * scene -9, which stops the MIDlet, so no test can follow it.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Runs in the game's own loop, in name order: the last test ends it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SceneTest {
    @Test
    public void hideNotifyStopsTheSoundAndMarksARedrawOnTheNextFrame() throws Exception {
        GameScreen screen = Phone.start();
        // The selection starts looping sound 0 on a later frame, so the test waits for the STARTED
        // state (400).
        GameScreen.initGame(null, null);
        GameScreen.setSelection(0, true);
        Phone.waitFor("the sound", () -> GameScreen.soundPlayer.getStatus() == 400);
        screen.dirty = false;
        // On the next frame the loop clears paused, stops the sound and sets dirty. dirty is
        // cleared beforehand so the check sees the loop's write.
        screen.hideNotify();
        Phone.waitFor("the pause to be handled", () -> !GameScreen.paused);
        assertNotEquals(400, GameScreen.soundPlayer.getStatus());
        assertTrue(screen.dirty);
    }

    @Test
    public void scenesChangeAtTheFrameStartAndSceneMinus9EndsTheGame() throws Exception {
        GameScreen screen = Phone.start();
        GameScreen.changeScene(5);
        Phone.waitFor("scene 5", () -> GameScreen.scene == 5);
        // 88 is the scene the game begins in.
        assertEquals(88, GameScreen.previousScene);
        // pushScene keeps 5, so popScene goes back to it.
        GameScreen.pushScene(6);
        Phone.waitFor("scene 6", () -> GameScreen.scene == 6);
        GameScreen.popScene();
        Phone.waitFor("scene 5 again", () -> GameScreen.scene == 5);
        GameScreen.popScene();
        GameScreen.popScene();
        // Popping past the bottom leaves scene 88 and no pending change.
        Phone.waitFor("the bottom scene", () -> GameScreen.scene == 88 && GameScreen.nextScene == -1);
        GameScreen.clearSceneStack();
        GameScreen.changeScene(7);
        // After clearSceneStack there is nothing to pop, so the pending change to 7 still goes
        // through.
        GameScreen.popScene();
        Phone.waitFor("scene 7", () -> GameScreen.scene == 7);

        GameScreen.initGame(null, null);
        GameScreen.setSelection(0, true);
        Phone.waitFor("the sound", () -> GameScreen.soundPlayer.getStatus() == 400);
        // Scene -9 ends the MIDlet, clears running and stops the sound.
        GameScreen.changeScene(-9);
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != NemoMidlet.get());
        assertFalse(screen.running);
        assertNotEquals(400, GameScreen.soundPlayer.getStatus());
    }
}
