// Stands in for the valvadex agent, which supplies this class at run time.
package valvadex.agent.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The agent's hash-to-text dictionary. */
public class DataTextAgent {
    public static final DataTextAgent MESSAGE = new DataTextAgent();

    private final Map<Integer, String> texts = new ConcurrentHashMap<Integer, String>();

    public void add(int hash, String text) {
        texts.putIfAbsent(hash, text);
    }
}
