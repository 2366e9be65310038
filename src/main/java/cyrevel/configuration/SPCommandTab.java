/*
 * Builds a Swing tab that lets a user pick a configuration command and then runs it against
 * devices by reading and writing service program values. Picking a list entry switches a card
 * layout to the matching input panel. When a run is requested, getCommandTaskGenerator snapshots
 * the current selections into a Hashtable keyed by the KEY_ constants, and the generator hands
 * that same table to one SPCommandTask per device. Each task gets an SP manager, reads the ACL
 * file named in Settings, dispatches on the command name, reports to the ClientView and counts
 * down the shared latch whether it succeeded or failed. The COMMANDS table ties list entries,
 * cards and the is-command checks together by row position.
 */
package cyrevel.configuration;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cyrevel.ClientView;
import cyrevel.CommandTab;
import cyrevel.CommandTaskGenerator;
import cyrevel.DeviceContext;
import cyrevel.Settings;
import cyrevel.Utilities;

import ricoh.rxop.rxcommon.RxopException;
import ricoh.rxop.rxconf.AdminAuthSettings;
import ricoh.rxop.rxconf.Configurator;
import ricoh.rxop.rxinst.RicohJavaDevice;
import ricoh.rxop.rxsp.ByteArray;
import ricoh.rxop.rxsp.SPManager;
import ricoh.rxop.rxsp.SPValue;
import ricoh.rxop.rxsp.ServiceProgram;

/**
 * Command Tab for issuing device configuration based commands
 */
public class SPCommandTab extends CommandTab {

    private static final Logger logger = LoggerFactory.getLogger(SPCommandTab.class);

    private static final String OPTION_ENABLED = "enabled";

    /**
     * A null enablement keeps the row out of the command list, because the constructor only adds
     * rows whose third column is non-null.
     */
    private static final String OPTION_DISABLED = null;

    private static final String DISPLAY_SP_PANEL = "spCard";

    private static final String DISPLAY_CONFIGURE_SDKJ_PANEL = "sdkj";

    private static final String DISPLAY_EMPTY_PANEL = "emptyCard";

    private static final long serialVersionUID = 1L;

    private static final int LIST_WIDTH = 150;

    /**
     * Each row holds a name, a card key and an enablement. Row positions matter because the
     * is-command helpers and the selection listener address rows by index 0 to 3, so reordering
     * rows changes which command each check matches and which card is shown.
     */
    private final String[][] COMMANDS = new String[][]{
        // Command Name, Display, Enablement
        { "Get SP", DISPLAY_SP_PANEL, OPTION_DISABLED }, 
        { "Set SP", DISPLAY_SP_PANEL, OPTION_DISABLED }, 
        { "Configure for SmartSDK", DISPLAY_EMPTY_PANEL, OPTION_ENABLED },
        { "Configure for SDK/J", DISPLAY_CONFIGURE_SDKJ_PANEL, OPTION_ENABLED } };

    /**
     * The KEY_ constants name the entries of the properties table that the tab fills in and
     * SPCommandTask reads back, so both sides must use the same key.
     */
    private final String KEY_COMMAND = "COMMAND";

    private final String KEY_RXSP_SERVLET = "RXSP_SERVLET";

    private final String KEY_SP = "SP";

    private final String KEY_SP_VALUE_MAP = "SP_VALUE_MAP";

    private final String KEY_SDKJ_FAX_CONTROLLED = "SDKJ_FAX_CONTROLLED";

    private final String KEY_SDKJ_SCAN_CONTROLLED = "SDKJ_SCAN_CONTROLLED";

    private final String KEY_SDKJ_COPY_CONTROLLED = "SDKJ_COPY_CONTROLLED";

    private final JPanel cmdMainPnl;

    private final JList<String> spCommands;

    private final JScrollPane spScrllPn;

    private final JPanel cmdVarPnl;

    private final ListSelectionModel listSelectionModel;

    private JPanel spCardPnl;

    private JLabel spvalLbl;

    private JTextField spvalTxtFld;

    private JComboBox<String> spnumCmbBx;

    private JPanel compSettingsPnl;

    private JLabel compSettingsLbl;

    private JCheckBox rxspServletChckBx;

    private JCheckBox httpsChckBx;

    /**
     * Supplies the SDK/J card and the fax, scan and copy flags that are read when that command is
     * selected.
     */
    private final SDKJConfigurationPanel sdkjConfigurationPanel;

