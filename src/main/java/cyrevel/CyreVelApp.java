package cyrevel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.PatternLayout;
import org.jdesktop.application.SingleFrameApplication;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main class of the application.
 */
public class CyreVelApp extends SingleFrameApplication implements PropertyChangeListener {
	private static final Logger logger = LoggerFactory.getLogger(CyreVelApp.class);

	// Writes the log to a file in the Debug Logs folder.
	private FileAppender debugLogAppender = null;

	/**
	 * At startup create and show the main frame of the application.
	 */
	@Override
	protected void startup() {
		Settings settings = Settings.getInstance();
		// The Settings dialog accepts only folders that exist, its own defaults included.
		settings.getCvmRepoDir().mkdirs();
		settings.getRxopToolsDir().mkdirs();
		settings.getDebugLogsDir().mkdirs();
		openDebugLog();
		setDebugLevel();
		settings.addPropertyChangeListener(this);
		show(new ClientView(this));
	}

	/**
	 * Opens a new log file in the Debug Logs folder, in place of the one open before.
	 */
	private void openDebugLog() {
		org.apache.log4j.Logger rootLogger = LogManager.getRootLogger();
		if (debugLogAppender != null) {
			rootLogger.removeAppender(debugLogAppender);
			debugLogAppender.close();
		}
		File logFile = new File(Settings.getInstance().getDebugLogsDir(),
				"debug_" + Utilities.getDate() + "_" + Utilities.getReformattedTime() + ".log");
		try {
			debugLogAppender = new FileAppender(new PatternLayout("%d %-5p [%t] %c - %m%n"), logFile.getPath());
			rootLogger.addAppender(debugLogAppender);
		} catch (IOException e) {
			debugLogAppender = null;
			logger.error("Unable to open debug log {}", logFile.getAbsolutePath(), e);
		}
	}

	// Debug lines are logged only while Settings' debug flag is set.
	private void setDebugLevel() {
		LogManager.getRootLogger().setLevel(Settings.getInstance().isDebug() ? Level.DEBUG : Level.INFO);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if ("debug-logs".equals(evt.getPropertyName())) {
			openDebugLog();
		} else if ("debug".equals(evt.getPropertyName())) {
			setDebugLevel();
		}
	}

	/**
	 * Main method launching the application.
	 */
	public static void main(String[] args) {
		launch(CyreVelApp.class, args);
	}
}
