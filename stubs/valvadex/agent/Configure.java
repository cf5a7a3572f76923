// Stands in for the valvadex agent, which supplies this class at run time.
package valvadex.agent;

/** Reads JVM system properties (-Dkey=value), so each call sees the current value. */
public class Configure {
    private static final Configure instance = new Configure();

    public static Configure getInstance() {
        return instance;
    }

    public String getValue(String key, String def) {
        return System.getProperty(key, def);
    }

    public boolean getBoolean(String key, boolean def) {
        String v = System.getProperty(key);
        return v == null ? def : Boolean.parseBoolean(v.trim());
    }

    public int getInt(String key, int def) {
        try {
            return Integer.parseInt(System.getProperty(key, "").trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
