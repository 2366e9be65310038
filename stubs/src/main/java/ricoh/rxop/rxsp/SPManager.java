/* Stand-in for the RXOP device library: simulated device, no network traffic. */
package ricoh.rxop.rxsp;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;

import ricoh.rxop.rxcommon.RxopException;
import ricoh.rxop.rxinst.SimulatedDevice;

public class SPManager {
	private final SimulatedDevice d;

	private SPManager(SimulatedDevice d) {
		this.d = d;
	}

	/** Needs the rxspServlet app running on the device. */
	public static SPManager create(String ip) throws RxopException {
		SimulatedDevice d = SimulatedDevice.find(ip);
		d.requireRunning("33817044", "rxspServlet");
		return new SPManager(d);
	}

	public void setLogLevel(Level level) {
		SimulatedDevice.LOG.setLevel(level);
	}

	public List<SPValue> getSPData(String acl, List<ServiceProgram> sps) throws RxopException {
		checkAcl(acl);
		List<SPValue> result = new ArrayList<>();
		for (ServiceProgram sp : sps) {
			result.add(new SPValue(sp, d.sp.getOrDefault(sp.getName(), sp.defaultValue.getBytes(StandardCharsets.US_ASCII)), null));
		}
		return result;
	}

	public List<SPValue> setSPData(String acl, Hashtable<ServiceProgram, ByteArray> values) throws RxopException {
		checkAcl(acl);
		List<SPValue> result = new ArrayList<>();
		for (Map.Entry<ServiceProgram, ByteArray> e : values.entrySet()) {
			ServiceProgram sp = e.getKey();
			d.sp.put(sp.getName(), e.getValue().bytes);
			d.log("SP " + sp.getName() + " set to " + new String(e.getValue().bytes, StandardCharsets.US_ASCII));
			result.add(new SPValue(sp, e.getValue().bytes, null));
		}
		return result;
	}

	/**
	 * Only checks that some ACL text is given; its content is never verified.
	 */
	private static void checkAcl(String acl) throws RxopException {
		if (acl == null || acl.isEmpty()) {
			throw new RxopException("No ACL given.");
		}
	}
}
