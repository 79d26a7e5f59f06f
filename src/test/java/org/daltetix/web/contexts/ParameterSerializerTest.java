/*
 * Checks that ParameterSerializer turns request parameters into a percent-encoded link query in
 * the given charset, keeping only the names the expected strings list.
 */
package org.daltetix.web.contexts;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.daltetix.web.user.UserRequestAttributes;
import org.junit.Test;

public class ParameterSerializerTest {

    /**
     * Sorts the pairs after the first '?' so assertions don't depend on output order; with no '?'
     * indexOf gives -1, index becomes 0, and the whole string is sorted.
     */
    private static String sorted(String reference) {
        final int index = reference.indexOf('?') + 1;
        String[] parts = reference.substring(index).split("&");
        Arrays.sort(parts);
        return reference.substring(0, index) + String.join("&", parts);
    }

    @Test
    public void linksKeepWhatTheAttributesOrTheViewWant() throws Exception {
        UserRequestAttributes attributes = new UserRequestAttributes();
        String[] names = { "q", "s_ctx", "v_ctx", "l", "at", "results", "site" };
        // Each value has a space, an ampersand and 'é', so the expected strings show '+', %26 and
        // é as %C3%A9 (UTF-8) or %E9 (ISO-8859-1).
        for (int i = 0; i < names.length; i++) attributes.setParameter(names[i], names[i] + " & é");
        ParameterSerializer ps = new ParameterSerializer(attributes, new Parameterized[] { attributes, new PlainSnippetListView() });

        assertEquals("search?at=5&l=l+%26+%C3%A9&q=q+%26+%C3%A9&results=results+%26+%C3%A9&s_ctx=s_ctx+%26+%C3%A9&v_ctx=v_ctx+%26+%C3%A9",
                sorted(ps.serializeReference("search?at=5", null, false)));
        assertEquals("search?l=l+%26+%E9&results=results+%26+%E9", sorted(ps.serializeReference("search", "ISO-8859-1", true)));
    }
}
