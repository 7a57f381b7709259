/*
 * Holds a group name and its string parameters; both stay null until they are set.
 */
package app.service.model;

import java.util.Map;

public class ServiceGroup {

    private Map<String, String> params;
    private String name;

    public Map<String, String> getParams() {
        return params;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public String getName() {
        return name;
    }

}
