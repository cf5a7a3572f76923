// Stands in for the valvadex agent, which supplies this class at run time.
package valvadex.lang.ref;

public class OBJECT<T> {
    public T value;
}
