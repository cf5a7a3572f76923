// Stands in for the valvadex agent, which supplies this class at run time.
package valvadex.agent.trace;

/** The thread's current transaction. */
public class TraceContextManager {
    private static final ThreadLocal<TraceContext> local = new ThreadLocal<TraceContext>();

    public static TraceContext getLocalContext() {
        return local.get();
    }

    /** Sets the thread's context; null clears it. */
    public static void setLocalContext(TraceContext ctx) {
        if (ctx == null)
            local.remove();
        else
            local.set(ctx);
    }
}
