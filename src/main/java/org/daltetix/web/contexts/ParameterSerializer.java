package org.daltetix.web.contexts;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

/**Writes the parameters of a request into links.
 */
public class ParameterSerializer {
    private final ParameterContainer container;
    private final Parameterized[] deciders;

    /**
     * @param container the parameters.
     * @param deciders decide which parameters a link carries: those that at least one of them wants.
     */
    public ParameterSerializer(ParameterContainer container, Parameterized[] deciders) {
        this.container = container;
        this.deciders = deciders;
    }

    /**Appends the parameters that the deciders want for this kind of link to a
     * reference, after '?' or '&amp;' as the reference needs. A parameter that
     * the reference already names is left out.
     * 
     * @param reference the link.
     * @param encoding the encoding of the URL, null for UTF-8.
     * @param reQuery true for a link that starts a new query.
     * @return the link with the parameters.
     * @throws UnsupportedEncodingException on an unknown encoding.
     */
    public String serializeReference(String reference, String encoding, boolean reQuery) throws UnsupportedEncodingException {
        if (encoding == null) encoding = "UTF-8";
        final StringBuffer sb = new StringBuffer(reference);
        Iterator it = container.getParameters().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            String name = (String) entry.getKey();
            if (names(reference, name) || !wanted(name, reQuery)) continue;
            sb.append(sb.indexOf("?") < 0 ? '?' : '&')
                    .append(URLEncoder.encode(name, encoding)).append('=')
                    .append(URLEncoder.encode((String) entry.getValue(), encoding));
        }
        return sb.toString();
    }

    private boolean wanted(String name, boolean reQuery) {
        for (int i = 0; i < deciders.length; i++) {
            if (deciders[i].shouldSerialize(name, reQuery)) return true;
        }
        return false;
    }

    /**
     * Whether the query part of the reference already holds the parameter.
     */
    private static boolean names(String reference, String name) {
        final int index = reference.indexOf('?');
        if (index < 0) return false;
        String[] pairs = reference.substring(index + 1).split("&");
        for (int i = 0; i < pairs.length; i++) {
            if (pairs[i].equals(name) || pairs[i].startsWith(name + "=")) return true;
        }
        return false;
    }
}
