// Stands in for the valvadex agent, which supplies this class at run time.
package valvadex.agent.api.trace;

/** What an outgoing HTTP call is recorded as. */
public class HttpCallSpec {
    public String driver;
    public String url;
    public String host;
    public String parameter;
    public int port;
    public long stepId;
}
