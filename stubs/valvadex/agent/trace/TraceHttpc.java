// Stands in for the valvadex agent, which supplies this class at run time.
package valvadex.agent.trace;

import valvadex.agent.conf.ConfMTrace;
import valvadex.util.KeyGen;

public class TraceHttpc {
    /** Gives a context that has no mtid yet one, sampled by ConfMTrace.mtrace_rate percent. */
    public static void setRatedMtraceKey(TraceContext ctx) {
        if (ctx.mtid == 0 && !ctx.mtid_build_checked
                && Math.floorMod(KeyGen.next(), 100) < ConfMTrace.mtrace_rate) {
            ctx.mtid = KeyGen.next();
        }
        ctx.mtid_build_checked = true;
    }
}
