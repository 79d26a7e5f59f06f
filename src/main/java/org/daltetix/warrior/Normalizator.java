package org.daltetix.warrior;

import java.io.IOException;
import java.io.Writer;

/**Writes text into HTML pages.
 */
public class Normalizator {

    /**Writes the text HTML-escaped: &amp;, &lt;, &gt; and both quotes.
     * 
     * @param writer the page.
     * @param text the text, or null to write nothing.
     * @throws IOException when the writer fails.
     */
    public static void print(Writer writer, String text) throws IOException {
        if (text == null) return;
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            switch (c) {
                case '&': writer.write("&amp;"); break;
                case '<': writer.write("&lt;"); break;
                case '>': writer.write("&gt;"); break;
                case '"': writer.write("&quot;"); break;
                case '\'': writer.write("&#39;"); break;
                default: writer.write(c);
            }
        }
    }
}
