package org.daltetix.web.contexts;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.daltetix.data.QueryResponse;
import org.daltetix.dir.Tanker;
import org.daltetix.dir.TankerImpl;
import org.daltetix.query.Executor;
import org.daltetix.web.contexts.factories.ConfigurationElementLocationResolver;
import org.daltetix.web.contexts.factories.TankerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**A search context allows running queries against a single tanker.
 * It can be configured in the configuration file.
 */
public class SearchContext implements Serializable {
    private static final Logger log = Logger.getLogger(SearchContext.class.getName());

    private boolean configured;

    private String name;
	private String id;

    private Tanker tanker;

    private String queryExtension;
    private ArrayList queryExtensionVariables;

    private Reconfigurator reconfigurator;

    /**Returns the id of this search context for injecting into view contexts.
     * Configuration deserialization phase allows simple referencing of
     * configured view contexts from and to search contexts. The id
     * available by calling this method is used to retrieve an instance of
     * the search context. Therefore, it is important to be able to retrieve
     * the very same instance by this id within a single invocation.
     * 
     * @return the id of this doc element. 
     */
    public final String getId() {
        return id;
    }

    public boolean isConfigured() {
        return configured;
    }

    public String getName() {
        return name;
    }

    /**
     * Replaces every $name$ occurrence of each variable. The value is looked up once per variable:
     * the first array element, the plain string, or the default when the parameter is absent. For
     * example, " site:$s$" with s=["docs"] gives " site:docs". Without variables the stored text
     * is returned unchanged, possibly null.
     */
    public String getQueryExtensionForRequest(Map parameterMap) {
        if (queryExtensionVariables == null || queryExtension == null) return queryExtension;

        StringBuffer sb = new StringBuffer(queryExtension);
        int i, position = 0;
        int en = queryExtensionVariables.size();
        QueryExtensionVariable v;
        String value = null;

        for (i = 0; i < en; i++) {
            v = (QueryExtensionVariable) queryExtensionVariables.get(i);
            value = null;
            for (position = 0; (position = sb.indexOf(v.pattern, position)) != -1; ) {
                sb.delete(position, position + v.pattern.length());
                if (value == null) {
                    //resolve value just once, but then replace all occurrences of the pattern
                    Object o = parameterMap.get(v.name);
                    if (o == null) {
                        value = v.defaultValue;
                    } else if (o instanceof String[]) {
                        value = ((String []) o)[0];
                    } else if (o instanceof String) {
                        value = (String) o;
                    } else {
                        log.log(Level.WARNING, new StringBuffer()
                                .append("Query extension parameter class unrecognized: ")
                                .append(o.getClass())
                                .toString());
                    }
                }
                sb.insert(position, value);
                // the search goes on after the inserted value, which may itself hold the pattern
                position += String.valueOf(value).length();
            }
        }

        if (log.isLoggable(Level.FINEST)) {
            log.log(Level.FINEST, new StringBuffer().append("Query extension parsed: ").append(sb.toString()).toString());
        }

        return sb.toString();
    }

    /**
     * Each text gets a leading space, so the result can be appended straight onto the query. For
     * example, "a" then "b" gives " a b".
     */
    private final void appendQueryExtension(String text) {
        if (queryExtension == null) {
            queryExtension = new StringBuffer().append(" ").append(text).toString();
        } else {
            queryExtension = new StringBuffer().append(queryExtension).append(" ").append(text).toString();
        }
    }

    /**Configures the search context after deserialization.
     * Configuration elements must guarantee including a tanker.
     * 
     * @param resolver a resolver to be used for all referenced files
     * @param configNode the configuration node with &lt;tanker/&gt; and a
     *  mandatory unique search context id in the attribute 'id'.
     */
    public void configure(ConfigurationElementLocationResolver resolver, Element configNode) throws Exception {
		// DOM returns "" for a missing attribute.
		id = configNode.getAttribute("id");

        NodeList cns = configNode.getChildNodes();
        for (int i = 0; i < cns.getLength(); i++) {
            Node cn = cns.item(i);
            if (cn.getNodeType() != Node.ELEMENT_NODE) continue;

            if ("name".equals(cn.getNodeName())) {
                // Each of name and tanker may appear only once. The name element must hold text,
                // since its first child is read.
                if (name != null) throw new Exception("Name already defined.");
                cn.normalize();
                name = cn.getFirstChild().getNodeValue();
            } else if ("tanker".equals(cn.getNodeName())) {
                if (tanker != null) throw new Exception("Tanker already defined.");
                // "reloadable" is searched among all descendants of the context element. When
                // present, every query builds a new tanker from this tanker element.
                if (configNode.getElementsByTagName("reloadable").getLength() > 0) {
                    reconfigurator = new NewTankerForEachQuery(resolver, (Element) cn);
                }
                tanker = TankerFactory.getInstance(resolver, (Element) cn);
            } else if ("query-extension".equals(cn.getNodeName())) {
                NodeList extensionNodes = cn.getChildNodes();
                // Only element, comment and whitespace-only text children are accepted. Non-blank
                // text falls through to the error below.
                if (extensionNodes.getLength() == 0) throw new Exception("Expected at least 'text' node in 'query-extension'.");
                
                ArrayList variables = new ArrayList();

                for (int j = 0; j < extensionNodes.getLength(); j++) {
                    Node node = extensionNodes.item(j);
                    
                    switch (node.getNodeType()) {
                    case Node.ELEMENT_NODE:
                        if ("variable".equals(node.getNodeName())) {
                            Node nameNode = node.getAttributes().getNamedItem("name");
                            Node defaultNode = node.getAttributes().getNamedItem("default");

                            if (nameNode == null) throw new Exception("Name attribute is required for variables.");
                            if (defaultNode == null) throw new Exception("Default value attribute is required for variables.");

                            QueryExtensionVariable variable = new QueryExtensionVariable(nameNode.getNodeValue(), defaultNode.getNodeValue());
                            // Duplicates are checked against this element's variables and those
                            // kept from earlier query-extension elements.
                            if (variables.contains(variable) || (queryExtensionVariables != null && queryExtensionVariables.contains(variable))) {
                                throw new Exception(new StringBuffer().append("Duplicated variable name: ").append(variable.name).toString());
                            } else {
                                variables.add(variable);
                                log.log(Level.FINER, new StringBuffer().append("Adding query extension variable: ").append(variable.name).append(", default: ").append(variable.defaultValue).toString());
                            }
                        } else if ("text".equals(node.getNodeName())) {
                            node.normalize();
                            appendQueryExtension(node.getFirstChild().getNodeValue());
                        } else {
                            throw new Exception(new StringBuffer().append("Expected 'variable' node: ").append(node.getNodeName()).toString());
                        }
                        break;
                    case Node.COMMENT_NODE:
                        break;
                    case Node.TEXT_NODE:
                        if ("".equals(node.getNodeValue().trim())) break;
                    default:
                        throw new Exception(new StringBuffer().append("Expected 'variable' node: ").append(node.getNodeName()).toString());
                    }
                }

                if (variables.size() > 0) {
                    if (queryExtensionVariables != null) {
                        queryExtensionVariables.addAll(variables);
                    } else {
                        queryExtensionVariables = variables;
                    }
                }
            }
        }
        configured = true;
    }

