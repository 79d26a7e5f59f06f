package org.daltetix.dir;

import java.util.List;

/**An index that queries run against.
 */
public interface Tanker {
    /**Returns the documents of this index in index order. Each document is a
     * Map of its field names (location, title, summary, content) to their text.
     * 
     * @return the documents of this index.
     */
    public List getDocuments();
}
