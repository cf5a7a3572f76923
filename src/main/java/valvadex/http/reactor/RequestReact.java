/*
 * Adapts a reactor-netty HttpServerRequest to the agent's Request interface so server-side tracing
 * can read the method, path, headers, query parameters and remote address. The query string is
 * split off the URI and parsed once in the constructor into paramMap, which the parameter getters
 * then read. Headers are read live from the wrapped request. Attributes and character encoding are
 * not supported, and their methods do nothing.
 */
package valvadex.http.reactor;

import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import reactor.netty.http.server.HttpServerRequest;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.Request;
import valvadex.agent.api.util.EmptyEnumeration;
import valvadex.agent.api.util.IteratorEnumeration;

public class RequestReact implements Request {
    HttpServerRequest req;
    String queryString;

    Map<String, String> paramMap;

    public RequestReact(HttpServerRequest req) {
        this.req = req;
        String uri = this.req.uri();
        // indexOf returns -1 when there is no '?'. A URI that starts with '?' (index 0) also gets
        // no query string.
        int queryIndex = uri.indexOf("?");
        queryString = null;
        if (queryIndex > 0) {
            queryString = uri.substring(queryIndex + 1);
        }

        try {
            if (queryString != null && (paramMap == null || paramMap.size() == 0)) {
                Map<String, String> parsed = new HashMap<String, String>();

                char[] chars = queryString.toCharArray();

                StringBuilder sb = new StringBuilder();

                boolean isKey = true;
                String key = null;
                String val = null;

                // Both '&' and '=' end a token and flip between key and value, so "a=1&b=2" yields
                // {a=1, b=2}. A name without a value is dropped. A repeated key keeps its last value.
                for (int i = 0; i < chars.length; i++) {
                    switch (chars[i]) {
                        case '&':
                        case '=': {
                            if (isKey) {
                                key = sb.toString();
                                sb = new StringBuilder();
                                // A '&' right after a key ends a name that had no value. isKey
                                // stays true and the key is overwritten by the next token, so in
                                // "a&b=2" only b=2 is stored.
                                if (chars[i] == '&') break;
                            } else {
                                val = sb.toString();
                                sb = new StringBuilder();
                                parsed.put(key, val);
                            }
                            isKey = !isKey;
                            break;
                        }
                        default: {
                            sb.append(chars[i]);
                        }
                    }
                }

                // The trailing token is the value of the last key, if a '=' opened it.
                if (!isKey) {
                    val = sb.toString();

                    if (key != null && val != null) {
                        parsed.put(key, val);
                    }
                }

                paramMap = parsed;
            }
        } catch (Throwable t) {
            // Only the first ten parse failures are logged. paramMap stays null afterwards, so the
            // parameter getters act as if there were no query.
            if (parseErrorCount-- > 0) Logger.println("Spring Boot 4", "queryString parsing error", t);
        }
    }

    static int parseErrorCount = 10;

    public Enumeration getHeaderNames() {
        Set<String> names = req.requestHeaders().names();
        return new IteratorEnumeration(names.iterator());
    }

    public Enumeration getParameterNames() {
        if (paramMap == null)
            return new EmptyEnumeration();
        else
            return new IteratorEnumeration(paramMap.keySet().iterator());
    }

    public String getHeader(String key) {
        return req.requestHeaders().get(key);
    }

    public String getParameter(String key) {
        if (paramMap != null)
            return paramMap.get(key);
        else
            return null;
    }

    public String getRequestURI() {
        try {
            // If path() throws, safePath rebuilds the path from the raw URI.
            return "/" + req.path();
        } catch (Throwable t) {
            return safePath();
        }
    }

    public StringBuffer getRequestURL() {
        try {
            return new StringBuffer("/" + req.path());
        } catch (Throwable t) {
            return new StringBuffer(safePath());
        }
    }

    /**
     * Strips the query and guarantees a leading slash: "api/x?y=1" gives "/api/x", while null, ""
     * or "?q" give "/".
     */
    private String safePath() {
        String u = req.uri();
        if (u == null) return "/";
        int q = u.indexOf('?');
        if (q >= 0) u = u.substring(0, q);
        if (u.isEmpty()) return "/";
        return u.charAt(0) == '/' ? u : "/" + u;
    }

    public String getMethod() {
        return req.method().name();
    }

    public String getQueryString() {
        return queryString;
    }

    public String getContentType() {
        return getHeader("Content-Type");
    }

    public String getRemoteAddr() {
        InetSocketAddress addr = req.remoteAddress();
        return addr == null ? "0.0.0.0" : addr.getAddress().getHostAddress();
    }

    public void setCharacterEncoding(String enc) {
        // noop
    }

    public boolean isSupportAttr() {
        return false;
    }

    public Object getAttribute(String key) {
        return null;
    }

    public void setAttribute(String key, Object value) {
        // noop
    }
}
