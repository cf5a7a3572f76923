/*
 * Builds a woven RestTemplate and a local Reactor Netty server, then makes three GET calls in each
 * of two RestTemplate modes while a TraceContext is bound to the thread. It prints each response
 * and then the HttpcContext entries those calls left in the context's profile. The server wraps
 * each request in RequestReact and echoes what it reads, so the printed bodies show which trace
 * headers arrived. The Kafka part then has KafkaProfile write trace headers into a ProducerRecord
 * under a producer context and read them back into a separate consumer context. The ConfMTrace and
 * WeaveConf switches are shared statics, so they are set before the calls that read them.
 */
package valvadex.example;

import java.util.Enumeration;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;
import org.springframework.http.client.support.InterceptingHttpAccessor;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestOperations;

import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;
import valvadex.agent.api.trace.Request;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.weaving.Weaver;
import valvadex.http.reactor.RequestReact;
import valvadex.lang.step.MessageStep;
import valvadex.spring4_0.KafkaProfile;
import valvadex.spring4_0.WeaveConf;

/**
 * Plays the agent's part: turns tracing on, weaves RestTemplate, serves requests through
 * RequestReact and calls that server inside a TraceContext; then produces and consumes a
 * record's Kafka headers.
 */
public class AgentExample {

    public static void main(String[] args) throws Exception {
        ConfMTrace.mtrace_enabled = ConfMTrace.stat_mtrace_enabled = true;
        ConfMTrace.mtid_mtrace_enabled = ConfMTrace.mtrace_traceparent_enabled = true;
        // With a rate of 100, the check floorMod(key, 100) < 100 in setRatedMtraceKey always
        // holds, so every context that reaches it is given an mtid instead of being sampled.
        ConfMTrace.mtrace_rate = 100;
        RestOperations rest = newRestTemplate();
        DisposableServer server = startServer();
        // The server binds port 0, so the OS picks a free port and server.port() reports it.
        String base = "http://127.0.0.1:" + server.port();

        // Bound before any call because TxHttpC.startHttpCall returns null without a thread
        // context, and then nothing is recorded.
        TraceContext ctx = new TraceContext("/example");
        TraceContextManager.setLocalContext(ctx);
        try {
            // Runs callback mode (false) first, then interceptor mode (true). HttpTraceTest shows
            // the query-string switch takes effect on the very next call, so flipping these
            // between calls is enough.
            for (boolean interceptorMode : new boolean[] { false, true }) {
                WeaveConf.trace_resttemplate_interceptor_enabled = interceptorMode;
                WeaveConf.trace_resttemplate_query_string_enabled = interceptorMode;
                System.out.println("== " + (interceptorMode ? "interceptor" : "callback") + " mode");
                // The "{id}" template is filled with "7". In callback mode the recorded url keeps
                // "/items/{id}" and the parameter is "7", while the server sees "/items/7".
                call(rest, base + "/items/{id}", "7");
                // With the query-string switch on (interceptor mode here), the recorded url is
                // "/search?q=spring&page=2"; with it off, it is just "/search".
                call(rest, base + "/search?q=spring&page=2");
                // The server answers 404, so RestTemplate throws. call() catches it, and the entry
                // is still recorded with its status and error.
                call(rest, base + "/missing");
            }
        } finally {
            // Cleared in finally so that later work on this thread, including kafka(), is never
            // recorded into ctx; a null argument removes the ThreadLocal.
            TraceContextManager.setLocalContext(null);
        }

        System.out.println("== recorded calls (mtid " + ctx.mtid + ")");
        // Every entry is cast to HttpcContext because only HTTP calls were made while ctx was
        // bound.
        for (Object step : ctx.profile) {
            HttpcContext c = (HttpcContext) step;
            System.out.println(c.spec.driver + " " + c.spec.host + ":" + c.spec.port + c.spec.url + " parameter="
                    + c.spec.parameter + " stepId=" + c.spec.stepId + " status=" + c.status + " reason=" + c.reason
                    + " error=" + c.error);
        }
        // HttpTraceTest expects exactly one interceptor even after several interceptor-mode calls,
        // so the interceptor is registered once per template, not once per call.
        System.out.println("interceptors: " + ((InterceptingHttpAccessor) rest).getInterceptors().size());
        // disposeNow blocks until the server has shut down.
        server.disposeNow();
        kafka();
    }

