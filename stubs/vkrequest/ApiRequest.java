// Stand-in for the VK SDK wrapper: a VK API method call with its parameters.
package vkrequest;

import java.util.LinkedHashMap;
import java.util.Map;

public class ApiRequest<T> {

    private final String method;
    private final Map<String, String> params = new LinkedHashMap<>();

    /**
     * The version is ignored here, while VK API calls send it as the v parameter.
     */
    public ApiRequest(String method, String version) {
        this.method = method;
    }

    // a null value leaves the parameter out
    public ApiRequest<T> addInt(String name, Integer value) {
        return addValue(name, value);
    }

    public ApiRequest<T> addString(String name, String value) {
        return addValue(name, value);
    }

    public ApiRequest<T> addValue(String name, Object value) {
        if (value != null) {
            params.put(name, String.valueOf(value));
        }
        return this;
    }

    public String getMethod() {
        return method;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
