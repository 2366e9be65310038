/*
 * Builds the main window and carries out its File menu, Run and Abort actions. The framework's
 * action map finds those actions by the names of the @Action methods. Devices live in one
 * GuiTableModel, which is shared with the add-device dialog. Run asks the selected command tab for
 * a task generator and gives each selected device its own task on a fixed pool sized by Settings;
 * a watcher thread calls the generator's finish hook once a latch counted per device reaches zero.
 * Tasks report through display and displayError, which may be called from any thread.
 */
package cyrevel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import javax.swing.ActionMap;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.jdesktop.application.Action;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.SingleFrameApplication;

import cyrevel.application.ApplicationCommandTab;
import cyrevel.configuration.SPCommandTab;

/**
 * The application's main frame: the device table, the command tabs, Run and Abort, and the
 * output of the commands.
 */
public class ClientView extends FrameView {

	/**
	 * The table's model and the device list that every action reads; addDevice hands it to the
	 * dialog, which adds to it.
	 */
	private final GuiTableModel model = new GuiTableModel();
	private final JTable deviceTbl = new JTable(model);
	private final JTabbedPane cmdTabbedPn = new JTabbedPane();
	private final JTextPane outputTxtPn = new JTextPane();
	/**
	 * Red foreground for displayError lines, set once in the constructor.
	 */
	private final SimpleAttributeSet errorAttributes = new SimpleAttributeSet();

	public ClientView(SingleFrameApplication app) {
		super(app);
		// Keys are the @Action method names, so renaming a method means renaming its string below
		// too.
		ActionMap actionMap = app.getContext().getActionMap(ClientView.class, this);

		JScrollPane deviceScrllPn = new JScrollPane(deviceTbl);
		deviceScrllPn.setPreferredSize(new Dimension(925, 160));

		// Every tab added is a CommandTab, which run relies on when it casts the selected tab.
		CommandTab[] cmdTabs = { new ApplicationCommandTab(), new SPCommandTab() };
		for (CommandTab cmdTab : cmdTabs) {
			cmdTabbedPn.addTab(cmdTab.getName(), cmdTab);
		}
		cmdTabbedPn.setPreferredSize(new Dimension(925, 250));

		JButton runBttn = new JButton();
		runBttn.setFont(new Font("Dialog", Font.PLAIN, 11));
		runBttn.setAction(actionMap.get("run"));
		// setAction overwrites the button text, so the label is set afterwards.
		runBttn.setText("Run");
		JButton abortBttn = new JButton();
		abortBttn.setFont(new Font("Dialog", Font.PLAIN, 11));
		abortBttn.setAction(actionMap.get("abort"));
		abortBttn.setText("Abort");
		JPanel runPnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
		runPnl.add(runBttn);
		runPnl.add(abortBttn);

		outputTxtPn.setEditable(false);
		StyleConstants.setForeground(errorAttributes, Color.RED);
		JScrollPane outputScrllPn = new JScrollPane(outputTxtPn);
		outputScrllPn.setPreferredSize(new Dimension(925, 200));
		JPanel outputPnl = new JPanel(new BorderLayout());
		outputPnl.add(runPnl, BorderLayout.NORTH);
		outputPnl.add(outputScrllPn, BorderLayout.CENTER);

		JSplitPane deviceSplitPn = new JSplitPane(JSplitPane.VERTICAL_SPLIT, deviceScrllPn, cmdTabbedPn);
		JSplitPane mainSplitPn = new JSplitPane(JSplitPane.VERTICAL_SPLIT, deviceSplitPn, outputPnl);
		JPanel mainPnl = new JPanel(new BorderLayout());
		mainPnl.add(mainSplitPn, BorderLayout.CENTER);
		setComponent(mainPnl);

		JMenu fileMenu = new JMenu("File");
		// Each pair is an action-map key and the label that replaces the action's own text, in
		// menu order.
		String[][] menuItems = { { "addDevice", "Add Device..." }, { "openDevices", "Open Devices..." },
				{ "saveDevices", "Save Devices..." }, { "showSettings", "Settings..." }, { "quit", "Exit" } };
		for (String[] menuItem : menuItems) {
			JMenuItem item = new JMenuItem(actionMap.get(menuItem[0]));
			item.setText(menuItem[1]);
			fileMenu.add(item);
		}
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(fileMenu);
		setMenuBar(menuBar);
	}

	public void display(DeviceContext d, String msg) {
		append(d.getIp() + ": " + msg, null);
	}

	public void display(String msg) {
		append(msg, null);
	}

	public void displayError(DeviceContext d, String msg) {
		append(d.getIp() + ": " + msg, errorAttributes);
	}

