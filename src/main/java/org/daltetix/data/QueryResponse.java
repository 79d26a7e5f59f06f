package org.daltetix.data;

import java.util.Enumeration;
import java.util.Vector;

/**The answer to a query: how many documents matched, the hits of the
 * requested window and the query's words.
 */
public class QueryResponse {
    private final long wouldBe;
    private final Vector hits;
    private final String[] tokens;

    public QueryResponse(long wouldBe, Vector hits, String[] tokens) {
        this.wouldBe = wouldBe;
        this.hits = hits;
        this.tokens = tokens;
    }

    /**Returns how many documents matched in all.
     * 
     * @return the total of matching documents.
     */
    public long getWouldBe() {
        return wouldBe;
    }

    /**Returns the hits of the requested window, in index order.
     * 
     * @return an Enumeration of Hit.
     */
    public Enumeration getEnumeration() {
        return hits.elements();
    }

    /**Returns the query's words, for highlighting.
     * 
     * @return the words of the query.
     */
    public String[] queryTokens() {
        return tokens;
    }
}
