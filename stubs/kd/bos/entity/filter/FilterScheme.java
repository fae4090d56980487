// Stand-in for the platform API (kd.bos): a saved filter scheme; its rows Java-serialised in Base64.
package kd.bos.entity.filter;

public class FilterScheme {
    private final String scheme;

    public FilterScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getScheme() {
        return scheme;
    }
}
