/*
 * A full-screen MIDP canvas that runs the game loop on its own thread and supplies shared
 * services: a key bitmask with per-frame edge detection, a tagged-text layout and scrolling
 * renderer, a sound request queue tied to an energy value, a centred offscreen buffer with a clip
 * stack, a scene stack, record-store persistence, resource loading and language selection.
 * startThread launches run, which on its first pass loads the font, sizes the buffers, picks a
 * language and chooses a starting scene. Each frame then snapshots keys, applies any pending scene
 * switch, calls the update hook, repaints, handles the pending sound request and sleeps out the
 * frame. Most state is static and reached through instance. Subclasses supply behaviour by
 * overriding onSceneChanged, updateScene, onPaintBuffer, onSceneExit, onIconChanged and
 * drawOverlay.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameScreen extends Canvas implements Runnable
{
    /**
     * Built by initGame from soundNames; processPending drives it once per frame, and stopSound
     * checks it for null so stopping before initGame does nothing.
     */
    public static SoundPlayer soundPlayer;
    /**
     * Count of trial plays, read from save byte 81 when a save exists and forced to 0 when
     * activation status is non-zero; run shows the trial prompt while it is below 2.
     */
    public static int trialCount;
    public static boolean ready;
    public String[] spareLabels;
    /**
     * Entry 2 is rebuilt by run with the number of remaining plays before the trial prompt scene
     * starts.
     */
    public static String[] trialPromptLines;
    public static String[] trialExpiredLines;
    /**
     * Passed whole to the SoundPlayer constructor in initGame.
     */
    public static final String[] soundNames;
    /**
     * Handed to the BitmapFont constructor in run before the font image and metrics are loaded.
     */
    public static final byte[][] fontData;
    public static BitmapFont font;
    /**
     * Slot 0 holds the left soft-key command and slot 1 the right one; addCommand routes by
     * command type, paint draws their labels, and selectLeftKey or selectRightKey copies one into
     * pendingCommand.
     */
    public static Command[] commandSlots;
    /**
     * Set when a soft key is pressed; hasNoCommand reports whether it is empty.
     */
    public static Command pendingCommand;
    public static int[] spareTable;
    /**
     * Offset read by openIndexedStream for the requested entry, then used to skip to that entry's
     * data.
     */
    public static int indexOffset;
    /**
     * Key codes that updateCheat expects in this exact order, one per key press.
     */
    private static final int[] cheatSequence;
    private int cheatIndex;
    /**
     * Raised when the cheat toggles; the next paint fills the whole screen white once and clears
     * it.
     */
    private boolean flashRequested;
    public static boolean cheatEnabled;
    public TextResource textLoader;
    public static int languageIndex;
    public static int languageCount;
    public static String[] languageCodes;
    public static String[] languageNames;
    public static boolean firstRun;
    /**
     * In-memory copy of record 1 of the record store: byte 80 is the language index and byte 81
     * the trial count.
     */
    public static byte[] saveData;
    /**
     * Raw key codes that both dispatchers drop before any mapping.
     */
    public int[] ignoredKeys = { -10 };
    /**
     * Live bitmask changed by key events on the event thread; keyState and lastKeyState are the
     * current and previous frame snapshots taken from it by updateKeyState.
     */
    public static int keyInput;
    public static int keyState;
    public static int lastKeyState;
    
    /**
     * Clearing all three masks at once means no key reads as held, pressed or released afterwards;
     * run does this at startup, on restart and on resume from pause.
     */
    public static final void resetKeys() {
        GameScreen.keyInput = 0;
        GameScreen.keyState = 0;
        GameScreen.lastKeyState = 0;
    }
    
    /**
     * Maps a raw key code to a bit in keyInput: digit d gives 1 << d (0 gives 1, 9 gives 512),
     * star 1024, pound 2048, then game actions UP 4096, LEFT 8192, RIGHT 16384, DOWN 32768 and
     * FIRE 65536. Codes 6/-6 and 7/-7 set no bit and instead select the left or right soft-key
     * command.
     */
    public final void dispatchKeyDown(final int n) {
        boolean ignored = false;
        for (int i = 0; i < this.ignoredKeys.length; ++i) {
            if (this.ignoredKeys[i] == n) {
                ignored = true;
            }
        }
        if (ignored) {
            return;
        }
        switch (n) {
            case -6:
            case 6: {
                selectLeftKey();
                break;
            }
            case -7:
            case 7: {
                selectRightKey();
                break;
            }
            case Canvas.KEY_NUM0: {
                pressKey(1);
                break;
            }
            case Canvas.KEY_NUM1: {
                pressKey(2);
                break;
            }
            case Canvas.KEY_NUM2: {
                pressKey(4);
                break;
            }
            case Canvas.KEY_NUM3: {
                pressKey(8);
                break;
            }
            case Canvas.KEY_NUM4: {
                pressKey(16);
                break;
            }
            case Canvas.KEY_NUM5: {
                pressKey(32);
                break;
            }
            case Canvas.KEY_NUM6: {
                pressKey(64);
                break;
            }
            case Canvas.KEY_NUM7: {
                pressKey(128);
                break;
            }
            case Canvas.KEY_NUM8: {
                pressKey(256);
                break;
            }
            case Canvas.KEY_NUM9: {
                pressKey(512);
                break;
            }
            case Canvas.KEY_POUND: {
                pressKey(2048);
                break;
            }
            case Canvas.KEY_STAR: {
                pressKey(1024);
                break;
            }
            // getGameAction throws for a code that is not a valid key, and the catch drops that
            // code; a valid code whose action is none of the five sets nothing.
            default: {
                try {
                    switch (this.getGameAction(n)) {
                        case Canvas.UP: {
                            pressKey(4096);
                            break;
                        }
                        case Canvas.DOWN: {
                            pressKey(32768);
                            break;
                        }
                        case Canvas.LEFT: {
                            pressKey(8192);
                            break;
                        }
                        case Canvas.RIGHT: {
                            pressKey(16384);
                            break;
                        }
                        case Canvas.FIRE: {
                            pressKey(65536);
                            break;
                        }
                    }
                }
                catch (Exception ex) {}
            }
        }
    }

    /**
     * Mirror of dispatchKeyDown using releaseKey with the same bit values; the soft keys need no
     * case because pressing them never set a bit.
     */
    public final void dispatchKeyUp(final int n) {
        boolean ignored = false;
        for (int i = 0; i < this.ignoredKeys.length; ++i) {
            if (this.ignoredKeys[i] == n) {
                ignored = true;
            }
        }
        if (ignored) {
            return;
        }
        switch (n) {
            case Canvas.KEY_NUM0: {
                releaseKey(1);
                break;
            }
            case Canvas.KEY_NUM1: {
                releaseKey(2);
                break;
            }
            case Canvas.KEY_NUM2: {
                releaseKey(4);
                break;
            }
            case Canvas.KEY_NUM3: {
                releaseKey(8);
                break;
            }
            case Canvas.KEY_NUM4: {
                releaseKey(16);
                break;
            }
            case Canvas.KEY_NUM5: {
                releaseKey(32);
                break;
            }
            case Canvas.KEY_NUM6: {
                releaseKey(64);
                break;
            }
            case Canvas.KEY_NUM7: {
                releaseKey(128);
                break;
            }
            case Canvas.KEY_NUM8: {
                releaseKey(256);
                break;
            }
            case Canvas.KEY_NUM9: {
                releaseKey(512);
                break;
            }
            case Canvas.KEY_POUND: {
                releaseKey(2048);
                break;
            }
            case Canvas.KEY_STAR: {
                releaseKey(1024);
                break;
            }
            default: {
                try {
                    switch (this.getGameAction(n)) {
                        case Canvas.UP: {
                            releaseKey(4096);
                            break;
                        }
                        case Canvas.DOWN: {
                            releaseKey(32768);
                            break;
                        }
                        case Canvas.LEFT: {
                            releaseKey(8192);
                            break;
                        }
                        case Canvas.RIGHT: {
                            releaseKey(16384);
                            break;
                        }
                        case Canvas.FIRE: {
                            releaseKey(65536);
                            break;
                        }
                    }
                }
                catch (Exception ex) {}
            }
        }
    }
    
    /**
     * OR-ing keeps every key that is already down, so holding 2 and FIRE together gives 4 | 65536
     * = 65540.
     */
    public static final void pressKey(final int n) {
        GameScreen.keyInput |= n;
    }
    
    /**
     * Clears only the given bit, leaving other held keys set.
     */
    public static final void releaseKey(final int n) {
        GameScreen.keyInput &= ~n;
    }
    
    /**
     * Called once at the top of each frame, so events that arrive mid-frame appear in keyState
     * only on the next frame, and the edge tests compare this frame against the one before.
     */
    public final void updateKeyState() {
        GameScreen.lastKeyState = GameScreen.keyState;
        GameScreen.keyState = GameScreen.keyInput;
    }
    
    /**
     * True only in the first frame a bit appears: keyState 4 with lastKeyState 0 gives 4 & ~0 & 4
     * = 4; on the next frame lastKeyState is 4 and the result is 0.
     */
    public static final boolean isPressed(final int n) {
        return (GameScreen.keyState & ~GameScreen.lastKeyState & n) != 0;
    }
    
    /**
     * True only in the frame a bit disappears, the reverse of isPressed.
     */
    public static final boolean isReleased(final int n) {
        return (~GameScreen.keyState & GameScreen.lastKeyState & n) != 0;
    }
    
    /**
     * True in every frame the bit is set, with no edge test.
     */
    public static final boolean isHeld(final int n) {
        return (GameScreen.keyState & n) != 0;
    }
    
    private boolean laidOut;
    /**
     * One row per text item: [0] start character, [1] kind (0 line break, 1 word, 2 tag), [2]
     * length in characters, [3] tag type (1 c, 2 a, 3 f, 4 d, 5 w, 6 any other), [4] tag value.
     */
    private int[][] items;
    /**
     * One row per wrapped line: [0] first character, [1] end character, [2] pixel height, [3] 1
     * for an empty line made by a break and 0 otherwise, [4..7] pixel widths of the segments
     * separated by alignment tags.
     */
    private int[][] lines;
    private String text;
    /**
     * Zero means layoutText starts at 200 items and 50 lines; each array doubles when full, and
     * the larger size carries over to later layouts.
     */
    private int itemCapacity;
    private int lineCapacity;
    private int itemCount;
    private int lineCount;
    private int charIndex;
    /**
     * Index of the top visible line, moved by scrollUp and scrollDown and read by drawText.
     */
    private int firstLine;
    /**
     * Set by drawText when lines remain below the visible area; it gates scrollDown and the bottom
     * arrow.
     */
    private boolean moreBelow;
    /**
     * Half the width of the first inline icon; it sizes both scroll arrows and the top and bottom
     * margins of the text area.
     */
    private int iconRadius;
    private int alignment;
    private int fontStyle;
    private int currentItem;
    private int scanIndex;
    private int tagType;
    private int tagValue;
    private int iconIndex;
    /**
     * During layout, the number of alignment segments closed on the current line; during drawing,
     * the index of the segment width that positions the next run.
     */
    private int lineItemCount;
    public int iconWidth;
    public int iconHeight;
    public int textColor;
    /**
     * Set when the text or scroll position changes and cleared at the end of drawText.
     */
    public boolean dirty;
    public int width;
    public int height;
    
    /**
     * Zeroing the capacities makes the next layoutText fall back to the default sizes.
     */
    private void resetLayout() {
        this.laidOut = false;
        this.itemCapacity = 0;
        this.lineCapacity = 0;
    }
    
    /**
     * Wraps the single icon in an array; the icon only supplies iconRadius.
     */
    public final void setTextWithIcon(final String s, final InlineIcon inlineIcon, final int n, final int n2) {
        this.layoutText(s, new InlineIcon[] { inlineIcon }, n, n2);
    }
    
    // Splits the text into items (words, line breaks and <a..>, <w..>, <c..>, <d..>, <f..> tags),
    // then wraps those items into lines that fit the given width.
    public final void layoutText(final String text, final InlineIcon[] array, final int width, final int height) {
        // Drops the previous arrays; they are rebuilt below at the current, possibly doubled,
        // capacity.
        this.clearLayout();
        if (this.itemCapacity == 0 && this.lineCapacity == 0) {
            this.itemCapacity = 200;
            this.lineCapacity = 50;
        }
        this.height = height;
        this.width = width;
        this.dirty = true;
        this.items = new int[this.itemCapacity][5];
        this.lines = new int[this.lineCapacity][8];
        this.itemCount = 0;
        this.lineCount = 0;
        this.currentItem = 0;
        this.iconWidth = 0;
        this.iconHeight = 0;
        this.iconIndex = 0;
        this.tagType = 0;
        this.tagValue = 0;
        this.lineItemCount = 0;
        this.firstLine = 0;
        this.moreBelow = false;
        // 0xFF0000, red, the colour used for the scroll arrows.
        this.textColor = 16711680;
        this.iconRadius = array[0].getWidth() / 2;
        this.text = text;
        final int length = this.text.length();
        // b is true while a word is open, and n counts the characters of the item being built.
        boolean b = false;
        int n = 0;
        this.charIndex = 0;
        while (this.charIndex < length) {
            final char char1;
            // A literal newline closes any open word, then becomes a one-character break item.
            if ((char1 = this.text.charAt(this.charIndex)) == '\n') {
                if (b) {
                    b = false;
                    this.setItemLength(n);
                    n = 0;
                }
                if (!this.addItem(this.charIndex, 0)) {
                    return;
                }
                this.setItemLength(1);
            }
            else if (char1 == '<') {
                if (b) {
                    b = false;
                    this.setItemLength(n);
                }
                if (!this.addItem(this.charIndex, 2)) {
                    return;
                }
                final char char2;
                // "<al>", "<ar>" or "<ac>" sets left, right or centre alignment with length 4; any
                // other letter keeps the previous tagValue.
                if ((char2 = this.text.charAt(++this.charIndex)) == 'a') {
                    final char char3;
                    if ((char3 = this.text.charAt(++this.charIndex)) == 'l') {
                        this.tagValue = Graphics.LEFT;
                    }
                    else if (char3 == 'r') {
                        this.tagValue = Graphics.RIGHT;
                    }
                    else if (char3 == 'c') {
                        this.tagValue = Graphics.HCENTER;
                    }
                    this.tagType = 2;
                    this.setItemTag(this.tagType, this.tagValue);
                    n = 4;
                }
                else if (char2 == 'w') {
                    if (this.text.charAt(++this.charIndex) == 'l') {
                        this.tagValue = 0;
                    }
                    else {
                        this.tagValue = 1;
                    }
                    this.tagType = 5;
                    this.setItemTag(this.tagType, this.tagValue);
                    n = 4;
                }
                else if (char2 == 'c' || char2 == 'f' || char2 == 'd') {
                    if (char2 == 'c') {
                        this.tagType = 1;
                    }
                    else if (char2 == 'd') {
                        this.tagType = 4;
                    }
                    else {
                        this.tagType = 3;
                    }
                    ++this.charIndex;
                    int n2;
                    for (n2 = 0; this.text.charAt(this.charIndex + n2) != '>'; ++n2) {}
                    this.tagValue = Integer.parseInt(this.text.substring(this.charIndex, this.charIndex + n2), (char2 == 'c') ? 16 : 10);
                    // Leaves charIndex on the last digit, so the step at 405 lands on '>' and the
                    // loop's own step moves past it, as with the single-letter tags.
                    this.charIndex += n2 - 1;
                    this.setItemTag(this.tagType, this.tagValue);
                    n = n2 + 2 + 1;
                }
                else {
                    n = 2;
                    while (this.text.charAt(this.charIndex) != '>') {
                        ++this.charIndex;
                        ++n;
                    }
                    --this.charIndex;
                    this.setItemTag(6, 0);
                }
                ++this.charIndex;
                this.setItemLength(n);
                n = 0;
            }
            else if (char1 <= ' ' && (char1 != ' ' || this.charIndex == 0 || this.text.charAt(this.charIndex - 1) != ' ')) {
                if (n > 0) {
                    b = false;
                    if (char1 == ' ') {
                        ++n;
                    }
                    this.setItemLength(n);
                    n = 0;
                }
            }
            else if (char1 == '\\' && this.charIndex + 1 < length && this.text.charAt(this.charIndex + 1) == 'n') {
                if (b) {
                    b = false;
                    this.setItemLength(n);
                    n = 0;
                }
                if (!this.addItem(this.charIndex, 0)) {
                    return;
                }
                this.setItemLength(2);
                ++this.charIndex;
            }
            else if (b) {
                ++n;
            }
            else {
                b = true;
                n = 1;
                if (!this.addItem(this.charIndex, 1)) {
                    return;
                }
            }
            ++this.charIndex;
        }
        // Closes a word that runs to the end of the text.
        if (b) {
            this.setItemLength(n);
        }
        // n3 holds the current item's width, n4 the wrap mode (1 = move whole words), n5 the
        // running width of the current line, height2 its height (font height plus 5 by default)
        // and b2 whether it has seen a tag.
        int n3 = 0;
        int n4 = 1;
        this.lines[this.lineCount][0] = 0;
        this.lines[this.lineCount][3] = 0;
        int n5 = 0;
        int height2 = GameScreen.font.getHeight() + 5;
        boolean b2 = false;
        int n6 = 0;
        int n7;
        for (n7 = 0; n7 < this.itemCount; ++n7) {
            final int n8 = this.items[n7][1];
            final int n9 = this.items[n7][0];
            final int n10 = this.items[n7][2];
            // Tags take no width except icons, which add whatever iconWidth onIconChanged sets.
            if (n8 == 2) {
                final int n11 = this.items[n7][3];
                final int n12 = this.items[n7][4];
                if (n11 == 5) {
                    n4 = ((n12 == 1) ? 1 : 0);
                }
                else if (n11 == 4) {
                    this.onIconChanged(n12);
                    n5 += this.iconWidth;
                    height2 = ((this.iconHeight > height2) ? this.iconHeight : height2);
                }
                else if (n11 == 2) {
                    for (n3 = n5, n6 = 0; n6 < this.lineItemCount; ++n6) {
                        n3 -= this.lines[this.lineCount][4 + n6];
                    }
                    this.lines[this.lineCount][4 + this.lineItemCount] = n3;
                    ++this.lineItemCount;
                }
                else if (n11 == 3) {
                    height2 = ((height2 > (n6 = GameScreen.font.getHeight())) ? height2 : n6);
                }
                b2 = true;
            }
            else {
                if (n8 == 1) {
                    n3 = GameScreen.font.stringWidth(this.text.substring(n9, n9 + this.items[n7][2]));
                }
                // A break on a line with no width and no tags becomes an empty line (type 1, plain
                // font height) starting at the break; otherwise the open line ends after the
                // previous item. Either way the next line starts after the break.
                if (n8 == 0) {
                    if (n5 <= 0 && !b2) {
                        this.lines[this.lineCount][0] = n9;
                        if (!this.addLine(1, 0, GameScreen.font.getHeight(), n9 + n10, n9 + n10)) {
                            return;
                        }
                    }
                    else if (!this.addLine(0, n5, height2, this.items[n7 - 1][0] + this.items[n7 - 1][2], n9 + n10)) {
                        return;
                    }
                    b2 = false;
                    n5 = 0;
                    height2 = GameScreen.font.getHeight() + 5;
                }
                else if ((n4 == 0 && n3 + n5 >= this.width - 2) || n3 >= this.width - 2) {
                    n6 = n9;
                    for (int i = 0; i < n10; ++i) {
                        final int charWidth = GameScreen.font.charWidth(this.text.charAt(n9 + i));
                        if (n5 + charWidth > this.width - 2) {
                            if (!this.addLine(0, n5, height2, n9 + i, n9 + i)) {
                                return;
                            }
                            n6 = n9 + i;
                            b2 = false;
                            n5 = charWidth;
                            height2 = GameScreen.font.getHeight() + 5;
                        }
                        else {
                            n5 += charWidth;
                        }
                    }
                }
                else if (n5 + GameScreen.font.stringWidth(this.text.substring(n9, n10 + n9)) < this.width - 2) {
                    n5 += n3;
                }
                else {
                    if (!this.addLine(0, n5, height2, n9, n9)) {
                        return;
                    }
                    n5 = GameScreen.font.stringWidth(this.text.substring(n9, n10 + n9));
                    b2 = false;
                    height2 = GameScreen.font.getHeight() + 5;
                }
            }
        }
        // Closes the last line the same way addLine does, ending it after the final item.
        this.lines[this.lineCount][3] = 0;
        for (n3 = n5, n6 = 0; n6 < this.lineItemCount; ++n6) {
            n3 -= this.lines[this.lineCount][4 + n6];
        }
        this.lines[this.lineCount][4 + this.lineItemCount] = n3;
        this.lines[this.lineCount][2] = height2;
        this.lines[this.lineCount++][1] = this.items[n7 - 1][0] + this.items[n7 - 1][2];
        this.laidOut = true;
    }
    
    /**
     * Fills only the start and kind; the length and tag fields are written later, and
     * setItemLength is what advances itemCount, so each addItem must be followed by exactly one
     * setItemLength before the next. The array doubles before the row is written.
     */
    private boolean addItem(final int n, final int i) {
        if (this.itemCount == this.itemCapacity) {
            this.itemCapacity *= 2;
            final int[][] array = new int[this.itemCapacity][5];
            for (int j = 0; j < this.itemCount; ++j) {
                for (int k = 0; k < 5; ++k) {
                    array[j][k] = this.items[j][k];
                }
            }
            this.items = null;
            System.gc();
            this.items = array;
        }
        this.items[this.itemCount][0] = n;
        this.items[this.itemCount][1] = i;
        return true;
    }
    
    /**
     * Writes into the row that addItem opened and setItemLength has not yet committed.
     */
    private void setItemTag(final int n, final int n2) {
        this.items[this.itemCount][3] = n;
        this.items[this.itemCount][4] = n2;
    }
    
    /**
     * Stores the length and commits the row by advancing itemCount.
     */
    private void setItemLength(final int n) {
        this.items[this.itemCount++][2] = n;
    }
    
    /**
     * Arguments are the line type, line width, height, end character and the start of the next
     * line. The last segment width is the line width minus the closed segments. Growth happens
     * after the count advances so the next row exists for its start: at capacity 50, the 50th line
     * doubles the array to 100 before row 50 gets its start.
     */
    private boolean addLine(final int n, final int n2, final int n3, final int n4, final int n5) {
        this.lines[this.lineCount][3] = n;
        int n6 = n2;
        for (int i = 0; i < this.lineItemCount; ++i) {
            n6 -= this.lines[this.lineCount][4 + i];
        }
        this.lines[this.lineCount][4 + this.lineItemCount] = n6;
        this.lines[this.lineCount][2] = n3;
        this.lines[this.lineCount++][1] = n4;
        if (this.lineCount == this.lineCapacity) {
            this.lineCapacity *= 2;
            final int[][] array = new int[this.lineCapacity][8];
            for (int j = 0; j < this.lineCount; ++j) {
                for (int k = 0; k < 8; ++k) {
                    array[j][k] = this.lines[j][k];
                }
            }
            this.lines = null;
            System.gc();
            this.lines = array;
        }
        this.lines[this.lineCount][0] = n5;
        this.lineItemCount = 0;
        return true;
    }
    
    /**
     * After this, drawText draws nothing until the next layoutText.
     */
    public final void clearLayout() {
        this.items = null;
        this.lines = null;
        this.laidOut = false;
    }
    
    /**
     * Hook for subclasses to set iconWidth and iconHeight for an icon index; the base leaves them
     * at 0, so icons take no space.
     */
    public void onIconChanged(final int n) {
    }
    
    /**
     * Hook for drawing icon n at x n2 and y n3; the base draws nothing.
     */
    public void drawOverlay(final Graphics graphics, final int n, final int n2, final int n3) {
    }
    
    /**
     * Draws the visible lines from firstLine down within the given area, replaying tags so
     * alignment, style and icons take effect where they sit in the text.
     */
    public final void drawText(final Graphics graphics, final int n, final int n2) {
        if (!this.laidOut) {
            return;
        }
        // The font is shared, so the style is reset to 1 before any tag can change it.
        GameScreen.font.setStyle(1);
        int n3 = 0;
        this.alignment = Graphics.LEFT;
        this.scanIndex = 0;
        this.currentItem = -1;
        boolean moreTags;
        // Replays every tag that lies before the first visible line, so after scrolling the
        // alignment and style are what they would be if drawing had started at the top.
        for (moreTags = this.findNextTag(); moreTags && this.items[this.currentItem][0] < this.lines[this.firstLine][0]; moreTags = this.findNextTag()) {
            this.applyTag();
        }
        if (this.firstLine != 0) {
            this.drawTriangle(graphics, n + this.width / 2, n2 + 1, 2, this.iconRadius, this.textColor);
        }
        // The space left after both arrow margins and 4 pixels; height 100 with iconRadius 5
        // leaves 86, and drawing starts at n2 + 11.
        int n5 = this.height - (this.iconRadius << 1) - 4;
        int n6 = n + 1;
        int n7 = n2 + this.iconRadius + 2;
        n7 += 4;
        int n8 = this.lines[this.firstLine][2];
        int i = 0;
        // Draws lines while the next line's height still fits in the remaining space and lines
        // remain.
        while (n5 >= n8) {
            if (this.firstLine + i == this.lineCount) {
                break;
            }
            final int n9 = this.lines[this.firstLine + i][0];
            final int n10 = this.lines[this.firstLine + i][1];
            // Start character of the next pending tag, used to split this line where the tag sits.
            if (this.currentItem > -1) {
                n3 = this.items[this.currentItem][0];
            }
            this.lineItemCount = 0;
            // The first segment's width positions the line: width 100 with a 40-pixel segment
            // centred gives x 30, right-aligned gives 59.
            if (this.alignment == Graphics.HCENTER) {
                n6 = this.width / 2 - this.lines[this.firstLine + i][4 + this.lineItemCount] / 2;
            }
            else if (this.alignment == Graphics.RIGHT) {
                n6 = this.width - 1 - this.lines[this.firstLine + i][4 + this.lineItemCount];
            }
            else if (this.alignment == Graphics.LEFT) {
                n6 = 1;
            }
            n6 += n;
            // The line holds the pending tag, so the text is drawn in runs: text up to the tag is
            // drawn as a string, and at the tag it is applied, skipped by its length, and the next
            // tag is fetched.
            if (moreTags && n3 < n10 && n3 >= n9) {
                int j = n9;
                while (j < n10) {
                    // Given j is below the line end, this holds only when j is exactly at the
                    // tag's start.
                    if ((n10 <= j || n3 >= j) && n3 <= j) {
                        this.applyTag();
                        // An icon is drawn through the overlay hook, then the pen advances by the
                        // width the hook reports.
                        if (this.items[this.currentItem][3] == 4) {
                            this.drawOverlay(graphics, this.iconIndex, n6, n7);
                            this.onIconChanged(this.iconIndex);
                            n6 += this.iconWidth;
                        }
                        else if (this.items[this.currentItem][3] == 2) {
                            if (this.alignment == Graphics.HCENTER) {
                                n6 = this.width / 2 - this.lines[this.firstLine + i][4 + this.lineItemCount] / 2;
                            }
                            else if (this.alignment == Graphics.RIGHT) {
                                n6 = this.width - 1 - this.lines[this.firstLine + i][4 + this.lineItemCount];
                            }
                            else if (this.alignment == Graphics.LEFT) {
                                n6 = 1;
                            }
                            n6 += n;
                        }
                        j = n3 + this.items[this.currentItem][2];
                        moreTags = this.findNextTag();
                        // When no tag remains, currentItem is unchanged and n3 falls behind j, so
                        // the rest of the line is drawn in one run.
                        n3 = this.items[this.currentItem][0];
                    }
                    else {
                        int n11 = n10;
                        if (n3 < n10 && n3 > j) {
                            n11 = n3;
                        }
                        GameScreen.font.drawString(graphics, this.text.substring(j, n11), n6, n7, Graphics.TOP | Graphics.LEFT);
                        n6 += GameScreen.font.stringWidth(this.text.substring(j, n11));
                        j = n11;
                    }
                }
            }
            else if (this.lines[this.firstLine + i][3] == 0) {
                GameScreen.font.drawString(graphics, this.text.substring(n9, n10), n6, n7, Graphics.TOP | Graphics.LEFT);
            }
            // Moves down by this line's height, then reads the next line's height for the loop
            // test.
            n5 -= n8;
            n7 += n8;
            if (this.firstLine + i + 1 < this.lineCount) {
                n8 = this.lines[this.firstLine + i + 1][2];
            }
            ++i;
        }
        if (this.firstLine + i == this.lineCount) {
            this.moreBelow = false;
        }
        else {
            this.moreBelow = true;
        }
        if (this.moreBelow) {
            // With height 100 and iconRadius 5 this passes y n2 + 93, and since direction 0 shifts
            // up by size the arrow rows run from n2 + 93 to n2 + 98.
            this.drawTriangle(graphics, n + this.width / 2, n2 + this.height - (this.iconRadius * 2 + 2) + this.iconRadius, 0, this.iconRadius, this.textColor);
        }
        this.dirty = false;
    }
    
    /**
     * Applies the tag at currentItem during drawing: alignment also counts a segment, c sets the
     * style (0 gives style 0, any other value style 1), f re-applies the current style and d
     * records the icon index; w and type 6 tags do nothing here.
     */
    private void applyTag() {
        final int n = this.items[this.currentItem][3];
        final int n2 = this.items[this.currentItem][4];
        if (n == 2) {
            this.alignment = n2;
            ++this.lineItemCount;
        }
        else if (n == 1) {
            this.fontStyle = n2;
            if (this.fontStyle == 0) {
                GameScreen.font.setStyle(0);
            }
            else {
                GameScreen.font.setStyle(1);
            }
        }
        else if (n == 3) {
            if (this.fontStyle == 0) {
                GameScreen.font.setStyle(0);
            }
            else {
                GameScreen.font.setStyle(1);
            }
        }
        else if (n == 4) {
            this.iconIndex = n2;
        }
    }
    
    /**
     * Scans forward from scanIndex for the next tag item; on success it advances currentItem and
     * scanIndex, and on failure both stay put, so currentItem still names the last tag. drawText
     * resets scanIndex to 0 and currentItem to -1 before the first call.
     */
    private boolean findNextTag() {
        if (this.currentItem >= this.itemCount) {
            return false;
        }
        for (int i = this.scanIndex; i < this.itemCount; ++i) {
            if (this.items[i][1] == 2) {
                this.currentItem = i;
                this.scanIndex = this.currentItem + 1;
                return true;
            }
        }
        return false;
    }
    
    /**
     * Draws a filled arrow of the given size and colour. direction 0 points down, 2 up, 1 left and
     * 3 right. Up and down arrows span y to y + size and x - size to x + size; sideways arrows use
     * half of size.
     */
    public final void drawTriangle(final Graphics graphics, int x, int y, final int direction, int size, final int color) {
        graphics.setColor(color);
        if (direction == 0) {
            y -= size;
        }
        else if (direction == 1) {
            x -= size;
            size /= 2;
        }
        else if (direction == 3) {
            x += size;
            size /= 2;
        }
        // Each row shrinks by one pixel at both ends, so size 5 draws six rows from 11 pixels wide
        // down to 1.
        for (int i = 0; i <= size; ++i) {
            if (direction == 0) {
                graphics.drawLine(x - size + i, y + size + i, x + size - i, y + size + i);
            }
            else if (direction == 2) {
                graphics.drawLine(x - size + i, y + size - i, x + size - i, y + size - i);
            }
            else if (direction == 1) {
                graphics.drawLine(x + i, y + size / 2 + i, x + i, y + size / 2 - i);
            }
            else if (direction == 3) {
                graphics.drawLine(x - i, y + size / 2 + i, x - i, y + size / 2 - i);
            }
        }
    }
    
    /**
     * Stops at the first line and always flags a redraw.
     */
    public final void scrollUp() {
        if (this.firstLine > 0) {
            --this.firstLine;
        }
        this.dirty = true;
    }
    
    /**
     * Depends on moreBelow from the last drawText, so it advances only after the text has been
     * drawn at least once.
     */
    public final void scrollDown() {
        if (this.moreBelow) {
            ++this.firstLine;
        }
        this.dirty = true;
    }
    
    /**
     * mode is the pending play request (1 play selection, 5 stop, 0 none); pendingOp is a one-shot
     * operation (4 energy changed, 9 stop and reset, 7 and 8 are just cleared). processPending
     * handles them once per frame.
     */
    public static int mode;
    public static int pendingOp;
    public static int selection;
    public static boolean looping;
    public static int lastSelection;
    public static boolean lastLooping;
    public static boolean blocked;
    public static boolean playStarted;
    /**
     * Starts at 75 via initGame; while it is 0 or less no sound starts, and prevEnergy lets
     * checkEnergy spot the change to or from zero.
     */
    public static int energy;
    public static int prevEnergy;
    
    /**
     * Clears every request and the remembered selection, so nothing resumes afterwards.
     */
    private static void resetState() {
        mode = 0;
        pendingOp = 0;
        selection = -1;
        looping = false;
        lastSelection = -1;
        lastLooping = false;
        playStarted = false;
    }
    
    /**
     * Only records the request; playback starts in processPending at the end of the frame.
     */
    public static final void setSelection(final int selection, final boolean looping) {
        mode = 1;
        GameScreen.selection = selection;
        GameScreen.looping = looping;
    }
    
    /**
     * Requests a stop, applied at the end of the frame.
     */
    public static final void cancelSelection() {
        mode = 5;
        selection = -1;
    }
    
    /**
     * Overwrites any other pendingOp for this frame. Example: energy going from 0 to 10 with
     * lastSelection 3 restarts sound 3 on the next processPending.
     */
    public static final void updateEnergy(final int energy) {
        pendingOp = 4;
        prevEnergy = GameScreen.energy;
        GameScreen.energy = energy;
    }
    
    /**
     * pendingOp wins over mode, and when an op is handled mode is left untouched, so a play or
     * stop request waits one more frame.
     */
    public static final void processPending() {
        if (pendingOp == 7) {
            pendingOp = 0;
            return;
        }
        if (pendingOp == 8) {
            pendingOp = 0;
            return;
        }
        if (pendingOp == 4) {
            checkEnergy();
            pendingOp = 0;
            return;
        }
        if (pendingOp == 9) {
            stopSound();
            resetState();
            pendingOp = 0;
            return;
        }
        switch (mode) {
            // Starts the selection when the player isn't running. The same looping selection
            // already playing is kept. Anything else is stopped and mode stays 1, so the next
            // frame finds the player stopped and starts the new selection, which takes two frames.
            case 1: {
                if (GameScreen.soundPlayer.getStatus() != Player.STARTED) {
                    playSelection(true);
                    playStarted = true;
                    break;
                }
                if (playStarted && selection == lastSelection && lastLooping) {
                    break;
                }
                stopSound();
                return;
            }
            case 5: {
                stopSound();
                playStarted = false;
                break;
            }
        }
        // Reached after a start, a kept loop or a stop; the request is used up.
        mode = 0;
        selection = -1;
    }
    
    /**
     * Resets the sound state, builds the player and sets energy to 75.
     */
    public static final void initGame(final String[] array, final byte[] array2) {
        resetState();
        GameScreen.soundPlayer = new SoundPlayer(GameScreen.soundNames);
        GameScreen.energy = 75;
    }
    
    /**
     * With remember set, the current selection becomes the one to resume later. No sound starts
     * while blocked or with no energy, and playback errors are swallowed.
     */
    private static void playSelection(final boolean remember) {
        // The selection is remembered before the block and energy checks, so checkEnergy can
        // resume it later even when it could not start now.
        if (remember) {
            lastSelection = selection;
            lastLooping = looping;
        }
        if (blocked || GameScreen.energy <= 0) {
            return;
        }
        try {
            if (lastLooping) {
                GameScreen.soundPlayer.playLoop(lastSelection);
            }
            else {
                GameScreen.soundPlayer.play(lastSelection);
            }
        }
        catch (Exception ex) {}
    }
    
    public static final void stopSound() {
        if (GameScreen.soundPlayer != null) {
            GameScreen.soundPlayer.stop();
        }
    }
    
    /**
     * Stops sound when energy falls to 0 and resumes the remembered selection when it rises from
     * 0, without changing what is remembered.
     */
    private static void checkEnergy() {
        if (GameScreen.energy == 0 && GameScreen.prevEnergy > 0) {
            stopSound();
        }
        else if (GameScreen.energy > 0 && GameScreen.prevEnergy == 0 && lastSelection != -1) {
            playSelection(false);
        }
    }
    
    /**
     * On first use, stores the array's first n bytes as record 1, making the defaults the save;
     * otherwise copies record 1 into the array, which must be large enough. Any error leaves the
     * array as it was.
     */
    public static final void readOrInitRecord(final byte[] array, final int n) {
        try {
            final RecordStore recordStore = RecordStore.openRecordStore("nemom", true);
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(array, 0, n);
            }
            else {
                recordStore.getRecord(1, array, 0);
            }
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Overwrites record 1; MIDP's setRecord fails if that record does not exist yet, and the error
     * is dropped, which is why callers read or create the record first.
     */
    public static final void writeRecord(final byte[] array, final int n) {
        try {
            final RecordStore recordStore = RecordStore.openRecordStore("nemom", true);
            recordStore.setRecord(1, array, 0, n);
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Reset to -1 on every scene change and pop.
     */
    public static int sceneSlot;
    public static int spareValue;
    public static StringBuffer textBuffer;
    public static boolean softKeysDirty;
    /**
     * paint copies redrawFlag into prevRedraw and clears it, so one request forces exactly one
     * full soft-key redraw; clearFlag is cleared on each paint and set when resuming from pause.
     */
    public static boolean prevRedraw;
    public static boolean redrawFlag;
    public static boolean clearFlag;
    /**
     * Graphics of the paint in progress; flushBuffer draws onto it, so flushBuffer is only useful
     * during paint.
     */
    public static Graphics screenGraphics;
    public static String[] gameTexts;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Offscreen buffer size, at most 180 by 180, centred on the screen by offsetX and offsetY.
     */
    public static int bufferWidth;
    public static int bufferHeight;
    public static int offsetX;
    public static int offsetY;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    /**
     * Sixteen clip rectangles; entry 0 is the full screen set by resetClip.
     */
    private static int[][] clipStack;
    private static int clipDepth;
    public static boolean paused;
    public boolean restartRequested;
    public boolean running;
    public static long prevFrameTime;
    private static long frameStart;
    private static long now;
    /**
     * Set to 25 frames per second in run, giving 40 ms frames, the same step run adds to
     * frameTick.
     */
    private static long frameRate;
    private static boolean initialized;
    /**
     * -1 means no pending switch; run moves nextScene into scene at the start of a frame and keeps
     * the old value in previousScene.
     */
    public static int nextScene;
    public static int scene;
    public static int previousScene;
    public static int frameTick;
    public static int[] sceneStack;
    public static int sceneDepth;
    /**
     * Commands made by setSoftKey: index 0 for the left key, index 1 for the right.
     */
    public Command[] softKeys;
    public static GameScreen instance;
    
    /**
     * Clears the one-shot flags first, so a redraw request from before this paint is consumed
     * here; scenes 0 and below draw nothing.
     */
    public final void paint(final Graphics screenGraphics) {
        GameScreen.prevRedraw = GameScreen.redrawFlag;
        GameScreen.redrawFlag = false;
        GameScreen.clearFlag = false;
        if (screenGraphics == null) {
            return;
        }
        if (GameScreen.scene <= 0) {
            return;
        }
        GameScreen.screenGraphics = screenGraphics;
        // Subclass drawing is translated by the buffer offset so it is centred; the translation is
        // then undone so the soft-key bar uses screen coordinates.
        screenGraphics.translate(GameScreen.offsetX, GameScreen.offsetY);
        this.onPaintBuffer(GameScreen.screenGraphics, GameScreen.bufferGraphics);
        screenGraphics.translate(-screenGraphics.getTranslateX(), -screenGraphics.getTranslateY());
        // The soft-key bar below screenHeight is redrawn only after a redraw request or a command
        // change, and on every frame in scenes 12 and 89: black fill, left label at x 2, right
        // label 2 pixels from the right edge.
        if (GameScreen.prevRedraw || GameScreen.softKeysDirty || GameScreen.scene == 12 || GameScreen.scene == 89) {
            screenGraphics.setClip(0, 0, this.getWidth(), this.getHeight());
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, GameScreen.screenHeight, this.getWidth(), this.getHeight() - GameScreen.screenHeight);
            // Without a font the labels can't be drawn, and softKeysDirty stays set so the next
            // paint tries again.
            if (GameScreen.font == null) {
                return;
            }
            GameScreen.font.setStyle(1);
            if (GameScreen.commandSlots[0] != null) {
                GameScreen.font.drawString(screenGraphics, GameScreen.commandSlots[0].getLabel(), 2, GameScreen.screenHeight - 1, Graphics.TOP | Graphics.LEFT);
            }
            if (GameScreen.commandSlots[1] != null) {
                GameScreen.font.drawString(screenGraphics, GameScreen.commandSlots[1].getLabel(), this.getWidth() - GameScreen.font.stringWidth(GameScreen.commandSlots[1].getLabel()) - 2, GameScreen.screenHeight - 1, Graphics.TOP | Graphics.LEFT);
            }
            GameScreen.softKeysDirty = false;
        }
        GameScreen.prevRedraw = false;
        // After the cheat toggles, the whole screen flashes white for one frame and a full redraw
        // is requested for the next.
        if (this.flashRequested) {
            screenGraphics.setColor(255, 255, 255);
            screenGraphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            this.flashRequested = false;
            GameScreen.redrawFlag = true;
            GameScreen.clearFlag = false;
        }
    }
    
    public static final void drawImage(final Graphics graphics, final Image image, final int n, final int n2, final int n3) {
        if (image == null) {
            return;
        }
        graphics.drawImage(image, n, n2, n3);
    }
    
    /**
     * Draws at 0,0 in the current translation, which during paint is the centring offset, so the
     * buffer lands centred.
     */
    public static final void flushBuffer() {
        if (GameScreen.screenGraphics != null) {
            GameScreen.screenGraphics.setClip(0, 0, GameScreen.bufferWidth, GameScreen.bufferHeight);
            GameScreen.screenGraphics.drawImage(GameScreen.bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * The cheat tracker sees every raw key code, including ignored ones, before dispatch.
     */
    public final void keyPressed(final int n) {
        this.updateCheat(n);
        this.dispatchKeyDown(n);
    }
    
    public final void keyReleased(final int n) {
        this.dispatchKeyUp(n);
    }
    
    /**
     * Rebuilds the buffers when the new size differs from the stored screen size.
     */
    public final void sizeChanged(final int n, final int n2) {
        if (GameScreen.screenWidth != n || GameScreen.screenHeight != n2) {
            this.resizeBuffers();
        }
    }
    
    /**
     * Records a rectangle without applying it; once 15 entries are above the base, further pushes
     * are dropped.
     */
    public static final void pushClip(final int n, final int n2, final int n3, final int n4) {
        if (GameScreen.clipDepth < 15) {
            GameScreen.clipStack[++GameScreen.clipDepth][0] = n;
            GameScreen.clipStack[GameScreen.clipDepth][1] = n2;
            GameScreen.clipStack[GameScreen.clipDepth][2] = n3;
            GameScreen.clipStack[GameScreen.clipDepth][3] = n4;
        }
    }
    
    /**
     * Applies the clip and records it so popClip can restore the one below.
     */
    public static final void pushClipRect(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        graphics.setClip(n, n2, n3, n4);
        pushClip(n, n2, n3, n4);
    }
    
    /**
     * Restores the entry below the top; each call must pair with an earlier push.
     */
    public static final void popClip(final Graphics graphics) {
        --GameScreen.clipDepth;
        graphics.setClip(GameScreen.clipStack[GameScreen.clipDepth][0], GameScreen.clipStack[GameScreen.clipDepth][1], GameScreen.clipStack[GameScreen.clipDepth][2], GameScreen.clipStack[GameScreen.clipDepth][3]);
    }
    
    /**
     * Resets the stack to one full-screen entry; with a null Graphics only the stack is reset.
     */
    public static final void resetClip(final Graphics graphics) {
        GameScreen.clipDepth = 0;
        GameScreen.clipStack[GameScreen.clipDepth][0] = 0;
        GameScreen.clipStack[GameScreen.clipDepth][1] = 0;
        GameScreen.clipStack[GameScreen.clipDepth][2] = GameScreen.screenWidth;
        GameScreen.clipStack[GameScreen.clipDepth][3] = GameScreen.screenHeight;
        if (graphics != null) {
            graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        }
    }
    
    /**
     * The getters read the top entry, the clip most recently pushed.
     */
    public static final int getClipX() {
        return GameScreen.clipStack[GameScreen.clipDepth][0];
    }
    
    public static final int getClipY() {
        return GameScreen.clipStack[GameScreen.clipDepth][1];
    }
    
    public static final int getClipWidth() {
        return GameScreen.clipStack[GameScreen.clipDepth][2];
    }
    
    public static final int getClipHeight() {
        return GameScreen.clipStack[GameScreen.clipDepth][3];
    }
    
    /**
     * The bar height comes from the font, so it must be loaded first. Example: a 240 by 320 canvas
     * with a 20-pixel bar gives a 240 by 300 screen, a 180 by 180 buffer, and offsets 30 and 60.
     */
    public final void resizeBuffers() {
        GameScreen.screenWidth = this.getWidth();
        GameScreen.screenHeight = this.getHeight() - GameScreen.font.getBarHeight();
        GameScreen.bufferWidth = ((GameScreen.screenWidth > 180) ? 180 : GameScreen.screenWidth);
        GameScreen.bufferHeight = ((GameScreen.screenHeight > 180) ? 180 : GameScreen.screenHeight);
        GameScreen.offsetX = GameScreen.screenWidth - GameScreen.bufferWidth >> 1;
        GameScreen.offsetY = GameScreen.screenHeight - GameScreen.bufferHeight >> 1;
        GameScreen.bufferImage = Image.createImage(GameScreen.bufferWidth, GameScreen.bufferHeight);
        GameScreen.bufferGraphics = GameScreen.bufferImage.getGraphics();
        resetClip(null);
        GameScreen.redrawFlag = true;
    }
    
    /**
     * Pauses unless a restart is under way; run handles the pause on its next frame.
     */
    public final void hideNotify() {
        if (!this.restartRequested) {
            GameScreen.paused = true;
        }
    }
    
    public final void showNotify() {
    }
    
    // Sleeps for whatever remains of the current frame at the configured frame rate.
    private synchronized void waitForFrame() {
        GameScreen.now = System.currentTimeMillis();
        final long elapsed = GameScreen.now - GameScreen.frameStart;
        long frameLength;
        if (GameScreen.frameRate != 0L) {
            frameLength = 1000L / GameScreen.frameRate;
        }
        else {
            frameLength = 100L;
        }
        if (elapsed < frameLength) {
            try {
                Thread.sleep(frameLength - elapsed);
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * A failure to switch to full-screen mode is ignored; the loop runs on a new thread.
     */
    public final void startThread() {
        try {
            this.setFullScreenMode(true);
        }
        catch (Exception ex) {}
        new Thread(this).start();
    }
    
    /**
     * The static initialized flag limits setup to the first run call. Order matters: instance is
     * set before resources load, the font before resizeBuffers needs its bar height, and the
     * language before the first scene uses its texts.
     */
    public final void run() {
        if (!GameScreen.initialized) {
            try {
                Thread.sleep(0L);
            }
            catch (Exception ex) {}
            GameScreen.frameRate = 25L;
            GameScreen.instance = this;
            GameScreen.textBuffer.ensureCapacity(2048);
            GameScreen.clipStack = new int[16][4];
            GameScreen.sceneStack = new int[16];
            GameScreen.nextScene = 0;
            GameScreen.scene = -1;
            GameScreen.previousScene = -1;
            this.running = true;
            this.softKeys = new Command[2];
            GameScreen.prevRedraw = true;
            GameScreen.softKeysDirty = true;
            this.resetLayout();
            GameScreen.font = new BitmapFont(GameScreen.fontData);
            GameScreen.font.load("xfont.png", "xfont.txt");
            GameScreen.font.lineGap = 2;
            GameScreen.font.charGap = 1;
            resetKeys();
            this.resizeBuffers();
            GameScreen.sceneDepth = 0;
            this.initLanguage();
            // Without activation, scene 88 shows the prompt with the plays left (trialCount 0
            // shows 2) and scene 90 is used once both are spent; with activation the game starts
            // at scene 0.
            if (NemoMidlet.activation.getActivationStatus() == 0) {
                if (GameScreen.trialCount < 2) {
                    GameScreen.trialPromptLines[2] = "\u4f60\u53ef\u6709 " + String.valueOf(2 - GameScreen.trialCount) + " \u6b21\u6a5f\u6703\u8a66\u73a9\u6216";
                    changeScene(88);
                }
                else {
                    changeScene(90);
                }
            }
            else {
                changeScene(0);
            }
            GameScreen.now = System.currentTimeMillis();
            GameScreen.frameStart = GameScreen.now;
            GameScreen.initialized = true;
        }
        // Frame order: key snapshot, command check, scene switch, update, restart or pause
        // handling, paint, sound request, then the sleep.
        while (this.running) {
            this.updateKeyState();
            this.hasNoCommand();
            // Scene switches apply at the start of a frame, so onSceneChanged sees both the new
            // scene and previousScene before the update runs.
            if (GameScreen.nextScene != -1) {
                GameScreen.previousScene = GameScreen.scene;
                GameScreen.scene = GameScreen.nextScene;
                GameScreen.nextScene = -1;
                this.onSceneChanged();
                GameScreen.redrawFlag = true;
                GameScreen.clearFlag = false;
            }
            this.updateScene();
            if (this.restartRequested) {
                resetKeys();
                stopSound();
                this.onSceneExit();
                resetKeys();
                GameScreen.redrawFlag = true;
                this.restartRequested = false;
            }
            // Resuming after hideNotify stops sound, lets the scene clean up, clears keys and
            // forces a full redraw of text, screen and soft keys.
            if (GameScreen.paused) {
                stopSound();
                this.onSceneExit();
                resetKeys();
                GameScreen.redrawFlag = true;
                this.dirty = true;
                GameScreen.clearFlag = true;
                GameScreen.softKeysDirty = true;
                GameScreen.paused = false;
            }
            // serviceRepaints waits for paint to finish, so the sound request is handled after the
            // frame is drawn.
            this.repaint();
            this.serviceRepaints();
            processPending();
            this.waitForFrame();
            // Advances 40 per frame whatever time actually passed; changeScene zeroes it, so it
            // counts time in the current scene at the nominal frame rate.
            GameScreen.frameTick += 40;
        }
        // Once running is false, for example after scene -9, the MIDlet is destroyed.
        if (!this.running) {
            NemoMidlet.get().notifyDestroyed();
        }
    }
    
    public static final void clearSceneStack() {
        GameScreen.sceneDepth = 0;
    }
    
    /**
     * Entries start at index 1 and stop at depth 15; nextScene is set even when the stack is full.
     */
    public static final void pushScene(final int n) {
        if (GameScreen.sceneDepth < 15) {
            ++GameScreen.sceneDepth;
            GameScreen.sceneStack[GameScreen.sceneDepth] = n;
        }
        GameScreen.nextScene = n;
    }
    
    /**
     * Never goes below depth 1, so popping the last entry re-enters that scene; at depth 0 it
     * requests sceneStack[0], which stays 0 from allocation.
     */
    public static final void popScene() {
        if (GameScreen.sceneDepth > 1) {
            --GameScreen.sceneDepth;
        }
        GameScreen.nextScene = GameScreen.sceneStack[GameScreen.sceneDepth];
        GameScreen.sceneSlot = -1;
    }
    
    /**
     * Zeroes the scene timer and pushes, so the new scene is remembered for popScene.
     */
    public static final void changeScene(final int nextScene) {
        GameScreen.frameTick = 0;
        pushScene(nextScene);
        GameScreen.sceneSlot = -1;
    }
    
    /**
     * Hook run right after a scene switch; the base does nothing.
     */
    public boolean onSceneChanged() {
        return false;
    }
    
    /**
     * Marks the frame start for waitForFrame; scene -9 stops sound and ends the loop.
     */
    public boolean updateScene() {
        GameScreen.frameStart = System.currentTimeMillis();
        GameScreen.prevFrameTime = GameScreen.frameStart;
        switch (GameScreen.scene) {
            case -9: {
                stopSound();
                this.running = false;
                break;
            }
        }
        return false;
    }
    
    /**
     * Hook for drawing the scene with the screen and buffer Graphics; the base draws nothing.
     */
    public boolean onPaintBuffer(final Graphics graphics, final Graphics graphics2) {
        return false;
    }
    
    public boolean hasNoCommand() {
        return GameScreen.pendingCommand == null;
    }
    
    /**
     * If the left label equals game text 8, the two labels swap, so that text always sits on the
     * right key; the language texts must be loaded first.
     */
    public final void setSoftKeyLabels(String label, String label2) {
        if (label.equals(GameScreen.gameTexts[8])) {
            final String s = label;
            label = label2;
            label2 = s;
        }
        this.setSoftKey(1, label);
        this.setSoftKey(2, label2);
    }
    
    /**
     * Key 1 makes an OK command for the left slot and key 2 a CANCEL command for the right; an
     * unchanged label returns early, avoiding a soft-key redraw.
     */
    public final void setSoftKey(final int n, final String label) {
        final int n2 = n - 1;
        if (this.softKeys[n2] != null && this.softKeys[n2].getLabel().equals(label)) {
            return;
        }
        if (this.softKeys[n2] != null) {
            this.removeCommand(this.softKeys[n2]);
        }
        this.softKeys[n2] = new Command(label, (n2 == 0) ? Command.OK : Command.CANCEL, 1);
        this.addCommand(this.softKeys[n2]);
    }
    
    /**
     * Routes commands into the two soft-key slots by type instead of passing them to the platform,
     * and flags the bar for redraw even when the command is null.
     */
    public final void addCommand(final Command command) {
        if (command != null) {
            switch (command.getCommandType()) {
                case Command.SCREEN:
                case Command.OK:
                case Command.ITEM: {
                    GameScreen.commandSlots[0] = command;
                    break;
                }
                case Command.BACK:
                case Command.CANCEL:
                case Command.HELP:
                case Command.STOP:
                case Command.EXIT: {
                    GameScreen.commandSlots[1] = command;
                    break;
                }
            }
        }
        GameScreen.softKeysDirty = true;
    }
    
    /**
     * Clears only the slot holding this exact command; the bar is flagged for redraw either way.
     */
    public final void removeCommand(final Command command) {
        if (command == GameScreen.commandSlots[0]) {
            GameScreen.commandSlots[0] = null;
        }
        else if (command == GameScreen.commandSlots[1]) {
            GameScreen.commandSlots[1] = null;
        }
        GameScreen.softKeysDirty = true;
    }
    
    public static final void selectLeftKey() {
        GameScreen.pendingCommand = GameScreen.commandSlots[0];
    }
    
    public static final void selectRightKey() {
        GameScreen.pendingCommand = GameScreen.commandSlots[1];
    }
    
    public void onSceneExit() {
    }
    
    /**
     * Loads a root resource through instance, so run must have set it.
     */
    public static final byte[] loadResource(final String s) {
        return readPrefixedBytes(GameScreen.instance.getClass().getResourceAsStream("/" + s));
    }
    
    // The stream starts with a 16-bit count of 8-byte blocks that follow.
    public static final byte[] readPrefixedBytes(final InputStream inputStream) {
        byte[] array = null;
        try {
            final DataInputStream dataInputStream;
            // Two bytes 0x00 and 0x03 give 3 blocks, a 24-byte array; a null stream or a read
            // error returns null.
            array = new byte[(((dataInputStream = new DataInputStream(inputStream)).read() << 8) + dataInputStream.read()) * 8];
            readFully(dataInputStream, array, array.length);
            dataInputStream.close();
            System.gc();
        }
        catch (Exception ex) {}
        return array;
    }
    
    /**
     * Loops because one read may return fewer bytes than asked, stopping at the requested count or
     * end of stream.
     */
    public static final void readFully(final InputStream inputStream, final byte[] array, final int n) {
        try {
            int read = 0;
            int n2 = 0;
            do {
                read = inputStream.read(array, n2, n - n2);
                n2 += read;
            } while (read != -1 && n2 < n);
        }
        catch (Exception ex) {}
    }
    
    // Opens a packed resource and skips to the start of entry n using its offset table.
    public static final InputStream openIndexedStream(final String s, final int n) {
        InputStream inputStream = null;
        try {
            int n2;
            int n3;
            int n4;
            // The header is a 4-byte big-endian entry count followed by 8-byte records whose first
            // 4 bytes are an offset; reading records 0 through n leaves the stream just after
            // record n.
            for (inputStream = GameScreen.instance.getClass().getResourceAsStream("/" + s), n2 = ((inputStream.read() & 0xFF) << 24 | (inputStream.read() & 0xFF) << 16 | (inputStream.read() & 0xFF) << 8 | (inputStream.read() & 0xFF)), GameScreen.indexOffset = -1, n3 = 0; n3 <= n; ++n3) {
                GameScreen.indexOffset = ((inputStream.read() & 0xFF) << 24 | (inputStream.read() & 0xFF) << 16 | (inputStream.read() & 0xFF) << 8 | (inputStream.read() & 0xFF));
                inputStream.read();
                inputStream.read();
                inputStream.read();
                inputStream.read();
            }
            // Skips the rest of the table plus the offset, so offsets count from the end of the
            // table: 5 entries, n 1 and offset 100 skip 3 × 8 + 100 = 124 bytes.
            n4 = GameScreen.indexOffset + (n2 - n - 1) * 2 * 4;
            while (n4 > 0) {
                n4 = (int)(n4 - inputStream.skip(n4));
            }
        }
        catch (Exception ex) {
            inputStream = null;
        }
        return inputStream;
    }
    
    // Toggles the cheat flag once the full key sequence has been entered.
    private void updateCheat(final int n) {
        // A wrong key restarts the match at the first step without testing the key against that
        // first step.
        if (GameScreen.cheatSequence[this.cheatIndex] == n) {
            if (this.cheatIndex == GameScreen.cheatSequence.length - 1) {
                GameScreen.cheatEnabled = !GameScreen.cheatEnabled;
                this.flashRequested = true;
                this.cheatIndex = 0;
            }
            else {
                ++this.cheatIndex;
            }
        }
        else {
            this.cheatIndex = 0;
        }
    }
    
    /**
     * Whether this is a first run is checked before any code here creates the save record, and an
     * activated copy always gets a trial count of 0. With one language it is chosen directly; a
     * returning player gets the saved index; a first run takes the first language whose code
     * prefixes the device locale, falling back to 0.
     */
    public final void initLanguage() {
        GameScreen.firstRun = this.isFirstRun();
        this.loadLanguageList();
        if (!GameScreen.firstRun) {
            GameScreen.trialCount = this.readTrialCount();
        }
        if (NemoMidlet.activation.getActivationStatus() != 0) {
            GameScreen.trialCount = 0;
        }
        if (GameScreen.languageCount == 1) {
            GameScreen.languageIndex = 0;
        }
        else if (!GameScreen.firstRun) {
            GameScreen.languageIndex = this.loadLanguageIndex();
        }
        else {
            final String property;
            if ((property = System.getProperty("microedition.locale")) == null) {
                GameScreen.languageIndex = 0;
            }
            else {
                GameScreen.languageIndex = 0;
                while (GameScreen.languageIndex < GameScreen.languageCount && !property.startsWith(GameScreen.languageCodes[GameScreen.languageIndex])) {
                    ++GameScreen.languageIndex;
                }
                if (GameScreen.languageIndex >= GameScreen.languageCount) {
                    GameScreen.languageIndex = 0;
                }
            }
        }
        this.loadLanguage(GameScreen.languageIndex);
    }
    
    /**
     * Reads "code,name" lines from the lang section and keeps only languages whose text file
     * opens. Kept entries are packed at the front, so the first languageCount entries of each
     * array match.
     */
    public final void loadLanguageList() {
        try {
            this.textLoader = new TextResource("lang.txt");
        }
        catch (Exception ex) {}
        final String[] section = this.textLoader.readSection("lang");
        this.textLoader.entries.clear();
        this.textLoader = null;
        GameScreen.languageCodes = new String[section.length];
        GameScreen.languageNames = new String[section.length];
        int languageCount = 0;
        for (int i = 0; i < section.length; ++i) {
            final int index;
            GameScreen.languageCodes[languageCount] = section[i].substring(0, index = section[i].indexOf(","));
            GameScreen.languageNames[languageCount] = section[i].substring(index + 1, section[i].length());
            try {
                this.getClass().getResourceAsStream("/text__" + GameScreen.languageCodes[languageCount] + ".txt").close();
                System.gc();
                ++languageCount;
            }
            catch (Exception ex2) {}
        }
        GameScreen.languageCount = languageCount;
        System.gc();
    }
    
    /**
     * Reads the game section of the chosen language's text file and appends one fixed string as
     * the last entry; a failure leaves gameTexts null if it was already cleared.
     */
    public final void loadLanguage(final int n) {
        final String s = "__" + GameScreen.languageCodes[n];
        try {
            if (GameScreen.gameTexts != null) {
                GameScreen.gameTexts = null;
                System.gc();
            }
            this.textLoader = new TextResource("/text" + s + ".txt");
            final String[] section = this.textLoader.readSection("game");
            GameScreen.gameTexts = new String[section.length + 1];
            for (int i = 0; i < section.length; ++i) {
                GameScreen.gameTexts[i] = section[i];
            }
            GameScreen.gameTexts[GameScreen.gameTexts.length - 1] = "\u8cfc\u8cb7";
            this.textLoader.entries.clear();
            this.textLoader = null;
            System.gc();
        }
        catch (Exception ex) {}
    }
    
    /**
     * True when the store has no records or any step fails; opening with create set makes the
     * store exist afterwards.
     */
    public final boolean isFirstRun() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("nemom", true);
            if (recordStore.getNumRecords() == 0) {
                recordStore.closeRecordStore();
                return true;
            }
            recordStore.getRecord(1);
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            }
            catch (Exception ex2) {}
            return true;
        }
        return false;
    }
    
    /**
     * Loads the record first so the other saved bytes survive the rewrite.
     */
    public final void saveLanguageIndex(final int n) {
        readOrInitRecord(GameScreen.saveData, GameScreen.saveData.length);
        GameScreen.saveData[80] = (byte)n;
        writeRecord(GameScreen.saveData, GameScreen.saveData.length);
    }
    
    /**
     * Returns save byte 80, after creating the record from saveData if none exists.
     */
    public final int loadLanguageIndex() {
        readOrInitRecord(GameScreen.saveData, GameScreen.saveData.length);
        return GameScreen.saveData[80];
    }
    
    public final int readTrialCount() {
        readOrInitRecord(GameScreen.saveData, GameScreen.saveData.length);
        return GameScreen.saveData[81];
    }
    
    static {
        GameScreen.trialCount = 0;
        GameScreen.ready = true;
        trialPromptLines = new String[] { "\u591a\u8b1d\u4f7f\u7528<<\u6d77\u5e95\u5947\u5175\u6c34", "\u65cf\u9928>>\u4e4b\u8a66\u7528\u7248\u3002", "\u4f60\u53ef\u6709 2 \u6b21\u6a5f\u6703\u8a66\u73a9\u6216", "\u4ee5 HK$20 \u8cfc\u8cb7\u3002", "\u5982\u6b32\u9ad4\u9a57\u904a\u6232\u4e4b\u5b8c\u5168\u7248", "\u672c\uff0c\u8acb\u6309 \"\u8cfc\u8cb7\" \u4e26\u6309", "\u6307\u793a\u9032\u884c\u8cfc\u8cb7\u3002" };
        trialExpiredLines = new String[] { "<< \u6d77\u5e95\u5947\u5175\u6c34\u65cf\u9928 >>", "\u4e4b\u8a66\u7528\u7248\u6b21\u6578\u5df2\u904e\u3002\u4f60", "\u53ef\u4ee5 HK$20 \u8cfc\u8cb7\uff0c\u9ad4", "\u9a57\u904a\u6232\u4e4b\u5b8c\u5168\u7248\u672c\uff0c\u8acb", "\u6309 \" \u8cfc\u8cb7 \" \u4e26\u6309\u6307\u793a\u9032", "\u884c\u8cfc\u8cb7\u3002" };
        soundNames = new String[] { "bubble", "clean", "eat", "glass_tap", "happy", "nemo_title", "ring_1", "ring_2", "ring_3", "ring_4", "sad", "warning" };
        GameScreen.keyInput = 0;
        GameScreen.keyState = 0;
        GameScreen.lastKeyState = 0;
        spareTable = new int[16];
        fontData = new byte[][] { { 0, 0, 0, -1, -1, -1, -91, -39, -97, -35, 0, 0, 0, 2 }, { -1, -1, -1, -1, -1, -1, 85, 124, -11, 108, 0, 0, 0, 2 } };
        GameScreen.font = null;
        GameScreen.commandSlots = new Command[3];
        // Ten key codes that updateCheat must see in a row to toggle cheatEnabled.
        cheatSequence = new int[] { Canvas.KEY_STAR, Canvas.KEY_STAR, Canvas.KEY_NUM6, Canvas.KEY_NUM4, Canvas.KEY_NUM2, Canvas.KEY_NUM6, Canvas.KEY_NUM5, Canvas.KEY_NUM3, Canvas.KEY_STAR, Canvas.KEY_STAR };
        GameScreen.cheatEnabled = false;
        GameScreen.saveData = new byte[82];
        GameScreen.mode = 0;
        GameScreen.pendingOp = 0;
        GameScreen.looping = false;
        GameScreen.lastLooping = false;
        GameScreen.blocked = false;
        GameScreen.playStarted = false;
        GameScreen.energy = 0;
        GameScreen.spareValue = 0;
        GameScreen.textBuffer = new StringBuffer();
        GameScreen.clearFlag = false;
        GameScreen.screenGraphics = null;
        GameScreen.offsetX = 0;
        GameScreen.offsetY = 0;
        GameScreen.bufferImage = null;
        GameScreen.clipDepth = 0;
        GameScreen.paused = false;
        GameScreen.initialized = false;
        GameScreen.frameTick = 0;
        GameScreen.sceneDepth = 0;
        GameScreen.instance = null;
        GameScreen.languageIndex = 0;
    }
}
