/* Stand-in for the RXOP device library: simulated device, no network traffic. */
package ricoh.rxop.rxfw;

import org.apache.log4j.Level;

import ricoh.rxop.rxcommon.RxopException;
import ricoh.rxop.rxinst.SimulatedDevice;

public class RicohFwDevice {
	private static int nextProtocol;
	private final int protocol;

	private RicohFwDevice(int protocol) {
		this.protocol = protocol;
	}

	public static void setProtocol(int protocol) {
		nextProtocol = protocol;
	}

	/**
	 * The password is ignored; only the address is looked up.
	 */
	public static RicohFwDevice CreateDevice(String ip, String password) throws RxopException {
		SimulatedDevice.find(ip);
		return new RicohFwDevice(nextProtocol);
	}

	public int getProtocol() {
		return protocol;
	}

	public void setLogLevel(Level level) {
		SimulatedDevice.LOG.setLevel(level);
	}
}
