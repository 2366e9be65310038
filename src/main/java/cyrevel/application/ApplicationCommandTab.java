/*
 * Builds the Swing tab where a user picks an application command, fills in its inputs on a
 * matching card, and runs it against devices. The constructor fills the command list from COMMANDS
 * and sets up a CardLayout panel whose visible card follows the selection. getCommandTaskGenerator
 * reads the current widgets into one Hashtable, and the generator's create builds one
 * ApplicationCommandTask per DeviceContext, which reads that same table on the calling thread. The
 * string keys and the COMMANDS labels are the only contract between the UI side and run. A
 * separate action zips a directory in a background task and writes the resulting path into the
 * file field.
 */
package cyrevel.application;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;

import javax.swing.ActionMap;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.Task;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cyrevel.ClientView;
import cyrevel.CommandTab;
import cyrevel.CommandTaskGenerator;
import cyrevel.DeviceContext;
import cyrevel.CyreVelApp;
import cyrevel.Utilities;

import ricoh.rxop.rxinst.AppZipFile;
import ricoh.rxop.rxinst.AppZipFileException;
import ricoh.rxop.rxinst.RicohJavaDevice;
import ricoh.rxop.rxinst.RicohJavaDeviceApp;

public class ApplicationCommandTab extends CommandTab {

	private static final long serialVersionUID = 1L;
	
	private static final Logger logger = LoggerFactory.getLogger(ApplicationCommandTab.class);
	
	/**
	 * A row whose third cell is OPTION_DISABLED (null) is left out of the visible list but stays
	 * in COMMANDS, so its index and label remain valid.
	 */
	private final static String OPTION_ENABLED = "enabled";
	private final static String OPTION_DISABLED = null;
	/**
	 * Each row holds the list label, the CardLayout card name, and the enabled flag. Code
	 * elsewhere refers to rows by index (COMMANDS[0] is List apps, COMMANDS[1] is Install,
	 * COMMANDS[2..8] need a product ID), so reordering rows changes behaviour. Enabled rows must
	 * also come first, because the selection listener uses the list index as the row index.
	 */
	private final String[][] COMMANDS = {
		   {"List apps",     "listappsCard", OPTION_ENABLED},
		   {"Install",       "fileCard",     OPTION_ENABLED},
		   {"Uninstall",     "pidCard",      OPTION_ENABLED},
		   {"Start",         "pidCard",      OPTION_DISABLED},
		   {"Stop",          "pidCard",      OPTION_DISABLED},
		   {"Autostart ON",  "pidCard",      OPTION_DISABLED},
		   {"Autostart OFF", "pidCard",      OPTION_DISABLED},
		   {"Priority ON",   "pidCard",      OPTION_DISABLED},
		   {"Priority OFF",  "pidCard",      OPTION_DISABLED}};
	/**
	 * These keys tie the table built in getSelectedCommandProperties to the reads in
	 * ApplicationCommandTask.run; a key renamed on one side only comes back as null on the other.
	 */
	private final String KEY_COMMAND    = "COMMAND";
	private final String KEY_DEVICE_LOCK = "DEVICE_LOCK";
	private final String KEY_FILE       = "FILE";
	private final String KEY_NO_REBOOT  = "NO_REBOOT";
	private final String KEY_PID        = "PID";
	private final String KEY_FORMAT     = "FORMAT";
	private final String VALUE_FORMAT_SUMMARY  = "FORMAT_SUMMARY";
	private final String VALUE_FORMAT_STANDARD = "FORMAT_STANDARD";
	private final String VALUE_FORMAT_DETAIL   = "FORMAT_DETAIL";

