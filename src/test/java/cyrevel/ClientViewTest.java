package cyrevel;

import static cyrevel.GuiTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cyrevel.application.ApplicationCommandTab;
import ricoh.rxop.rxcommon.RxopException;

public class ClientViewTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		// Launching in the class setup shows the window before any test runs.
		view();
	}

	@Test
	public void startShowsMainWindow() throws Exception {
		SingleFrameApplication app = (SingleFrameApplication) Application.getInstance(CyreVelApp.class);
		assertTrue(app.getMainFrame().isShowing());
		assertEquals("CyreVel", app.getMainFrame().getTitle());
		JTable table = find(view().getComponent(), JTable.class, null);
		assertEquals("Address", table.getColumnName(0));
		assertEquals("Status", table.getColumnName(7));
		JTabbedPane tabs = find(view().getComponent(), JTabbedPane.class, null);
		assertEquals("Application", tabs.getTitleAt(0));
		assertEquals("Configuration", tabs.getTitleAt(1));
		List<String> buttons = new ArrayList<String>();
		for (JButton b : findAll(view().getComponent(), JButton.class)) {
			buttons.add(b.getText());
		}
		assertTrue(buttons.containsAll(Arrays.asList("Run", "Abort")));
		List<String> menu = new ArrayList<String>();
		for (int i = 0; i < view().getMenuBar().getMenu(0).getItemCount(); i++) {
			JMenuItem item = view().getMenuBar().getMenu(0).getItem(i);
			// Every File item must be enabled; the failure message names the item.
			assertTrue(item.getText(), item.getAction().isEnabled());
			menu.add(item.getText());
		}
		assertEquals(Arrays.asList("Add Device...", "Open Devices...", "Save Devices...", "Settings...", "Exit"), menu);
		// The Settings dialog's default folders exist, so it accepts them.
		assertTrue(Settings.getInstance().getCvmRepoDir().isDirectory());
		assertTrue(Settings.getInstance().getDebugLogsDir().isDirectory());
	}

	@Test
	public void runRefusesMissingSelectionAndTabInput() throws Exception {
		select("Application");
		// run is posted to the event thread because its error dialog blocks until answered.
		assertEquals("No device selected.", answerDialog(() -> view().run(), JOptionPane.OK_OPTION));
		DeviceContext device = device("127.0.0.12");
		select("Application", device);
		// No command picked in the tab: its message is shown and nothing runs.
		onEdt(() -> find(find(view().getComponent(), CommandTab.class, "Application"), JList.class, null).clearSelection());
		// Cleared first, so the null check below proves run created no task.
		device.setCmdOp(null);
		assertEquals("No command selected.", answerDialog(() -> view().run(), JOptionPane.OK_OPTION));
		assertNull(device.getCmdOp());
	}

	@Test
	public void openDevicesAddsListedDevicesWithDefaults() throws Exception {
		File csv = tmp.newFile("devices.csv");
		Files.write(csv.toPath(), Arrays.asList("IP,Password,userwim,pwdwim,https",
				"10.9.0.1,<default-token>,<default-token>,<default-token>,https", "10.9.0.2,pw,user,wpw,x"));
		// chooseFile returns before the load runs, hence the polling lookup.
		chooseFile(() -> view().openDevices(), csv);
		DeviceContext first = waitForDevice("10.9.0.1");
		// The first row's fields take the defaults asserted here, and the second row's unknown
		// protocol "x" falls back to http.
		assertEquals("ricoh", first.getPassword());
		assertEquals("admin", first.getUsrwim());
		assertEquals("", first.getPwdWIM());
		assertEquals(DeviceContext.Protocol.https, first.getProtocol());
		DeviceContext second = waitForDevice("10.9.0.2");
		assertEquals("pw", second.getPassword());
		assertEquals(DeviceContext.Protocol.http, second.getProtocol());
		// Only .csv and .lst are device lists.
		assertTrue(DeviceContext.load(tmp.newFile("devices.txt")).isEmpty());
	}

	/**
	 * Polls up to 100 times at 50 ms, about 5 s. The wanted device carries only the address, so
	 * the match is by address, as the later asserts on other fields show.
	 */
	private DeviceContext waitForDevice(String ip) throws Exception {
		DeviceContext wanted = new DeviceContext(ip, null, null, null, null);
		for (int i = 0; i < 100 && !model().contains(wanted); i++) {
			Thread.sleep(50);
		}
		return model().getDevice(model().getDevices().indexOf(wanted));
	}

	@Test
	public void saveDevicesWritesListThatReopens() throws Exception {
		onEdt(() -> model().add(new DeviceContext("10.9.1.1", "secret", "boss", "wimpw", DeviceContext.Protocol.mixed)));
		// No extension is given; saveDevices appends ".lst".
		File file = new File(tmp.getRoot(), "saved");
		chooseFile(() -> view().saveDevices(), file);
		File lst = new File(tmp.getRoot(), "saved.lst");
		for (int i = 0; i < 100 && !lst.exists(); i++) {
			Thread.sleep(50);
		}
		// The file can exist before writing ends, so a short extra wait comes before reading it.
		Thread.sleep(200);
		String text = new String(Files.readAllBytes(lst.toPath()));
		// The password is not written as plain text, yet it is restored on load.
		assertFalse(text.contains("secret"));
		List<DeviceContext> loaded = DeviceContext.load(lst);
		assertEquals(model().getDevices(), loaded);
		DeviceContext reopened = loaded.get(loaded.indexOf(new DeviceContext("10.9.1.1", null, null, null, null)));
		assertEquals("secret", reopened.getPassword());
		assertEquals("boss", reopened.getUsrwim());
		assertEquals("wimpw", reopened.getPwdWIM());
		assertEquals(DeviceContext.Protocol.mixed, reopened.getProtocol());
	}

	@Test
	public void debugLogReceivesNextCommandsDebugLines() throws Exception {
		Settings settings = Settings.getInstance();
		File debugLogsDir = settings.getDebugLogsDir();
		File logs = tmp.newFolder("logs");
		DeviceContext d = device("127.0.0.11");
		command(ApplicationCommandTab.class, "List apps");
		// Setting the folder makes CyreVelApp open a new log file there, and the debug flag lowers
		// the root level to DEBUG, so the next command's debug lines land in that file.
		settings.setDebugLogsDir(logs);
		settings.setDebug(true);
		try {
			run("Application", d);
		} finally {
			settings.setDebug(false);
			// Restored so later tests log to the usual folder again.
			settings.setDebugLogsDir(debugLogsDir);
		}
		StringBuilder log = new StringBuilder();
		for (File file : logs.listFiles()) {
			log.append(new String(Files.readAllBytes(file.toPath())));
		}
		assertTrue(log.toString(), log.toString().contains("Initializing device 127.0.0.11"));
	}

	@Test
	public void runUsesUpToMaxThreadsAndAbortStopsCommand() throws Exception {
		DeviceContext a = device("127.0.0.11");
		DeviceContext b = device("127.0.0.12");
		List<String> events = Collections.synchronizedList(new ArrayList<String>());
		StatusListener aListener = status -> events.add("a " + status);
		StatusListener bListener = status -> events.add("b " + status);
		a.addStatusListener(aListener);
		b.addStatusListener(bListener);
		command(ApplicationCommandTab.class, "List apps");
		try {
			run("Application", a, b);
			// Both ran at once: each was executing before the other one ended.
			assertTrue(events.toString(), events.indexOf("b executing...") < events.indexOf("a 100"));
			assertTrue(events.toString(), events.indexOf("a executing...") < events.indexOf("b 100"));
			events.clear();
			// A single pool thread runs a's task to the end before b's starts, since submission
			// order is row order.
			Settings.getInstance().setMaxThreads(1);
			run("Application", a, b);
			assertTrue(events.toString(), events.indexOf("a 100") < events.indexOf("b initializing..."));

			events.clear();
			select("Application", a);
			// Posted directly rather than through the run helper, which would wait for the command
			// to end.
			SwingUtilities.invokeLater(() -> view().run());
			while (!events.contains("a executing...")) {
				Thread.sleep(10);
			}
			onEdt(() -> view().abort());
			// Gives the cancelled task time to stop, so the check can show it never reached 100.
			Thread.sleep(1500);
			assertTrue(a.getCmdOp().isCancelled());
			assertFalse(events.toString(), events.contains("a 100"));
		} finally {
			Settings.getInstance().setMaxThreads(10);
			a.removeStatusListener(aListener);
			b.removeStatusListener(bListener);
		}
	}

	@Test
	public void unreachableDeviceOrWrongPasswordGivesInitError() throws Exception {
		DeviceContext d = device("127.0.0.99");
		List<String> statuses = Collections.synchronizedList(new ArrayList<String>());
		d.addStatusListener(statuses::add);
		command(ApplicationCommandTab.class, "List apps");
		// display prefixes each output line with the device address.
		assertTrue(run("Application", d).contains("127.0.0.99: Device 127.0.0.99 not responding."));
		assertTrue(statuses.toString(), statuses.contains("init-error"));
		// Not added to the table; init is called directly and must fail on the password.
		DeviceContext wrong = new DeviceContext("127.0.0.12", "wrong", null, null, null);
		try {
			wrong.init();
			fail();
		} catch (RxopException e) {
			assertEquals("Authentication failed for 127.0.0.12.", e.getMessage());
		}
		assertEquals("init-error", wrong.getStatus());
	}
}
