/*
 * Holds the connection details and cached service objects for one networked device, along with
 * display fields such as model, code and serial that are published as bean property changes.
 * Device lists are written by store and read back by load, which picks a reader from the file
 * extension. The device handle from getrDevice is built lazily and rebuilt when the protocol or
 * the debug-log directory changes. getConfigurator, getrfwDevice and getSpManager all run init
 * first, so a failed initialization is remembered and rethrown until a forced init, a protocol
 * change or a directory change clears it. Changes to the shared Settings arrive through
 * propertyChange.
 */
package cyrevel;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.log4j.Level;
import org.jdesktop.application.AbstractBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ricoh.rxop.rxcommon.Base64Utils;
import ricoh.rxop.rxcommon.RxopException;
import ricoh.rxop.rxconf.Configurator;
import ricoh.rxop.rxfw.RicohFwDevice;
import ricoh.rxop.rxinst.AppZipFile;
import ricoh.rxop.rxinst.AppZipFileException;
import ricoh.rxop.rxinst.RicohJavaDevice;
import ricoh.rxop.rxinst.RicohJavaDeviceApp;
import ricoh.rxop.rxsp.SPManager;

/**
 * Equality, hashing and ordering use only the ip, so two contexts with the same address are equal
 * whatever their credentials or protocol.
 */
public class DeviceContext extends AbstractBean implements PropertyChangeListener, Comparable<DeviceContext> {

	/**
	 * http and https force the matching scheme in getrDevice, while mixed uses HTTPS with HTTP
	 * fallback allowed. getConfigurator enables SSL only for https, so mixed runs the configurator
	 * without SSL.
	 */
	public enum Protocol {
		http, https, mixed
	};

	private static final Logger logger = LoggerFactory.getLogger(DeviceContext.class);
	/**
	 * In loadFileCsv, a password, usrwim or pwdwim field equal to this token is read as null,
	 * which makes the constructor keep that field's default.
	 */
	private static final String DEFAULT_TOKEN = "<default-token>";
	private static final String DOTTED_NUMBERS = "\\d{1,9}(\\.\\d{1,9})+";
	/**
	 * Product IDs are matched against the device's installed-app list and the zips in the
	 * rxop-tools folder to install, check and start the two servlets.
	 */
	private final String rxconfServletProductID = "33817035";
	private final String rxspServletProductID = "33817044";
	private String ip = "";

	private String password = "ricoh";
	private String usrwim = "admin";
	private String pwdwim = "";
	private Protocol protocol = Protocol.http;
	private Protocol currentProtocol = Protocol.http; // Used to detect changes in protocol and requires device
														// reinitialization.
	private Protocol currentConfiguratorProtocol = Protocol.http; // Protocol of the current configurator.

	private String model = "-";
	private String code = "-";
	private String display = "-";
	private String type = "-";
	private String serial = "-";
	private String sdkjVer = "-";
	private String status = "";
	private int operationProgress = 0;
	private int estimatedCmdTime = 0;
	private CommandTab cmdTab = null;
	private Object ricohDevice = null;
	private RicohJavaDevice rDevice = null;
	private Configurator configurator = null;
	private RicohFwDevice rfwDevice = null;
	private SPManager spManager = null;
	/**
	 * Holds the failure from the last device creation. getrDevice, getConfigurator, getrfwDevice
	 * and getSpManager rethrow it before contacting the device again.
	 */
	private Exception initException = null;
	private final Settings settings = Settings.getInstance();
	/**
	 * Compared by reference against the current...Dir markers, so a new File object makes each
	 * cached service object be rebuilt on its next request.
	 */
	private File debugLogsDir = new File("debug-logs");

	// Used to detect changes in directory settings and requires device
	// reinitialization.
	private File currentRicohJavaDeviceDebugLogsDir = new File("debug-logs");
	/**
	 * There is one marker per cached service object, so each one notices the directory change on
	 * its own next request.
	 */
	private File currentRicohFwDeviceDebugLogsDir = new File("debug-logs");
	private File currentConfiguratorDebugLogsDir = new File("debug-logs");
	private File currentSPManagerDebugLogsDir = new File("debug-logs");

