// Stands in for the valvadex agent, which supplies this class at run time.
package valvadex.agent.conf;

import java.util.HashSet;

import valvadex.agent.Configure;

public class ConfTrace {
    /** Header keys whose values are not recorded, from a comma-separated value. */
    public static KeySet trace_http_header_ignore_keys = new KeySet(
            Configure.getInstance().getValue("trace_http_header_ignore_keys", ""));

    public static class KeySet extends HashSet<String> {
        public KeySet(String csv) {
            for (String k : csv.split(","))
                if (!k.trim().isEmpty())
                    add(k.trim());
        }

        public boolean hasKey(String key) {
            return contains(key);
        }
    }
}
