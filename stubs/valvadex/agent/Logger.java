// Stands in for the valvadex agent, which supplies this class at run time.
package valvadex.agent;

/** One line on System.err. */
public class Logger {
    public static void println(String id, String msg, Throwable t) {
        System.err.println("[valvadex] " + id + " " + msg + (t == null ? "" : " " + t));
    }

    public static void println(String id, int n, Throwable t) {
        println(id, String.valueOf(n), t);
    }

    public static void println(String id, Throwable t) {
        println(id, "", t);
    }

    public static void println(String id, int n, String msg, Throwable t) {
        println(id, n + " " + msg, t);
    }
}
