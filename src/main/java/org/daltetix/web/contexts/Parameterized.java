package org.daltetix.web.contexts;

import org.daltetix.web.user.UserRequestAttributes;

/**Takes part in the parameters of a request: decides which of them links
 * carry and may adjust them before a query is rendered.
 */
public interface Parameterized {
    /**Determines whether a parameter is carried into a link.
     * 
     * @param name the name of the parameter.
     * @param reQuery true for a link that starts a new query (the search form),
     *  false for a link to another page of the same query.
     * @return the decision whether to serialize this parameter.
     */
    public boolean shouldSerialize(String name, boolean reQuery);

    /**Adjusts the parameters of a request before its query is rendered.
     * 
     * @param attributes the attributes of the request.
     */
    public void preconfigure(UserRequestAttributes attributes);
}
