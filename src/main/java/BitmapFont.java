import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws text from a sheet of glyph cells. The sheet is an indexed PNG; each style writes its own
 * 14 bytes after the PLTE chunk type (palette, CRC and the next chunk's length), so the styles
 * differ only in ink colour. The cell list says which character each cell holds: its first line
 * is the cell height, then one line per row of the sheet, the cell width and the row's characters.
 */
public class BitmapFont
{
    public int lineGap;
    public int charGap;
    private final byte[][] palettes;
    private Image[] images;
    private Image image;
    private String chars;
    private int[] cellX;
    private int[] cellY;
    private int[] cellWidth;
    private int cellHeight;
    
    public BitmapFont(final byte[][] palettes) {
        this.palettes = palettes;
        this.chars = "";
    }
    
    /**
     * Leaves the font empty if either file cannot be read.
     */
    public void load(final String png, final String cells) {
        try {
            final byte[] data = TextResource.readAll(png);
            int plte = 8;
            while (data[plte + 4] != 'P' || data[plte + 5] != 'L' || data[plte + 6] != 'T' || data[plte + 7] != 'E') {
                plte += 12 + ((data[plte] & 0xFF) << 24 | (data[plte + 1] & 0xFF) << 16 | (data[plte + 2] & 0xFF) << 8 | (data[plte + 3] & 0xFF));
            }
            this.images = new Image[this.palettes.length];
            for (int i = 0; i < this.palettes.length; ++i) {
                System.arraycopy(this.palettes[i], 0, data, plte + 8, this.palettes[i].length);
                this.images[i] = Image.createImage(data, 0, data.length);
            }
            this.image = this.images[0];
            final String[] rows = new TextResource(cells).readSection("font");
            this.cellHeight = Integer.parseInt(rows[0]);
            final StringBuffer all = new StringBuffer();
            for (int r = 1; r < rows.length; ++r) {
                all.append(rows[r].substring(rows[r].indexOf(' ') + 1));
            }
            this.chars = all.toString();
            this.cellX = new int[this.chars.length()];
            this.cellY = new int[this.chars.length()];
            this.cellWidth = new int[this.chars.length()];
            int n = 0;
            for (int r = 1; r < rows.length; ++r) {
                final int space = rows[r].indexOf(' ');
                final int width = Integer.parseInt(rows[r].substring(0, space));
                for (int x = 0; x < rows[r].length() - space - 1; ++x, ++n) {
                    this.cellX[n] = x * width;
                    this.cellY[n] = (r - 1) * this.cellHeight;
                    this.cellWidth[n] = width;
                }
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * 0 draws with the first palette, 1 with the second.
     */
    public void setStyle(final int style) {
        this.image = this.images[style];
    }
    
    public int getHeight() {
        return this.cellHeight + this.lineGap;
    }
    
    /**
     * The soft-key bar under the screen holds one line of text.
     */
    public int getBarHeight() {
        return this.getHeight();
    }
    
    /**
     * The cell width plus charGap; 0 for a character the font does not hold.
     */
    public int charWidth(final char c) {
        final int n = this.chars.indexOf(c);
        return (n < 0) ? 0 : (this.cellWidth[n] + this.charGap);
    }
    
    public int stringWidth(final String s) {
        int width = 0;
        for (int i = 0; i < s.length(); ++i) {
            width += this.charWidth(s.charAt(i));
        }
        return width;
    }
    
    public void drawString(final Graphics graphics, final String s, int x, final int y, final int anchor) {
        for (int i = 0; i < s.length(); ++i) {
            final int n = this.chars.indexOf(s.charAt(i));
            if (n >= 0) {
                graphics.drawRegion(this.image, this.cellX[n], this.cellY[n], this.cellWidth[n], this.cellHeight, Sprite.TRANS_NONE, x, y, anchor);
                x += this.cellWidth[n] + this.charGap;
            }
        }
    }
}
