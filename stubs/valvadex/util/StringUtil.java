// Stands in for the valvadex agent, which supplies this class at run time.
package valvadex.util;

public class StringUtil {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** At most max chars; null stays null. */
    public static String limiting(String s, int max) {
        return s == null || s.length() <= max ? s : s.substring(0, max);
    }
}
