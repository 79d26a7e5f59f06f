package org.daltetix.query;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.daltetix.data.Hit;
import org.daltetix.data.QueryResponse;
import org.daltetix.dir.Tanker;

/**Runs queries against a tanker.
 */
public class Executor {
    /**A document matches when each of the query's words occurs in its
     * title, summary, content or location, ignoring case.
     */
    public static final int MODE_ALL_WORDS = 1;

    private static final String[] FIELDS = { "title", "summary", "content", "location" };

    /**Runs a query. Its words are split on white space; a query without words
     * matches nothing. Hits keep index order.
     * 
     * @param startIndex the index of the first hit to be retrieved. (starts at 0)
     * @param hits the maximal number of hits to be retrieved.
     * @param mode the execution mode, MODE_ALL_WORDS.
     * @param query the query.
     * @param tanker the index to search.
     * @return the total of matching documents, the requested hits and the query's words.
     * @throws Exception on an unknown mode.
     */
    public static QueryResponse query(int startIndex, int hits, int mode, String query, Tanker tanker) throws Exception {
        if (mode != MODE_ALL_WORDS) throw new Exception(new StringBuffer().append("Unknown query mode: ").append(mode).toString());

        String words = query.trim();
        String[] tokens = words.length() == 0 ? new String[0] : words.split("\\s+");
        Vector window = new Vector();
        long wouldBe = 0;

        List documents = tanker.getDocuments();
        for (int i = 0; i < documents.size() && tokens.length > 0; i++) {
            Map meta = (Map) documents.get(i);
            if (!matches(meta, tokens)) continue;
            if (wouldBe >= startIndex && window.size() < hits) window.add(new Hit(meta));
            wouldBe++;
        }
        return new QueryResponse(wouldBe, window, tokens);
    }

    private static boolean matches(Map meta, String[] tokens) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < FIELDS.length; i++) {
            Object value = meta.get(FIELDS[i]);
            if (value != null) text.append(value.toString().toLowerCase()).append('\n');
        }
        for (int i = 0; i < tokens.length; i++) {
            if (text.indexOf(tokens[i].toLowerCase()) < 0) return false;
        }
        return true;
    }
}
