/* Stand-in for the RXOP device library: simulated device, no network traffic. */
package ricoh.rxop.rxinst;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import ricoh.rxop.rxcommon.RxopException;

/** State of one simulated device, shared by every object made for its address. */
public class SimulatedDevice {
	public static final Logger LOG = Logger.getLogger("ricoh.rxop");
	private static final Map<String, SimulatedDevice> DEVICES = new HashMap<>();

	final String ip, password, model, code, panel, type, serial, cvmVersion, cvmCustomCode, heapMax;
	String heapSet, stackSet;
	final Map<String, RicohJavaDeviceApp> apps = Collections.synchronizedMap(new LinkedHashMap<>());
	public final Map<String, byte[]> sp = new ConcurrentHashMap<>();
	public Hashtable<String, String> adminAuth = new Hashtable<>();

	private SimulatedDevice(String[] c) {
		ip = c[0];
		password = c[1];
		model = c[2];
		code = c[3];
		panel = c[4];
		type = c[5];
		serial = c[6];
		cvmVersion = c[7];
		cvmCustomCode = c[8];
		heapMax = c[9];
		heapSet = c[10];
		stackSet = c[11];
		for (String key : new String[] { "userManagement", "machineManagement", "networkManagement", "fileManagement" }) {
			adminAuth.put(key, "off");
		}
	}

	/** Device at this address, read from mfp-standin.csv on first use. */
	public static synchronized SimulatedDevice find(String ip) throws RxopException {
		SimulatedDevice d = DEVICES.get(ip);
		if (d == null) {
			List<String> lines;
			try {
				lines = Files.readAllLines(new File("mfp-standin.csv").toPath());
			} catch (IOException e) {
				throw new RxopException("Device catalogue mfp-standin.csv unreadable: " + e);
			}
			for (String line : lines.subList(1, lines.size())) {
				String[] c = line.split(",");
				if (c[0].equals(ip)) {
					d = new SimulatedDevice(c);
					DEVICES.put(ip, d);
				}
			}
		}
		if (d == null) {
			throw new RxopException("Device " + ip + " not responding.");
		}
		return d;
	}

	RicohJavaDeviceApp app(String pid) throws RxopException {
		RicohJavaDeviceApp app = apps.get(pid);
		if (app == null) {
			throw new RxopException("Application " + pid + " not installed.");
		}
		return app;
	}

	public void requireRunning(String pid, String name) throws RxopException {
		RicohJavaDeviceApp app = apps.get(pid);
		if (app == null || !app.running) {
			throw new RxopException(name + " not running on " + ip + ".");
		}
	}

	public void log(String what) {
		LOG.debug(ip + ": " + what);
	}
}
