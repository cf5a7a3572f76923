// Stands in for the valvadex agent, which supplies this class at run time.
package valvadex.agent.api.trace;

import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class TxHttpC {
    /** Null when the thread has no TraceContext. */
    public static HttpcContext startHttpCall(HttpCallSpec spec) {
        TraceContext ctx = TraceContextManager.getLocalContext();
        if (ctx == null)
            return null;
        HttpcContext hctx = new HttpcContext();
        hctx.ctx = ctx;
        hctx.spec = spec;
        hctx.startTime = System.currentTimeMillis();
        return hctx;
    }

    /** Records the finished call in its TraceContext's profile. */
    public static void endHttpCall(HttpcContext hctx, int status, String reason, Throwable thr) {
        if (hctx == null)
            return;
        hctx.status = status;
        hctx.reason = reason;
        hctx.error = thr;
        hctx.elapsed = System.currentTimeMillis() - hctx.startTime;
        hctx.ctx.profile.add(hctx);
    }
}