	private boolean debug = false;
	/**
	 * Target progress for waitForStatusProgress; polling stops once the status parses to a number
	 * at least this large.
	 */
	private int halt;
	/**
	 * Future of the running command, set by setCmdOp and cancelled by abortCmdOp.
	 */
	private Future<?> cmdOp;

	public DeviceContext(String ip, String password, String usrwim, String pwdwim, Protocol protocol)
			throws IllegalArgumentException {

		// Only ip is required. A null value for any other argument keeps the field default, and
		// usrwim also keeps its default when the argument is empty.
		if (ip == null || "".equals(ip)) {
			throw new IllegalArgumentException("ip may not be null or empty.");
		}

		this.ip = ip;

		if (password != null) {
			this.password = password;
		}

		if (usrwim != null && !"".equals(usrwim)) {
			this.usrwim = usrwim;
		}

		if (pwdwim != null) {
			this.pwdwim = pwdwim;
		}

		if (protocol != null) {
			this.protocol = protocol;
		}

		// Debug state is copied from Settings here and then kept current through propertyChange.
		this.debugLogsDir = settings.getDebugLogsDir();
		this.debug = settings.isDebug();

		// Watch for changes to the settings object.
		Settings.getInstance().addPropertyChangeListener(this);
	}

	/**
	 * Writes a header row, then one row per device: ip, Base64 password, usrwim, Base64 pwdwim and
	 * the protocol name. This is the layout, with Base64 password columns, that loadFileLst reads
	 * back.
	 */
	public static void store(File storeFile, List<DeviceContext> devices) throws IOException {
		CSVWriter csvWriter = null;
		try {
			csvWriter = new CSVWriter(new FileWriter(storeFile), ',', '"');

			String[] headers = { "IP", "Password", "userwim", "pwdwim", "https" };
			csvWriter.writeNext(headers);

			// One array is reused for every row; each device overwrites all five slots before
			// writeNext is called.
			String[] deviceInfo = new String[5];
			for (DeviceContext device : devices) {
				deviceInfo[0] = device.getIp();
				deviceInfo[1] = Base64Utils.encode(device.password.getBytes()); // Encode the password.
				deviceInfo[2] = device.getUsrwim();
				deviceInfo[3] = Base64Utils.encode(device.pwdwim.getBytes()); // Encode the password.
				if (device.getProtocol() == Protocol.http) {
					deviceInfo[4] = Protocol.http.name();
				} else if (device.getProtocol() == Protocol.https) {
					deviceInfo[4] = Protocol.https.name();
				} else if (device.getProtocol() == Protocol.mixed) {
					deviceInfo[4] = Protocol.mixed.name();
				}

				csvWriter.writeNext(deviceInfo);
			}

			csvWriter.flush();
			csvWriter.close();

		} finally {
			if (csvWriter != null) {
				try {
					csvWriter.close();
				} catch (IOException ex) {
				}
			}
		}
	}

	/**
	 * Chooses the reader from the file extension. Any other extension yields an empty list, and
	 * the result is never null.
	 */
	public static List<DeviceContext> load(File srcFile) throws IOException {
		List<DeviceContext> result = null;
		if (srcFile.getName().endsWith(".csv")) {
			result = loadFileCsv(srcFile);
		} else if (srcFile.getName().endsWith(".lst")) {
			result = loadFileLst(srcFile);
		}
		return result == null ? new ArrayList<>(0) : result;
	}

	/**
	 * Reads the password columns as plain text, unlike loadFileLst. It is lenient: a protocol name
	 * that valueOf rejects becomes null, which the constructor turns into http.
	 */
	private static List<DeviceContext> loadFileCsv(File csvFile) throws IOException {
		List<DeviceContext> devices = new ArrayList<DeviceContext>();
		DeviceContext device = null;
		Protocol protocol = null;

		CSVReader csvReader = null;
		try {
			csvReader = new CSVReader(new FileReader(csvFile), ',', '"');
			// The first row is read and discarded as the header, so an empty file yields no
			// devices.
			String line[] = csvReader.readNext(); // skip header.

			while ((line = csvReader.readNext()) != null) {
				String ip = line[0];
				// Only the three credential columns honour DEFAULT_TOKEN; the ip is taken as it
				// is.
				String pwd = line[1].equals(DEFAULT_TOKEN) ? null : line[1];
				String usrwim = line[2].equals(DEFAULT_TOKEN) ? null : line[2];
				String pwdwim = line[3].equals(DEFAULT_TOKEN) ? null : line[3];

				// Reset for each row, so a bad name gives null rather than the previous row's
				// protocol.
				protocol = null;
				try {
					protocol = Protocol.valueOf(line[4]);
				} catch (Exception ex) {
				}

				// Create DeviceContext and add it to the list.
				try {
					// A row the constructor rejects, such as one with an empty ip, is dropped
					// silently and loading continues.
					device = new DeviceContext(ip, pwd, usrwim, pwdwim, protocol);
					devices.add(device);
				} catch (Exception ex) {
				}
			}

		} finally {
			// Close the CSV reader.
			if (csvReader != null) {
				try {
					csvReader.close();
				} catch (IOException ex) {
				}
			}
		}

		return devices;
	}

