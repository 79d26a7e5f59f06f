/*
 * Renders a search result page as HTML. renderQuery reads the "at" and "results" parameters and
 * runs the query through the SearchContext. It then writes a hit-count header, then for each hit a
 * title link, an optional summary, snippets and the location, and last a bar of page links.
 * preconfigure clamps both parameters, and shouldSerialize decides which parameters are carried
 * into generated links. Markup is stripped from the query tokens and, through an anonymous Snippy
 * subclass, from the text being snipped; both uses share removeMarkup.
 */
package org.daltetix.web.contexts;

import java.io.IOException;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.daltetix.data.Hit;
import org.daltetix.data.QueryResponse;
import org.daltetix.indexer.html2.HTMLMetadata;
import org.daltetix.query.Executor;
import org.daltetix.util.Snippy;
import org.daltetix.warrior.Normalizator;
import org.daltetix.web.user.UserRequestAttributes;

/**Result view - a list of hits, four lines per hit.
 */
public class PlainSnippetListView extends ViewContext implements Parameterized {
	protected static final MessageFormat mformat = new MessageFormat("{0,number,#.##}", Locale.US);

	private static final Logger log = Logger.getLogger(PlainSnippetListView.class.getName());

	/**
	 * Only these names are re-serialized; shouldSerialize returns false for any other parameter.
	 */
	private static final String [] PLAIN_VIEW_PARAMETERS = new String [] {
		"at",
		"results"
	};

	/**
	 * These names are dropped from links when reQueryView is true, so re-query links carry no
	 * start position.
	 */
	private static final String [] IGNORE_AT_REQUERY = new String [] {
		"at"
	};

	/**
	 * Writes the no-hits message when wouldBe < 1; otherwise fills the hits-info pattern with
	 * first, last, total and seconds. Example: startIndex 11, hitPerPage 10, wouldBe 15 and
	 * duration 2500 ms give last = min(20, 15) = 15 and 2.5 seconds.
	 */
	protected final void emitInfoHeader(Writer writer, int startIndex, int hitPerPage, long wouldBe, long duration, final ResourceBundle msgres) throws IOException {
		if (wouldBe < 1) {
			writer.write("<div class=\"info\"><b>");
			writer.write(msgres.getString("no-hits"));
			writer.write("</b></div>");
		} else {
			final MessageFormat msgfmt = new MessageFormat(msgres.getString("hits-info"), msgres.getLocale());
			String info = msgfmt.format(new Object [] {
				new Integer(startIndex),
				new Long(Math.min(startIndex - 1 + hitPerPage, wouldBe)),
				new Long(wouldBe),
				new Float(duration / 1000.0)
			});
			writer.write(info);
		}
	}

	/**
	 * Shows up to ten page entries, starting at most five pages before the current zero-based
	 * offset. Example: startIndex 61, hitPerPage 10 and wouldBe 500 give current 60 and firstShown
	 * 10. That shows pages 2 to 11, with page 7 in bold, a leading ellipsis, and a trailing one
	 * because 110 < 500.
	 */
	protected final void emitLinksToOtherPages(Writer writer, ParameterSerializer ps, HttpServletRequest request, int startIndex, int hitPerPage, long wouldBe) throws IOException {
		//compute previous pages
		int current = startIndex - 1;
		int pagesBefore = 5;

		int firstShown = current - (pagesBefore * hitPerPage);
		if (firstShown < 0) firstShown = 0;

		writer.write("<div class=\"pages\">");
		for (int mi = 0; mi < pagesBefore * 2; mi++) {
			int pageStart = firstShown + mi * hitPerPage;
			// Stops at the first page that would start past the last hit.
			if (pageStart >= wouldBe) break;
			// For example, pageStart=30 and hitPerPage=10 give (30/10)+1 = page 4.
			int page = pageStart / hitPerPage + 1;
			// Only the page whose range holds current is not linked.
			boolean link = (pageStart > current || pageStart + hitPerPage <= current);

			// A bullet separates entries; before the first entry an ellipsis appears only when
			// earlier pages are hidden.
			if (mi > 0) {
				writer.write("&nbsp;&bull;&nbsp;");
			} else if (page > 1) {
				writer.write("&nbsp;&bull;&bull;&bull;&nbsp;");
			}

			if (link) {
				// The link is relative to the last servlet path segment, and "at" is one-based.
				final String href = new StringBuffer()
						.append(lastUrlComponent(request.getServletPath())).append("?at=").append(pageStart + 1)
						.toString();
				writer.write(new StringBuffer().append("<a href=\"").append(ps.serializeReference(href, null, false)).append("\">").toString());
			} else {
				writer.write("<b>");
			}

			writer.write(new StringBuffer().append("[").append(page).append("]").toString());

			if (link) {
				writer.write("</a>");
			} else {
				writer.write("</b>");
			}
		}

		// True when hits remain beyond the last of the ten possible entries.
		if ((firstShown + hitPerPage * pagesBefore * 2 < wouldBe)) {
			writer.write("&nbsp;&bull;&bull;&bull;&nbsp;");
		}
		writer.write("</div>");
	}

