/*
 * Exercises the add-device and settings dialogs directly, with no owner frame, clicking their
 * buttons and reading the resulting model and Settings values. Settings is shared with the running
 * application, so every value a test changes is put back.
 */
package cyrevel;

import static cyrevel.GuiTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DialogsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() {
		view();
	}

	/**
	 * Returns the first button whose text matches exactly, searching nested panels too.
	 */
	private static JButton button(java.awt.Container dialog, String text) {
		for (JButton b : findAll(dialog, JButton.class)) {
			if (text.equals(b.getText())) {
				return b;
			}
		}
		throw new AssertionError("No button " + text);
	}

	private NewDeviceDialog newDeviceDialog(GuiTableModel model, String ip) {
		// A null owner and the given model; on OK the dialog adds to that model.
		NewDeviceDialog dialog = new NewDeviceDialog(null, model);
		find(dialog, JTextField.class, "ipTxtFld").setText(ip);
		return dialog;
	}

	@Test
	public void addDeviceWithProtocolOfHttpsBox() throws Exception {
		GuiTableModel model = new GuiTableModel();
		DeviceContext.Protocol[] protocols = { DeviceContext.Protocol.http, DeviceContext.Protocol.https,
				DeviceContext.Protocol.mixed, DeviceContext.Protocol.http };
		for (int clicks = 0; clicks < protocols.length; clicks++) {
			// Uses a new address each round, so no round is refused as a duplicate.
			NewDeviceDialog dialog = newDeviceDialog(model, "10.9.3." + clicks);
			TrimodeCheckBox https = find(dialog, TrimodeCheckBox.class, null);
			// Clicks trace the cycle: 0 gives http, 1 gives https, 2 gives mixed with its text
			// shown, and 3 wraps back to http.
			for (int i = 0; i < clicks; i++) {
				https.doClick();
			}
			assertEquals(clicks % 3 != 0, https.isSelected());
			assertEquals(clicks == 2, !https.getText().isEmpty());
			button(dialog, "OK").doClick();
			// The model starts empty, so round n's device is row n.
			assertEquals(protocols[clicks], model.getDevice(clicks).getProtocol());
			assertFalse(dialog.isDisplayable());
		}
	}

	@Test
	public void addDeviceRefusesEmptyFieldsAndDuplicates() throws Exception {
		GuiTableModel model = new GuiTableModel();
		NewDeviceDialog dialog = newDeviceDialog(model, "");
		dialog.pack();
		JButton ok = button(dialog, "OK");
		// Checks run in this order: empty address, empty WIM admin, then duplicate. Each failure
		// shows a message and keeps the dialog open.
		assertEquals("Address cannot be empty.", answerDialog(ok::doClick, JOptionPane.OK_OPTION));
		find(dialog, JTextField.class, "ipTxtFld").setText("10.9.4.1");
		find(dialog, JTextField.class, "userAdminTxtFld").setText("");
		assertEquals("WIM Admin cannot be empty.", answerDialog(ok::doClick, JOptionPane.OK_OPTION));
		// Added behind the dialog so the next OK meets a duplicate address.
		model.add(new DeviceContext("10.9.4.1", null, null, null, null));
		find(dialog, JTextField.class, "userAdminTxtFld").setText("admin");
		assertEquals("Duplicate device.", answerDialog(ok::doClick, JOptionPane.OK_OPTION));
		assertTrue(dialog.isDisplayable());
		assertEquals(1, model.getRowCount());
		dialog.dispose();
	}

	@Test
	public void settingsOkStoresValidValuesAndCancelChangesNothing() throws Exception {
		Settings settings = Settings.getInstance();
		File cvmRepoDir = settings.getCvmRepoDir();
		File rxopToolsDir = settings.getRxopToolsDir();
		File debugLogsDir = settings.getDebugLogsDir();
		DeviceContext device = new DeviceContext("10.9.5.1", null, null, null, null);
		SettingsDialog dialog = new SettingsDialog(null);
		dialog.pack();
		// cvm repo, rxop tools, debug logs and max threads, in that order.
		List<JTextField> fields = findAll(dialog, JTextField.class);
		assertEquals(settings.getRxopToolsDir().getAbsolutePath(), fields.get(1).getText());
		try {
			// The temporary folder exists, so all three folder fields pass validation.
			for (int i = 0; i < 3; i++) {
				fields.get(i).setText(tmp.getRoot().getPath());
			}
			fields.get(3).setText("7");
			// The dialog's only check box, the debug flag.
			find(dialog, JCheckBox.class, null).setSelected(true);
			onEdt(() -> button(dialog, "OK").doClick());
			assertFalse(dialog.isDisplayable());
			assertEquals(tmp.getRoot(), settings.getCvmRepoDir());
			assertEquals(tmp.getRoot(), settings.getDebugLogsDir());
			assertEquals(7, settings.getMaxThreads());
			// The device created before the dialog opened follows the debug change too.
			assertTrue(settings.isDebug() && device.isDebug());
		} finally {
			settings.setDebug(false);
			settings.setMaxThreads(10);
			settings.setCvmRepoDir(cvmRepoDir);
			settings.setRxopToolsDir(rxopToolsDir);
			settings.setDebugLogsDir(debugLogsDir);
		}
		// Cancel must discard the edited field, leaving the default of 10.
		SettingsDialog cancelled = new SettingsDialog(null);
		findAll(cancelled, JTextField.class).get(3).setText("3");
		button(cancelled, "Cancel").doClick();
		assertEquals(10, settings.getMaxThreads());
	}

	@Test
	public void settingsRefusesMissingFolderAndMaxThreadsOutOfRange() throws Exception {
		SettingsDialog dialog = new SettingsDialog(null);
		dialog.pack();
		List<JTextField> fields = findAll(dialog, JTextField.class);
		File missing = new File(tmp.getRoot(), "missing");
		// Field 2 is the debug logs folder; a missing folder is refused with a message dialog.
		fields.get(2).setText(missing.getPath());
		assertEquals("Folder does not exist: " + missing.getPath(),
				answerDialog(() -> button(dialog, "OK").doClick(), JOptionPane.OK_OPTION));
		fields.get(2).setText(tmp.getRoot().getPath());
		// Both values lie outside 1 to 50. They are reported by an inline label instead of a
		// dialog, so the click can run to completion with onEdt.
		for (String maxThreads : new String[] { "0", "75" }) {
			fields.get(3).setText(maxThreads);
			onEdt(() -> button(dialog, "OK").doClick());
			assertTrue(dialog.isDisplayable());
			JLabel inform = null;
			for (JLabel label : findAll(dialog, JLabel.class)) {
				inform = "Enter value 1-50.".equals(label.getText()) ? label : inform;
			}
			assertTrue(inform.isVisible());
		}
		// Nothing was stored; both refusals left Settings unchanged.
		assertEquals(10, Settings.getInstance().getMaxThreads());
		assertNotEquals(tmp.getRoot(), Settings.getInstance().getDebugLogsDir());
		dialog.dispose();
	}
}