	/**
	 * Expects the layout written by store, so columns 1 and 3 are Base64-decoded.
	 */
	private static List<DeviceContext> loadFileLst(File lstFile) throws IOException {
		List<DeviceContext> devices = new ArrayList<DeviceContext>();
		DeviceContext device = null;

		CSVReader csvReader = null;
		try {
			csvReader = new CSVReader(new FileReader(lstFile), ',', '"');
			String line[] = csvReader.readNext(); // skip header.

			while ((line = csvReader.readNext()) != null) {

				String ip = line[0];
				String pwd = new String(Base64Utils.decode(line[1])); // Decode password.
				String usrwim = line[2];
				String pwdwim = new String(Base64Utils.decode(line[3])); // Decode password.
				// This valueOf sits outside the inner try, so an unknown protocol name throws out
				// of the method and no list is returned.
				Protocol protocol = Protocol.valueOf(line[4]);

				// Create DeviceContext and add it to the list.
				try {
					device = new DeviceContext(ip, pwd, usrwim, pwdwim, protocol);
					devices.add(device);
				} catch (Exception ex) {
				}
			}
		} finally {
			// Close the CSV reader.
			if (csvReader != null) {
				try {
					csvReader.close();
				} catch (IOException ex) {
				}
			}
		}
		return devices;
	}

	/**
	 * Compares against the stored password, which is never null, so a null argument returns false.
	 */
	public boolean checkPwd(String pwd) {
		return password.equals(pwd);
	}

	public void init() throws Exception {
		init(false);
	}

	/**
	 * Builds or rebuilds only the device handle and its display fields. The configurator, firmware
	 * device and SP manager are created on their own first request.
	 */
	public void init(boolean force) throws Exception {
		getrDevice(force);
	}

	public RicohJavaDevice getrDevice() throws Exception {
		return getrDevice(false);
	}

	/**
	 * Rebuilds when force is set, when the protocol differs from the one last used, or when the
	 * debug-log directory object has changed. Creation sets the static HTTPS switches on
	 * RicohJavaDevice and creates the device under one lock on that class. Any other DeviceContext
	 * running this block therefore cannot change the switches between the two steps. On failure
	 * the status becomes init-error and the exception is stored for later calls.
	 */
	private RicohJavaDevice getrDevice(boolean force) throws Exception {

		if (this.currentProtocol != this.protocol) {
			// Protocol changed.
			synchronized (this.protocol) {
				this.currentProtocol = this.protocol;
				force = true;
			}
		}

		// The check is by reference, so only a new File object stored through propertyChange
		// counts as a change.
		if (this.currentRicohJavaDeviceDebugLogsDir != this.debugLogsDir) {
			// The directory to store debug logs changed.
			synchronized (this.debugLogsDir) {
				this.currentRicohJavaDeviceDebugLogsDir = this.debugLogsDir;
				force = true;
			}
		}

		if (force) {
			// Clearing the stored error here is what lets a forced init retry after a failure.
			initException = null;
			rDevice = null;
			setModel("-");
			setCode("-");
			setDisplay("-");
			setType("-");
			setSdkjVer("-");
			setSerial("-");
		}

		// Without a rebuild, a past failure is rethrown at once and the device is not contacted
		// again.
		if (initException != null) {
			throw initException;
		}

		if (rDevice == null) {
			logger.debug("Initializing device {}", ip);
			try {
				synchronized (RicohJavaDevice.class) {
					if (this.currentProtocol == DeviceContext.Protocol.http) {
						RicohJavaDevice.setUseHttps(false);
					} else if (this.currentProtocol == DeviceContext.Protocol.https) {
						RicohJavaDevice.setUseHttps(true);
						RicohJavaDevice.setAllowHttpFallBack(false); // Do not fall back to HTTP
					} else if (this.currentProtocol == DeviceContext.Protocol.mixed) {
						RicohJavaDevice.setUseHttps(true);
						RicohJavaDevice.setAllowHttpFallBack(true); // Fall back to HTTP if protocol is HTTPS and HTTPS
																	// communication fails
					}

					rDevice = RicohJavaDevice.CreateDevice(ip, password, usrwim, pwdwim, null, null);
				}
				if (debug) {
					rDevice.setLogLevel(Level.DEBUG);
				}
				// Reading the display info sits inside the try, so a device that is created but
				// fails these reads is also recorded as an init error.
				setDisplayInfo();
				logger.debug("Device initialized");
			} catch (Exception e) {
				setStatusInitError();
				initException = e;
				throw e;
			}
		}
		return rDevice;
	}

