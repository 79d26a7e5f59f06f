package org.daltetix.web.contexts.factories;

import org.daltetix.dir.Tanker;
import org.daltetix.dir.TankerImpl;
import org.w3c.dom.Element;

/**Makes the tankers that the configuration names.
 */
public class TankerFactory {

    /**Makes the tanker of a &lt;tanker location="..."/&gt; element.
     * 
     * @param resolver resolves the location.
     * @param tankerElement the tanker element.
     * @return the tanker, read from its index file.
     * @throws Exception naming the index file, when it is missing or unreadable.
     */
    public static Tanker getInstance(ConfigurationElementLocationResolver resolver, Element tankerElement) throws Exception {
        return new TankerImpl(resolver.resolve(tankerElement.getAttribute("location")));
    }
}