    /**Executes parametrized query with the configured query modifications. Used
     * for all kinds of queries.
     * 
     * @param startIndex the index of the first hit to be retrieved by this query. (starts at 0)
     * @param hits the maximal number of hits to be retrieved by this query.
     * @param query the query.
     * @param queryTail text appended to the query, or null.
     * @param mode execution mode available in executer.
     * 
     * @return the resulting query response. 
     * 
     * @throws Exception when invalid query passed.
     */
    public QueryResponse executeQuery(int startIndex, int hits, String query, String queryTail, int mode) throws Exception {
        // A reconfiguration swaps the tanker while holding this context's lock.
        if (reconfigurator != null && reconfigurator.isReconfigurationNeeded()) {
            synchronized (this) {
                log.log(Level.FINE, new StringBuffer().append("Reconfiguring SearchContext: ").append(getId()).toString());
                reconfigurator.reconfigure(this);
            }
        }
        // The field is read once into a local, so a concurrent swap cannot change the tanker used
        // for the rest of this call.
        Tanker tanker = this.tanker;
    	if (tanker instanceof TankerImpl) {
    		//make sure to retrieve results based on the latest known version        	
    		((TankerImpl) tanker).reload(false);
    	}
    	// The tail is appended with no separator, since query extensions already begin with a
    	// space.
    	if (queryTail != null) {
            return Executor.query(startIndex, hits, mode, new StringBuffer().append(query).append(queryTail).toString(), tanker);
    	}
        return Executor.query(startIndex, hits, mode, query, tanker);
    }

    public String toString() {
        return new StringBuffer()
                .append("SearchContext[")
                .append("id=").append(getId()).append("; ")
                .append("name=").append(getName()).append("; ")
                .append("tanker=").append(tanker)
                .append("]")
                .toString();
    }

    /**
     * Always asks for reconfiguration, so each query runs against a freshly built tanker.
     */
    private static class NewTankerForEachQuery implements Reconfigurator {
        ConfigurationElementLocationResolver locationResolver;
        Element cfgNode;

        public NewTankerForEachQuery(ConfigurationElementLocationResolver locationResolver, Element cfgNode) {
            this.locationResolver = locationResolver;
            this.cfgNode = cfgNode;
        }

        public boolean isReconfigurationNeeded() {
            return true;
        }

        public void reconfigure(SearchContext sc) throws Exception {
            // The tanker is built outside the lock, and only the assignment is guarded. The lock
            // is reentrant for a caller that already holds it.
            Tanker newTanker = TankerFactory.getInstance(locationResolver, cfgNode);
            synchronized (sc) {
                sc.tanker = newTanker;
            }
        }
    }

    /**
     * isReconfigurationNeeded is checked before every query. reconfigure is called while holding
     * the context's lock.
     */
    public interface Reconfigurator {
        public boolean isReconfigurationNeeded();
        public void reconfigure(SearchContext sc) throws Exception;
    }

    /**
     * Matched in the query-extension text as $name$. Equality and hash use the name only, so
     * contains() finds duplicates by name.
     */
    private static class QueryExtensionVariable {
        public String name, defaultValue, pattern;

        public QueryExtensionVariable(String name, String defaultValue) {
            this.name = name;
            this.pattern = new StringBuffer().append("$").append(name).append("$").toString();
            this.defaultValue = defaultValue;
        }

        public boolean equals(Object o) {
            if (o instanceof QueryExtensionVariable) { 
                return this.name.equals(((QueryExtensionVariable) o).name);
            } 
            return false;
        }

        public int hashCode() {
            return name.hashCode();
        }
    }
}
