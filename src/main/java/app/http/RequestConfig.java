package app.http;

import java.util.LinkedHashMap;

/**
 * Request headers in insertion order; the "charset" entry also selects the body encoding.
 */
public class RequestConfig {
    private final LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();

    public void setContentType(String contentType) {
        values.put("Content-Type", contentType);
    }

    public void setCharset(String charset) {
        values.put("charset", charset);
    }

    public String[] getNames() {
        return values.keySet().toArray(new String[0]);
    }

    public int getCount() {
        return values.size();
    }

    public String getValue(String name) {
        return values.get(name);
    }
}
