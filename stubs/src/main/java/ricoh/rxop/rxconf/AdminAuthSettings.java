/* Stand-in for the RXOP device library: simulated device, no network traffic. */
package ricoh.rxop.rxconf;

import java.util.Hashtable;

import ricoh.rxop.rxcommon.RxopException;
import ricoh.rxop.rxinst.SimulatedDevice;

public class AdminAuthSettings {
	private final SimulatedDevice d;

	AdminAuthSettings(SimulatedDevice d) {
		this.d = d;
	}

	public Hashtable<String, String> current() {
		return new Hashtable<>(d.adminAuth);
	}

	/**
	 * Only replaces the simulated map; no device is contacted.
	 */
	public void apply(Hashtable<String, String> settings) throws RxopException {
		d.adminAuth = new Hashtable<>(settings);
		d.log("admin auth settings applied: " + settings);
	}
}
