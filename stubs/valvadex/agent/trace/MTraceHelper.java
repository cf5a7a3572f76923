// Stands in for the valvadex agent, which supplies this class at run time.
package valvadex.agent.trace;

public class MTraceHelper {
    /** Adopts the traceparent's caller step and mtid. */
    public static void applyTraceparentCaller(TraceContext ctx, long stepId, long mtid) {
        if (mtid != 0) {
            ctx.mtid = mtid;
            ctx.mtid_build_checked = true;
        }
        if (stepId != 0)
            ctx.mcaller_stepId = stepId;
    }

    /**
     * With a custom trace value and neither a caller tx nor a traceparent mtid, the mtid is derived
     * from the value, so transactions that carry the same value share it.
     */
    public static void applyCustomTrace(TraceContext ctx, String value, boolean hasCallerTx, long traceparentMtid) {
        if (value == null || value.isEmpty() || hasCallerTx || traceparentMtid != 0)
            return;
        long h = 1125899906842597L;
        for (int i = 0; i < value.length(); i++)
            h = 31 * h + value.charAt(i);
        ctx.mtid = h == 0 ? 1 : h;
        ctx.mtid_build_checked = true;
    }
}
