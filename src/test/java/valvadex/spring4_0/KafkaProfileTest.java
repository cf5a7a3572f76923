/*
 * Each test starts with mtrace on, a rate of 100 and the Kafka header-step property set. send()
 * binds the producer context only around sendKafkaHeader, while receive() passes a new consumer
 * context and the topic "orders" straight to recvKafkaHeader. The tests cover the full
 * produce-and-consume round trip, how a traceparent alone sets the mtid and caller step, rate 0,
 * both switches off, and when the caller header is written.
 */
package valvadex.spring4_0;

import static org.junit.jupiter.api.Assertions.*;

import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;

/** sendKafkaHeader and recvKafkaHeader on kafka-clients' own RecordHeaders, and the rules they rest on. */
class KafkaProfileTest {

    /**
     * Runs before each test because tests lower the rate, turn mtrace off and clear the property,
     * and these are JVM-wide.
     */
    @BeforeEach
    void traceOn() {
        ConfMTrace.mtrace_enabled = ConfMTrace.mtid_mtrace_enabled = ConfMTrace.mtrace_traceparent_enabled = true;
        ConfMTrace.mtrace_rate = 100;
        System.setProperty("trace_kafka_header_enabled", "true");
    }

    static long send(TraceContext producer, Headers headers) {
        TraceContextManager.setLocalContext(producer);
        try {
            return KafkaProfile.sendKafkaHeader(headers);
        } finally {
            TraceContextManager.setLocalContext(null);
        }
    }

    static TraceContext receive(Headers headers) {
        TraceContext consumer = new TraceContext("/consume");
        KafkaProfile.recvKafkaHeader(consumer, "orders", headers);
        return consumer;
    }

    @Test
    void roundTripCarriesTheTraceAndRecordsTheHeaderStep() {
        Headers headers = new RecordHeaders();
        TraceContext producer = new TraceContext("/send");
        long stepId = send(producer, headers);
        // The ignore set is static, so "secret" stays ignored for the rest of the run.
        ConfTrace.trace_http_header_ignore_keys.add("secret");
        headers.add("secret", "s3".getBytes());
        headers.add("big", "x".repeat(1500).getBytes());
        // A header with a null value is recorded as "none=null".
        headers.add("none", null);

        TraceContext consumer = receive(headers);
        assertNotEquals(0, producer.mtid);
        assertEquals(producer.mtid, consumer.mtid);
        assertEquals(stepId, consumer.mcaller_stepId);
        assertEquals(TraceContext.transferPOID(), consumer.mcaller_poid);

        String desc = ((MessageStep) consumer.profile.get(0)).desc;
        assertTrue(desc.contains("valvadex-poid=" + TraceContext.transferPOID() + "\n"), desc);
        // An ignored key's value is written as "#".
        assertTrue(desc.contains("secret=#\n"), desc);
        assertTrue(desc.contains("big=" + "x".repeat(1024) + "\n"), desc);
        assertTrue(desc.contains("none=null\n"), desc);
    }

    @Test
    void receivedTraceRules() {
        // A traceparent alone: mtid from the trace id's last 16 hex digits, caller step from the parent id.
        Headers headers = new RecordHeaders();
        headers.add("traceparent", "00-0000000000000000ffffffffffffff01-00000000000000a1-01".getBytes());
        TraceContext ctx = receive(headers);
        // The last 16 hex digits, 0xffffffffffffff01, read as a signed 64-bit value give -(0x100 -
        // 0x01) = -255.
        assertEquals(-255L, ctx.mtid);
        // The parent id 00000000000000a1 becomes caller step 0xa1, which is 161.
        assertEquals(0xa1L, ctx.mcaller_stepId);

        // Nothing received and rate 0: no mtid, but checked.
        ConfMTrace.mtrace_rate = 0;
        ctx = receive(new RecordHeaders());
        assertEquals(0, ctx.mtid);
        // Rate 0 never passes floorMod(key, 100) < 0, so no mtid is set, yet the check is still
        // marked as done.
        assertTrue(ctx.mtid_build_checked);

        // Neither the header step nor mtrace on: nothing is read.
        System.setProperty("trace_kafka_header_enabled", "false");
        ConfMTrace.mtrace_enabled = false;
        // These headers still hold the traceparent from above, so a zero mtid shows it was not
        // read at all.
        ctx = receive(headers);
        assertTrue(ctx.profile.isEmpty());
        assertEquals(0, ctx.mtid);
        assertFalse(ctx.mtid_build_checked);
    }

    @Test
    void callerHeaderIsSentOnlyWithAnMtid() {
        ConfMTrace.mtrace_rate = 0;
        Headers headers = new RecordHeaders();
        // With rate 0 there is no mtid, so the returned step id is 0.
        assertEquals(0, send(new TraceContext("/send"), headers));
        // The POID header is written even without an mtid.
        assertNotNull(headers.lastHeader(ConfMTrace._trace_mtrace_poid_key));
        assertNull(headers.lastHeader(ConfMTrace._trace_mtrace_caller_key));
    }
}
