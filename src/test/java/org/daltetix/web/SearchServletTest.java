package org.daltetix.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.daltetix.web.contexts.ParameterSerializer;
import org.daltetix.web.contexts.SearchContext;
import org.daltetix.web.contexts.ViewContext;
import org.daltetix.web.user.UserRequestAttributes;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**The jobs of the search page, tried through the servlet on a copy of the shipped WEB-INF.
 */
public class SearchServletTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File webapp;
    private int status;
    private String error;

    @Before
    public void copyWebapp() throws Exception {
        webapp = folder.newFolder("webapp");
        new File(webapp, "WEB-INF").mkdir();
        File[] files = new File("src/main/webapp/WEB-INF").listFiles();
        for (int i = 0; i < files.length; i++) {
            Files.copy(files[i].toPath(), file(files[i].getName()).toPath());
        }
    }

    private File file(String name) {
        return new File(webapp, "WEB-INF/" + name);
    }

    private void replace(String name, String text, String replacement) throws IOException {
        String content = new String(Files.readAllBytes(file(name).toPath()), "UTF-8");
        assertTrue(content.contains(text));
        Files.write(file(name).toPath(), content.replace(text, replacement).getBytes("UTF-8"));
    }

    private static Object proxy(Class type, InvocationHandler handler) {
        return Proxy.newProxyInstance(SearchServletTest.class.getClassLoader(), new Class[] { type }, handler);
    }

    private SearchServlet start() throws ServletException {
        final ServletContext context = (ServletContext) proxy(ServletContext.class, (p, m, a) -> new File(webapp, (String) a[0]).getPath());
        SearchServlet servlet = new SearchServlet();
        servlet.init((ServletConfig) proxy(ServletConfig.class, (p, m, a) -> "getServletContext".equals(m.getName()) ? context : "/WEB-INF/configuration.xml"));
        return servlet;
    }

    /** Answers /search with the parameters of query, written name=value&amp;... without URL encoding. */
    private String get(SearchServlet servlet, final Locale locale, String query) throws Exception {
        final HashMap parameters = new HashMap();
        String[] pairs = query.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq > 0) parameters.put(pairs[i].substring(0, eq), new String[] { pairs[i].substring(eq + 1) });
        }
        HttpServletRequest request = (HttpServletRequest) proxy(HttpServletRequest.class, (p, m, a) -> {
            switch (m.getName()) {
                case "getParameterMap": return parameters;
                case "getParameterNames": return Collections.enumeration(parameters.keySet());
                case "getParameter": return parameters.containsKey(a[0]) ? ((String[]) parameters.get(a[0]))[0] : null;
                case "getLocale": return locale;
                case "getServletPath": return "/search";
                default: return null;
            }
        });
        final StringWriter page = new StringWriter();
        status = 200;
        HttpServletResponse response = (HttpServletResponse) proxy(HttpServletResponse.class, (p, m, a) -> {
            if ("getWriter".equals(m.getName())) return new PrintWriter(page);
            if ("sendError".equals(m.getName())) {
                status = ((Integer) a[0]).intValue();
                error = (String) a[1];
            }
            return null;
        });
        servlet.doGet(request, response);
        return page.toString();
    }

    private static String total(String page) {
        int at = page.indexOf(" of <b>");
        return at < 0 ? null : page.substring(at + 7, page.indexOf('<', at + 7));
    }

    @Test
    public void startShowsTheFormWithContextsAndViews() throws Exception {
        String page = get(start(), Locale.US, "");
        assertTrue(page.contains("<input type=\"text\" name=\"q\" value=\"\">"));
        assertTrue(page.contains("<option value=\"www\" selected>Web site</option><option value=\"all\">Everything</option>"));
        assertTrue(page.contains("<option value=\"plain\" selected>Plain list</option>"));
    }

    @Test
    public void searchShowsEachHit() throws Exception {
        String page = get(start(), Locale.US, "q=SEARCH");
        assertTrue(page.contains("Hits <b>1</b> - <b>3</b> of <b>3</b>"));
        assertTrue(page.contains("<p class=\"dt\"><a href=\"http://www.example.org/news.html\">News &amp; notes</a></p>"
                + "<p class=\"ds\">What changed lately.</p>"
                + "<p class=\"dss\">The <b>search</b> index now reads markup free text. Page </p>"
                + "<p class=\"dd\"><span class=\"dl\">http://www.example.org/news.html</span></p>"));
        assertTrue(page.contains("<a href=\"http://www.example.org/about.html\">http://www.example.org/about.html</a>"));
    }

    @Test
    public void nothingFoundShowsTheMessageAndBlankShowsTheFormAlone() throws Exception {
        SearchServlet servlet = start();
        assertTrue(get(servlet, Locale.US, "q=zebra").contains("<b>No documents match the query.</b>"));
        String page = get(servlet, Locale.US, "q= ");
        assertTrue(page.contains("</form>"));
        assertFalse(page.contains("class=\"info\""));
    }

    @Test
    public void pageLinksCarryTheRequestAndBoundsHold() throws Exception {
        StringBuffer index = new StringBuffer("<index>");
        for (int i = 0; i < 60; i++) index.append("<document><location>http://docs.example.org/").append(i).append("</location><title>common</title></document>");
        Files.write(file("index.xml").toPath(), index.append("</index>").toString().getBytes("UTF-8"));
        SearchServlet servlet = start();

        String page = get(servlet, Locale.US, "q=common&s_ctx=all&v_ctx=plain&l=en&results=5&at=16&site=x");
        assertTrue(page.contains("Hits <b>16</b> - <b>20</b> of <b>60</b>"));
        String link = page.substring(page.indexOf("<a href=\"search?at=11&") + 9);
        link = link.substring(0, link.indexOf('"'));
        String[] expected = { "q=common", "s_ctx=all", "v_ctx=plain", "l=en", "results=5" };
        for (int i = 0; i < expected.length; i++) assertTrue(link, link.contains("&" + expected[i]));
        assertEquals(link, 6, link.split("&").length);
        assertTrue(page.contains("<div class=\"pages\"><a href=\"search?at=1&"));
        assertTrue(page.contains("<b>[4]</b>"));
        assertTrue(page.contains("[10]</a>&nbsp;&bull;&bull;&bull;&nbsp;</div>"));
        // pages [3] to [12] hold the last hit: no trailing ellipsis
        page = get(servlet, Locale.US, "q=common&s_ctx=all&results=5&at=36");
        assertTrue(page.contains("<div class=\"pages\">&nbsp;&bull;&bull;&bull;&nbsp;<a href=\"search?at=11&"));
        assertTrue(page.contains("[12]</a></div>"));

        assertTrue(get(servlet, Locale.US, "q=common&s_ctx=all&results=3&at=x").contains("Hits <b>1</b> - <b>5</b> of <b>60</b>"));
        assertTrue(get(servlet, Locale.US, "q=common&s_ctx=all&results=500&at=5000").contains("Hits <b>1,000</b> - <b>60</b>"));
    }

    @Test
    public void searchContextIsChosenAndARefusedConfigurationStopsTheStart() throws Exception {
        SearchServlet servlet = start();
        assertEquals("7", total(get(servlet, Locale.US, "q=search&s_ctx=all")));
        assertEquals("3", total(get(servlet, Locale.US, "q=search&s_ctx=unknown")));

        replace("configuration.xml", "<text>", "<variable name=\"site\" default=\"x\"/><text>");
        try {
            start();
            fail();
        } catch (ServletException ex) {
            assertEquals("Duplicated variable name: site", ex.getMessage());
        }
    }

    @Test(timeout = 20000)
    public void queryExtensionTakesTheRequestVariable() throws Exception {
        SearchServlet servlet = start();
        String page = get(servlet, Locale.US, "q=search&site=docs.example.org");
        assertEquals("4", total(page));
        assertFalse(page.contains("www.example.org"));
        // a value holding its own pattern is inserted once
        assertTrue(get(servlet, Locale.US, "q=search&site=$site$").contains("No documents match the query."));
    }

    @Test
    public void indexChangesShowAndReloadableContextsBuildAFreshTanker() throws Exception {
        SearchServlet servlet = start();
        File index = file("index.xml");
        long modified = index.lastModified();
        replace("index.xml", "Example home", "Zebra home");
        index.setLastModified(modified + 5000);
        assertEquals("1", total(get(servlet, Locale.US, "q=zebra")));

        // the same date: only a fresh tanker sees the change
        replace("index.xml", "Zebra home", "Yak home");
        index.setLastModified(modified + 5000);
        assertEquals("1", total(get(servlet, Locale.US, "q=zebra")));
        assertEquals("1", total(get(servlet, Locale.US, "q=yak&s_ctx=all")));
    }

    @Test
    public void languageFollowsTheParameterThenTheBrowser() throws Exception {
        SearchServlet servlet = start();
        Locale machine = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            assertTrue(get(servlet, Locale.US, "q=zebra").contains("No documents"));
            assertTrue(get(servlet, Locale.FRANCE, "q=zebra").contains("No documents"));
            String page = get(servlet, new Locale("de", "AT"), "q=zebra");
            assertTrue(page.contains("Keine Dokumente"));
            assertTrue(page.contains("action=\"search?") && page.contains("l=de"));
            assertTrue(get(servlet, Locale.GERMANY, "q=zebra&l=en").contains("No documents"));
        } finally {
            Locale.setDefault(machine);
        }
    }

    @Test
    public void viewIsChosenFromItsConfiguredClass() throws Exception {
        replace("configuration.xml", "<language", "<view-context id=\"rec\" name=\"Recording\" class=\"" + RecordingView.class.getName() + "\"/><language");
        SearchServlet servlet = start();
        assertTrue(get(servlet, Locale.US, "").contains("<option value=\"rec\">Recording</option>"));
        assertTrue(get(servlet, Locale.US, "q=search&v_ctx=rec").contains("rec Recording initialized"));
        assertTrue(get(servlet, Locale.US, "q=search&v_ctx=unknown").contains("class=\"info\""));
    }

    @Test
    public void failingQueryEndsWithStatus500() throws Exception {
        SearchServlet servlet = start();
        file("index.xml").delete();
        get(servlet, Locale.US, "q=search&s_ctx=all");
        assertEquals(500, status);
        assertTrue(error, error.startsWith("Error processing query: ") && error.contains("index.xml"));
    }

    /** A view that writes its id, its name and whether init() was called. */
    public static class RecordingView extends ViewContext {
        private boolean initialized;

        public void init() {
            initialized = true;
        }

        public void renderQuery(Writer writer, HttpServletRequest request, HttpServletResponse response, SearchContext searchContext,
                UserRequestAttributes attributes, ParameterSerializer ps, ResourceBundle msgres) throws IOException {
            writer.write(getId() + " " + getName() + (initialized ? " initialized" : ""));
        }
    }
}
