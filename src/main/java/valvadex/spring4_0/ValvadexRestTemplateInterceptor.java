/*
 * Traces RestTemplate calls through a Spring ClientHttpRequestInterceptor. registerInterceptor
 * adds one instance to a template's interceptor list, and from then on each request through that
 * template passes intercept. intercept builds an HttpCallSpec from the request URI, injects trace
 * headers, and brackets the actual execution with TxHttpC.startHttpCall and endHttpCall. Requests
 * on threads without a TraceContext pass straight through.
 */
package valvadex.spring4_0;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.support.InterceptingHttpAccessor;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceHttpc;
import valvadex.util.StringUtil;

/**
 * RestTemplate 인터셉터 모드 — {@link org.springframework.http.client.support.InterceptingHttpAccessor#getInterceptors}
 * 리스트에 동적으로 등록된다. HttpCall 계측을 위해 TxHttpC.startHttpCall/endHttpCall 을 직접 호출.
 */
public class ValvadexRestTemplateInterceptor implements ClientHttpRequestInterceptor {

    /**
     * Skips the add when an instance is already in the list, so repeated registration leaves a
     * single interceptor. An argument that is not an InterceptingHttpAccessor fails the cast, and
     * the failure is only logged.
     */
    public static void registerInterceptor(Object restTemplate) {
        try {
            InterceptingHttpAccessor accessor = (InterceptingHttpAccessor) restTemplate;
            List<ClientHttpRequestInterceptor> interceptors = accessor.getInterceptors();
            for (int i = 0; i < interceptors.size(); i++) {
                if (interceptors.get(i) instanceof ValvadexRestTemplateInterceptor) {
                    return; // 이미 등록됨
                }
            }
            interceptors.add(new ValvadexRestTemplateInterceptor());
        } catch (Throwable t) {
            Logger.println("RestTemplate", 10, "registerInterceptor", t);
        }
    }

    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
        TraceContext ctx = TraceContextManager.getLocalContext();
        if (ctx == null) {
            return execution.execute(request, body);
        }

        HttpCallSpec spec = new HttpCallSpec();
        spec.driver = "RestTemplate";
        URI uri = request.getURI();
        // getPort is -1 when there is no explicit port, which is replaced below by 443 for https
        // and 80 otherwise. The raw query is appended only when query tracing is enabled, giving
        // e.g. "/a?x=1".
        if (uri != null) {
            spec.host = uri.getHost();
            spec.port = uri.getPort();
            spec.url = uri.getPath();
            if (StringUtil.isEmpty(spec.url)) spec.url = "/";
            if (WeaveConf.trace_resttemplate_query_string_enabled) {
                String query = uri.getRawQuery();
                if (query != null && query.length() > 0) {
                    spec.url = spec.url + "?" + query;
                }
            }
            if (spec.port <= 0) {
                if ("https".equals(uri.getScheme())) spec.port = 443;
                else spec.port = 80;
            }
        }

        // A failure while adding headers is swallowed, and the call is still timed and executed.
        try {
            if (ConfMTrace.mtrace_enabled) {
                TraceHttpc.setRatedMtraceKey(ctx);
                request.getHeaders().add(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
                if (ConfMTrace.stat_mtrace_enabled) {
                    request.getHeaders().add(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
                }

                // The step id is drawn whenever mtrace is on, even without an mtid, so the
                // traceparent header and spec.stepId still carry it. With mtrace off it is not set
                // here.
                spec.stepId = TraceContext.getNextCallerStepId();

                if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
                    request.getHeaders().add(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(spec.stepId));
                }

                if (ConfMTrace.mtrace_traceparent_enabled) {
                    String trasferMTID_TRACEPARENT = ctx.trasferMTID_TRACEPARENT(spec.stepId);
                    if (trasferMTID_TRACEPARENT != null) {
                        request.getHeaders().add(ConfMTrace._trace_mtrace_traceparent_key, trasferMTID_TRACEPARENT);
                    }
                }
            }
        } catch (Throwable t) {
            // mtrace 헤더 주입 실패는 무시
        }

        // Started after the headers are added, so the timed span covers only the execution.
        HttpcContext hctx = TxHttpC.startHttpCall(spec);
        ClientHttpResponse response = null;
        int status = 0;
        String reason = null;
        Throwable thr = null;
        try {
            response = execution.execute(request, body);
            try {
                status = response.getStatusCode().value();
                // Status is captured on a best-effort basis. reason is kept only for non-200
                // codes.
                reason = status == 200 ? null : response.getStatusText();
            } catch (Throwable ignored) {
            }
            return response;
        } catch (IOException e) {
            // IOException and RuntimeException are recorded as the failure and rethrown; an Error
            // propagates with thr still null.
            thr = e;
            throw e;
        } catch (RuntimeException e) {
            thr = e;
            throw e;
        } finally {
            try {
                // Runs in every case, even when status reading failed and status is still 0.
                // Failures here are swallowed so they never mask the response or the exception.
                TxHttpC.endHttpCall(hctx, status, reason, thr);
            } catch (Throwable ignored) {
            }
        }
    }
}
