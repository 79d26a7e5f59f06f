package org.daltetix.web.contexts;

import java.util.Map;

/**Holds the parameters of a request.
 */
public interface ParameterContainer {
    /**
     * @return the parameters: names mapped to String values.
     */
    public Map getParameters();
}