	/**
	 * Location and title are escaped (escapeAttribute for the href, Normalizator.print for text),
	 * while the snippet content from getContent is written as is. Returns the parsed metadata.
	 */
	protected final HTMLMetadata emitHtmlForHit(Hit hit, Writer writer, Snippy snippy) throws IOException {
		final HTMLMetadata meta = new HTMLMetadata(hit.getMeta());

		//emit title
		writer.write("<p class=\"dt\">");
			//emit link
			writer.write(new StringBuffer().append("<a href=\"").append(escapeAttribute(meta.getLocation())).append("\">").toString());

			String title = meta.getTitle();
			// A null or whitespace-only title falls back to the location.
			if (!containsNonSpaceChars(title)) title = meta.getLocation();
			Normalizator.print(writer, title);
			writer.write("</a>");
		writer.write("</p>");

		final String summary = meta.getSummary();

		if (containsNonSpaceChars(summary)) {
			//emit description, if exists
			writer.write("<p class=\"ds\">");
			Normalizator.print(writer, summary);
			writer.write("</p>");
		}

		final String content = meta.getContent(snippy, 7);

		if (containsNonSpaceChars(content)) {
			//emit snippets, if exist
			writer.write("<p class=\"dss\">");
			writer.write(content);
			writer.write("</p>");
		}

		writer.write("<p class=\"dd\">");
		//emit location
		writer.write("<span class=\"dl\">");
			Normalizator.print(writer, meta.getLocation());
		writer.write("</span>");
		writer.write("</p>");

		return meta;
	}

	/**
	 * Compacts the char array in place, dropping each '<' through the next '>'; an unclosed '<'
	 * drops the rest. Example: "a<b>c" becomes "ac". When nothing is dropped, the same String
	 * instance is returned.
	 */
	protected final String removeMarkup(String content) {
		//we remove all kinds of markup here
		char [] chars = content.toCharArray();
		int i = 0, o = 0;
		while (i < chars.length) {
			if (chars[i] == '<') {
				for (; i < chars.length; i++) if (chars[i] == '>') break;
				if (i < chars.length) i++;
			} else {
				chars[o++] = chars[i++];
			}
		}	

		// The loop always ends with i equal to the length, so i == o means no character was
		// removed.
		if (i == o) {
			return content;
		} else {
			return new String(chars, 0, o); 
		}
	}

	/**
	 * Only space, newline, carriage return and tab count as blank; null counts as blank.
	 */
	protected final boolean containsNonSpaceChars(String text) {
		if (text == null) return false;
		final int len = text.length();
		for (int i = 0; i < len; i++) {
			switch (text.charAt(i)) {
				case ' ':
				case '\n':
				case '\r':
				case '\t':
					break;
				default:
					return true;
			}
		}
		return false;
	}

