package cyrevel;

import java.io.File;

import org.jdesktop.application.AbstractBean;

/**
 * Application settings shared by the whole client, held in memory. Listeners are told of changes
 * to the debug-logs folder ("debug-logs") and the debug flag ("debug").
 */
public class Settings extends AbstractBean {

	private static final Settings instance = new Settings();

	// ACL file read by the SP commands.
	public static File aclFile = new File("rxsp.acl");

	private File cvmRepoDir = new File("cvm-repo");
	private File rxopToolsDir = new File("rxop-tools");
	private File debugLogsDir = new File("debug-logs");
	private int maxThreads = 10;
	private boolean debug = false;

	private Settings() {
	}

	public static Settings getInstance() {
		return instance;
	}

	public File getCvmRepoDir() {
		return cvmRepoDir;
	}

	public void setCvmRepoDir(File cvmRepoDir) {
		this.cvmRepoDir = cvmRepoDir;
	}

	public File getRxopToolsDir() {
		return rxopToolsDir;
	}

	public void setRxopToolsDir(File rxopToolsDir) {
		this.rxopToolsDir = rxopToolsDir;
	}

	public File getDebugLogsDir() {
		return debugLogsDir;
	}

	public void setDebugLogsDir(File debugLogsDir) {
		File oldValue = this.debugLogsDir;
		this.debugLogsDir = debugLogsDir;
		this.firePropertyChange("debug-logs", oldValue, this.debugLogsDir);
	}

	public int getMaxThreads() {
		return maxThreads;
	}

	public void setMaxThreads(int maxThreads) {
		this.maxThreads = maxThreads;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		boolean oldValue = this.debug;
		this.debug = debug;
		this.firePropertyChange("debug", oldValue, this.debug);
	}
}
