package org.daltetix.util;

import java.io.IOException;
import java.io.StringWriter;

import org.daltetix.warrior.Normalizator;

/**Cuts excerpts out of a text around the query's words.
 */
public class Snippy {
    private final String[] tokens;

    /**
     * @param tokens the query's words.
     */
    public Snippy(String[] tokens) {
        this.tokens = tokens;
    }

    /**Returns HTML excerpts of a text around the tokens, matched ignoring case.
     * Each token is put in &lt;b&gt;, the text is escaped and the excerpts are
     * joined by " ... ".
     * 
     * @param value the text to cut the excerpts from.
     * @param digest the text cut instead when value is blank, say the summary.
     * @param minlen the characters kept on each side of a token.
     * @param toplen no further token is taken once the excerpts hold this many characters.
     * @return the excerpts, or null when no token occurs.
     */
    public String snip(String value, String digest, int minlen, int toplen) {
        final String text = (value == null || value.trim().length() == 0) ? digest : value;
        if (text == null) return null;

        final int len = text.length();
        boolean[] keep = new boolean[len];
        boolean[] bold = new boolean[len];
        int kept = 0;
        for (int i = 0; i < len && kept < toplen; i++) {
            for (int j = 0; j < tokens.length; j++) {
                final int tl = tokens[j].length();
                if (tl == 0 || !text.regionMatches(true, i, tokens[j], 0, tl)) continue;
                for (int k = Math.max(0, i - minlen); k < Math.min(len, i + tl + minlen); k++) {
                    if (!keep[k]) kept++;
                    keep[k] = true;
                    bold[k] |= k >= i && k < i + tl;
                }
            }
        }
        if (kept == 0) return null;

        StringWriter writer = new StringWriter();
        try {
            for (int i = 0; i < len; i++) {
                if (!keep[i]) continue;
                if (i > 0 && !keep[i - 1] && writer.getBuffer().length() > 0) writer.write(" ... ");
                if (bold[i] && (i == 0 || !bold[i - 1])) writer.write("<b>");
                Normalizator.print(writer, text.substring(i, i + 1));
                if (bold[i] && (i + 1 == len || !bold[i + 1])) writer.write("</b>");
            }
        } catch (IOException ex) {
            // a StringWriter does not fail
            throw new IllegalStateException(ex);
        }
        return writer.toString();
    }
}
