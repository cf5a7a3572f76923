// Stands in for the valvadex agent, which supplies this class at run time.
package valvadex.agent.trace;

import java.util.ArrayList;
import java.util.List;

import valvadex.util.KeyGen;

/**
 * One traced transaction. Each transfer* value is what a caller puts in a header; the matching
 * setter on the receiving context parses it back.
 */
public class TraceContext {
    private static final String POID = Long.toHexString(KeyGen.next());

    public final String serviceName;
    public final long startTime = System.currentTimeMillis();
    /** What was recorded, in order. */
    public final List<Object> profile = new ArrayList<Object>();

    public long mtid;
    public boolean mtid_build_checked;
    public long mcaller_stepId;
    public String mcallerTraceparentValue;
    public String mcaller_poid;
    public String mcaller_url;

    public TraceContext(String serviceName) {
        this.serviceName = serviceName;
    }

    public int getElapsedTime() {
        return (int) (System.currentTimeMillis() - startTime);
    }

    /** This process's caller id. */
    public static String transferPOID() {
        return POID;
    }

    public String transferSPEC_URL1() {
        return serviceName;
    }

    public static long getNextCallerStepId() {
        return KeyGen.next();
    }

    public String transferMTID_CALLERTX(long stepId) {
        return mtid + "," + stepId;
    }

    /** 00-(32 hex: ends with mtid)-(16 hex: stepId)-01, or null when there is no mtid. */
    public String trasferMTID_TRACEPARENT(long stepId) {
        return mtid == 0 ? null : String.format("00-%016x%016x-%016x-01", 0L, mtid, stepId);
    }

    public void setCallerPOID(String poid) {
        mcaller_poid = poid;
    }

    public void setTransferMTID_CALLERTX(String value) {
        String[] parts = value.split(",");
        mtid = Long.parseLong(parts[0].trim());
        mtid_build_checked = mtid != 0;
        mcaller_stepId = Long.parseLong(parts[1].trim());
    }

    public void setTransferSPEC_URL1(String value) {
        mcaller_url = value;
    }
}
