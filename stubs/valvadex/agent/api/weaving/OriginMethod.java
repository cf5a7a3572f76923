// Stands in for the valvadex agent, which supplies this class at run time.
package valvadex.agent.api.weaving;

/** Marks where the weaver calls the original method; the weaver replaces each call. */
public class OriginMethod {
    public static <T> T callRestClientException() {
        throw new IllegalStateException("not woven");
    }
}
