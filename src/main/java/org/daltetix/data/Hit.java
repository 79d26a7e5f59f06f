package org.daltetix.data;

import java.util.Map;

/**A document that matched a query.
 */
public class Hit {
    private final Map meta;

    public Hit(Map meta) {
        this.meta = meta;
    }

    /**Returns the document's metadata: its field names mapped to their text.
     * 
     * @return the metadata.
     */
    public Map getMeta() {
        return meta;
    }
}
