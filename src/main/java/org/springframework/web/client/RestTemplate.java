/*
 * Times outgoing RestTemplate calls as traced HTTP calls in one of two modes, chosen by
 * WeaveConf.trace_resttemplate_interceptor_enabled. In interceptor mode it only registers
 * ValvadexRestTemplateInterceptor on this instance once and leaves the work to it. Otherwise, when
 * the thread has a TraceContext, it builds an HttpCallSpec from the URL and swaps in wrapper
 * callbacks. The request wrapper adds trace headers via $$transfer and starts the call, and the
 * response wrapper records the status. The finally block then ends the call with what the wrappers
 * left in the shared holders.
 */
package org.springframework.web.client;

import java.io.IOException;
import java.net.URL;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.lang.Nullable;

import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceHttpc;
import valvadex.lang.ref.INT;
import valvadex.lang.ref.OBJECT;
import valvadex.spring4_0.WeaveConf;
import valvadex.spring4_0.ValvadexRestTemplateInterceptor;
import valvadex.util.StringUtil;

@Weaving
public class RestTemplate {

    private volatile boolean valvadex_interceptor_added = false;

	@Nullable
	public <T> T execute(String url, HttpMethod method, @Nullable RequestCallback requestCallback,
			@Nullable ResponseExtractor<T> responseExtractor, Object... uriVariables) throws RestClientException {

        // Holders let the anonymous wrappers hand values to the finally block. hctxRef.value stays
        // null when no request callback ran, for example when there is no local TraceContext.
        final OBJECT<HttpcContext> hctxRef = new OBJECT<>();
        RestClientException thr = null;
        final INT status = new INT();
        final OBJECT<String> reason = new OBJECT<>();

        // Read once so the finally block follows the same mode as the try block.
        boolean interceptorMode = WeaveConf.trace_resttemplate_interceptor_enabled;
        try {
            if (interceptorMode) {
                if (!valvadex_interceptor_added) {
                    ValvadexRestTemplateInterceptor.registerInterceptor(this);
                    valvadex_interceptor_added = true;
                }
            } else {
                final TraceContext ctx = TraceContextManager.getLocalContext();
                if (ctx != null) {

                    final HttpCallSpec spec = new HttpCallSpec();
                    spec.driver = "RestTemplate";
                    try {
                        // Only the path is kept, not the query. A relative url such as "/x" throws
                        // here, which leaves url and host blank instead of failing the request.
                        URL urlObj = new URL(url);
                        spec.url = urlObj.getPath();
                        if (StringUtil.isEmpty(spec.url))
                            spec.url = "/";
                        spec.host = urlObj.getHost();
                        spec.port = urlObj.getPort();
                        // getPort is -1 when there is no explicit port, so https gets 443 and
                        // anything else gets 80.
                        if (spec.port <= 0) {
                            if ("https".equals(urlObj.getProtocol()))
                                spec.port = 443;
                            else
                                spec.port = 80;
                        }

                    } catch (Exception e) {
                        spec.url = "";
                        spec.host = "";
                    }
                    // The variables become one comma-joined string: {42, "abc"} gives "42,abc".
                    if (uriVariables != null && uriVariables.length > 0) {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < uriVariables.length; i++) {

                            if (i > 0)
                                sb.append(",");
                            sb.append(uriVariables[i]);
                        }
                        spec.parameter = sb.toString();
                    }

                    final RequestCallback requestCallbackOrg = requestCallback;
                    // Header injection and the call start happen before the caller's callback
                    // runs, so that callback already sees the trace headers.
                    requestCallback = new RequestCallback() {
                        public void doWithRequest(ClientHttpRequest request) throws IOException {
                            spec.stepId = $$transfer(request.getHeaders(), ctx);
                            hctxRef.value = TxHttpC.startHttpCall(spec);
                            if (requestCallbackOrg != null)
                                requestCallbackOrg.doWithRequest(request);
                        }
                    };

                    final ResponseExtractor<T> responseExtractorOrg = responseExtractor;
                    responseExtractor = new ResponseExtractor<T>() {

                        public T extractData(ClientHttpResponse response) throws IOException {
                            try {
                                status.value = response.getStatusCode().value();
                                // Any failure here leaves status 0 and reason null without
                                // blocking extraction. A 204 still keeps its status text.
                                reason.value = status.value == 200 ? null : response.getStatusText();
                            } catch (Throwable e) {
                            }

                            return responseExtractorOrg == null ? null : responseExtractorOrg.extractData(response);
                        }
                    };

                }
            }
            return OriginMethod.callRestClientException();
        } catch (RestClientException e) {
            // Only RestClientException is recorded; other exceptions leave thr null.
            thr = e;
            throw e;
        } finally {
            if (!interceptorMode) {
                try {
                    // Errors from ending the call are swallowed so they never replace the
                    // request's result or exception.
                    TxHttpC.endHttpCall(hctxRef.value, status.value, reason.value, thr);
                } catch (Throwable ignored) {
                }
            }
        }
	}

    /**
     * Returns the caller step id sent in the headers, or 0 when mtrace is off or anything throws.
     * A new id is drawn on each call. The caller header needs a non-zero ctx.mtid, and the
     * traceparent header is added only when the context yields one.
     */
    static long $$transfer(HttpHeaders headers, TraceContext ctx) {
        try {
            if(!ConfMTrace.mtrace_enabled){
                return 0;
            }
            TraceHttpc.setRatedMtraceKey(ctx);

            headers.add(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
            if (ConfMTrace.stat_mtrace_enabled) {
                headers.add(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
            }

            long stepId = TraceContext.getNextCallerStepId();

            if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
                headers.add(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId));
            }

            if (ConfMTrace.mtrace_traceparent_enabled) {
                String trasferMTID_TRACEPARENT = ctx.trasferMTID_TRACEPARENT(stepId);
                if (trasferMTID_TRACEPARENT != null) {
                    headers.add(ConfMTrace._trace_mtrace_traceparent_key, trasferMTID_TRACEPARENT);
                }
            }
            return stepId;
        } catch (Throwable e) {
            return 0;
        }
    }
}
