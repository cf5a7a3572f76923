package valvadex.spring4_0;

import valvadex.agent.Configure;

/**
 * The module's own switches, loaded from Configure under the same names. Not final: the agent
 * changes them when its configuration changes.
 */
public class WeaveConf {
    public static boolean trace_resttemplate_interceptor_enabled = Configure.getInstance()
            .getBoolean("trace_resttemplate_interceptor_enabled", false);
    public static boolean trace_resttemplate_query_string_enabled = Configure.getInstance()
            .getBoolean("trace_resttemplate_query_string_enabled", false);
}