	/**
	 * With rxconfServletRequired set, the servlet is either installed (autoInstall) or must
	 * already be installed in the exact version of the local zip; either way it is then started.
	 * The configurator is cached and rebuilt after a protocol or debug-log directory change.
	 */
	public Configurator getConfigurator(boolean autoInstall, boolean rxconfServletRequired) throws Exception {
		logger.debug("Getting configurator");
		if (initException != null) {
			throw initException;
		}

		// init may itself rebuild the device after a protocol change, and this happens before the
		// configurator's own protocol marker is compared below.
		init();

		if (autoInstall && rxconfServletRequired) {
			installApp(getRxconfServletApplicationZip());
		} else if (!autoInstall && rxconfServletRequired) {
			String rxconfServletVersion = getRxconfServletApplicationZip().getVersion();
			if (isAppInstalled(rxconfServletProductID, rxconfServletVersion) != AppInstallState.INSTALLED) {
				throw new IOException("rxconfServlet " + rxconfServletVersion + " not installed.");
			}
		}

		if (rxconfServletRequired) {
			startApp(rxconfServletProductID);
		}

		if (this.currentConfiguratorProtocol != this.protocol) {
			// Protocol changed.
			synchronized (this.protocol) {
				this.currentConfiguratorProtocol = this.protocol;
				this.configurator = null;
			}
		}

		if (this.currentConfiguratorDebugLogsDir != this.debugLogsDir) {
			// The directory to store debug logs changed.
			synchronized (this.debugLogsDir) {
				this.currentConfiguratorDebugLogsDir = this.debugLogsDir;
				this.configurator = null;
			}
		}

		if (configurator == null) {
			synchronized (Configurator.class) {
				// Uses currentProtocol, which the init call above has already brought up to date
				// with protocol.
				if (this.currentProtocol == DeviceContext.Protocol.https) {
					Configurator.setUseSSL(true);
				} else {
					Configurator.setUseSSL(false);
				}
				logger.debug("Creating Configurator");
				configurator = Configurator.create(ip, usrwim, pwdwim);
				logger.debug("Configurator created");
			}
			if (debug) {
				configurator.setLogLevel(Level.DEBUG);
			}
		}
		return configurator;
	}

	/**
	 * The int protocol is compared with the cached device's own protocol, so a request with a
	 * different value creates a new RicohFwDevice. The static protocol is set and the device is
	 * created under one lock on the class. Only ip and pwdwim are passed to it.
	 */
	public RicohFwDevice getrfwDevice(int protocol) throws Exception {
		if (initException != null) {
			throw initException;
		}

		init();

		if (rfwDevice != null && protocol != rfwDevice.getProtocol()) {
			rfwDevice = null; // Device reinitialization required. Protocol changed.
		}

		if (this.currentRicohFwDeviceDebugLogsDir != this.debugLogsDir) {
			// The directory to store debug logs changed.
			synchronized (this.debugLogsDir) {
				this.currentRicohFwDeviceDebugLogsDir = this.debugLogsDir;
				rfwDevice = null; // Reinitialization required. Log directory updated.
			}
		}

		if (rfwDevice == null) {
			synchronized (RicohFwDevice.class) {
				RicohFwDevice.setProtocol(protocol);
				rfwDevice = RicohFwDevice.CreateDevice(ip, pwdwim);
			}
			if (debug) {
				rfwDevice.setLogLevel(Level.DEBUG);
			}
		}
		return rfwDevice;
	}

