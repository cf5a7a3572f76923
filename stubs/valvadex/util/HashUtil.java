// Stands in for the valvadex agent, which supplies this class at run time.
package valvadex.util;

public class HashUtil {
    public static int hash(String s) {
        return s == null ? 0 : s.hashCode();
    }
}