    /** What the agent does when a record is produced, then when it is consumed. */
    static void kafka() {
        ProducerRecord<String, String> record = new ProducerRecord<String, String>("orders", "7", "order 7");
        Headers headers = record.headers();
        // Bound only around sendKafkaHeader, which reads the thread's context. It returns the step
        // id it sent, or 0 when the context has no mtid.
        TraceContext producer = new TraceContext("/orders/send");
        TraceContextManager.setLocalContext(producer);
        long stepId;
        try {
            stepId = KafkaProfile.sendKafkaHeader(headers);
        } finally {
            TraceContextManager.setLocalContext(null);
        }
        System.out.println("== kafka produce (mtid " + producer.mtid + "), stepId=" + stepId);
        // Header values are raw bytes; new String decodes them with the platform charset.
        for (Header h : headers)
            System.out.println(h.key() + ": " + new String(h.value()));

        // Added after the produce step, so it shows up in the consumer's header step alongside the
        // trace headers.
        headers.add("order-source", "example".getBytes());
        // Set as a JVM property rather than a field, because it is looked up when recvKafkaHeader
        // runs. It turns on the header step that profile.get(0) reads below.
        System.setProperty("trace_kafka_header_enabled", "true");
        TraceContext consumer = new TraceContext("/orders/consume");
        // The consumer context is passed in directly, not bound to the thread.
        KafkaProfile.recvKafkaHeader(consumer, "orders", headers);
        // The desc text already ends each header with "\n", so print is used instead of println.
        System.out.print("== kafka consume, header step:\n" + ((MessageStep) consumer.profile.get(0)).desc);
        // These should match the producer: mtid equals producer.mtid, the caller stepId equals the
        // stepId returned by sendKafkaHeader, and the caller POID equals transferPOID().
        System.out.println("mtid " + consumer.mtid + ", caller stepId " + consumer.mcaller_stepId + ", caller POID "
                + consumer.mcaller_poid);
    }

    /** A new Spring RestTemplate, woven with the module's template. */
    public static RestOperations newRestTemplate() throws Exception {
        // Weaver caches the woven class, so repeated calls define it only once; each call still
        // builds a new instance through the no-argument constructor.
        return (RestOperations) Weaver.weave("org.springframework.web.client.RestTemplate").getConstructor().newInstance();
    }

    /** Answers each request with what RequestReact reads of it; /missing answers 404. */
    public static DisposableServer startServer() {
        // bindNow blocks until the port is bound, so server.port() is valid as soon as this
        // returns.
        return HttpServer.create().host("127.0.0.1").port(0).handle((req, res) -> {
            Request r = new RequestReact(req);
            // getRequestURI is the path without the query; "/api/x?a=1" gives "/api/x".
            if (r.getRequestURI().equals("/missing"))
                return res.status(404).send();
            return res.sendString(Mono.just(describe(r)));
        }).bindNow();
    }

    /**
     * Writes one "name value" line per fact, each ending in "\n", so tests can match a whole line
     * with contains(line + "\n"). A null value prints as "null"; for example, a request with no
     * query gives "query null".
     */
    static String describe(Request r) {
        StringBuilder sb = new StringBuilder();
        sb.append("method ").append(r.getMethod()).append("\nuri ").append(r.getRequestURI());
        sb.append("\nurl ").append(r.getRequestURL()).append("\nquery ").append(r.getQueryString());
        // Raw Enumeration from the Request interface, so each element is cast to String.
        for (Enumeration e = r.getParameterNames(); e.hasMoreElements();) {
            String k = (String) e.nextElement();
            sb.append("\nparam ").append(k).append('=').append(r.getParameter(k));
        }
        for (Enumeration e = r.getHeaderNames(); e.hasMoreElements();) {
            String k = (String) e.nextElement();
            sb.append("\nheader ").append(k).append(": ").append(r.getHeader(k));
        }
        sb.append("\ncontent-type ").append(r.getContentType()).append("\nremote ").append(r.getRemoteAddr());
        // The final '\n' makes the last line end like all the others.
        return sb.append('\n').toString();
    }

    /**
     * vars fill the URI template variables in order. Only RestClientException is caught, which is
     * what a 404 raises, so the mode loop carries on to the next call.
     */
    static void call(RestOperations rest, String url, Object... vars) {
        try {
            System.out.println("GET " + url + " ->\n" + rest.getForObject(url, String.class, vars));
        } catch (RestClientException e) {
            System.out.println("GET " + url + " -> error: " + e.getMessage());
        }
    }
}
