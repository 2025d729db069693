import javax.microedition.lcdui.Image;

/**
 * An icon placed in the text box by a <d..> tag. layoutText sizes the scroll arrows by its width.
 */
public class InlineIcon
{
    private final Image image;
    
    public InlineIcon(final Image image) {
        this.image = image;
    }
    
    public int getWidth() {
        return this.image.getWidth();
    }
}
