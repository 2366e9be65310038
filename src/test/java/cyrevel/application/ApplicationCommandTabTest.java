/*
 * Drives ApplicationCommandTab through its List apps, Install, Uninstall and Create ZIP actions
 * against simulated devices. Each test checks the text a run reports, the device state afterwards,
 * or the message given for refused input. A test selects a command, changes the tab's fields on
 * the event dispatch thread and runs the Application command for a DeviceContext. Bad input shows
 * up instead as an IllegalArgumentException from getCommandTaskGenerator. Apps reach a device
 * either through the tab or directly with install, and are read back through getAppInfo.
 */
package cyrevel.application;

import static cyrevel.GuiTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cyrevel.DeviceContext;
import ricoh.rxop.rxinst.AppZipFile;
import ricoh.rxop.rxinst.RicohJavaDeviceApp;

public class ApplicationCommandTabTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Selects the command through the shared test support and returns the tab. Tests pass null
	 * once a command is chosen and they only need that tab's components.
	 */
	private ApplicationCommandTab tab(String command) {
		return command(ApplicationCommandTab.class, command);
	}

	/**
	 * Looks the field up by its component name and changes it on the event dispatch thread, where
	 * Swing components must be changed.
	 */
	private void setText(String field, String text) {
		onEdt(() -> find(tab(null), JTextField.class, field).setText(text));
	}

	/**
	 * Linear search over the device's installed apps. Null means the product ID is absent, which
	 * uninstallRemovesApp asserts.
	 */
	private RicohJavaDeviceApp app(DeviceContext d, String pid) throws Exception {
		for (RicohJavaDeviceApp app : d.getrDevice().getAppInfo()) {
			if (pid.equals(app.getProductID())) {
				return app;
			}
		}
		return null;
	}

	/**
	 * Returns null when the tab accepts its input. Otherwise it returns the
	 * IllegalArgumentException message, without running anything on a device.
	 */
	private String refusal(ApplicationCommandTab tab) {
		try {
			tab.getCommandTaskGenerator();
			return null;
		} catch (IllegalArgumentException e) {
			return e.getMessage();
		}
	}

	@Test
	public void listAppsInEachFormat() throws Exception {
		// 127.0.0.13 is left to this test, so it starts without applications.
		DeviceContext d = device("127.0.0.13");
		tab("List apps");
		onEdt(() -> find(tab(null), JRadioButton.class, "applistsumRdBttn").setSelected(true));
		assertTrue(run("Application", d).contains("127.0.0.13: List apps\nNo applications installed."));
		// Installs directly on the simulated device, bypassing the tab, so the Standard and Detail
		// formats have one app to print.
		d.getrDevice().install(AppZipFile.Load(appZip(tmp.getRoot(), "70000002", "false"))[0]);
		onEdt(() -> find(tab(null), JRadioButton.class, "applistbasicRdBttn").setSelected(true));
		String standard = run("Application", d);
		assertTrue(standard, standard.contains("List apps - Standard\nProduct ID: 70000002"));
		// Only the detail print adds the Path, Auto start and Priority lines.
		assertFalse(standard, standard.contains("Path:"));
		onEdt(() -> find(tab(null), JRadioButton.class, "applistdetailRdBttn").setSelected(true));
		String detail = run("Application", d);
		assertTrue(detail, detail.contains("List apps - Detail\nProduct ID: 70000002"));
		assertTrue(detail, detail.contains("Path:"));
	}

	@Test
	public void installInstallsAndStartsAutoRunApp() throws Exception {
		DeviceContext d = device("127.0.0.11");
		File zip = appZip(tmp.getRoot(), "70000001", "true");
		tab("Install");
		setText("fileTxtFld", zip.getPath());
		assertTrue(run("Application", d).contains("127.0.0.11: Application App70000001 1.0 installed."));
		assertTrue(app(d, "70000001").isActive());
		tab("List apps");
		onEdt(() -> find(tab(null), JRadioButton.class, "applistsumRdBttn").setSelected(true));
		// A summary line holds the product ID, the path and the state, separated by tabs; the
		// running state comes from the install above.
		assertTrue(run("Application", d).contains(" 70000001\t/sdk/apps/70000001\tRunning"));
	}

	@Test
	public void installRefusesMissingOrInvalidFiles() throws Exception {
		ApplicationCommandTab tab = tab("Install");
		setText("fileTxtFld", "");
		assertEquals("No file specified.", refusal(tab));
		File missing = new File(tmp.getRoot(), "missing.zip");
		setText("fileTxtFld", missing.getPath());
		assertEquals("File not found: " + missing.getAbsolutePath(), refusal(tab));
		// A ZIP without the application descriptor.
		File plain = zip(tmp.newFile("plain.zip"), "readme.txt", "no descriptor");
		setText("fileTxtFld", plain.getPath());
		assertEquals("Error loading application: " + plain.getAbsolutePath(), refusal(tab));
	}

	@Test
	public void createZipLeavesOutHiddenAndIgnoredFilesAndAsksBeforeOverwrite() throws Exception {
		// Builds a folder holding a regular file, a lib folder with a jar, a build folder named in
		// the ignore file, a hidden file and the ignore file itself. Only app.properties and lib
		// with its jar are expected in the ZIP.
		File dir = tmp.newFolder("myapp");
		new File(dir, "lib").mkdir();
		new File(dir, "build").mkdir();
		Files.write(new File(dir, "app.properties").toPath(), "productId=1".getBytes());
		Files.write(new File(dir, "lib/a.jar").toPath(), "jar".getBytes());
		Files.write(new File(dir, "build/out.txt").toPath(), "out".getBytes());
		Files.write(new File(dir, ".hidden").toPath(), "hidden".getBytes());
		Files.write(new File(dir, "remote-operation-client.ignore").toPath(), "/build\n".getBytes());
		JButton createZip = null;
		for (JButton b : findAll(tab("Install"), JButton.class)) {
			createZip = "Create ZIP".equals(b.getText()) ? b : createZip;
		}
		JButton button = createZip;
		setText("fileTxtFld", "");
		// The task runs on a worker thread; the field must still change on the UI thread only.
		List<String> offEdtChanges = Collections.synchronizedList(new ArrayList<String>());
		// Records the thread name for every insert or removal made off the event dispatch thread.
		// changedUpdate reports attribute changes, not text, so it is left empty.
		DocumentListener edtCheck = new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				if (!SwingUtilities.isEventDispatchThread()) {
					offEdtChanges.add(Thread.currentThread().getName());
				}
			}
			public void removeUpdate(DocumentEvent e) {
				insertUpdate(e);
			}
			public void changedUpdate(DocumentEvent e) {
			}
		};
		JTextField fileTxtFld = find(tab(null), JTextField.class, "fileTxtFld");
		fileTxtFld.getDocument().addDocumentListener(edtCheck);
		chooseFile(() -> button.doClick(), dir);
		File zip = new File(dir.getPath() + ".zip");
		assertEquals(Arrays.asList("app.properties", "lib/", "lib/a.jar"), entries(zip, "app.properties"));
		// The action stays disabled until its task has finished.
		for (int i = 0; i < 100 && !button.isEnabled(); i++) {
			Thread.sleep(50);
		}
		assertEquals(zip.getPath(), fileTxtFld.getText());
		fileTxtFld.getDocument().removeDocumentListener(edtCheck);
		// An empty list means every change to the field ran on the event dispatch thread.
		assertEquals(Collections.emptyList(), offEdtChanges);

		Files.write(new File(dir, "new.txt").toPath(), "new".getBytes());
		chooseFile(() -> button.doClick(), dir);
		// The ZIP from the first run makes the tab ask first. Answering yes lets the overwrite go
		// ahead, which new.txt in the archive proves.
		assertEquals(zip.getPath() + " already exists, overwrite?", answerDialog(null, JOptionPane.YES_OPTION));
		assertTrue(entries(zip, "new.txt").contains("new.txt"));
	}

	// Sorted entries of the ZIP once it holds the expected entry.
	private List<String> entries(File zip, String expected) throws Exception {
		// Polls up to 100 × 50 ms. A missing or half-written ZIP throws and is retried, just like
		// a ZIP that lacks the entry.
		for (int i = 0; i < 100; i++) {
			try (ZipFile zipFile = new ZipFile(zip)) {
				List<String> names = new ArrayList<String>();
				zipFile.stream().forEach(e -> names.add(e.getName()));
				if (names.contains(expected)) {
					Collections.sort(names);
					return names;
				}
			} catch (Exception e) {
			}
			Thread.sleep(50);
		}
		throw new AssertionError("No " + expected + " in " + zip);
	}

	@Test
	public void uninstallRemovesApp() throws Exception {
		DeviceContext d = device("127.0.0.11");
		d.getrDevice().install(AppZipFile.Load(appZip(tmp.getRoot(), "70000003", "false"))[0]);
		tab("Uninstall");
		setText("pidTxtFld", "70000003");
		assertTrue(run("Application", d).contains("127.0.0.11: Application 70000003 uninstalled."));
		assertNull(app(d, "70000003"));
	}

	@Test
	public void uninstallRefusesEmptyOrUnknownId() throws Exception {
		ApplicationCommandTab tab = tab("Uninstall");
		setText("pidTxtFld", "");
		assertEquals("No product id specified.", refusal(tab));
		DeviceContext d = device("127.0.0.11");
		// An unknown ID passes the tab's own check. It fails only when run, which also sets the
		// device status to error.
		setText("pidTxtFld", "70000099");
		assertTrue(run("Application", d).contains("127.0.0.11: Application 70000099 not installed."));
		assertEquals("error", d.getStatus());
	}
}