	/**
	 * Escapes the five characters that can break a quoted HTML attribute; null is returned as
	 * null.
	 */
	private static String escapeAttribute(String text) {
		if (text == null) return text;
		final StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Example: "/search/plain" gives "plain"; a path ending in '/' or with no '/' gives "".
	 */
	private final String lastUrlComponent(String path) {
		final int index = path.lastIndexOf('/');
		if (index >= 0) {
			if (index + 1 >= path.length()) return "";
			return path.substring(index + 1);
		} else {
			return "";
		}
	}

	/* (non-Javadoc)
	 * @see org.daltetix.web.contexts.ViewContext#renderQuery(java.io.Writer, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, org.daltetix.web.contexts.SearchContext, org.daltetix.web.user.UserRequestAttributes, org.daltetix.web.contexts.ParameterSerializer, java.util.ResourceBundle)
	 */
	public void renderQuery(Writer writer, HttpServletRequest request,
			HttpServletResponse response, SearchContext searchContext,
			UserRequestAttributes attributes, ParameterSerializer ps, ResourceBundle msgres) throws IOException {

		try {
			// The measured duration covers only the query execution, not the HTML output.
			long whenStarted = System.currentTimeMillis();

			// "at" is one-based; executeQuery takes the zero-based startIndex - 1.
			int startIndex = attributes.getIntParameter("at", 1);
			int hitPerPage = attributes.getIntParameter("results", 10);
			String queryExtension = searchContext.getQueryExtensionForRequest(request.getParameterMap());

			QueryResponse queryResponse = searchContext.executeQuery(startIndex - 1, hitPerPage, attributes.getQuery(), queryExtension, Executor.MODE_ALL_WORDS);
			long wouldBe = queryResponse.getWouldBe();

			long duration = System.currentTimeMillis() - whenStarted;

			emitInfoHeader(writer, startIndex, hitPerPage, wouldBe, duration, msgres);
			// Hits and page links are written only when the query matched something.
			if (wouldBe > 0) {
				Enumeration hits = queryResponse.getEnumeration();
				String[] tokens = queryResponse.queryTokens();

				//we remove markup from tokens
				for (int j = 0; j < tokens.length; j++) {
					// Each token is replaced inside the array returned by queryTokens before
					// Snippy receives it.
					tokens[j] = removeMarkup(tokens[j]);
				}
				
				//get snippy will remove markup
				Snippy snippy = new Snippy(tokens) {
					@Override
					public String snip(String value, String digest, int minlen, int toplen) {
						//...from whichever value
						return super.snip(removeMarkup(value), digest, minlen, toplen);
					} 
				};

				while (hits.hasMoreElements()) {
					Hit hit = (Hit) hits.nextElement();
					emitHtmlForHit(hit, writer, snippy);
				}

				emitLinksToOtherPages(writer, ps, request, startIndex, hitPerPage, wouldBe);
			}
		} catch (Exception ex) {
			// Any failure is logged with its stack trace, then rethrown as an IOException that
			// carries only the message text.
			log.log(Level.SEVERE, "Error processing query.", ex);
			throw new IOException(new StringBuffer().append("Error processing query: ").append(ex.toString()).toString());
		}
	}

	public String toString() {
		return new StringBuffer()
				.append("Plain View Context [id=").append(getId())
				.append(", name=").append(getName())
				.append("]")
				.toString();
	}

	/* (non-Javadoc)
	 * @see org.daltetix.web.contexts.Parameterized#shouldSerialize(java.lang.String, boolean)
	 */
	public boolean shouldSerialize(String name, boolean reQueryView) {

		// Scans backwards; i ends at -1 when the name is not one of the view parameters.
		int i;
		for (i = PLAIN_VIEW_PARAMETERS.length - 1; i >= 0; i--) {
			if (PLAIN_VIEW_PARAMETERS[i].equals(name)) break;
		}
		if (i < 0) return false; //don't reserialize unknown parameters

		
		if (reQueryView) {
			//check whether the peculiar constants for plain view are
			//not only allowed in the concrete view
			for (i = IGNORE_AT_REQUERY.length - 1; i >= 0; i--) {
				if (IGNORE_AT_REQUERY[i].equals(name)) return false;
			}
		}

		//not explicitly filtered.
		return true;
	}

    /* (non-Javadoc)
     * @see org.daltetix.web.contexts.Parameterized#preconfigure(org.daltetix.web.user.UserRequestAttributes)
     */
    public void preconfigure(UserRequestAttributes uam) {
        // Clamps "at" to 1..1000 and "results" to 5..100 and writes both back. Example: at=0
        // becomes 1, and results=500 becomes 100.
        int attribute = uam.getIntParameter("at", 1);
        if (attribute < 1) {
            attribute = 1;
        } else if (attribute > 1000) {
            attribute = 1000;
        }
        uam.setIntParameter("at", attribute);

        attribute = uam.getIntParameter("results", 10);
        if (attribute < 5) { 
            attribute = 5;
        } else if (attribute > 100) {
            attribute = 100;
        }
        uam.setIntParameter("results", attribute);
    }

}
