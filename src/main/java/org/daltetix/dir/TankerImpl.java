package org.daltetix.dir;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**A tanker read from its index file: an XML file whose &lt;document&gt; elements
 * each hold the fields &lt;location&gt;, &lt;title&gt;, &lt;summary&gt; and &lt;content&gt;.
 */
public class TankerImpl implements Tanker {
    private static final Logger log = Logger.getLogger(TankerImpl.class.getName());

    private final File file;
    private long lastModified;
    private List documents;

    /**Reads the index file.
     * 
     * @param file the index file.
     * @throws Exception when the file is missing or unreadable.
     */
    public TankerImpl(File file) throws Exception {
        this.file = file;
        reload(true);
    }

    public synchronized List getDocuments() {
        return documents;
    }

    /**Reads the index file again when forced or when the file changed since it was read.
     * 
     * @param force whether to read the file even when it did not change.
     * @throws Exception naming the file, when it is missing or unreadable.
     */
    public synchronized void reload(boolean force) throws Exception {
        long modified = file.lastModified();
        if (!force && modified == lastModified) return;

        ArrayList list = new ArrayList();
        try {
            NodeList docs = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("document");
            for (int i = 0; i < docs.getLength(); i++) {
                HashMap meta = new HashMap();
                NodeList fields = docs.item(i).getChildNodes();
                for (int j = 0; j < fields.getLength(); j++) {
                    Node field = fields.item(j);
                    if (field.getNodeType() == Node.ELEMENT_NODE) meta.put(field.getNodeName(), field.getTextContent());
                }
                list.add(meta);
            }
        } catch (Exception ex) {
            throw new Exception(new StringBuffer().append("Cannot read index file ").append(file).append(": ").append(ex.getMessage()).toString(), ex);
        }
        documents = list;
        lastModified = modified;
        log.log(Level.FINE, new StringBuffer().append("Index read: ").append(file).append(", documents: ").append(list.size()).toString());
    }
}
