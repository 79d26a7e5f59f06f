package org.daltetix.web.user;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections.SequencedHashMap;
import org.daltetix.web.contexts.ParameterContainer;
import org.daltetix.web.contexts.Parameterized;

public class UserRequestAttributes implements Serializable, ParameterContainer, Parameterized {

	private final static String[] QUERY_PARAMETERS = { "q", "s_ctx", "v_ctx", "l" };
	private final static String[] IGNORE_AT_REQUERY = { "q", "s_ctx", "v_ctx" };

    private transient SequencedHashMap languages;
    private Locale locale;
    private HashMap parametersMap;
    
    public UserRequestAttributes() {
        super();
        parametersMap = new HashMap();
        }

	public void preconfigure(UserRequestAttributes ura) {
    	}

    public void setIntParameter(String parameter, int value) {
    	parametersMap.put(parameter, Integer.toString(value));
    	}

    public void setLang(String lang) {
        // An unknown language, a null argument, or languages not yet set leaves the current locale
        // and "l" unchanged.
        if (lang == null || languages == null) return;
        
        Object value;
        if ((value = languages.get(lang)) != null) {
            setParameter("l", lang);
            this.locale = (Locale) value;
        	}
    	}
    
    public void setLanguages(SequencedHashMap languages) {
        this.languages = languages;
    	}
    
    public void setParameter(String parameter, String value) {
    	parametersMap.put(parameter, value);
    	}

    public void setQuery(String query) {
    	// Stores "" for a null query, so the later lookup does not fall back to null.
    	setParameter("q", query == null ? "" : query);
    	}

    public void setSearchContext(String ctx) {
        setParameter("s_ctx", ctx);
    	}

    public void setViewContext(String ctx) {
        setParameter("v_ctx", ctx);
    	}

    public int getIntParameter(String parameter, int defaultValue) {
    	Object value = parametersMap.get(parameter);
    	if (value == null) {
    		return defaultValue;
    		}
    	try {
    		// A missing or non-numeric value returns the default.
    		return Integer.parseInt((String) value);
    		}
    	catch (NumberFormatException nfe) {
    		return defaultValue;
    		}
    	}

    public Locale getLocale() {
        if (locale != null) return locale;

        if (languages != null) {
            // The SequencedHashMap is read by position here, so the first key inserted into
            // languages serves as the default language, and its Locale is looked up on the next
            // line.
            Object value = languages.get(0);
            return (Locale) languages.get(value);
        	}

        // Reached only when no language was ever chosen and no languages map is set.
        throw new RuntimeException("No default language?");
    	}

    public String getParameter(String parameter, String defaultValue) {
    	Object o = parametersMap.get(parameter);
    	if (o == null) {
    		return defaultValue;
    		}
    	return (String) o;
    	}

    public Map getParameters() {
    	// Returns the live map, so changes to it change these parameters.
    	return parametersMap;
    	}

    public String getQuery() {
    	return getParameter("q", "");
    	}
    
    public String getSearchContext() {
        return getParameter("s_ctx", null);
    	}

    public String getViewContext() {
        return getParameter("v_ctx", null);
    	}

    /**
     * Selects the known language that best matches the given locale, dropping
     * trailing "_" separated parts of the locale name until a match is found.
     *
     *@param  loc the locale to match
     */
    public void matchLangToLocale(Locale loc) {
        if (languages == null) return;
        
        // Keys are matched lowercased, then trailing "_" parts are dropped one at a time, e.g.
        // "en_US" tries "en_us" and then "en". The matched key is stored as "l".
        String locString = loc.toString().toLowerCase();
        Object value;
        do {
            if ((value = languages.get(locString)) != null) {
                locale = (Locale) value;
                setParameter("l", locString);
                return;
            	}
            int cut = locString.lastIndexOf('_');
            // When no level matches, the locale and "l" stay as they were.
            if (cut < 0) return;

            locString = locString.substring(0, cut);
        	} while (true);
    	}

    /**
     * Determines whether a given parameter should be serialized as part of the
     * page URL. Since there are a number of parameters we are not interested in
     * (e.g. &commit=SYHND) this method enables excluding given parameters on
     * per-request basis.
     *
     * @param  parameter the name of parameter
     * @param  is_requery determines whether the caller is interested in fully functional requery link
     * @return           the decision whether to serialize this parameter
     */
    public boolean shouldSerialize(String parameter, boolean is_requery) {
        // Only the four QUERY_PARAMETERS are ever written. For a requery link, only "l" is kept.
        for (int i = QUERY_PARAMETERS.length -1; i >= 0; i--) {
            if (QUERY_PARAMETERS[i].equals(parameter)) {
            	if (is_requery) {
            		for (int j = IGNORE_AT_REQUERY.length -1; j >= 0; j--) {
            			if (IGNORE_AT_REQUERY[j].equals(parameter)) {
            				return false;
            				}
            			}
            		}
            	return true;
            	}
            }
        return false;
        }

}
