/*
 * Tests text box layout and drawing: alignment and colour tags, line breaks, wrapping of over-long
 * words, scroll arrows, a full line array and a leading space. Each test lays out text into a box
 * width and height, draws it onto a grey image and reads sampled rows as white, black and red.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

/** Glyphs are 6 px cells 7 px apart, drawn from 1 px below the line's top; lines are 19 px apart. */
public class TextBoxTest {
    private GameScreen screen;
    private InlineIcon[] icons;

    @Before
    public void stopTheLoop() throws Exception {
        screen = Phone.stopped();
        // The 8 px icon width sets the arrow size, which puts the first line at y 10.
        icons = new InlineIcon[] {new InlineIcon(Image.createImage(8, 8))};
    }

    /** n white glyphs side by side. */
    private static String glyphs(int n) {
        // Each glyph is 6 white columns, with a 1 px gap before the next.
        return "WWWWWW.".repeat(n - 1) + "WWWWWW";
    }

    /** The text box drawn at 0,0 on a grey image of the given size. */
    private Image drawn(int width, int height) {
        Image image = Phone.grey(width, height);
        screen.drawText(image.getGraphics(), 0, 0);
        return image;
    }

    /** Row 6 of text line n, with 8 px icons the first line is at y 10. */
    private static String line(Image image, int n) {
        // 10 for the first line's top, plus 6, plus 19 per line.
        return Phone.row(image, 16 + 19 * n);
    }

    @Test
    public void tagsAlignColourAndBreakTheText() {
        // The real newline breaks like "\\n". <c0> turns e and f black. <d2> and <xy> leave
        // nothing visible.
        screen.layoutText("<ar>ab\\n<ac>c<d2>d\n<al><c0>e<xy>f", icons, 62, 200);
        Image image = drawn(62, 200);
        assertEquals(".".repeat(47) + glyphs(2), line(image, 0));
        assertEquals(".".repeat(24) + glyphs(2), line(image, 1));
        assertEquals(".BBBBBB.BBBBBB", line(image, 2));
        assertEquals("", line(image, 3));
        assertFalse(screen.dirty);
    }

    @Test
    public void aWordWiderThanTheBoxBreaksWhereItsCharactersNoLongerFit() {
        // Eight 7 px glyphs after the 1 px start fit in 62; a ninth would need 63. The 20 letters
        // therefore split 8, 8 and 4, and "uv" follows on the last line after an 8 px gap.
        screen.layoutText("abcdefghijklmnopqrst uv", icons, 62, 200);
        Image image = drawn(62, 200);
        assertEquals("." + glyphs(8), line(image, 0));
        assertEquals("." + glyphs(8), line(image, 1));
        assertEquals("." + glyphs(4) + ".".repeat(8) + glyphs(2), line(image, 2));
        assertEquals("", line(image, 3));
        assertEquals(GameScreen.font.stringWidth("ab"), GameScreen.font.charWidth('a') + GameScreen.font.charWidth('b'));
    }

    @Test
    public void arrowsShowWhereMoreLinesAreAndScrollingStopsAtTheEnds() {
        // A 50 px box shows one line. The down arrow's tip is at x 31, the centre of 62.
        screen.layoutText("a\\nb\\nc", icons, 62, 50);
        String tip = ".".repeat(31) + "r";
        Image image = drawn(62, 50);
        assertEquals("." + glyphs(1), line(image, 0));
        assertEquals("", Phone.row(image, 1));
        assertEquals(tip, Phone.row(image, 48));

        for (int i = 0; i < 2; i++) {
            screen.scrollDown();
            image = drawn(62, 50);
            assertEquals(tip, Phone.row(image, 1));
            assertEquals("", Phone.row(image, 48));
            assertEquals("." + glyphs(1), line(image, 1));
        }
        screen.scrollUp();
        screen.scrollUp();
        image = drawn(62, 50);
        // Back at the top, the up arrow is gone.
        assertEquals("", Phone.row(image, 1));
    }

    @Test
    public void aTextThatFillsTheLineArrayIsDrawnToItsLastLine() {
        // 49 breaks make 50 lines. The last one, at row 16 + 19 * 49 = 947, must still be drawn.
        screen.layoutText("a\\n".repeat(49) + "a", icons, 62, 1000);
        Image image = drawn(62, 1000);
        assertEquals("." + glyphs(1), line(image, 49));
    }

    @Test
    public void aLeadingSpaceIsDrawnBeforeTheFirstWord() {
        screen.layoutText(" ab", icons, 62, 200);
        Image image = drawn(62, 200);
        // The first eight columns are the 1 px start plus a 7 px space.
        assertEquals("........" + glyphs(2), line(image, 0));
    }
}
