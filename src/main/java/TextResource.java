import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A UTF-8 text resource split into sections. A line "[name]" starts section name; each non-empty
 * line after it is one entry of that section, kept as written.
 */
public class TextResource
{
    public Hashtable entries;
    
    public TextResource(final String name) throws IOException {
        this.entries = new Hashtable();
        final String text = new String(readAll(name), "UTF-8");
        Vector section = null;
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                section = new Vector();
                this.entries.put(line.substring(1, line.length() - 1), section);
            }
            else if (section != null && line.length() > 0) {
                section.addElement(line);
            }
            start = end + 1;
        }
    }
    
    public String[] readSection(final String name) {
        final Vector section = (Vector)this.entries.get(name);
        final String[] lines = new String[section.size()];
        section.copyInto(lines);
        return lines;
    }
    
    /**
     * All bytes of a resource. A name without a leading '/' is also taken from the root.
     */
    public static byte[] readAll(final String name) throws IOException {
        final InputStream in = TextResource.class.getResourceAsStream(name);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[512];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
