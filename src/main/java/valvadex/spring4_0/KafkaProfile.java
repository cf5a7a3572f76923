/*
 * Carries trace identity across Kafka. sendKafkaHeader writes the current thread's trace headers
 * into an outgoing record, and recvKafkaHeader reads them on the consumer side into the given
 * TraceContext. On receive, the headers are first copied into a string map. That map feeds both an
 * optional profile step that lists them and the mtrace linking in recvMtrace. When no upstream
 * mtid is found, createId may start a new one, sampled by ConfMTrace.mtrace_rate.
 */
package valvadex.spring4_0;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.header.Headers;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.MTraceHelper;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceHttpc;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;
import valvadex.util.StringUtil;

public class KafkaProfile {

    /**
     * Shared budget for traceparent log lines: the post-decrement with >= 0 allows 31 log lines in
     * total.
     */
    static int mtraceErrorCount = 30;

    public static void recvKafkaHeader(TraceContext ctx, String topic, Headers headers) {
        if (ctx == null) {
            return;
        }
        Configure conf = Configure.getInstance();
        boolean trace_kafka_header_enabled = conf.getBoolean("trace_kafka_header_enabled", false);
        if (!trace_kafka_header_enabled && !ConfMTrace.mtrace_enabled) {
            return;
        }
        Map<String, String> mapHeader = new HashMap<String, String>();

        if (headers != null) {
            headers.forEach(h -> {
                int len = 0;
                try {
                    byte[] b = h.value();
                    // Values are decoded with the platform default charset. A null value is stored
                    // as the text "null", and values over 1024 bytes keep only their first 1024. A
                    // decoding failure stores only the length, e.g. "byte[2048]".
                    if (b == null) {
                        mapHeader.put(h.key(), "null");
                    } else {
                        len = b.length;

                        if (len > 1024) {
                            mapHeader.put(h.key(), new String(b, 0, 1024));
                        } else {
                            mapHeader.put(h.key(), new String(b));
                        }
                    }
                } catch (Exception e) {
                    mapHeader.put(h.key(), new StringBuilder("byte[").append(len).append("]").toString());
                }
            });
        }

        if (trace_kafka_header_enabled) {
            int start_time = ctx.getElapsedTime();
            int hash = HashUtil.hash("KAFKA-HEADERS");
            DataTextAgent.MESSAGE.add(hash, "KAFKA-HEADERS");

            MessageStep step = new MessageStep();
            step.hash = hash;
            step.start_time = start_time;

            StringBuilder vb = new StringBuilder();
            // HashMap order, so the lines come out in no fixed order. Ignored keys are listed with
            // "#" in place of the value.
            for (String key : mapHeader.keySet()) {

                vb.append(key).append("=");
                if (!ConfTrace.trace_http_header_ignore_keys.hasKey(key)) {
                    vb.append(StringUtil.limiting(mapHeader.get(key), 1024)).append("\n");
                } else {
                    vb.append("#\n");
                }
            }
            step.desc = vb.toString();

            ctx.profile.add(step);
        }


        if (ConfMTrace.mtrace_enabled) {
            try {
                recvMtrace(ctx, mapHeader);
            } catch (Throwable t) {
                Logger.println("KafkaMTrace", 10, t);
            }
        }
    }