	/**
	 * The rxsp servlet is either installed (autoInstall) or must already be installed in the exact
	 * version of the local zip; it is then started. The SPManager is cached per debug-log
	 * directory and, unlike the configurator, is not rebuilt on a protocol change.
	 */
	public SPManager getSpManager(boolean autoInstall) throws Exception {
		logger.debug("Getting SP manager");
		if (initException != null) {
			throw initException;
		}

		init();

		if (autoInstall) {
			try {
				installApp(getRxspServletApplicationZip());
			} catch (RxopException e) {

				// An install that fails with this offline-transfer message is treated as a failed
				// reboot. After a five-second wait the device is rebooted once more, and the
				// method goes on to start the servlet. Any other RxopException is rethrown.
				if (e.getMessage().contains("ERR_OFFLINE_TRANSFER_FAILED OFFLINE_FAILURE")) {

					logger.error("Failed to reboot MFD after installing rxsp servlet. "
							+ "Waiting before next reboot attempt");
					try {
						Thread.sleep(5000L);
					} catch (InterruptedException ie) {
					}

					logger.info("Attempting second reboot attempt");
					this.getrDevice().reboot();
				} else {
					throw e;
				}
			}
		} else {
			String rxspServletVersion = getRxspServletApplicationZip().getVersion();
			if (isAppInstalled(rxspServletProductID, rxspServletVersion) != AppInstallState.INSTALLED) {
				throw new IOException("rxspServlet " + rxspServletVersion + " not installed.");
			}
		}
		startApp(rxspServletProductID);

		if (this.currentSPManagerDebugLogsDir != this.debugLogsDir) {
			// The directory to store debug logs changed.
			synchronized (this.debugLogsDir) {
				this.currentSPManagerDebugLogsDir = this.debugLogsDir;
				spManager = null;
			}
		}

		if (spManager == null) {
			logger.debug("Creating SPManager");
			spManager = SPManager.create(ip);
			logger.debug("SPManager created");
			if (debug) {
				spManager.setLogLevel(Level.DEBUG);
			}
		}
		return spManager;
	}

	public void refresh() throws Exception {
		setDisplayInfo();
	}

	/**
	 * The model comes from the pnp string, or from getEXPDeviceName when pnp is empty. Code,
	 * display and type keep their previous values when the device returns an empty string, while
	 * sdkjVer and serial are always overwritten. The version shown joins the two strings, e.g.
	 * "4.20" and "-01" give "4.20-01".
	 */
	private void setDisplayInfo() throws Exception {
		if (rDevice != null) {
			String model;
			String pnp = rDevice.getPnp();
			if (!"".equals(pnp)) {
				model = pnp;
			} else {
				model = rDevice.getEXPDeviceName();
			}
			setModel(model);

			String code = rDevice.getDeviceCode();
			if (!"".equals(code)) {
				setCode(code);
			}

			String display = rDevice.getPanelType().toString();
			if (!"".equals(display)) {
				setDisplay(display);
			}

			String type = rDevice.getDeviceType().toString();
			if (!"".equals(type)) {
				setType(type);
			}

			setSdkjVer(rDevice.getCVMversion() + rDevice.getCVMCustomCode());

			setSerial(rDevice.getSerialNumber());

		} else {
			setModel("-");
			setCode("-");
			setDisplay("-");
			setType("-");
			setSdkjVer("-");
			setSerial("-");
		}
	}

	/**
	 * Turns a missing zip into an IOException. Callers evaluate this before any version check or
	 * install reaches the device.
	 */
	private AppZipFile getRxspServletApplicationZip() throws IOException {
		AppZipFile azf = loadApp(rxspServletProductID);
		if (azf == null) {
			throw new IOException("rxspServlet not found in rxop-tools folder.");
		}
		return azf;
	}

	/**
	 * Same as above for the rxconf servlet zip.
	 */
	private AppZipFile getRxconfServletApplicationZip() throws IOException {
		AppZipFile azf = loadApp(rxconfServletProductID);
		if (azf == null) {
			throw new IOException("rxconfServlet not found in rxop-tools folder.");
		}
		return azf;
	}

