package org.daltetix.web;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.collections.SequencedHashMap;
import org.daltetix.warrior.Normalizator;
import org.daltetix.web.contexts.ParameterSerializer;
import org.daltetix.web.contexts.Parameterized;
import org.daltetix.web.contexts.SearchContext;
import org.daltetix.web.contexts.ViewContext;
import org.daltetix.web.contexts.factories.ConfigurationElementLocationResolver;
import org.daltetix.web.user.UserRequestAttributes;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**The search page: reads the configuration named by the init parameter
 * "configuration" and answers each request with the search form and, for a
 * query, the results as the chosen view renders them.
 */
public class SearchServlet extends HttpServlet {
    private static final Logger log = Logger.getLogger(SearchServlet.class.getName());

    /** Falls back to the base messages, never to the machine's own locale. */
    private static final ResourceBundle.Control MESSAGES_CONTROL = ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

    private final ArrayList searchContexts = new ArrayList();
    private final ArrayList viewContexts = new ArrayList();
    private final SequencedHashMap languages = new SequencedHashMap();

    /**Reads the search contexts, the view contexts and the languages of the configuration.
     * 
     * @throws ServletException with the message of any configuration failure.
     */
    public void init() throws ServletException {
        try {
            File file = new File(getServletContext().getRealPath(getInitParameter("configuration")));
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
            ConfigurationElementLocationResolver resolver = new ConfigurationElementLocationResolver(file.getParentFile());

            NodeList nodes = root.getElementsByTagName("search-context");
            for (int i = 0; i < nodes.getLength(); i++) {
                SearchContext searchContext = new SearchContext();
                searchContext.configure(resolver, (Element) nodes.item(i));
                searchContexts.add(searchContext);
            }
            nodes = root.getElementsByTagName("view-context");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element element = (Element) nodes.item(i);
                ViewContext viewContext = (ViewContext) Class.forName(element.getAttribute("class")).getDeclaredConstructor().newInstance();
                viewContext.setId(element.getAttribute("id"));
                viewContext.setName(element.getAttribute("name"));
                viewContexts.add(viewContext);
            }
            for (int i = 0; i < viewContexts.size(); i++) {
                ((ViewContext) viewContexts.get(i)).init();
            }
            nodes = root.getElementsByTagName("language");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element element = (Element) nodes.item(i);
                languages.put(element.getAttribute("key"), Locale.forLanguageTag(element.getAttribute("locale")));
            }
            log.log(Level.INFO, new StringBuffer().append("Configured: ").append(searchContexts).append(" ").append(viewContexts).toString());
        } catch (Exception ex) {
            throw new ServletException(ex.getMessage(), ex);
        }
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }

    /**Writes the search form and, when the query is not blank, its results.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        request.setCharacterEncoding("UTF-8");
        UserRequestAttributes attributes = new UserRequestAttributes();
        attributes.setLanguages(languages);
        for (Enumeration names = request.getParameterNames(); names.hasMoreElements(); ) {
            String name = (String) names.nextElement();
            attributes.setParameter(name, request.getParameter(name));
        }
        attributes.setQuery(request.getParameter("q"));
        attributes.matchLangToLocale(request.getLocale());
        attributes.setLang(request.getParameter("l"));

        SearchContext searchContext = (SearchContext) searchContexts.get(0);
        for (int i = 0; i < searchContexts.size(); i++) {
            SearchContext candidate = (SearchContext) searchContexts.get(i);
            if (candidate.getId().equals(attributes.getSearchContext())) searchContext = candidate;
        }
        ViewContext view = (ViewContext) viewContexts.get(0);
        for (int i = 0; i < viewContexts.size(); i++) {
            ViewContext candidate = (ViewContext) viewContexts.get(i);
            if (candidate.getId().equals(attributes.getViewContext())) view = candidate;
        }
        Parameterized[] deciders = new Parameterized[] { attributes };
        if (view instanceof Parameterized) {
            ((Parameterized) view).preconfigure(attributes);
            deciders = new Parameterized[] { attributes, (Parameterized) view };
        }
        ResourceBundle msgres = ResourceBundle.getBundle("messages", attributes.getLocale(), MESSAGES_CONTROL);
        ParameterSerializer ps = new ParameterSerializer(attributes, deciders);

        StringWriter writer = new StringWriter();
        String path = request.getServletPath();
        writer.write("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>Search</title></head><body>\n<form method=\"post\" action=\"");
        Normalizator.print(writer, ps.serializeReference(path.substring(path.lastIndexOf('/') + 1), null, true));
        writer.write("\"><input type=\"text\" name=\"q\" value=\"");
        Normalizator.print(writer, attributes.getQuery());
        writer.write("\"> <select name=\"s_ctx\">");
        for (int i = 0; i < searchContexts.size(); i++) {
            SearchContext candidate = (SearchContext) searchContexts.get(i);
            emitOption(writer, candidate.getId(), candidate.getName(), candidate == searchContext);
        }
        writer.write("</select> <select name=\"v_ctx\">");
        for (int i = 0; i < viewContexts.size(); i++) {
            ViewContext candidate = (ViewContext) viewContexts.get(i);
            emitOption(writer, candidate.getId(), candidate.getName(), candidate == view);
        }
        writer.write("</select> <input type=\"submit\" value=\"Search\"></form>\n");
        if (attributes.getQuery().trim().length() > 0) {
            try {
                view.renderQuery(writer, request, response, searchContext, attributes, ps, msgres);
            } catch (IOException ex) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
                return;
            }
        }
        writer.write("\n</body></html>\n");

        response.setContentType("text/html; charset=UTF-8");
        response.getWriter().write(writer.toString());
    }

    private static void emitOption(Writer writer, String value, String label, boolean selected) throws IOException {
        writer.write("<option value=\"");
        Normalizator.print(writer, value);
        writer.write(selected ? "\" selected>" : "\">");
        Normalizator.print(writer, label);
        writer.write("</option>");
    }
}