	// Tasks call from worker threads, so the text is added on the event thread.
	private void append(String msg, AttributeSet attributes) {
		// Puts each message on its own line: "ok" becomes "ok\n", while "ok\n" stays as it is.
		final String text = msg.endsWith("\n") ? msg : msg + "\n";
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				Document doc = outputTxtPn.getDocument();
				try {
					doc.insertString(doc.getLength(), text, attributes);
				} catch (BadLocationException e) {
				}
			}
		});
	}

	private void showError(String msg) {
		JOptionPane.showMessageDialog(getFrame(), msg, "Error", JOptionPane.ERROR_MESSAGE);
	}

	@Action
	public void addDevice() {
		NewDeviceDialog dialog = new NewDeviceDialog(getFrame(), model);
		dialog.setLocationRelativeTo(getFrame());
		dialog.setVisible(true);
	}

	@Action
	public void openDevices() {
		JFileChooser jfc = new JFileChooser(".");
		jfc.setFileFilter(new FileNameExtensionFilter("Device lists (*.csv, *.lst)", "csv", "lst"));
		if (jfc.showOpenDialog(getFrame()) == JFileChooser.APPROVE_OPTION) {
			try {
				// Rows already in the table are kept and the loaded copy is dropped, so reopening
				// the same list adds nothing.
				for (DeviceContext device : DeviceContext.load(jfc.getSelectedFile())) {
					if (!model.contains(device)) {
						model.add(device);
					} else {
						Settings.getInstance().removePropertyChangeListener(device); // Duplicate, discarded.
					}
				}
			} catch (IOException e) {
				showError("Unable to open " + jfc.getSelectedFile() + ": " + e.getMessage());
			}
		}
	}

	@Action
	public void saveDevices() {
		JFileChooser jfc = new JFileChooser(".");
		jfc.setFileFilter(new FileNameExtensionFilter("Device lists (*.lst)", "lst"));
		if (jfc.showSaveDialog(getFrame()) == JFileChooser.APPROVE_OPTION) {
			File file = jfc.getSelectedFile();
			// Forces the extension, so "saved" is written as "saved.lst".
			if (!file.getName().endsWith(".lst")) {
				file = new File(file.getPath() + ".lst");
			}
			try {
				DeviceContext.store(file, model.getDevices());
			} catch (IOException e) {
				showError("Unable to save " + file + ": " + e.getMessage());
			}
		}
	}

	@Action
	public void showSettings() {
		SettingsDialog dialog = new SettingsDialog(getFrame());
		dialog.pack();
		dialog.setLocationRelativeTo(getFrame());
		dialog.setVisible(true);
	}

	/**
	 * Runs the selected tab's command on every selected device, at most Max Threads at a time.
	 */
	@Action
	public void run() {
		// Selected rows index the model directly; with none selected, nothing is started.
		int[] rows = deviceTbl.getSelectedRows();
		if (rows.length == 0) {
			showError("No device selected.");
			return;
		}
		final CommandTaskGenerator generator;
		try {
			// A tab with incomplete input throws here, so no task is created and no device's cmdOp
			// changes.
			generator = ((CommandTab) cmdTabbedPn.getSelectedComponent()).getCommandTaskGenerator();
		} catch (IllegalArgumentException e) {
			showError(e.getMessage());
			return;
		}
		// One count per device; each task counts down when it ends, so the watcher wakes only
		// after the last one.
		final CountDownLatch latch = new CountDownLatch(rows.length);
		// A new pool per run: with max threads 1, two devices run one after the other; with 10,
		// they run together.
		final ExecutorService pool = Executors.newFixedThreadPool(Settings.getInstance().getMaxThreads());
		for (int row : rows) {
			DeviceContext device = model.getDevice(row);
			FutureTask<Void> future = new FutureTask<Void>(generator.create(device, this, latch), null);
			// The tasks read getCmdOp() in their finally blocks, so it is set before they start.
			device.setCmdOp(future);
			pool.submit(future);
		}
		// Waits off the event thread so the window stays responsive. The pool is shut down even if
		// the wait is interrupted, but then the finish hook is skipped.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					latch.await();
					generator.doAfterFinished();
				} catch (InterruptedException e) {
				}
				pool.shutdown();
			}
		}).start();
	}

	@Action
	public void abort() {
		// Only selected devices whose task is not yet done are aborted; finished rows and rows
		// that never ran are skipped.
		for (int row : deviceTbl.getSelectedRows()) {
			DeviceContext device = model.getDevice(row);
			if (device.getCmdOp() != null && !device.getCmdOp().isDone()) {
				device.abortCmdOp();
			}
		}
	}
}