    /**
     * Order matters. traceparent sets mtid and the caller step first, then the poid and caller
     * headers are read, then MTraceHelper applies traceparent and custom-header linking. A new
     * mtid is generated only if nothing has set mtid_build_checked.
     */
    private static void recvMtrace(TraceContext ctx, Map<String, String> mapHeader) {
        //traceparent
        String traceparent = mapHeader.get(ConfMTrace._trace_mtrace_traceparent_key);
        boolean hasTraceparentKey = false;
        long traceparentStepId = 0;
        long traceparentMtid = 0;
        if (traceparent != null) {
            hasTraceparentKey = true;
            //00-40672b328be711c8e80736ff435c9b92-584607ff62c9e2c5-01
            String[] parts = traceparent.trim().split("-");
            // With fewer than four parts nothing is parsed, yet applyTraceparentCaller still runs
            // below with zero ids.
            if (parts.length >= 4) {
                String mcallerTraceIdValue = parts[1];
                ctx.mcallerTraceparentValue = mcallerTraceIdValue;
                try {
                    // substring(16) keeps the low 16 hex digits of the 32-digit trace-id field. A
                    // zero mtid leaves mtid_build_checked false, so an id may still be generated
                    // below.
                    String mtidHex = mcallerTraceIdValue.substring(16);
                    traceparentMtid = Long.parseUnsignedLong(mtidHex, 16);
                    ctx.mtid = traceparentMtid;
                    if (ctx.mtid != 0) {
                        ctx.mtid_build_checked = true;
                    }
                } catch (Throwable e) {
                    if (mtraceErrorCount-- >= 0) {
                        Logger.println("traceparent", e);
                    }
                }

                try {
                    // The parent-id field becomes the caller step id.
                    traceparentStepId = Long.parseUnsignedLong(parts[2], 16);
                    ctx.mcaller_stepId = traceparentStepId;
                } catch (Throwable e) {
                    if (mtraceErrorCount-- >= 0) {
                        Logger.println("traceparent", e);
                    }
                }
            }
        }

        boolean hasCallerTx = false;
        String poid = mapHeader.get(ConfMTrace._trace_mtrace_poid_key);

        // The caller transaction and spec headers are read only when a poid header is present.
        if (poid != null) {
            ctx.setCallerPOID(poid);

            if (ConfMTrace.mtid_mtrace_enabled) {
                String callerTx = mapHeader.get(ConfMTrace._trace_mtrace_caller_key);

                if (callerTx != null) {
                    ctx.setTransferMTID_CALLERTX(callerTx);
                    hasCallerTx = true;
                }
            }
            if (ConfMTrace.stat_mtrace_enabled) {
                String val = mapHeader.get(ConfMTrace._trace_mtrace_spec_key1);
                if (val != null && val.length() > 0) {
                    ctx.setTransferSPEC_URL1(val);
                }
            }
        }

        if (hasTraceparentKey) {
            MTraceHelper.applyTraceparentCaller(ctx, traceparentStepId, traceparentMtid);
        }

        if (ConfMTrace._custom_trace_header_enabled) {
            MTraceHelper.applyCustomTrace(ctx, mapHeader.get(ConfMTrace.custom_trace_header_key), hasCallerTx, traceparentMtid);
        }

        //create mtid on mqsub
        if (!ctx.mtid_build_checked) {
            // The flag is set even when createId returns 0, so a later call with this context does
            // not draw again.
            ctx.mtid = createId();
            ctx.mtid_build_checked = true;
        }
    }

    /**
     * Returns 0 when the rate is zero or less. Otherwise a drawn key is kept if (next / 100) %
     * 100, made non-negative by Math.abs, is below mtrace_rate. For example, next = 123456 gives
     * 34 and is kept when mtrace_rate exceeds 34; -123456 also gives 34. With mtrace_alltx_enabled
     * every key is kept.
     */
    static long createId() {
        if (ConfMTrace.mtrace_rate <= 0) {
            return 0;
        }

        if (ConfMTrace.mtrace_alltx_enabled) {
            return KeyGen.next();
        } else {
            long next = KeyGen.next();
            if (Math.abs((next / 100) % 100) < ConfMTrace.mtrace_rate) {
                return next;
            }
            return 0;
        }
    }

    /**
     * Returns the caller step id sent, or 0. A step id is drawn only for a non-zero ctx.mtid, so
     * without one a traceparent header carries step id 0. A failure is logged, and any headers
     * already added stay on the record.
     */
    public static long sendKafkaHeader(Headers headers) {
        long stepId = 0;
        try {
            if (ConfMTrace.mtrace_enabled) {
                TraceContext ctx = TraceContextManager.getLocalContext();
                if (ctx != null) {
                    TraceHttpc.setRatedMtraceKey(ctx);
                    headers.add(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID().getBytes());

                    if (ConfMTrace.stat_mtrace_enabled) {
                        headers.add(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1().getBytes());
                    }

                    if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {

                        stepId = TraceContext.getNextCallerStepId();
                        headers.add(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId).getBytes());
                    }

                    if (ConfMTrace.mtrace_traceparent_enabled) {
                        String trasferMTID_TRACEPARENT = ctx.trasferMTID_TRACEPARENT(stepId);
                        if (trasferMTID_TRACEPARENT != null) {
                            headers.add(ConfMTrace._trace_mtrace_traceparent_key, trasferMTID_TRACEPARENT.getBytes());
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Logger.println("A134", 10, e);
        }
        return stepId;
    }

}
