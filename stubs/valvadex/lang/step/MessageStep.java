// Stands in for the valvadex agent, which supplies this class at run time.
package valvadex.lang.step;

/** A text step of a transaction's profile. */
public class MessageStep {
    public int hash;
    public int start_time;
    public String desc;
}
