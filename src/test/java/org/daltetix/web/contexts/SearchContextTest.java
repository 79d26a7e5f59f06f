/*
 * Feeds small search-context XML snippets to SearchContext.configure and checks both the messages
 * of refused configurations and how the query extension is filled from request parameters.
 * configure wraps each snippet in a search-context element with id c, parses it with the JDK DOM
 * parser and hands the root to a fresh context. Locations resolve against WEB-INF.
 */
package org.daltetix.web.contexts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.daltetix.web.contexts.factories.ConfigurationElementLocationResolver;
import org.junit.Test;
import org.w3c.dom.Element;

public class SearchContextTest {
    /**
     * The relative path resolves against the working directory, so these tests need to run from
     * the project root.
     */
    private static final ConfigurationElementLocationResolver RESOLVER = new ConfigurationElementLocationResolver(new File("src/main/webapp/WEB-INF"));

    private static SearchContext configure(String body) throws Exception {
        Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(("<search-context id=\"c\">" + body + "</search-context>").getBytes("UTF-8"))).getDocumentElement();
        SearchContext context = new SearchContext();
        context.configure(RESOLVER, element);
        return context;
    }

    @Test
    public void refusedConfigurationsSayWhy() throws Exception {
        // Each pair is a snippet and the expected message prefix; the missing-index message is
        // built from the resolver's own path so separators match the platform.
        String[][] cases = {
            { "<name>a</name><name>b</name>", "Name already defined." },
            { "<tanker location=\"index.xml\"/><tanker location=\"index.xml\"/>", "Tanker already defined." },
            { "<tanker location=\"missing.xml\"/>", "Cannot read index file " + new File(RESOLVER.resolve("missing.xml").getPath()) },
            { "<query-extension><variable default=\"x\"/></query-extension>", "Name attribute is required for variables." },
            { "<query-extension><variable name=\"v\"/></query-extension>", "Default value attribute is required for variables." },
            { "<query-extension><variable name=\"v\" default=\"x\"/></query-extension><query-extension><variable name=\"v\" default=\"y\"/></query-extension>", "Duplicated variable name: v" },
            { "<query-extension>word</query-extension>", "Expected 'variable' node: #text" },
            { "<query-extension><other/></query-extension>", "Expected 'variable' node: other" },
        };
        for (int i = 0; i < cases.length; i++) {
            try {
                configure(cases[i][0]);
                // fail throws an AssertionError, which is not an Exception, so an accepted snippet
                // is not swallowed by the catch below.
                fail(cases[i][0]);
            } catch (Exception ex) {
                // Only the first expected-length characters of the message are compared, so
                // trailing detail such as a path tail may vary.
                assertEquals(cases[i][0], cases[i][1], ex.getMessage().substring(0, Math.min(ex.getMessage().length(), cases[i][1].length())));
            }
        }
    }

    @Test
    public void queryExtensionFillsEachVariableFromTheRequestOrItsDefault() throws Exception {
        // Variable a has no request value and takes its default x; b takes z, the first of its two
        // values.
        SearchContext context = configure("<query-extension><text>$a$ $b$</text><text>$a$</text>"
                + "<variable name=\"a\" default=\"x\"/><variable name=\"b\" default=\"y\"/></query-extension>");
        HashMap parameters = new HashMap();
        parameters.put("b", new String[] { "z", "w" });
        // The expected result is the filled texts "x z" and "x", each preceded by a space.
        assertEquals(" x z x", context.getQueryExtensionForRequest(parameters));
    }
}
