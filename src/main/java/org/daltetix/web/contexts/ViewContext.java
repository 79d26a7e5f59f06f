package org.daltetix.web.contexts;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.daltetix.web.user.UserRequestAttributes;

/**
 * Base for result views. The id stays fixed once set, while the name may be overridden.
 */
public abstract class ViewContext implements Serializable {
    private String id;
    private String name;

    public final void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public final String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**Initializes the view context after deserialization. Since this action
     * takes place after all objects in the current configuration are deserialized,
     * object injection is also possible.
     * 
     * @throws Exception on any configuration failure.
     */
    public void init() throws Exception { }

    /**
     * Writes the results of the request's query to writer. All failures are reported as
     * IOException.
     */
    public abstract void renderQuery(Writer writer, HttpServletRequest request,
            HttpServletResponse response, SearchContext searchContext,
            UserRequestAttributes attributes, ParameterSerializer ps, ResourceBundle msgres)
            throws IOException;
}