    public SPCommandTab() {
        setName("Configuration");

        // Commands List
        spCommands = new JList<>();
        spCommands.setFont(new Font("Dialog", Font.PLAIN, 11));
        DefaultListModel<String> cmdModel = new DefaultListModel<>();
        // Only rows with a non-null third column become list entries, so with the table as it
        // stands the list shows just the two Configure commands.
        for (int i = 0; i < COMMANDS.length; i++) {
            if (COMMANDS[i][2] != null) {
                cmdModel.addElement(COMMANDS[i][0]);
            }
        }

        spCommands.setModel(cmdModel);
        listSelectionModel = spCommands.getSelectionModel();
        // Single selection means getSelectedValue names at most one command when the properties
        // are snapshotted.
        listSelectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        spCommands.setSelectionModel(listSelectionModel);
        spCommands.setFixedCellWidth(LIST_WIDTH);
        // The listener uses cmdVarPnl and the SP card fields, which are assigned later in this
        // constructor. It only runs on a selection change, which comes after construction has
        // finished.
        spCommands.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Use the selected item to determine which panel to show
                int index;
                CardLayout cl = (CardLayout) cmdVarPnl.getLayout();
                String selectedCommand = spCommands.getSelectedValue();
                // Get and Set share one card, so the value label and field are hidden for Get and
                // shown for Set before the card is switched. Any selection that matches none of
                // the first three names falls through to row 3, the SDK/J card.
                if (isGetSpCommand(selectedCommand)) {
                    // Get SP
                    spvalLbl.setVisible(false);
                    spvalTxtFld.setVisible(false);
                    index = 0;
                } else if (isSetSpCommand(selectedCommand)) {
                    // Set SP
                    spvalLbl.setVisible(true);
                    spvalTxtFld.setVisible(true);
                    index = 1;
                } else if (isConfigureSmartSDKCommand(selectedCommand)) {
                    // Configure SmartSDK
                    index = 2;
                } else {
                    // Configure SDK/J
                    index = 3;
                }

                // The card is looked up by the row's second column, which must match one of the
                // keys used in the cmdVarPnl.add calls at the end of the constructor.
                cl.show(cmdVarPnl, COMMANDS[index][1]);
                cmdVarPnl.setVisible(true);
            }
        });

        // Must run before the group layout below, which places compSettingsPnl.
        componentSettingsContents();

        cmdMainPnl = new JPanel();
        GroupLayout groupLayout = new GroupLayout(this);
        groupLayout.setHorizontalGroup(
                groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                        .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                                .addComponent(compSettingsPnl, GroupLayout.DEFAULT_SIZE, 925, Short.MAX_VALUE)
                                .addGroup(groupLayout.createSequentialGroup().addGap(0)
                                        .addComponent(cmdMainPnl, GroupLayout.DEFAULT_SIZE, 925, Short.MAX_VALUE)))
                        .addGap(0)));
        groupLayout.setVerticalGroup(
                groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup().addGap(0).addComponent(compSettingsPnl,
                        GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE).addGap(1)
                        .addComponent(cmdMainPnl, GroupLayout.PREFERRED_SIZE, 275, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap(67, Short.MAX_VALUE)));
        setLayout(groupLayout);
        spScrllPn = new JScrollPane(spCommands);
        spScrllPn.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        spScrllPn.setPreferredSize(new Dimension(93, 139));

        cmdVarPnl = new JPanel();
        cmdVarPnl.setName("cmdVarJPanel");
        cmdVarPnl.setLayout(new CardLayout());

        GroupLayout gl_cmdMainPnl = new GroupLayout(cmdMainPnl);
        gl_cmdMainPnl.setHorizontalGroup(
                gl_cmdMainPnl.createParallelGroup(Alignment.LEADING)
                .addGroup(gl_cmdMainPnl.createSequentialGroup().addGap(1)
                        .addComponent(spScrllPn, GroupLayout.PREFERRED_SIZE, 147, GroupLayout.PREFERRED_SIZE).addGap(1)
                        .addComponent(cmdVarPnl, GroupLayout.PREFERRED_SIZE, 666, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap(150, Short.MAX_VALUE)));
        gl_cmdMainPnl.setVerticalGroup(
                gl_cmdMainPnl.createParallelGroup(Alignment.LEADING)
                .addGroup(gl_cmdMainPnl.createSequentialGroup()
                        .addGroup(gl_cmdMainPnl.createParallelGroup(Alignment.LEADING)
                                .addComponent(cmdVarPnl, GroupLayout.PREFERRED_SIZE, 182, GroupLayout.PREFERRED_SIZE)
                                .addComponent(spScrllPn, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                        GroupLayout.PREFERRED_SIZE))
                        .addContainerGap(93, Short.MAX_VALUE)));
        cmdMainPnl.setLayout(gl_cmdMainPnl);

        // Creates spCardPnl, which must exist before it is added to cmdVarPnl as a card below.
        setupSPCardContents();

        sdkjConfigurationPanel = new SDKJConfigurationPanel();

        // Registers one card per display key. The empty panel serves Configure for SmartSDK, which
        // takes no input.
        cmdVarPnl.add(new JPanel(), DISPLAY_EMPTY_PANEL);
        cmdVarPnl.add(spCardPnl, DISPLAY_SP_PANEL);
        cmdVarPnl.add(sdkjConfigurationPanel.getPanel(), DISPLAY_CONFIGURE_SDKJ_PANEL);
    }

    /**
     * Builds the component settings strip with its label and two checkboxes. Both boxes are
     * preselected and disabled, so the user cannot change them, and the whole strip is hidden at
     * the end. The RxspServlet box's state is still read into every command's properties.
     */
    private void componentSettingsContents() {

        compSettingsPnl = new JPanel();
        compSettingsPnl.setBorder(new MatteBorder(0, 0, 1, 0, new Color(0, 0, 0)));
        compSettingsPnl.setBackground(new Color(191, 205, 219));
        compSettingsPnl.setPreferredSize(new Dimension(140, 25));

        compSettingsLbl = new JLabel("Component Settings:");
        compSettingsLbl.setFont(new Font("Dialog", Font.PLAIN, 11));

        rxspServletChckBx = new JCheckBox("RxspServlet");
        rxspServletChckBx.setEnabled(false);
        rxspServletChckBx.setSelected(true);
        rxspServletChckBx.setFont(new Font("Dialog", Font.PLAIN, 11));

        httpsChckBx = new JCheckBox("Https");
        httpsChckBx.setEnabled(false);
        httpsChckBx.setSelected(true);
        httpsChckBx.setFont(new Font("Dialog", Font.PLAIN, 11));

        GroupLayout gl_compSettingsPnl = new GroupLayout(compSettingsPnl);
        gl_compSettingsPnl.setHorizontalGroup(gl_compSettingsPnl.createParallelGroup(Alignment.LEADING).addGroup(
                gl_compSettingsPnl.createSequentialGroup().addGap(5).addComponent(compSettingsLbl).addGap(2)
                        .addComponent(httpsChckBx).addGap(2).addComponent(rxspServletChckBx).addContainerGap(681, Short.MAX_VALUE)));
        gl_compSettingsPnl.setVerticalGroup(gl_compSettingsPnl.createParallelGroup(Alignment.LEADING).addGroup(
                gl_compSettingsPnl.createSequentialGroup().addGap(1)
                        .addGroup(gl_compSettingsPnl.createParallelGroup(Alignment.LEADING)
                                .addComponent(httpsChckBx, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE)
                                .addComponent(compSettingsLbl, GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE)
                                .addComponent(rxspServletChckBx, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE))
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        compSettingsPnl.setLayout(gl_compSettingsPnl);

        compSettingsPnl.setVisible(false);
    }

    /**
     * Builds the SP card: a combo box listing every ServiceProgram by name, plus the value label
     * and field that only the Set command shows. The list from ServiceProgram.getAll is sorted by
     * name in place before it is wrapped in SPComboBoxModel, so list positions and combo indexes
     * line up.
     */
    private void setupSPCardContents() {
        spCardPnl = new JPanel();

        spvalLbl = new JLabel();
        spvalLbl.setHorizontalAlignment(SwingConstants.LEFT);
        spvalLbl.setText("SP Value:");
        spvalLbl.setFont(new Font("Dialog", Font.PLAIN, 11));

        spvalTxtFld = new JTextField();
        spvalTxtFld.setFont(new Font("Dialog", Font.PLAIN, 11));

        spnumCmbBx = new JComboBox<String>();
        spnumCmbBx.setPreferredSize(new Dimension(20, 20));
        spnumCmbBx.setMinimumSize(new Dimension(20, 20));
        spnumCmbBx.setFont(new Font("Dialog", Font.PLAIN, 11));

        // Sort SPs in ascending order
        List<ServiceProgram> sps = ServiceProgram.getAll();
        sps.sort(Comparator.comparing(ServiceProgram::getName));
        spnumCmbBx.setModel(new SPComboBoxModel(sps));

        final GroupLayout gl_spCard = new GroupLayout(spCardPnl);
        gl_spCard.setHorizontalGroup(gl_spCard.createParallelGroup(Alignment.LEADING)
                .addGroup(gl_spCard.createSequentialGroup().addGap(10)
                        .addGroup(gl_spCard.createParallelGroup(Alignment.LEADING)
                                .addGroup(gl_spCard.createSequentialGroup().addGroup(gl_spCard
                                        .createParallelGroup(Alignment.LEADING).addComponent(spvalLbl, GroupLayout.PREFERRED_SIZE, 55, GroupLayout.PREFERRED_SIZE))
                                        .addGap(2)
                                        .addGroup(gl_spCard.createParallelGroup(Alignment.LEADING).addComponent(spvalTxtFld, GroupLayout.PREFERRED_SIZE, 110,
                                                GroupLayout.PREFERRED_SIZE)))
                                .addComponent(spnumCmbBx, GroupLayout.PREFERRED_SIZE, 465, GroupLayout.PREFERRED_SIZE))
                        .addContainerGap(193, Short.MAX_VALUE)));
        gl_spCard.setVerticalGroup(gl_spCard.createParallelGroup(Alignment.LEADING).addGroup(
                gl_spCard.createSequentialGroup().addGap(12).addComponent(spnumCmbBx, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE).addGap(12)
                        .addGroup(gl_spCard.createParallelGroup(Alignment.BASELINE).addComponent(spvalLbl, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                                .addComponent(spvalTxtFld, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
                        .addContainerGap(71, Short.MAX_VALUE)));
        spCardPnl.setLayout(gl_spCard);
    }

    /**
     * Snapshots the current UI choices into a new table for one run. It throws
     * IllegalArgumentException when no command is selected, always records the command name and
     * the RxspServlet flag, and then adds the command-specific keys; Configure for SmartSDK adds
     * nothing more. For example, selecting Configure for SDK/J with only fax ticked gives COMMAND,
     * RXSP_SERVLET from the preselected box, and the three SDKJ flags with only fax true.
     */
    private Hashtable<String, Object> getSelectedCommandProperties() throws IllegalArgumentException {
        Hashtable<String, Object> cmdProps = new Hashtable<>();
        String selectedCommand = spCommands.getSelectedValue();
        if (selectedCommand == null) {
            throw new IllegalArgumentException("No command selected.");
        }

        cmdProps.put(KEY_COMMAND, selectedCommand);
        cmdProps.put(KEY_RXSP_SERVLET, rxspServletChckBx.isSelected());

        if (isConfigureSDKJCommand(selectedCommand)) {
            addConfigureSDKJCmdProps(cmdProps);
        } else if (isGetSpCommand(selectedCommand) || isSetSpCommand(selectedCommand)) {
            addGetOrSetCmdProps(cmdProps, selectedCommand);
        }

        Utilities.printCommandProperties(cmdProps);
        return cmdProps;
    }

    /**
     * Copies the three control flags out of the SDK/J panel, so the task reads fixed values even
     * if the panel changes while it runs.
     */
    private void addConfigureSDKJCmdProps(Hashtable<String, Object> cmdProps) {
        // Set SDKJ configuration
        cmdProps.put(KEY_SDKJ_FAX_CONTROLLED, sdkjConfigurationPanel.isFaxControlled());
        cmdProps.put(KEY_SDKJ_SCAN_CONTROLLED, sdkjConfigurationPanel.isScanControlled());
        cmdProps.put(KEY_SDKJ_COPY_CONTROLLED, sdkjConfigurationPanel.isCopyControlled());
    }

    /**
     * Turns the chosen combo index into its ServiceProgram through the model, since the combo
     * itself only shows names. An index of -1 means nothing is selected and aborts with
     * IllegalArgumentException. For Set SP the typed value must be non-empty and is stored as a
     * one-entry map, the same shape applySpCodes takes for the configure commands.
     */
    private void addGetOrSetCmdProps(Hashtable<String, Object> cmdProps, String selectedCommand) {
        SPComboBoxModel model = (SPComboBoxModel) spnumCmbBx.getModel();
        int index = spnumCmbBx.getSelectedIndex();
        if (index == -1) {
            throw new IllegalArgumentException("No Service Program selected.");
        }

        ServiceProgram serviceProgram = model.get(index);
        cmdProps.put(KEY_SP, serviceProgram);

        if (isSetSpCommand(selectedCommand)) {
            String spValue = spvalTxtFld.getText();
            if (spValue == null || "".equals(spValue)) {
                throw new IllegalArgumentException("No Service Program value specified.");
            }

            Map<ServiceProgram, String> map = new HashMap<>();
            map.put(serviceProgram, spValue);
            cmdProps.put(KEY_SP_VALUE_MAP, map);
        }
    }

    /**
     * Requires the ACL file to exist and be non-empty. Both a missing file and a read failure
     * become an IllegalArgumentException carrying the path or the cause, which the task's catch
     * then reports to the view.
     */
    private String getACL(File aclFile) throws IllegalArgumentException {
        String extractedAcl;
        if (aclFile.exists() && aclFile.length() > 0) {
            try {
                extractedAcl = extractACL(aclFile);
            } catch (IOException e) {
                throw new IllegalArgumentException("ACL read error.", e);
            }
        } else {
            // ACL file is not found.
            throw new IllegalArgumentException("ACL file not found: " + aclFile.getAbsolutePath());
        }

        return extractedAcl;
    }

    /**
     * Returns only the first line of the file, without its line terminator, and ignores any
     * further lines. Closing happens in finally, so the reader is released even when reading
     * throws, and a failure on close is dropped so it cannot replace the read result.
     */
    private String extractACL(File aclFile) throws IOException {
        BufferedReader br = null;
        String extractedAcl = "";

        try {
            br = new BufferedReader(new FileReader(aclFile));
            extractedAcl = br.readLine();
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }

        return extractedAcl;
    }

    /**
     * Called when a run is requested. Any IllegalArgumentException from the property snapshot
     * reaches the caller before any task is created.
     */
    @Override
    public CommandTaskGenerator getCommandTaskGenerator() throws IllegalArgumentException {
        return new SPCommandTaskGenerator(getSelectedCommandProperties());
    }

    /**
     * Adapts the sorted ServiceProgram list to the combo box, showing names while keeping the
     * objects reachable by index through get. The selected item is whatever the combo passes in,
     * returned unchanged.
     */
    class SPComboBoxModel extends AbstractListModel<String> implements ComboBoxModel<String> {
        private static final long serialVersionUID = 1L;

        private Object selectedItem = null;

        /**
         * Holds the list passed to the constructor, not a copy, so indexes refer to the caller's
         * sorted order.
         */
        List<ServiceProgram> servicePrograms = null;

        public SPComboBoxModel(List<ServiceProgram> servicePrograms) {
            this.servicePrograms = servicePrograms;
        }

        public ServiceProgram get(int index) {
            return servicePrograms.get(index);
        }

        public int getSize() {
            return servicePrograms.size();
        }

        public String getElementAt(int index) {
            return get(index).getName();
        }

        public void setSelectedItem(Object anItem) {
            selectedItem = anItem;
        }

        public Object getSelectedItem() {
            return selectedItem;
        }
    }

    /**
     * Carries one properties snapshot and hands the same table to every task it creates, so all
     * devices in a run execute the same command with the same values. doAfterFinished does
     * nothing.
     */
    class SPCommandTaskGenerator implements CommandTaskGenerator {
        Hashtable<String, Object> cmdProps = null;

        public SPCommandTaskGenerator(Hashtable<String, Object> cmdProps) {
            this.cmdProps = cmdProps;
        }

        public Runnable create(DeviceContext device, ClientView view, CountDownLatch latch) {
            return new SPCommandTask(device, view, latch, cmdProps);
        }

        public void doAfterFinished() {
        }
    }

    /**
     * Runs one command against one device, reading its inputs only from the properties snapshot
     * and reporting through the view.
     */
    class SPCommandTask implements Runnable {
        private DeviceContext device = null;

        private ClientView view = null;

        private CountDownLatch latch = null;

        private final Hashtable<String, Object> cmdProps;

        public SPCommandTask(DeviceContext device, ClientView view, CountDownLatch latch, Hashtable<String, Object> cmdProps) {
            this.device = device;
            this.view = view;
            this.latch = latch;
            this.cmdProps = cmdProps;
        }

        /**
         * The steps run in a fixed order: set the init status, get the SP manager using the
         * servlet flag, mark the device as executing, read the ACL, dispatch on the command name,
         * wait for status progress and report success. Any exception along the way sets the error
         * status and shows its message.
         */
        public void run() {
            String cmd = (String) cmdProps.get(KEY_COMMAND);
            logger.debug("Running {} for device: {}", cmd, device.getIp());
            view.display(device, "Running " + cmd + "...");

            try {
                device.setStatusInit();

                // The servlet flag comes from the snapshot taken when the run was requested, not
                // from the checkbox now.
                SPManager spManager = device.getSpManager((Boolean) cmdProps.get(KEY_RXSP_SERVLET));

                device.setStatusExecuting();

                // The ACL is read for each device on each run. A missing or empty file fails this
                // device through the catch below.
                String acl = getACL(Settings.aclFile);

                if (isConfigureSmartSDKCommand(cmd)) {
                    configureSmartSDK(spManager, acl);
                } else if (isConfigureSDKJCommand(cmd)) {
                    configureSDKJ(spManager, acl);
                } else if (isGetSpCommand(cmd)) {
                    getSp((ServiceProgram) cmdProps.get(KEY_SP), spManager, acl);
                } else if (isSetSpCommand(cmd)) {
                    @SuppressWarnings("unchecked")
                    Map<ServiceProgram, String> config = (Map<ServiceProgram, String>) cmdProps.get(KEY_SP_VALUE_MAP);
                    applySpCodes(config, spManager, acl);
                }

                logger.debug("Finished running {}", cmd);
                device.waitForStatusProgress(device);
                view.display(device, "Successfully completed " + cmd);
            } catch (Exception e) {
                logger.error("Failed to run {} for device {}", cmd, device.getIp(), e);
                device.setStatusError();
                view.displayError(device, "Failed to run " + cmd + ": " + e.getMessage());
            } finally {
                // If the command operation is not done and the status is not "error", the status
                // is forced to "100" and the thread pauses for one second; an interrupt during
                // that pause is ignored.
                if (!device.getCmdOp().isDone() && !device.getStatus().equals("error")) {
                    device.setStatus("100");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
                // The latch is counted down in every case, so a caller waiting on all devices is
                // released even after a failure.
                latch.countDown();
            }
        }

        /**
         * Reads a single SP by wrapping it in a one-element list and taking the first returned
         * value. A failed read is rethrown with the SP name prefixed and the original exception as
         * cause, so run reports it as an error.
         */
        private void getSp(ServiceProgram serviceProgram, SPManager spManager, String acl) throws Exception {

            List<ServiceProgram> spList = new ArrayList<ServiceProgram>();
            spList.add(serviceProgram);

            List<SPValue> values = spManager.getSPData(acl, spList);

            SPValue spValue = values.get(0);
            String spName = spValue.getServiceProgram().getName();
            if (spValue.isSuccess()) {
                view.display(spName + " -> " + spValue.toString() + ":" + spValue.toDisplayString());
            } else {
                throw new Exception(
                        spName + " - " + spValue.getException().getMessage(),
                        spValue.getException());
            }
        }

        /**
         * Requires a Smart Operation Panel and throws IllegalStateException before changing
         * anything when the device lacks one. Admin authentication settings are applied first,
         * then the SmartSDK SP values.
         */
        private void configureSmartSDK(SPManager spManager, String acl) throws Exception {
            if (!device.getrDevice().usingSmartPanel()) {
                throw new IllegalStateException("Device does not have a Smart Operation Panel");
            }

            applyAdminAuthSettings(device, SmartSDKConfiguration.getAdminAuthConfig());
            applySpCodes(SmartSDKConfiguration.getServiceProgramConfig(), spManager, acl);
        }

        /**
         * Sets the Java heap to 75 percent of the device maximum, then writes the SP values that
         * the builder produces from the three control flags stored in the properties table.
         */
        private void configureSDKJ(SPManager spManager, String acl) throws Exception {
            final int percentOfMaximum = 75;
            setHeapSize(device.getrDevice(), percentOfMaximum);

            SDKJConfigurationBuilder configurationBuilder = new SDKJConfigurationBuilder()
                    .withFaxControl((Boolean) cmdProps.get(KEY_SDKJ_FAX_CONTROLLED))
                    .withScanControl((Boolean) cmdProps.get(KEY_SDKJ_SCAN_CONTROLLED))
                    .withCopyControl((Boolean) cmdProps.get(KEY_SDKJ_COPY_CONTROLLED));
            applySpCodes(configurationBuilder.build(), spManager, acl);
        }

        /**
         * Reads the current value of every SP in the map, overwrites each with the configured
         * string, converts it to bytes and writes all of them in one setSPData call. The new value
         * is set on the SPValue objects the read returned, which is why the read comes first.
         * Every failed result is logged before a single exception is thrown, so the log names
         * every SP that failed. For example, with a map of A to "1" and B to "0" where B is
         * rejected, both are sent, B's error is logged and the method throws.
         */
        private void applySpCodes(Map<ServiceProgram, String> config, SPManager spManager, String acl) throws Exception {
            // The order follows the map's key set, which HashMap does not keep in any fixed order.
            List<ServiceProgram> spList = new ArrayList<ServiceProgram>(config.keySet());

            logger.debug("Creating SP values to apply");
            List<SPValue> values = spManager.getSPData(acl, spList);
            Hashtable<ServiceProgram, ByteArray> spBytes = new Hashtable<ServiceProgram, ByteArray>();
            for (SPValue value : values) {
                ServiceProgram sp = value.getServiceProgram();
                // The lookup uses the ServiceProgram the device returned, so it must equal a map
                // key for its configured value to be found; otherwise get yields null.
                value.setValue(config.get(sp));
                spBytes.put(value.getServiceProgram(), value.getByteArray());
            }

            logger.debug("Applying SP values to device");
            List<SPValue> results = spManager.setSPData(acl, spBytes);

            boolean success = true;
            for (SPValue value : results) {
                if (!value.isSuccess()) {
                    String spName = value.getServiceProgram().getName();
                    Exception spException = value.getException();
                    logger.error("Error applying SP " + spName, spException);
                    success = false;
                }
            }

            logger.debug("Completed applying SP values");

            if (!success) {
                throw new Exception("Unable to apply SP codes. Device may not be supported.");
            }
        }

        /**
         * Merges the new settings over the device's current ones, so keys not given keep their
         * current values and keys given replace them. The full merged table is then applied in one
         * call.
         */
        private void applyAdminAuthSettings(DeviceContext device, Hashtable<String, String> newSettings) throws Exception {
            Configurator configurator = device.getConfigurator(true, true);
            AdminAuthSettings adminAuthSettings = configurator.getAdminAuthSettings();

            Hashtable<String, String> currentSettings = adminAuthSettings.current();
            currentSettings.putAll(newSettings);

            logger.debug("Applying admin auth settings");
            adminAuthSettings.apply(currentSettings);
        }

        /**
         * Computes the new heap as the maximum times the percentage, truncated to an int. A
         * maximum of 512 at 75 gives 384, and 333 gives 249 from 249.75. The device is updated
         * only when this differs from the current setting, and the current stack size is passed
         * back unchanged. Non-numeric heap strings raise NumberFormatException, which run reports
         * as a failure.
         */
        private void setHeapSize(RicohJavaDevice device, int percentOfMax) throws RxopException {
            logger.debug("Attempting to set heap size to {}% of maximum for device {}", percentOfMax, device.getIP());

            String heapSizeMax = device.getHeapSizeMax();
            String currentHeapSize = device.getHeapSizeSet();

            logger.debug("Current heap size = {}, maximum heap size = {}", currentHeapSize, heapSizeMax);

            int newHeapSize = (int) (Integer.parseInt(heapSizeMax) * (percentOfMax / 100f));
            if (newHeapSize != Integer.parseInt(currentHeapSize)) {
                logger.debug("Updating heap heap size to {}", newHeapSize);
                device.updateMemorySettings(Integer.toString(newHeapSize), device.getStackSizeSet());
                logger.debug("Finished setting heap size");
            } else {
                logger.debug("Heap size is already set to {}", newHeapSize);
            }
        }
    }

    /**
     * Each check compares a fixed row name against the argument, so a null command matches none of
     * them.
     */
    private boolean isGetSpCommand(String command) {
        return COMMANDS[0][0].equals(command);
    }

    private boolean isSetSpCommand(String command) {
        return COMMANDS[1][0].equals(command);
    }

    private boolean isConfigureSmartSDKCommand(String command) {
        return COMMANDS[2][0].equals(command);
    }

    private boolean isConfigureSDKJCommand(String command) {
        return COMMANDS[3][0].equals(command);
    }
}