	// Returns false if app was already installed.
	private boolean installApp(AppZipFile appZipFile) throws Exception {
		// Installs when the app is absent or present in another version, and skips an app already
		// installed in the same version. Both the version check and the install go through
		// getrDevice, which may rebuild the device if the protocol changed.
		logger.debug("Preparing to install {} v{} (pid: {}) on device {}", appZipFile.getName(),
				appZipFile.getVersion(), appZipFile.getProductID(), ip);
		AppInstallState state = isAppInstalled(appZipFile.getProductID(), appZipFile.getVersion());
		if (state == AppInstallState.NOT_INSTALLED || state == AppInstallState.OTHER_VERSION_INSTALLED) {
			logger.debug("Installing application");
			getrDevice().install(appZipFile);
			return true;
		} else {
			logger.debug("Skipping installation, already installed");
			return false;
		}
	}

	/**
	 * OTHER_VERSION_INSTALLED means the product ID matched but the version string did not.
	 * installApp installs over it, while the paths without autoInstall treat it as not installed.
	 */
	private enum AppInstallState {
		NOT_INSTALLED, INSTALLED, OTHER_VERSION_INSTALLED
	}

	/**
	 * Fetches the app list from the device on each call and stops at the first matching product
	 * ID. A null version accepts any installed version.
	 */
	private AppInstallState isAppInstalled(String appPid, String version) throws Exception {
		RicohJavaDeviceApp[] apps = getrDevice().getAppInfo();

		logger.debug("Checking if application {} - {} is installed on device {}", appPid, version, ip);
		for (RicohJavaDeviceApp app : apps) {
			if (appPid.equals(app.getProductID())) {
				logger.debug("Application found, version = {}", app.getVersion());
				if (version == null || version.equals(app.getVersion())) {
					return AppInstallState.INSTALLED;
				} else {
					return AppInstallState.OTHER_VERSION_INSTALLED;
				}
			}
		}
		logger.debug("Application not currently installed");
		return AppInstallState.NOT_INSTALLED;
	}

	/**
	 * Acts only on the first app with the given product ID, and starts it only when it is not
	 * active. An ID that is not installed leaves the method without starting anything or raising
	 * an error.
	 */
	public void startApp(String appPid) throws Exception {
		logger.debug("Start application requested for product id: {}", appPid);
		RicohJavaDeviceApp[] apps = getrDevice().getAppInfo();
		for (RicohJavaDeviceApp app : apps) {
			if (appPid.equals(app.getProductID())) {
				if (!app.isActive()) {
					logger.debug("Starting application");
					this.getrDevice().startApplication(appPid);
					logger.debug("Application started");
					break;
				} else {
					logger.debug("Application already started");
					break;
				}
			}
		}
	}

	/**
	 * Scans every file in the rxop-tools folder, keeps the first app of each zip that loads, and
	 * returns the single match for pid. It returns null when there is no match, including when
	 * listFiles returns null. Two or more matching zips raise IllegalStateException listing their
	 * file names, so the choice between them never depends on directory order.
	 */
	private AppZipFile loadApp(String pid) {
		List<AppZipFile> targetApp = new ArrayList<>();
		File[] files = Settings.getInstance().getRxopToolsDir().listFiles();
		if (files != null && files.length > 0) {
			AppZipFile[] azf = null;
			for (File f : files) {

				try {
					azf = AppZipFile.Load(f);
					if (pid.equals(azf[0].getProductID())) {
						targetApp.add(azf[0]);
					}
				} catch (AppZipFileException e) {
					// Ignore Exceptions for zip files that failed to load.
				}
			}
		}

		if (targetApp.size() > 1) {
			String filenames = targetApp.stream().map(i -> i.getFileName()).collect(Collectors.joining(", "));
			throw new IllegalStateException(
					"Multiple application zip files exist for product ID: " + pid + ". Files found: " + filenames);
		} else {
			return targetApp.isEmpty() ? null : targetApp.get(0);
		}
	}

