/*
 * Tests key input: the per-frame pressed, held and released states, the bit each key sets, the
 * soft-key commands and how the bar is drawn, and the cheat sequence. Each test starts from a
 * stopped loop and cleared key state, so only the test calls keyPressed and updateKeyState.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

public class InputTest {
    private GameScreen screen;

    @Before
    public void stopTheLoop() throws Exception {
        screen = Phone.stopped();
        // Key state is static, so bits left by an earlier test would leak in without this reset.
        GameScreen.resetKeys();
    }

    @Test
    public void aKeyIsPressedForOneFrameHeldWhileDownAndReleasedForOneFrame() {
        // '5' is sixth in the code list below, so it sets bit 1 << 5 = 32.
        screen.keyPressed('5');
        // Pressed holds only for the first updateKeyState after the press, while held lasts until
        // the release.
        screen.updateKeyState();
        assertTrue(GameScreen.isPressed(32) && GameScreen.isHeld(32));
        screen.updateKeyState();
        assertFalse(GameScreen.isPressed(32));
        assertTrue(GameScreen.isHeld(32));
        screen.keyReleased('5');
        screen.updateKeyState();
        // After the release, the next update reports released and no longer held. The update after
        // that clears released.
        assertTrue(GameScreen.isReleased(32));
        assertFalse(GameScreen.isHeld(32));
        screen.updateKeyState();
        assertFalse(GameScreen.isReleased(32));
    }

    @Test
    public void eachKeyHasItsOwnBitAndOtherCodesGiveNone() {
        // The bits follow this order: digits 0 to 9, '*' 10, '#' 11, then UP, LEFT, RIGHT, DOWN
        // and FIRE as 12 to 16. Direction codes are asked of the canvas because they vary by
        // phone.
        int[] codes = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#', screen.getKeyCode(Canvas.UP),
            screen.getKeyCode(Canvas.LEFT), screen.getKeyCode(Canvas.RIGHT), screen.getKeyCode(Canvas.DOWN), screen.getKeyCode(Canvas.FIRE)};
        for (int i = 0; i < codes.length; i++) {
            screen.keyPressed(codes[i]);
            assertEquals("code " + codes[i], 1 << i, GameScreen.keyInput);
            screen.keyReleased(codes[i]);
            assertEquals(0, GameScreen.keyInput);
        }
        // These codes map to no key bit.
        for (int code : new int[] {-10, -8, 999}) {
            screen.keyPressed(code);
            assertEquals("code " + code, 0, GameScreen.keyInput);
        }
    }

    @Test
    public void softKeysKeepGameTexts8RightPickTheirCommandAndAreDrawnInTheBar() {
        String buy = GameScreen.gameTexts[8];
        // gameTexts[8] goes to slot 1 and the other label to slot 0, whichever argument each is
        // passed as.
        screen.setSoftKeyLabels(buy, "OK");
        assertEquals("OK", GameScreen.commandSlots[0].getLabel());
        assertEquals(buy, GameScreen.commandSlots[1].getLabel());
        // Code -6 picks slot 0 as the pending command, and code 7 picks slot 1.
        screen.keyPressed(-6);
        assertSame(GameScreen.commandSlots[0], GameScreen.pendingCommand);
        screen.keyPressed(7);
        assertSame(GameScreen.commandSlots[1], GameScreen.pendingCommand);
        screen.setSoftKey(1, "OK");
        // setSoftKey counts from 1, so key 2 sets the label of commandSlots[1].
        screen.setSoftKey(2, "");
        assertEquals("", GameScreen.commandSlots[1].getLabel());
        screen.removeCommand(GameScreen.commandSlots[1]);
        assertNull(GameScreen.commandSlots[1]);
        screen.setSoftKeyLabels("OK", buy);

        Image image = Phone.grey(screen.getWidth(), screen.getHeight());
        screen.paint(image.getGraphics());
        // This samples the row 5 px into the bar below the 206-row play area.
        String bar = Phone.row(image, GameScreen.screenHeight + 5);
        // "OK" at x 2 and the purchase label right-aligned 2 px from the edge, in white on black.
        int right = screen.getWidth() - 2 - GameScreen.font.stringWidth(buy);
        // OK's glyphs are 6 white plus 1 black each. For the row to sum to the width, the purchase
        // label must measure 26 px as two 13 px cells.
        assertEquals("BB" + "WWWWWWB".repeat(2) + "B".repeat(right - 16) + "WWWWWWWWWWWWB".repeat(2) + "BB", bar);
        // Painting the bar clears the dirty flag.
        assertFalse(GameScreen.softKeysDirty);
    }

    @Test
    public void starStar642653StarStarTogglesTheCheatAndFlashesTheScreenOnce() {
        // A sequence ending "*9" does not match, so the cheat stays off.
        for (char c : "**642653*9".toCharArray()) {
            screen.keyPressed(c);
        }
        assertFalse(GameScreen.cheatEnabled);
        for (char c : "**642653**".toCharArray()) {
            screen.keyPressed(c);
        }
        assertTrue(GameScreen.cheatEnabled);
        Image image = Phone.grey(screen.getWidth(), screen.getHeight());
        screen.paint(image.getGraphics());
        // The paint after the toggle fills row 0 white across the canvas and sets redrawFlag.
        assertEquals("W".repeat(screen.getWidth()), Phone.row(image, 0));
        assertTrue(GameScreen.redrawFlag);
        image = Phone.grey(screen.getWidth(), screen.getHeight());
        screen.paint(image.getGraphics());
        // The second paint no longer flashes.
        assertEquals("", Phone.row(image, 0));

        // Entering the same sequence again turns the cheat back off.
        for (char c : "**642653**".toCharArray()) {
            screen.keyPressed(c);
        }
        assertFalse(GameScreen.cheatEnabled);
    }
}
