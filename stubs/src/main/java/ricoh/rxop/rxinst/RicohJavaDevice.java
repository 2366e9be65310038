/* Stand-in for the RXOP device library: simulated device, no network traffic. */
package ricoh.rxop.rxinst;

import org.apache.log4j.Level;

import ricoh.rxop.rxcommon.RxopException;

public class RicohJavaDevice {
	/**
	 * Stored but never read here; every connection is simulated whatever protocol is chosen.
	 */
	private static boolean useHttps, allowHttpFallBack;
	private final SimulatedDevice d;
	private Boolean allowDeviceLock;

	private RicohJavaDevice(SimulatedDevice d) {
		this.d = d;
	}

	public static void setUseHttps(boolean value) {
		useHttps = value;
	}

	public static void setAllowHttpFallBack(boolean value) {
		allowHttpFallBack = value;
	}

	/**
	 * Only the password is checked against the catalogue; the other four arguments are ignored.
	 */
	public static RicohJavaDevice CreateDevice(String ip, String password, String usrwim, String pwdwim, Object arg5,
			Object arg6) throws RxopException {
		SimulatedDevice d = SimulatedDevice.find(ip);
		if (!d.password.equals(password)) {
			throw new RxopException("Authentication failed for " + ip + ".");
		}
		return new RicohJavaDevice(d);
	}

	public void setLogLevel(Level level) {
		SimulatedDevice.LOG.setLevel(level);
	}

	/**
	 * Kept, but no method of this stub reads it.
	 */
	public void setAllowDeviceLock(Boolean value) throws RxopException {
		allowDeviceLock = value;
	}

	public String getPnp() throws RxopException {
		return d.model;
	}

	public String getEXPDeviceName() throws RxopException {
		return d.model;
	}

	public String getDeviceCode() throws RxopException {
		return d.code;
	}

	public String getPanelType() throws RxopException {
		return d.panel;
	}

	public String getDeviceType() throws RxopException {
		return d.type;
	}

	public String getCVMversion() throws RxopException {
		return d.cvmVersion;
	}

	public String getCVMCustomCode() throws RxopException {
		return d.cvmCustomCode;
	}

	public String getSerialNumber() throws RxopException {
		return d.serial;
	}

	public String getIP() throws RxopException {
		return d.ip;
	}

	public boolean usingSmartPanel() throws RxopException {
		return "SMART_OPERATION_PANEL".equals(d.panel);
	}

	public RicohJavaDeviceApp[] getAppInfo() throws RxopException {
		return d.apps.values().toArray(new RicohJavaDeviceApp[0]);
	}

	public void install(AppZipFile zip) throws RxopException {
		install(zip, true);
	}

	public void install(AppZipFile zip, boolean allowReboot) throws RxopException {
		String pid = zip.getProductID();
		d.apps.put(pid, new RicohJavaDeviceApp(pid, zip.getName(), zip.getVersion(), Boolean.parseBoolean(zip.getAutoRun())));
		d.log("installed " + pid + " " + zip.getName() + " " + zip.getVersion() + " (reboot allowed: " + allowReboot + ")");
	}

	public void uninstall(String pid) throws RxopException {
		d.app(pid);
		d.apps.remove(pid);
		d.log("uninstalled " + pid);
	}

	public void startApplication(String pid) throws RxopException {
		d.app(pid).running = true;
		d.log("started " + pid);
	}

	public void stopApplication(String pid) throws RxopException {
		d.app(pid).running = false;
		d.log("stopped " + pid);
	}

	public void setApplicationAutoStart(String pid, boolean on) throws RxopException {
		d.app(pid).autoStart = on;
		d.log("auto start of " + pid + " set to " + on);
	}

	public void setApplicationPriority(String pid, boolean on) throws RxopException {
		d.app(pid).priority = on;
		d.log("priority of " + pid + " set to " + on);
	}

	/**
	 * Only logs; nothing restarts and the simulated state is kept.
	 */
	public void reboot() throws RxopException {
		d.log("reboot");
	}

	public String getHeapSizeMax() throws RxopException {
		return d.heapMax;
	}

	public String getHeapSizeSet() throws RxopException {
		return d.heapSet;
	}

	public String getStackSizeSet() throws RxopException {
		return d.stackSet;
	}

	public void updateMemorySettings(String heap, String stack) throws RxopException {
		d.heapSet = heap;
		d.stackSet = stack;
		d.log("memory settings: heap " + heap + ", stack " + stack);
	}
}