	/**
	 * Polls the given device's status once per second until it parses to a number at least this
	 * context's halt value. A non-numeric status such as "executing..." counts as reaching halt
	 * and ends the wait after that tick. The loop always sleeps at least once, even when halt is
	 * zero. Example: with halt 100, the statuses "40", "80" and "100" take three polls.
	 */
	public void waitForStatusProgress(DeviceContext device) {
		int statusProgress = 0;
		int haltProgress = this.getHalt();

		do {
			try {
				Thread.sleep(1000L);

				try {
					statusProgress = Integer.parseInt(device.getStatus());
				} catch (NumberFormatException nfe) {
					statusProgress = haltProgress;
				}
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt(); // Cancelled: stop polling.
				return;
			}
		} while (statusProgress < haltProgress);
	}

	// ----------------------------------------------

	// Getter and setter methods

	public String getIp() {
		return ip;
	}

	String getPassword() {
		return password;
	}

	public String getUsrwim() {
		return usrwim;
	}

	String getPwdWIM() {
		return pwdwim;
	}

	public Protocol getProtocol() {
		return protocol;
	}

	/**
	 * Only records the new value and fires the change. The next getrDevice or getConfigurator call
	 * sees that it differs from its marker and rebuilds.
	 */
	public void setProtocol(Protocol protocol) {
		Protocol oldValue;
		synchronized (protocol) {
			oldValue = this.protocol;
			this.protocol = protocol;
		}
		this.firePropertyChange("protocol", oldValue, this.protocol);
	}

	public String getModel() {
		return model;
	}

	private void setModel(String model) {
		String oldValue = this.model;
		this.model = model;
		this.firePropertyChange("model", oldValue, this.model);
	}

	public String getCode() {
		return code;
	}

	private void setCode(String code) {
		String oldValue = this.code;
		this.code = code;
		this.firePropertyChange("code", oldValue, this.code);
	}

	private void setDisplay(String display) {
		String oldValue = this.display;
		this.display = display;
		this.firePropertyChange("display", oldValue, this.display);
	}

	public String getDisplay() {
		return display;
	}

	private void setType(String type) {
		String oldValue = this.type;
		this.type = type;
		this.firePropertyChange("type", oldValue, this.type);
	}

	public String getType() {
		return type;
	}

	public String getSerial() {
		return serial;
	}

	private void setSerial(String serial) {
		String oldValue = this.serial;
		this.serial = serial;
		this.firePropertyChange("serial", oldValue, this.serial);
	}

	public String getSdkjVer() {
		return sdkjVer;
	}

	private void setSdkjVer(String sdkjVer) {
		String oldValue = this.sdkjVer;
		this.sdkjVer = sdkjVer;
		this.firePropertyChange("sdkjVer", oldValue, this.sdkjVer);
	}

	protected Object getRicohDevice() {
		return ricohDevice;
	}

	protected void setRicohDevice(Object ricohDevice) {
		this.ricohDevice = ricohDevice;
	}

	public int getEstimatedCmdTime() {
		return estimatedCmdTime;
	}

	protected void setEstimatedCmdTime(int estimatedCmdTime) {
		this.estimatedCmdTime = estimatedCmdTime;
	}

	public CommandTab getCmdTab() {
		return cmdTab;
	}

	protected void setCmdTab(CommandTab cmdTab) { // this.cmdTab will only be set here.
		this.cmdTab = cmdTab;
	}

	public int getOperationProgress() {
		return operationProgress;
	}

