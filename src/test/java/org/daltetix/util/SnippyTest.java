package org.daltetix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SnippyTest {

    @Test
    public void excerptsAroundTheWordsAreEscapedAndJoined() {
        Snippy snippy = new Snippy(new String[] { "fox", "dog" });
        assertEquals("a <b>Fox</b> & ... y <b>dog</b>s.".replace("&", "&amp;"),
                snippy.snip("a Fox & the quick lazy dogs.", "ignored", 2, 100));
        assertEquals("<b>fox</b> \"<b>dog</b>".replace("\"", "&quot;"), snippy.snip("fox \"dog", null, 1, 100));
        // once the excerpts hold toplen characters no further word is taken
        assertEquals("<b>fox</b>", snippy.snip("fox and later a dog", null, 0, 3));
    }

    @Test
    public void noWordGivesNullAndABlankValueTakesTheDigest() {
        Snippy snippy = new Snippy(new String[] { "fox" });
        assertNull(snippy.snip("nothing here", "a fox", 5, 100));
        assertEquals("a <b>fox</b>", snippy.snip(" ", "a fox", 5, 100));
        assertNull(snippy.snip("", null, 5, 100));
    }
}