	private final JPanel cmdMainPnl;
	private final JList<String> applicationCommands;
	private final JScrollPane applicationScrllPn;
	private final JPanel cmdVarPnl;
	private final ListSelectionModel listSelectionModel;
	private JPanel fileCard;
	private JTextField fileTxtFld;
	private JButton browseBttn;
	private JLabel fileLbl;
	private JLabel installoptLbl;
	private JCheckBox installrebootChckBx;
	private JPanel pidCardPnl;
	private JLabel pidLbl;
	private JTextField pidTxtFld;
	private JPanel listappsCardPnl;
	private JLabel appListViewLbl;
	private JRadioButton applistsumRdBttn;
	private JRadioButton appliststdRdBttn;
	private JRadioButton applistdetailRdBttn;
	private final ButtonGroup listappsCardBttnGrp = new ButtonGroup();
	private JPanel compSettingsPnl;
	private JLabel compSettingsLbl;
	private JCheckBox deviceLockChckBx;

	public ApplicationCommandTab() {
		setName("Application");

		applicationCommands = new JList<String>();
		applicationCommands.setFont(createStandardFont());
		applicationCommands.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		applicationCommands.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
		DefaultListModel<String> cmdModel = new DefaultListModel<String>();
		// With the current table only the first three rows are enabled, so the list shows List
		// apps, Install and Uninstall at indexes 0 to 2.
		for (int i = 0; i < COMMANDS.length; i++) {
			if (COMMANDS[i][2] == null)
				continue;
			cmdModel.addElement(COMMANDS[i][0]);
		}
		applicationCommands.setModel(cmdModel);

		listSelectionModel = applicationCommands.getSelectionModel();
		listSelectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		applicationCommands.setSelectionModel(listSelectionModel);
		applicationCommands.setFixedCellWidth(90);
		// The listener reads cmdVarPnl when an event fires. This works only because the field is
		// assigned later in this constructor, before any user can make a selection.
		applicationCommands.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				if (!listSelectionModel.isSelectionEmpty()) {
					CardLayout cl = (CardLayout)(cmdVarPnl.getLayout());
					// Example: selecting Uninstall gives index 2, so the card shown is
					// COMMANDS[2][1], "pidCard". This mapping holds only while enabled rows are
					// contiguous at the top of COMMANDS.
					int index = listSelectionModel.getMinSelectionIndex();
					cl.show(cmdVarPnl, COMMANDS[index][1]);
					cmdVarPnl.setVisible(true);
				}
			}
		});

		// This must run before the layout below is built, because that layout places
		// compSettingsPnl in the group.
		componentSettingsContents();
		
		cmdMainPnl = new JPanel();
		GroupLayout groupLayout = new GroupLayout(this);
		// The settings strip sits above the command panel, and both stretch horizontally from a
		// preferred width of 925. Vertically the strip is fixed at 19 and the command panel at
		// 275.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(
				groupLayout.createSequentialGroup()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
						.addGap(0)
						.addComponent(cmdMainPnl, GroupLayout.DEFAULT_SIZE, 925, Short.MAX_VALUE))
						.addComponent(compSettingsPnl, GroupLayout.DEFAULT_SIZE, 925, Short.MAX_VALUE))
					.addGap(0))
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(
				groupLayout.createSequentialGroup()
					.addComponent(compSettingsPnl, GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE)
					.addGap(1)
					.addComponent(cmdMainPnl, GroupLayout.PREFERRED_SIZE, 275, GroupLayout.PREFERRED_SIZE)
					.addContainerGap(339, Short.MAX_VALUE))
		);
		setLayout(groupLayout);

		applicationScrllPn = new JScrollPane(applicationCommands);
		applicationScrllPn.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		applicationScrllPn.setPreferredSize(new Dimension(93, 139));

		cmdVarPnl = new JPanel();
		cmdVarPnl.setName("cmdVarPnl");
		cmdVarPnl.setLayout(new CardLayout());
		
		//cmdMainPnl
		GroupLayout gl_cmdMainPnl = new GroupLayout(cmdMainPnl);
		gl_cmdMainPnl.setHorizontalGroup(
			gl_cmdMainPnl.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_cmdMainPnl.createSequentialGroup()
					.addGap(1)
					.addComponent(applicationScrllPn, GroupLayout.PREFERRED_SIZE, 107, GroupLayout.PREFERRED_SIZE)
					.addGap(1)
					.addComponent(cmdVarPnl, GroupLayout.PREFERRED_SIZE, 666, GroupLayout.PREFERRED_SIZE)
					.addContainerGap(150, Short.MAX_VALUE))
		);
		gl_cmdMainPnl.setVerticalGroup(
			gl_cmdMainPnl.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_cmdMainPnl.createSequentialGroup()
					.addGroup(gl_cmdMainPnl.createParallelGroup(Alignment.LEADING)
						.addGroup(gl_cmdMainPnl.createSequentialGroup()
							.addGap(0)
							.addComponent(applicationScrllPn, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addGroup(gl_cmdMainPnl.createSequentialGroup()
							.addGap(0)
							.addComponent(cmdVarPnl, GroupLayout.PREFERRED_SIZE, 182, GroupLayout.PREFERRED_SIZE)))
					.addContainerGap(93, Short.MAX_VALUE))
		);
		cmdMainPnl.setLayout(gl_cmdMainPnl);
		
		// Cards
		setupListAppsCardContents();
		setupFileCardContents();
		setupPidCardContents();

		// CardLayout shows the first card added, so the blank card stays visible until a command
		// is selected. The names given here must match the card names in COMMANDS.
		cmdVarPnl.add(new JPanel(), "emptyCard");
		cmdVarPnl.add(fileCard, "fileCard");
		cmdVarPnl.add(pidCardPnl, "pidCard");
		cmdVarPnl.add(listappsCardPnl, "listappsCard");
	}

	private Font createStandardFont() {
		return new Font("Dialog", Font.PLAIN, 11);
	}

	private void componentSettingsContents() {
		compSettingsPnl = new JPanel();
		compSettingsPnl.setName("compSettingsPnl");
		compSettingsPnl.setBorder(new MatteBorder(0, 0, 1, 0, new Color(0, 0, 0)));
		compSettingsPnl.setBackground(new Color(191, 205, 219));
		compSettingsPnl.setPreferredSize(new Dimension(140, 25));

		compSettingsLbl = new JLabel("Component Settings:");
		compSettingsLbl.setFont(createStandardFont());

		deviceLockChckBx = new JCheckBox("Device locking");
		deviceLockChckBx.setFont(createStandardFont());

		GroupLayout gl_compSettingsPnl = new GroupLayout(compSettingsPnl);
		gl_compSettingsPnl.setHorizontalGroup(
			gl_compSettingsPnl.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_compSettingsPnl.createSequentialGroup()
					.addGap(5)
					.addComponent(compSettingsLbl)
					.addGap(2)
					.addComponent(deviceLockChckBx)
					.addGap(873))
		);
		gl_compSettingsPnl.setVerticalGroup(
			gl_compSettingsPnl.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_compSettingsPnl.createSequentialGroup()
					.addGap(1)
					.addComponent(deviceLockChckBx, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE))
				.addComponent(compSettingsLbl, GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE)
		);
		compSettingsPnl.setLayout(gl_compSettingsPnl);
	}

	private void setupListAppsCardContents() {
		listappsCardPnl = new JPanel();
		listappsCardPnl.setName("listappsCard");

		appListViewLbl = new JLabel("App List Views:");
		appListViewLbl.setHorizontalAlignment(SwingConstants.LEFT);
		appListViewLbl.setFont(createStandardFont());

		applistsumRdBttn = new JRadioButton("Summary");
		applistsumRdBttn.setFont(createStandardFont());
		applistsumRdBttn.setName("applistsumRdBttn");
		listappsCardBttnGrp.add(applistsumRdBttn);
		applistsumRdBttn.setSelected(true);

		appliststdRdBttn = new JRadioButton("Standard");
		appliststdRdBttn.setFont(createStandardFont());
		appliststdRdBttn.setName("applistbasicRdBttn");
		listappsCardBttnGrp.add(appliststdRdBttn);

		applistdetailRdBttn = new JRadioButton("Detail");
		applistdetailRdBttn.setFont(createStandardFont());
		applistdetailRdBttn.setName("applistdetailRdBttn");
		listappsCardBttnGrp.add(applistdetailRdBttn);

		GroupLayout gl_listappsCard = new GroupLayout(listappsCardPnl);
		gl_listappsCard.setHorizontalGroup(
			gl_listappsCard.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_listappsCard.createSequentialGroup()
					.addGap(10)
					.addComponent(appListViewLbl, GroupLayout.PREFERRED_SIZE, 88, GroupLayout.PREFERRED_SIZE)
					.addGap(1)
					.addGroup(gl_listappsCard.createParallelGroup(Alignment.LEADING, false)
						.addComponent(applistdetailRdBttn, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
						.addComponent(appliststdRdBttn, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
						.addComponent(applistsumRdBttn, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE))
					.addGap(245))
		);
		gl_listappsCard.setVerticalGroup(
			gl_listappsCard.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_listappsCard.createSequentialGroup()
					.addGap(12)
					.addGroup(gl_listappsCard.createParallelGroup(Alignment.LEADING)
						.addComponent(appListViewLbl, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
						.addComponent(applistsumRdBttn, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
					.addGap(2)
					.addComponent(appliststdRdBttn, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
					.addGap(2)
					.addComponent(applistdetailRdBttn, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
					.addContainerGap(91, Short.MAX_VALUE))
		);
		// linkSize makes the three radio buttons the same width, so they line up in a column.
		gl_listappsCard.linkSize(SwingConstants.HORIZONTAL, new Component[] {applistsumRdBttn, appliststdRdBttn, applistdetailRdBttn});
		listappsCardPnl.setLayout(gl_listappsCard);
	}

	private void setupFileCardContents() {
		fileCard = new JPanel();
		fileCard.setName("fileCard");

		// Setup actions
		ActionMap actionMap = Application.getInstance(CyreVelApp.class).getContext().getActionMap(ApplicationCommandTab.class, this);
		JButton createZipButton = new JButton();
		createZipButton.setFont(createStandardFont());
		createZipButton.setAction(actionMap.get("createApplicationZip"));
		createZipButton.setText("Create ZIP");

		fileTxtFld = new JTextField();
		fileTxtFld.setFont(createStandardFont());
		browseBttn = new JButton();
		browseBttn.setFont(createStandardFont());
		fileLbl = new JLabel();
		fileLbl.setHorizontalAlignment(SwingConstants.LEFT);
		fileLbl.setFont(createStandardFont());
		
		installoptLbl = new JLabel();
		installoptLbl.setHorizontalAlignment(SwingConstants.LEFT);
		installoptLbl.setFont(createStandardFont());
		
		installrebootChckBx = new JCheckBox();
		installrebootChckBx.setFont(createStandardFont());

		fileTxtFld.setName("fileTxtFld");
		browseBttn.setText("Select ZIP");
		browseBttn.setName("browseBttn");
		browseBttn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				browseBttnActionPerformed();
			}
		});

		fileLbl.setText("File:");
		fileLbl.setName("fileLbl");
		
		installoptLbl.setText("Install Options:");
		installoptLbl.setName("installoptLbl");
		
		installrebootChckBx.setText("No reboot");
		installrebootChckBx.setName("installrebootChckBx");
		
		GroupLayout gl_fileCard = new GroupLayout(fileCard);
		gl_fileCard.setHorizontalGroup(
			gl_fileCard.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_fileCard.createSequentialGroup()
					.addGap(10)
					.addComponent(fileLbl, GroupLayout.PREFERRED_SIZE, 27, GroupLayout.PREFERRED_SIZE)
					.addGroup(gl_fileCard.createParallelGroup(Alignment.LEADING)
						.addComponent(fileTxtFld, GroupLayout.PREFERRED_SIZE, 305, GroupLayout.PREFERRED_SIZE))
					.addGap(2)
					.addGap(3)
					.addComponent(browseBttn, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
					.addGap(3)
					.addComponent(createZipButton, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
					.addContainerGap(288, Short.MAX_VALUE))
		);
		gl_fileCard.setVerticalGroup(
			gl_fileCard.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_fileCard.createSequentialGroup()
					.addGap(12)
					.addGroup(gl_fileCard.createParallelGroup(Alignment.LEADING)
						.addComponent(fileLbl, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
						.addComponent(fileTxtFld, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
						.addComponent(browseBttn, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
						.addComponent(createZipButton, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
					.addContainerGap(118, Short.MAX_VALUE))
		);
		fileCard.setLayout(gl_fileCard);
	}

	private void setupPidCardContents() {
		pidCardPnl = new JPanel();
		pidCardPnl.setName("pidCard");

		pidLbl = new JLabel();
		pidLbl.setHorizontalAlignment(SwingConstants.LEFT);
		pidLbl.setFont(createStandardFont());
		
		pidTxtFld = new JTextField();
		pidTxtFld.setFont(createStandardFont());
		pidLbl.setText("Product ID:");
		pidLbl.setName("pidLbl");
		
		pidTxtFld.setName("pidTxtFld");
		
		GroupLayout gl_pidCard = new GroupLayout(pidCardPnl);
		gl_pidCard.setHorizontalGroup(
			gl_pidCard.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_pidCard.createSequentialGroup()
					.addGap(10)
					.addComponent(pidLbl, GroupLayout.PREFERRED_SIZE, 65, GroupLayout.PREFERRED_SIZE)
					.addGap(2)
					.addComponent(pidTxtFld, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
					.addContainerGap(453, Short.MAX_VALUE))
		);
		gl_pidCard.setVerticalGroup(
			gl_pidCard.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_pidCard.createSequentialGroup()
					.addGap(12)
					.addGroup(gl_pidCard.createParallelGroup(Alignment.BASELINE)
						.addComponent(pidLbl, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
						.addComponent(pidTxtFld, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
					.addContainerGap(137, Short.MAX_VALUE))
		);
		pidCardPnl.setLayout(gl_pidCard);
	}
	
	private void browseBttnActionPerformed() {
		// The chooser opens in the working directory. The field changes only when the user
		// approves a file; cancelling keeps the previous text.
		JFileChooser jfc = new JFileChooser(".");
		FileNameExtensionFilter filter = new FileNameExtensionFilter("ZIP files", "zip");
	    jfc.setFileFilter(filter);
	    jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
	    int result = jfc.showOpenDialog(this);
	    if (result == JFileChooser.APPROVE_OPTION) {
	    	fileTxtFld.setText(jfc.getSelectedFile().getAbsolutePath());
	    }
	}

	/**
	 * BlockingScope.ACTION disables this action while the returned task runs, so a second ZIP
	 * build cannot start in parallel. Cancelling the directory dialog returns null, and no task is
	 * created.
	 */
	@Action(block = Task.BlockingScope.ACTION)
	public Task<Void, Void> createApplicationZip() {
		JFileChooser jfc = new CreateZipFileChooser(".");
		jfc.setDialogTitle("Select directory to ZIP");
		jfc.setApproveButtonText("Select");
		jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int result = jfc.showOpenDialog(this);
		if (result == JFileChooser.APPROVE_OPTION) {
			File directoryToZip = new File(jfc.getSelectedFile().getAbsolutePath());
			return new ZipCreationTask(Application.getInstance(), directoryToZip);
		}
		return null;
	}

	private class ZipCreationTask extends Task<Void, Void> {

		private final File dirToZip;

		public ZipCreationTask(Application application, File dirToZip) {
			super(application);
			this.dirToZip = dirToZip;
		}

		@Override
		protected Void doInBackground() throws Exception {
			// Runs on a worker thread, so the field and the dialog are updated on the UI thread.
			try {
				// The field is cleared before the build starts. If creation throws, the field
				// stays empty instead of showing a path from an earlier run.
				SwingUtilities.invokeLater(() -> fileTxtFld.setText(""));
				String zipFilePath = InstallableZip.create(dirToZip);
				SwingUtilities.invokeLater(() -> fileTxtFld.setText(zipFilePath));
			}
			catch (Exception e) {
				logger.error("Unable to create ZIP", e);
				final String errorMessage = "Unable to create ZIP. Error: " + e.getMessage();
				SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(ApplicationCommandTab.this,
						errorMessage, "Error", JOptionPane.ERROR_MESSAGE));
			}
			return null;
		}
	}

	/**
	 * Takes a snapshot of the selected command and its inputs. Invalid or missing input throws
	 * IllegalArgumentException with a message for the user, and no table is returned. Every value
	 * stored is non-null, which Hashtable requires.
	 */
	private Hashtable<String, Object> getSelectedCommandProperties() throws IllegalArgumentException {
		Hashtable<String, Object> cmdProps = new Hashtable<String, Object>();

		String selectedCommand = applicationCommands.getSelectedValue();
		if (selectedCommand == null)
			throw new IllegalArgumentException("No command selected.");
			
		cmdProps.put(KEY_COMMAND, selectedCommand);
		cmdProps.put(KEY_DEVICE_LOCK, deviceLockChckBx.isSelected());

		// Only the fields that belong to the selected command are added. Device locking is added
		// for every command.
		if (COMMANDS[0][0].equals(selectedCommand)) { // List apps
			
			if (applistsumRdBttn.isSelected()) {
				cmdProps.put(KEY_FORMAT, VALUE_FORMAT_SUMMARY);
			}
			else if (appliststdRdBttn.isSelected()) {
				cmdProps.put(KEY_FORMAT, VALUE_FORMAT_STANDARD);
			}
			
			// This test is separate from the chain above, so when Detail is selected it sets the
			// format last. Because the buttons share a ButtonGroup and Summary starts selected,
			// one format is always present.
			if (applistdetailRdBttn.isSelected()) {
				cmdProps.put(KEY_FORMAT, VALUE_FORMAT_DETAIL);
			}
		}
		else if (COMMANDS[1][0].equals(selectedCommand)) { // Install	
			
			String fileName = fileTxtFld.getText();
			if (fileName == null || "".equals(fileName))
				throw new IllegalArgumentException("No file specified.");
			File file = new File(fileName);
			// A missing path and an existing zero-byte file are both rejected here, before the
			// archive is parsed. Example: an empty file at /tmp/a.zip gives "File not found:
			// /tmp/a.zip".
			if (!file.exists() || file.length() <= 0) {
				throw new IllegalArgumentException("File not found: " + file.getAbsolutePath());
			}
			
			AppZipFile[] azf = null;
			try {
				// Only the first entry of the loaded array is kept, under KEY_FILE. Load errors
				// become IllegalArgumentException, so callers see one exception type for every
				// input problem.
				azf = AppZipFile.Load(file);
				cmdProps.put(KEY_FILE, azf[0]);
			} catch (AppZipFileException e) {
				throw new IllegalArgumentException("Error loading application: " + file.getAbsolutePath());
			}
			
			cmdProps.put(KEY_NO_REBOOT, installrebootChckBx.isSelected());
		}
		else if (COMMANDS[2][0].equals(selectedCommand) //Uninstall
					|| COMMANDS[3][0].equals(selectedCommand) // Start
					|| COMMANDS[4][0].equals(selectedCommand) // Stop
					|| COMMANDS[5][0].equals(selectedCommand) // Autostart ON
					|| COMMANDS[6][0].equals(selectedCommand) // Autostart OFF
					|| COMMANDS[7][0].equals(selectedCommand) // Priority ON
					|| COMMANDS[8][0].equals(selectedCommand) // Priority OFF
					) { 
			// The product ID is passed on exactly as typed, with no trimming or format check; only
			// an empty field is rejected.
			String pid = pidTxtFld.getText();
			if (pid == null || "".equals(pid))
				throw new IllegalArgumentException("No product id specified.");
			cmdProps.put(KEY_PID, pid);
		}

		Utilities.printCommandProperties(cmdProps);
		return cmdProps;
	}

	@Override
	public CommandTaskGenerator getCommandTaskGenerator() throws IllegalArgumentException {
		// The properties are read once, here. Edits made in the UI after this call do not reach
		// tasks that are already generated.
		return new ApplicationCommandTaskGenerator(getSelectedCommandProperties());
	}

	/**
	 * Every task this generator creates shares the same cmdProps instance. Tasks only read it, so
	 * one table can serve several devices.
	 */
	class ApplicationCommandTaskGenerator implements CommandTaskGenerator {
		
		Hashtable<String, Object> cmdProps = null;
		
		public ApplicationCommandTaskGenerator(Hashtable<String, Object> cmdProps) {
			this.cmdProps = cmdProps;
		}
		
		@Override
		public Runnable create(DeviceContext d, ClientView view, CountDownLatch latch) {
			return new ApplicationCommandTask(d, view, latch, cmdProps);
		}

		@Override
		public void doAfterFinished() {
			return;
		}
	}

	class ApplicationCommandTask implements Runnable {
		
		private DeviceContext d = null;
		private ClientView view = null;
		private CountDownLatch latch = null;
		private final Hashtable<String, Object> cmdProps;
		
		public ApplicationCommandTask(DeviceContext d, ClientView view, CountDownLatch latch,
				Hashtable<String, Object> cmdProps) {
			this.d = d;
			this.view = view;
			this.latch = latch;
			this.cmdProps = cmdProps;
		}

		@Override 
		public void run() {
			// The command label chooses the branch below, matched against the same COMMANDS labels
			// that filled the list.
			String cmd = (String) cmdProps.get(KEY_COMMAND);
			try {
				// The status moves to init before the device handle is fetched and to executing
				// after it. If getrDevice throws, the catch block marks the device as errored.
				d.setStatusInit();
				RicohJavaDevice rDevice = d.getrDevice();
				d.setStatusExecuting();

				// The device-lock choice is applied before any command runs, so it covers every
				// branch.
				rDevice.setAllowDeviceLock((Boolean) cmdProps.get(KEY_DEVICE_LOCK));

				if (COMMANDS[0][0].equals(cmd)) { //List Apps
					String format = (String) cmdProps.get(KEY_FORMAT);
					StringBuffer messageBuffer = new StringBuffer();
					RicohJavaDeviceApp[] remoteApps = rDevice.getAppInfo();
					// An empty app array gives the fixed "No applications installed." text
					// whatever format was chosen.
					if (remoteApps.length == 0) {
						messageBuffer.append("List apps\n");
						messageBuffer.append("No applications installed.\n");
					}
					else if (VALUE_FORMAT_SUMMARY.equals(format)) {
						messageBuffer.append("List apps - Summary\n");
						messageBuffer.append(" Product ID\tPath\tState\tProduct Name\n");
						for (int i = 0; i < remoteApps.length; i++) {
							messageBuffer.append(" " + remoteApps[i].getProductID() + "\t" +
								remoteApps[i].getPath() + "\t" + remoteApps[i].getState() + "   \t" +
									remoteApps[i].getName() + "\n");
						}
					}
					else if (VALUE_FORMAT_STANDARD.equals(format)) {
						messageBuffer.append("List apps - Standard\n");
						for (int i = 0; i < remoteApps.length; i++) {
							remoteApps[i].print(messageBuffer);
						}
					}
					else if (VALUE_FORMAT_DETAIL.equals(format)) {
						messageBuffer.append("List apps - Detail\n");
						for (int i = 0; i < remoteApps.length; i++) {
							remoteApps[i].detailPrint(messageBuffer);
						}
					}
					// For List apps the status wait happens before display, so the listing is
					// shown after progress ends. This is why the shared wait below skips this
					// command.
					d.waitForStatusProgress(d);
					view.display(d, messageBuffer.toString());
				}
				else if (COMMANDS[1][0].equals(cmd)) { //Install
					// The checkbox means "No reboot", so the value is inverted. Example: the box
					// is checked, KEY_NO_REBOOT is true, and allowReboot is false.
					Boolean allowReboot = !(Boolean) cmdProps.get(KEY_NO_REBOOT);
					AppZipFile appZipFile = (AppZipFile) cmdProps.get(KEY_FILE);
					logger.debug("Installing application {} {} on device {}",
							appZipFile.getName(), appZipFile.getVersion(), d.getIp());
					rDevice.install(appZipFile, allowReboot);
					logger.debug("Install completed");
					// Start any application marked as autoRun once installed.
					if (Boolean.valueOf(appZipFile.getAutoRun())) {
						d.startApp(appZipFile.getProductID());
					}
					view.display(d, "Application " + appZipFile.getName() + " " + appZipFile.getVersion() + " installed.");
				}
				else { // PID requests
					String productId = (String) cmdProps.get(KEY_PID);
					
					if (COMMANDS[2][0].equals(cmd)) { // Uninstall
						logger.debug("Uninstalling application {} on device {}", productId, d.getIp());
						rDevice.uninstall(productId);
						logger.debug("Uninstall completed");
						view.display(d, "Application " + productId + " uninstalled.");
					}
					else if (COMMANDS[3][0].equals(cmd)) { // Start
						// Start, Stop, and the Autostart and Priority commands display no message
						// on success. Only the status updates report their result.
						rDevice.startApplication(productId);
					}
					else if (COMMANDS[4][0].equals(cmd)) { // Stop
						rDevice.stopApplication(productId);
					}
					else if (COMMANDS[5][0].equals(cmd)) { // Autostart ON
						rDevice.setApplicationAutoStart(productId, true);
					}
					else if (COMMANDS[6][0].equals(cmd)) { // Autostart OFF
						rDevice.setApplicationAutoStart(productId, false);
					}
					else if (COMMANDS[7][0].equals(cmd)) { // Priority ON
						rDevice.setApplicationPriority(productId, true);
					}
					else if (COMMANDS[8][0].equals(cmd)) { // Priority OFF
						rDevice.setApplicationPriority(productId, false);
					}
				}

				// Put device status to progress bar, unless final view is ready to display
				if (!COMMANDS[0][0].equals(cmd)) { // List apps
					d.waitForStatusProgress(d);
				}
			}
			catch (Exception e) {
				// A failure in any branch lands here. The device is marked as errored and the
				// exception message is shown in that device's view.
				logger.error("Error running command: {} for device: {}", cmd, d.getIp(), e);
				d.setStatusError();
				view.display(d, e.getMessage());
			}
			finally {
				//checks the command operation status, and if not completed update the status with 100
				if (!d.getCmdOp().isDone() && !d.getStatus().equals("error")) {
					// The status is set as the text "100" rather than a number. The one-second
					// pause runs only on this path, so errors and finished operations return at
					// once.
					d.setStatus("100");

					// Let user view the progress complete for a sec before clearing progress bar
					try {
						Thread.sleep(1000);
					}
					catch (InterruptedException e) { }
				}
				// The count-down sits in finally, so each task releases the latch exactly once
				// whether its command succeeded or failed.
				latch.countDown();
			}
		}
	}
}