	protected void setOperationProgress(int operationProgress) {
		this.operationProgress = operationProgress;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Fires the bean property change, then passes the new text to each registered StatusListener
	 * in the order they were added, on the caller's thread.
	 */
	public void setStatus(String status) {
		String oldValue = this.status;
		this.status = status;
		this.firePropertyChange("status", oldValue, this.status);
		for (StatusListener l : listeners) {
			l.readStatus(status);
		}
	}

	/**
	 * None of these fixed status strings parses as a number, so setting any of them ends a
	 * waitForStatusProgress wait.
	 */
	public void setStatusIdle() {
		setStatus("-");
	}

	public void setStatusError() {
		setStatus("error");
	}

	public void setStatusInit() {
		setStatus("initializing...");
	}

	public void setStatusInitError() {
		setStatus("init-error");
	}

	public void setStatusExecuting() {
		setStatus("executing...");
	}

	/**
	 * Passing true interrupts a running command thread as well as cancelling the task.
	 */
	public void abortCmdOp() {
		cmdOp.cancel(true);
	}

	public Future<?> getCmdOp() {
		return cmdOp;
	}

	public void setCmdOp(Future<?> future) {
		cmdOp = future;
	}

	public int getHalt() {
		return halt;
	}

	public void setHalt(int halt) {
		this.halt = halt;
	}

	public Exception getInitException() {
		return initException;
	}

	/**
	 * Storing a new File object is what makes the reference checks in the getters see a change.
	 */
	private void setDebugLogsDir(File newDebugLogsDir) {
		this.debugLogsDir = newDebugLogsDir;
	}

	public boolean isDebug() {
		return debug;
	}

	/**
	 * Applies the level to each service object that already exists. Objects created later read the
	 * debug flag when they are built. Turning debug off uses INFO.
	 */
	public void setDebug(boolean debug) {
		Level newLevel = debug ? Level.DEBUG : Level.INFO;
		if (rDevice != null) {
			rDevice.setLogLevel(newLevel);
		}
		if (configurator != null) {
			configurator.setLogLevel(newLevel);
		}
		if (rfwDevice != null) {
			rfwDevice.setLogLevel(newLevel);
		}
		if (spManager != null) {
			spManager.setLogLevel(newLevel);
		}
		this.debug = debug;
	}

	/**
	 * Compares ip only; credentials and protocol play no part.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean result = false;

		if (obj instanceof DeviceContext) {
			result = ((DeviceContext) obj).ip.equals(this.ip);
		}

		return result;
	}

	@Override
	public int hashCode() {
		// Consistent with equals because only ip contributes. For example, if ip.hashCode() is h,
		// the result is 17 * 7 + h = 119 + h.
		int hash = 7;
		hash = 17 * hash + (this.ip != null ? this.ip.hashCode() : 0);
		return hash;
	}

	/**
	 * Reacts only to events from the Settings singleton. A new log directory is stored only when
	 * it differs by equals, so a fresh but equal File triggers no rebuilds. A debug change is
	 * applied through setDebug.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getSource() == Settings.getInstance()) {
			if (evt.getPropertyName().equals("debug-logs")) {
				File newDebugLogsDir = (File) evt.getNewValue();
				if (newDebugLogsDir.equals(this.debugLogsDir) == false) {
					this.setDebugLogsDir(newDebugLogsDir);
				}
			}
			if (evt.getPropertyName().equals("debug")) {
				boolean newDebug = (Boolean) evt.getNewValue();
				if (newDebug != this.debug) {
					this.setDebug(newDebug);
				}
			}
		}
	}

	@Override
	public int compareTo(DeviceContext device) {
		int result = 0;

		if (!this.ip.equals(device.ip)) {
			boolean dotted = this.ip.matches(DOTTED_NUMBERS), otherDotted = device.ip.matches(DOTTED_NUMBERS);
			if (dotted && otherDotted) { // Compare octet by octet.
				StringTokenizer strTok1 = new StringTokenizer(this.ip, ".");
				StringTokenizer strTok2 = new StringTokenizer(device.ip, ".");

				while (strTok1.hasMoreTokens() && strTok2.hasMoreTokens()) {
					// Each token has at most nine digits under DOTTED_NUMBERS, so parseInt cannot
					// overflow here.
					int octet1 = Integer.parseInt(strTok1.nextToken());
					int octet2 = Integer.parseInt(strTok2.nextToken());

					if (octet1 < octet2) {
						result = -1;
						return result;
					} else if (octet1 > octet2) {
						result = 1;
						return result;
					}
				}
			}
			// Addresses before host names; host names, or equal leading octets, by text.
			result = dotted != otherDotted ? (dotted ? -1 : 1) : this.ip.compareTo(device.ip);
		}

		return result;
	}

	/**
	 * StatusListener
	 */

	private final LinkedList<StatusListener> listeners = new LinkedList<>();

	/**
	 * Duplicates are allowed, so a listener added twice is called twice for each status change.
	 */
	public void addStatusListener(StatusListener l) {
		listeners.add(l);
	}

	/**
	 * Removes only the first occurrence and reports whether one was found.
	 */
	public boolean removeStatusListener(StatusListener l) {
		return listeners.remove(l);
	}
}
