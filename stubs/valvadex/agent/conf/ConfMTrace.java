// Stands in for the valvadex agent, which supplies this class at run time.
package valvadex.agent.conf;

import valvadex.agent.Configure;

/** Multi-transaction tracing settings, loaded from Configure under the same names. */
public class ConfMTrace {
    private static final Configure conf = Configure.getInstance();

    public static boolean mtrace_enabled = conf.getBoolean("mtrace_enabled", false);
    public static boolean stat_mtrace_enabled = conf.getBoolean("stat_mtrace_enabled", false);
    public static boolean mtid_mtrace_enabled = conf.getBoolean("mtid_mtrace_enabled", false);
    public static boolean mtrace_traceparent_enabled = conf.getBoolean("mtrace_traceparent_enabled", false);
    public static boolean _custom_trace_header_enabled = conf.getBoolean("_custom_trace_header_enabled", false);
    public static boolean mtrace_alltx_enabled = conf.getBoolean("mtrace_alltx_enabled", false);
    public static int mtrace_rate = conf.getInt("mtrace_rate", 10);

    public static String _trace_mtrace_poid_key = conf.getValue("_trace_mtrace_poid_key", "valvadex-poid");
    public static String _trace_mtrace_spec_key1 = conf.getValue("_trace_mtrace_spec_key1", "valvadex-spec");
    public static String _trace_mtrace_caller_key = conf.getValue("_trace_mtrace_caller_key", "valvadex-caller");
    public static String _trace_mtrace_traceparent_key = conf.getValue("_trace_mtrace_traceparent_key", "traceparent");
    public static String custom_trace_header_key = conf.getValue("custom_trace_header_key", "custom-trace-id");
}
