/*
 * Tests the woven RestTemplate in callback and interceptor mode, and RequestReact, against one
 * server from AgentExample that is started before all tests and disposed after them. traced() sets
 * the interceptor switch, binds a fresh TraceContext around the given calls, clears it even if an
 * assertion inside fails, and returns the context. Tests then read the recorded HttpcContexts by
 * index through call(). Because the ConfMTrace and WeaveConf switches are statics, each test sets
 * the ones it depends on before calling.
 */
package valvadex.spring4_0;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;
import java.net.URLConnection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.http.client.support.InterceptingHttpAccessor;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestOperations;

import reactor.netty.DisposableServer;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.example.AgentExample;

/**
 * Callback and interceptor mode of the woven Spring RestTemplate, and RequestReact, against a
 * Reactor Netty server on 127.0.0.1.
 */
class HttpTraceTest {
    static DisposableServer server;
    static String base;

    @BeforeAll
    static void start() {
        ConfMTrace.mtrace_enabled = ConfMTrace.mtrace_traceparent_enabled = true;
        ConfMTrace.mtrace_rate = 100;
        server = AgentExample.startServer();
        base = "http://127.0.0.1:" + server.port();
    }

    @AfterAll
    static void stop() {
        server.disposeNow();
    }

    /**
     * Executable is used so the calls may throw checked exceptions. The switch is set before the
     * context is bound, so the first call already uses the chosen mode.
     */
    static TraceContext traced(boolean interceptorMode, Executable calls) throws Throwable {
        WeaveConf.trace_resttemplate_interceptor_enabled = interceptorMode;
        TraceContext ctx = new TraceContext("/test");
        TraceContextManager.setLocalContext(ctx);
        try {
            calls.execute();
        } finally {
            TraceContextManager.setLocalContext(null);
        }
        return ctx;
    }

    /**
     * The index is the order in which calls were recorded, which is when each one ended.
     */
    static HttpcContext call(TraceContext ctx, int i) {
        return (HttpcContext) ctx.profile.get(i);
    }

    @Test
    void callbackModeRecordsTheCallAndSendsTraceHeaders() throws Throwable {
        RestOperations rest = AgentExample.newRestTemplate();
        // A one-element array so the lambda can hand back the response body.
        String[] body = new String[1];
        TraceContext ctx = traced(false, () -> {
            body[0] = rest.getForObject(base + "/items/{id}", String.class, "7");
            // The 404 still leaves an entry, index 1, whose error is the thrown NotFound.
            assertThrows(HttpClientErrorException.NotFound.class, () -> rest.getForObject(base + "/missing", String.class));
        });

        HttpcContext ok = call(ctx, 0);
        assertEquals("127.0.0.1", ok.spec.host);
        assertEquals(server.port(), ok.spec.port);
        // Callback mode records the unexpanded template, with the variable value kept separately
        // as the parameter.
        assertEquals("/items/{id}", ok.spec.url);
        assertEquals("7", ok.spec.parameter);
        assertEquals(200, ok.status);
        assertTrue(body[0].contains("uri /items/7\n"), body[0]);
        assertTrue(body[0].contains("header valvadex-poid: " + TraceContext.transferPOID() + "\n"), body[0]);
        // The traceparent is rebuilt from ctx's mtid and the recorded stepId. For example, mtid
        // 255 and stepId 161 give "00-000000000000000000000000000000ff-00000000000000a1-01".
        assertTrue(body[0].contains("header traceparent: " + ctx.trasferMTID_TRACEPARENT(ok.spec.stepId) + "\n"), body[0]);
        assertInstanceOf(HttpClientErrorException.NotFound.class, call(ctx, 1).error);
    }

    @Test
    void interceptorModeRegistersOnceAndRecordsStatus() throws Throwable {
        RestOperations rest = AgentExample.newRestTemplate();
        TraceContext ctx = traced(true, () -> {
            // Flipped between calls within the same context, so the first entry's url is "/search"
            // and the second's is "/search?q=a".
            WeaveConf.trace_resttemplate_query_string_enabled = false;
            rest.getForObject(base + "/search?q=a", String.class);
            WeaveConf.trace_resttemplate_query_string_enabled = true;
            rest.getForObject(base + "/search?q=a", String.class);
            assertThrows(HttpClientErrorException.NotFound.class, () -> rest.getForObject(base + "/missing", String.class));
        });
        // Three calls, one interceptor: the template registers it only once.
        assertEquals(1, ((InterceptingHttpAccessor) rest).getInterceptors().size());
        assertEquals("/search", call(ctx, 0).spec.url);
        assertEquals("/search?q=a", call(ctx, 1).spec.url);
        assertEquals(404, call(ctx, 2).status);
        // The reason is the HTTP reason phrase of the 404.
        assertEquals("Not Found", call(ctx, 2).reason);
        assertEquals(3, ctx.profile.size());

        // Outside any TraceContext the call goes out untouched.
        String body = rest.getForObject(base + "/items/1", String.class);
        assertFalse(body.contains("valvadex-poid"), body);
    }

    /**
     * Uses a plain URLConnection, not RestTemplate, so no trace headers are added. The
     * Content-Type header gives the server's "header" and "content-type" lines a value.
     */
    static String get(String url) throws Exception {
        URLConnection c = new URL(url).openConnection();
        c.setRequestProperty("Content-Type", "text/plain");
        return new String(c.getInputStream().readAllBytes());
    }

    @Test
    void requestReactReadsTheServerRequest() throws Exception {
        String body = get(base + "/api/x?a=1&b=two");
        // "url /api/x" shows that getRequestURL here yields only the path, and "query a=1&b=two"
        // shows the raw query string is kept.
        for (String line : new String[] { "method GET", "uri /api/x", "url /api/x", "query a=1&b=two", "param a=1",
                "param b=two", "header Content-Type: text/plain", "content-type text/plain", "remote 127.0.0.1" })
            assertTrue(body.contains(line + "\n"), line + " in " + body);

        // A name without a value and a trailing '&' leave the other values alone.
        String loose = get(base + "/api/x?flag&a=1&b=two&");
        assertTrue(loose.contains("param a=1\n") && loose.contains("param b=two\n"), loose);

        String plain = get(base + "/api/x");
        // With no query, getQueryString is null and no parameter names are listed.
        assertTrue(plain.contains("query null\n"), plain);
        assertFalse(plain.contains("param "), plain);
    }
}
