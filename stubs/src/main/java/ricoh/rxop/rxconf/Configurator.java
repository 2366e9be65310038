/* Stand-in for the RXOP device library: simulated device, no network traffic. */
package ricoh.rxop.rxconf;

import org.apache.log4j.Level;

import ricoh.rxop.rxcommon.RxopException;
import ricoh.rxop.rxinst.SimulatedDevice;

public class Configurator {
	private static boolean useSSL;
	private final SimulatedDevice d;

	private Configurator(SimulatedDevice d) {
		this.d = d;
	}

	public static void setUseSSL(boolean value) {
		useSSL = value;
	}

	/** Needs the rxconfServlet app running on the device. */
	public static Configurator create(String ip, String user, String password) throws RxopException {
		SimulatedDevice d = SimulatedDevice.find(ip);
		d.requireRunning("33817035", "rxconfServlet");
		return new Configurator(d);
	}

	public void setLogLevel(Level level) {
		SimulatedDevice.LOG.setLevel(level);
	}

	public AdminAuthSettings getAdminAuthSettings() throws RxopException {
		return new AdminAuthSettings(d);
	}
}
