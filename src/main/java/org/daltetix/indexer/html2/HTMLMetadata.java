package org.daltetix.indexer.html2;

import java.util.Map;

import org.daltetix.util.Snippy;

/**The metadata of an indexed HTML document.
 */
public class HTMLMetadata {
    /** The characters kept on each side of a query word in the content's excerpts. */
    private static final int CONTEXT = 40;

    private final Map meta;

    /**
     * @param meta the document's field names mapped to their text, as Hit.getMeta() gives them.
     */
    public HTMLMetadata(Map meta) {
        this.meta = meta;
    }

    public String getLocation() {
        return (String) meta.get("location");
    }

    public String getTitle() {
        return (String) meta.get("title");
    }

    public String getSummary() {
        return (String) meta.get("summary");
    }

    /**Returns excerpts of the content around the query words; where the content
     * is blank, of the summary.
     * 
     * @param snippy cuts the excerpts.
     * @param n how many excerpts of a query word and CONTEXT characters on each side the text may fill.
     * @return the excerpts as HTML, or null when there are none.
     */
    public String getContent(Snippy snippy, int n) {
        final String content = (String) meta.get("content");
        return snippy.snip(content == null ? "" : content, getSummary(), CONTEXT, n * 2 * CONTEXT);
    }
}
