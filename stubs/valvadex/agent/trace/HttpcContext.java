// Stands in for the valvadex agent, which supplies this class at run time.
package valvadex.agent.trace;

import valvadex.agent.api.trace.HttpCallSpec;

/** An outgoing call from its start; once ended, also its result. */
public class HttpcContext {
    public TraceContext ctx;
    public HttpCallSpec spec;
    public long startTime;
    public int status;
    public String reason;
    public Throwable error;
    public long elapsed;
}
