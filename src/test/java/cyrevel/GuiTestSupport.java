/*
 * Launches the application once for the whole test run and lets tests drive it as a user would.
 * Tests find components by type and name, answer message dialogs and file choosers, select rows
 * and tabs, and run commands until their tasks end. Actions that open modal dialogs are posted to
 * the event thread while the test thread waits for the dialog and answers it.
 */
package cyrevel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Application;

import static org.junit.Assert.fail;

/**
 * Starts the program once per test run and drives its windows as a user would.
 */
public class GuiTestSupport {

	/**
	 * Guarded by view's lock, so concurrent callers launch only once.
	 */
	private static boolean launched = false;

	public static synchronized ClientView view() {
		if (!launched) {
			launched = true;
			Application.launch(CyreVelApp.class, new String[0]);
			// Each empty onEdt waits for queued events to run, repeating until startup has shown
			// the main frame.
			do {
				onEdt(() -> {
				});
			} while (!Application.getInstance(CyreVelApp.class).getMainFrame().isShowing());
		}
		return (ClientView) Application.getInstance(CyreVelApp.class).getMainView();
	}

	public static void onEdt(Runnable r) {
		try {
			// invokeAndWait may not be called from the event thread, so in that case the runnable
			// runs directly.
			if (SwingUtilities.isEventDispatchThread()) {
				r.run();
			} else {
				SwingUtilities.invokeAndWait(r);
			}
		} catch (Exception e) {
			// Checked failures and interruptions of the wait are rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	public static <T extends Component> List<T> findAll(Container root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			// Depth-first, with parents before their children, so results follow component order;
			// callers rely on this for field positions.
			if (c instanceof Container) {
				found.addAll(findAll((Container) c, type));
			}
		}
		return found;
	}

	public static <T extends Component> T find(Container root, Class<T> type, String name) {
		for (T c : findAll(root, type)) {
			// A null name matches the first component of the type.
			if (name == null || name.equals(c.getName())) {
				return c;
			}
		}
		throw new AssertionError("No " + type.getSimpleName() + " " + name);
	}

	private static <T extends Component> T waitForDialogWith(Class<T> type) throws InterruptedException {
		// Scans showing dialogs every 50 ms for about 10 s.
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows()) {
				List<T> found = w instanceof JDialog && w.isShowing() ? findAll((JDialog) w, type) : new ArrayList<T>();
				if (!found.isEmpty()) {
					return found.get(0);
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("No dialog with a " + type.getSimpleName());
	}

	/**
	 * Runs the action (if any) on the event thread, answers the message dialog shown and returns
	 * the dialog's message.
	 */
	public static String answerDialog(Runnable action, Object answer) throws Exception {
		if (action != null) {
			// Posted rather than run, because a modal dialog would block the test thread; null
			// means the dialog is already open.
			SwingUtilities.invokeLater(action);
		}
		JOptionPane pane = waitForDialogWith(JOptionPane.class);
		String message = String.valueOf(pane.getMessage());
		// Setting the value closes the option pane as if the user had clicked.
		onEdt(() -> pane.setValue(answer));
		return message;
	}

	/** Runs the action on the event thread and picks the file in the chooser it opens. */
	public static void chooseFile(Runnable action, File file) throws Exception {
		SwingUtilities.invokeLater(action);
		JFileChooser chooser = waitForDialogWith(JFileChooser.class);
		// Returns as soon as approval is posted; the action finishes later, so callers poll for
		// its result.
		SwingUtilities.invokeLater(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	public static GuiTableModel model() {
		return (GuiTableModel) find(view().getComponent(), JTable.class, null).getModel();
	}

	/** The model's device with this address, added when missing. */
	public static DeviceContext device(String ip) throws Exception {
		DeviceContext device = new DeviceContext(ip, null, null, null, null);
		view();
		onEdt(() -> {
			// Adds only when no device with that address is listed, then returns the listed
			// instance.
			if (!model().contains(device)) {
				model().add(device);
			}
		});
		return model().getDevice(model().getDevices().indexOf(device));
	}

	public static String output() throws Exception {
		// Flushes appends queued by ClientView before reading the text.
		onEdt(() -> {
		});
		return find(view().getComponent(), JTextPane.class, null).getText();
	}

	/** Picks the command in the tab's command list; null leaves the list as it is. */
	public static <T extends CommandTab> T command(Class<T> tab, String command) {
		T cmdTab = find(view().getComponent(), tab, null);
		if (command != null) {
			onEdt(() -> find(cmdTab, JList.class, null).setSelectedValue(command, false));
		}
		return cmdTab;
	}

	/** Selects the devices' rows and the tab. */
	public static void select(String tab, DeviceContext... devices) throws Exception {
		onEdt(() -> {
			JTable table = find(view().getComponent(), JTable.class, null);
			table.clearSelection();
			for (DeviceContext d : devices) {
				int row = model().getDevices().indexOf(d);
				table.addRowSelectionInterval(row, row);
			}
			JTabbedPane tabs = find(view().getComponent(), JTabbedPane.class, null);
			tabs.setSelectedIndex(tabs.indexOfTab(tab));
		});
	}

	/** Runs the selected tab's command on the devices and returns the output it adds. */
	public static String run(String tab, DeviceContext... devices) throws Exception {
		select(tab, devices);
		int start = output().length();
		for (DeviceContext d : devices) {
			// Cleared so the polling below sees the task that run sets.
			d.setCmdOp(null);
		}
		SwingUtilities.invokeLater(() -> view().run());
		for (DeviceContext d : devices) {
			// Waits up to about 5 s per device. If no task appears, run refused, and its error
			// dialog's message goes into the failure.
			for (int i = 0; i < 100 && d.getCmdOp() == null; i++) {
				Thread.sleep(50);
			}
			if (d.getCmdOp() == null) {
				fail("Run did not start: " + answerDialog(null, JOptionPane.OK_OPTION));
			}
			waitFor(d);
		}
		return output().substring(start);
	}

	public static void waitFor(DeviceContext d) throws Exception {
		try {
			// Blocks until the task ends; aborted or failing tasks are not treated as test errors.
			d.getCmdOp().get();
		} catch (CancellationException | ExecutionException e) {
		}
	}

	/** A ZIP holding the given entries, name and content in turn. */
	public static File zip(File file, String... entries) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			// Entries come in name-content pairs, e.g. ("a.txt", "hi") gives one entry.
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes());
			}
		}
		return file;
	}

	public static File appZip(File dir, String pid, String autoRun) throws IOException {
		// For pid "7", writes app7.zip holding app.properties with productId=7, name=App7, version
		// 1.0 and the given autoRun.
		return zip(new File(dir, "app" + pid + ".zip"), "app.properties",
				"productId=" + pid + "\nname=App" + pid + "\nversion=1.0\nautoRun=" + autoRun + "\n");
	}
}
