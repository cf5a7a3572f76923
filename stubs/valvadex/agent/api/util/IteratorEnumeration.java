// Stands in for the valvadex agent, which supplies this class at run time.
package valvadex.agent.api.util;

import java.util.Enumeration;
import java.util.Iterator;

public class IteratorEnumeration implements Enumeration {
    private final Iterator it;

    public IteratorEnumeration(Iterator it) {
        this.it = it;
    }

    public boolean hasMoreElements() {
        return it.hasNext();
    }

    public Object nextElement() {
        return it.next();
    }
}
