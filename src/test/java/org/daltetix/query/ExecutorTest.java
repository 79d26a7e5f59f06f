package org.daltetix.query;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.daltetix.data.Hit;
import org.daltetix.data.QueryResponse;
import org.daltetix.dir.Tanker;
import org.junit.Test;

public class ExecutorTest {

    private static Map document(String location, String title, String summary, String content) {
        HashMap meta = new HashMap();
        meta.put("location", location);
        meta.put("title", title);
        meta.put("summary", summary);
        meta.put("content", content);
        return meta;
    }

    private static final List DOCUMENTS = new ArrayList();
    static {
        DOCUMENTS.add(document("http://a.org/1", "Apple pie", null, "baked"));
        DOCUMENTS.add(document("http://b.org/2", null, "an APPLE", "sliced and baked"));
        DOCUMENTS.add(document("http://apple.org/3", "Pear", "", null));
        DOCUMENTS.add(document("http://c.org/4", "Plum", "baked", "apples"));
    }

    private static final Tanker TANKER = () -> DOCUMENTS;

    private static String locations(QueryResponse response) {
        StringBuffer sb = new StringBuffer();
        for (Enumeration e = response.getEnumeration(); e.hasMoreElements(); ) {
            sb.append(((Hit) e.nextElement()).getMeta().get("location")).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void everyWordMustOccurInSomeFieldIgnoringCase() throws Exception {
        QueryResponse response = Executor.query(0, 10, 1, " apple\tBAKED ", TANKER);
        assertEquals(3, response.getWouldBe());
        assertEquals("http://a.org/1 http://b.org/2 http://c.org/4", locations(response));
        assertEquals(2, response.queryTokens().length);
        assertEquals("http://apple.org/3", locations(Executor.query(0, 10, 1, "pear apple.org", TANKER)));
        assertEquals(0, Executor.query(0, 10, 1, " ", TANKER).getWouldBe());
    }

    @Test
    public void windowStartsAtTheIndexAndHoldsAtMostTheHits() throws Exception {
        QueryResponse response = Executor.query(1, 1, 1, "apple", TANKER);
        assertEquals(4, response.getWouldBe());
        assertEquals("http://b.org/2", locations(response));
        assertEquals("", locations(Executor.query(4, 10, 1, "apple", TANKER)));
    }
}
