/*
 * Builds a modal dialog for editing the shared Settings: three folder paths (repository, RXOP
 * tools, debug logs), a maximum thread count and a debug-log flag. The constructor lays out every
 * control and fills it from Settings once, so the dialog shows the values as they were when it was
 * created. The three "..." buttons share one handler, which uses the event source to pick which
 * stored folder the chooser opens on and which text field receives the chosen path. OK and Cancel
 * are bound through the application framework's action map to the @Action methods updateSettings
 * and close. updateSettings writes back to Settings only after every check passes; any failure
 * leaves the dialog open with the user's edits in place.
 */
package cyrevel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ActionMap;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;

public class SettingsDialog extends JDialog {
    private static final long serialVersionUID = 1L;

    private JPanel settingsDialogPnl;
    private JLabel cvmRepoLbl;
    private JTextField cvmRepoTxtFld;
    private JButton cvmRepoBttn;
    private JLabel rxopToolsLbl;
    private JTextField rxopToolsTxtFld;
    private JButton rxopToolsBttn;
    private JCheckBox debugModeChckBx;
    private JButton okBttn;
    private JButton cancelBttn;
    // Reference to the shared application settings.
    private Settings settings = Settings.getInstance();
    private JLabel debugLogsLbl;
    private JTextField debugLogsTxtFld;
    private JButton debugLogsBttn;
    private JLabel maxThreadsLbl;
    private JTextField maxThreadsTxtFld;
    private JLabel maxThreadsInformLbl;
    /**
     * Holds the parsed thread count between the range check and the write to Settings; it can keep
     * a rejected value from an earlier attempt, but it is only stored after a value in 1-50
     * passes.
     */
    private int maxThreadsSubmitted;

    /**
     * Passing true makes the dialog modal to its parent frame. Building the controls here means a
     * dialog must be recreated to pick up changes made to Settings elsewhere.
     */
    public SettingsDialog(JFrame parent) {
        super(parent, true);
        setupSettingsDialog();
    }

    private void setupSettingsDialog(){
        // Actions used by the OK and Cancel buttons.
        ActionMap actionMap = Application.getInstance(CyreVelApp.class).getContext().getActionMap(SettingsDialog.class, this);
        // set title.
        setTitle("Settings");
        // set name.
        setName("settingsDlg");
        // Keep window size unchangeable.
        setResizable(false);
        // Set as modal.
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        // Layout settings dialog components.
        getContentPane().setFont(new Font("Dialog", Font.PLAIN, 11));
        settingsDialogPnl = new JPanel();
        settingsDialogPnl.setFont(new Font("Dialog", Font.PLAIN, 11));
        // The content pane gets a fixed 370x250 slot for the panel plus a bottom container gap,
        // which together with setResizable(false) fixes the dialog's size.
        GroupLayout groupLayout = new GroupLayout(getContentPane());
        groupLayout.setHorizontalGroup(
                groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(settingsDialogPnl, GroupLayout.PREFERRED_SIZE, 370, GroupLayout.PREFERRED_SIZE)
        );
        groupLayout.setVerticalGroup(
                groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(groupLayout.createSequentialGroup()
                                .addComponent(settingsDialogPnl, GroupLayout.PREFERRED_SIZE, 250, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(11, Short.MAX_VALUE))
        );
        // cvm repo lbl.
        cvmRepoLbl = new JLabel("Repository");
        cvmRepoLbl.setVerticalAlignment(SwingConstants.BOTTOM);
        cvmRepoLbl.setHorizontalAlignment(SwingConstants.LEFT);
        cvmRepoLbl.setFont(new Font("Dialog", Font.PLAIN, 11));
        // cvm repo txt fld.
        cvmRepoTxtFld = new JTextField();
        cvmRepoTxtFld.setHorizontalAlignment(SwingConstants.LEFT);
        cvmRepoTxtFld.setFont(new Font("Dialog", Font.PLAIN, 11));
        cvmRepoTxtFld.setColumns(10);
        // load current cvm repo location from Settings.
        cvmRepoTxtFld.setText(settings.getCvmRepoDir().getAbsolutePath());
        // cvm repo browse bttn.
        cvmRepoBttn = new JButton("...");
        cvmRepoBttn.setFont(new Font("Dialog", Font.BOLD, 13));
        // All three browse buttons route to the same handler; it compares the event source against
        // each button field, so a new browse button needs branches added there as well.
        cvmRepoBttn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                browseButtonActionPerformed(evt);
            }
        });
        // rxop tools lbl.
        rxopToolsLbl = new JLabel("RXOP Tools");
        rxopToolsLbl.setVerticalAlignment(SwingConstants.BOTTOM);
        rxopToolsLbl.setHorizontalAlignment(SwingConstants.LEFT);
        rxopToolsLbl.setFont(new Font("Dialog", Font.PLAIN, 11));
        // rxop tools txt fld.
        rxopToolsTxtFld = new JTextField();
        rxopToolsTxtFld.setHorizontalAlignment(SwingConstants.LEFT);
        rxopToolsTxtFld.setFont(new Font("Dialog", Font.PLAIN, 11));
        rxopToolsTxtFld.setColumns(10);
        // load current rxop tools location from Settings.
        rxopToolsTxtFld.setText(settings.getRxopToolsDir().getAbsolutePath());
        // rxop tools browse bttn.
        rxopToolsBttn = new JButton("...");
        rxopToolsBttn.setFont(new Font("Dialog", Font.BOLD, 13));
        rxopToolsBttn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                browseButtonActionPerformed(evt);
            }
        });
        // debug mode chck box.
        debugModeChckBx = new JCheckBox("Debug log");
        debugModeChckBx.setHorizontalAlignment(SwingConstants.LEFT);
        debugModeChckBx.setMargin(new Insets(2, 0, 2, 2));
        debugModeChckBx.setFont(new Font("Dialog", Font.PLAIN, 11));
        // load current debug mode from Settings.
        debugModeChckBx.setSelected(settings.isDebug());
        // ok bttn.
        okBttn = new JButton();
        okBttn.setFont(new Font("Dialog", Font.PLAIN, 11));
        // Use resource bundle defined function names in place of actionPerformed callback.
        okBttn.setAction(actionMap.get("updateSettings"));
        // The text is set after setAction because setAction copies the action's properties,
        // including its text, onto the button; setting it afterwards keeps the label "OK".
        okBttn.setText("OK");
        // cancel bttn
        cancelBttn = new JButton();
        cancelBttn.setFont(new Font("Dialog", Font.PLAIN, 11));
        cancelBttn.setAction(actionMap.get("close"));
        // Same ordering as the OK button: the label is applied after the action so "Cancel" is
        // what is shown.
        cancelBttn.setText("Cancel");

        debugLogsLbl = new JLabel("Debug Logs");
        debugLogsLbl.setVerticalAlignment(SwingConstants.BOTTOM);
        debugLogsLbl.setHorizontalAlignment(SwingConstants.LEFT);
        debugLogsLbl.setFont(new Font("Dialog", Font.PLAIN, 11));

        debugLogsTxtFld = new JTextField();
        debugLogsTxtFld.setHorizontalAlignment(SwingConstants.LEFT);
        debugLogsTxtFld.setFont(new Font("Dialog", Font.PLAIN, 11));
        debugLogsTxtFld.setColumns(10);
        // load current debug logs location from Settings.
        debugLogsTxtFld.setText(settings.getDebugLogsDir().getAbsolutePath());

        debugLogsBttn = new JButton("...");
        debugLogsBttn.setFont(new Font("Dialog", Font.BOLD, 13));
        debugLogsBttn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                browseButtonActionPerformed(e);
            }
        });

        maxThreadsLbl = new JLabel("Max Threads");
        maxThreadsLbl.setFont(new Font("Dialog", Font.PLAIN, 11));
        // The field starts with the stored thread count; the digit filter is installed on the next
        // statement, so it does not act on this initial text.
        maxThreadsTxtFld = new JTextField(String.valueOf(settings.getMaxThreads()));
        // Allow at most two digits.
        ((AbstractDocument) maxThreadsTxtFld.getDocument()).setDocumentFilter(new NumericFilter(2));
        maxThreadsTxtFld.setAlignmentY(Component.TOP_ALIGNMENT);
        maxThreadsTxtFld.setAlignmentX(Component.LEFT_ALIGNMENT);
        maxThreadsTxtFld.setColumns(10);

        // Hidden at first; updateSettings makes it visible when the thread count does not parse or
        // lies outside 1-50.
        maxThreadsInformLbl = new JLabel("Enter value 1-50.");
        maxThreadsInformLbl.setForeground(Color.RED);
        maxThreadsInformLbl.setVisible(false);
        maxThreadsInformLbl.setFont(new Font("Dialog", Font.PLAIN, 11));

        // Layout settings dialog components with appropriate labels and controls.
        GroupLayout gl_settingsDialogPnl = new GroupLayout(settingsDialogPnl);
        // Each path row is a 15 gap, a 305-wide text field, a 2 gap, a 31-wide browse button and a
        // trailing 15 gap: 15 + 305 + 2 + 31 + 15 = 368, which fits in the 370-wide panel. Labels
        // are indented 17 so they sit over the fields, and the OK/Cancel pair starts 193 in,
        // leaving 193 + 75 + 10 + 75 = 353 before the trailing gap.
        gl_settingsDialogPnl.setHorizontalGroup(
                gl_settingsDialogPnl.createParallelGroup(Alignment.TRAILING)
                        .addGroup(gl_settingsDialogPnl.createSequentialGroup()
                                            .addGap(0, 0, Short.MAX_VALUE)
                                            .addGroup(gl_settingsDialogPnl.createParallelGroup(Alignment.LEADING)
                                                    .addGroup(gl_settingsDialogPnl.createSequentialGroup()
                                                            .addGap(15)
                                                            .addGroup(gl_settingsDialogPnl.createParallelGroup(Alignment.LEADING)
                                                                    .addComponent(cvmRepoTxtFld, GroupLayout.PREFERRED_SIZE, 305, GroupLayout.PREFERRED_SIZE)
                                                                    .addComponent(rxopToolsTxtFld, GroupLayout.PREFERRED_SIZE, 305, GroupLayout.PREFERRED_SIZE)
                                                                    .addComponent(debugModeChckBx, GroupLayout.PREFERRED_SIZE, 82, GroupLayout.PREFERRED_SIZE)
                                                                    .addComponent(debugLogsTxtFld, GroupLayout.PREFERRED_SIZE, 305, GroupLayout.PREFERRED_SIZE))
                                                            .addGap(2)
                                                            .addGroup(gl_settingsDialogPnl.createParallelGroup(Alignment.LEADING)
                                                                    .addComponent(cvmRepoBttn, GroupLayout.PREFERRED_SIZE, 31, GroupLayout.PREFERRED_SIZE)
                                                                    .addComponent(rxopToolsBttn, GroupLayout.PREFERRED_SIZE, 31, GroupLayout.PREFERRED_SIZE)
                                                                    .addComponent(debugLogsBttn, GroupLayout.PREFERRED_SIZE, 31, GroupLayout.PREFERRED_SIZE)))
                                                    .addGroup(gl_settingsDialogPnl.createSequentialGroup()
                                                            .addGap(17)
                                                            .addComponent(debugLogsLbl, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE))
                                                    .addGroup(gl_settingsDialogPnl.createSequentialGroup()
                                                            .addGap(17)
                                                            .addComponent(maxThreadsLbl, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
                                                            .addGap(2)
                                                            .addComponent(maxThreadsTxtFld, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                                                            .addGap(4)
                                                            .addComponent(maxThreadsInformLbl))
                                                    .addGroup(gl_settingsDialogPnl.createSequentialGroup()
                                                            .addGap(17)
                                                            .addComponent(rxopToolsLbl, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE))
                                                    .addGroup(gl_settingsDialogPnl.createSequentialGroup()
                                                            .addGap(17)
                                                            .addComponent(cvmRepoLbl, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE))
                                                    .addGroup(gl_settingsDialogPnl.createSequentialGroup()
                                                            .addGap(193)
                                                            .addComponent(okBttn, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE)
                                                            .addGap(10)
                                                            .addComponent(cancelBttn, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE)))
                                            .addGap(15))

        );
        // setVerticalGroup
        gl_settingsDialogPnl.setVerticalGroup(
                gl_settingsDialogPnl.createParallelGroup(Alignment.LEADING)
                        .addGroup(gl_settingsDialogPnl.createSequentialGroup()
                                            .addGap(10)
                                            .addComponent(cvmRepoLbl, GroupLayout.PREFERRED_SIZE, 18, GroupLayout.PREFERRED_SIZE)
                                            .addGap(1)
                                            .addGroup(gl_settingsDialogPnl.createParallelGroup(Alignment.LEADING)
                                                    .addComponent(cvmRepoTxtFld, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                                                    .addGroup(gl_settingsDialogPnl.createSequentialGroup()
                                                            .addGap(2)
                                                            .addComponent(cvmRepoBttn, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)))
                                            .addGap(4)
                                            .addComponent(rxopToolsLbl, GroupLayout.PREFERRED_SIZE, 18, GroupLayout.PREFERRED_SIZE)
                                            .addGap(1)
                                            .addGroup(gl_settingsDialogPnl.createParallelGroup(Alignment.BASELINE)
                                                    .addComponent(rxopToolsTxtFld, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                                                    .addComponent(rxopToolsBttn, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE))
                                            .addGap(4)
                                            .addComponent(debugLogsLbl, GroupLayout.PREFERRED_SIZE, 18, GroupLayout.PREFERRED_SIZE)
                                            .addGap(1)
                                            .addGroup(gl_settingsDialogPnl.createParallelGroup(Alignment.LEADING)
                                                            .addGroup(gl_settingsDialogPnl.createSequentialGroup()
                                                                    .addGap(1)
                                                                    .addComponent(debugLogsTxtFld, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
                                            .addGroup(gl_settingsDialogPnl.createSequentialGroup()
                                                            .addGap(2)
                                                            .addComponent(debugLogsBttn, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)))
                                            .addGap(6)
                                            .addGroup(gl_settingsDialogPnl.createParallelGroup(Alignment.BASELINE)
                                                            .addComponent(maxThreadsTxtFld, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                                                            .addComponent(maxThreadsInformLbl, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                                                            .addComponent(maxThreadsLbl, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
                                            .addPreferredGap(ComponentPlacement.RELATED)
                                            .addComponent(debugModeChckBx, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                                            .addGap(4)
                                            .addGroup(gl_settingsDialogPnl.createParallelGroup(Alignment.LEADING)
                                                    .addComponent(okBttn, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                                                    .addComponent(cancelBttn, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 26, GroupLayout.PREFERRED_SIZE))
                                            .addContainerGap(11, Short.MAX_VALUE))
        );
        // set link sizes.
        gl_settingsDialogPnl.linkSize(SwingConstants.VERTICAL, new Component[]{maxThreadsLbl, maxThreadsTxtFld, maxThreadsInformLbl});
        // OK and Cancel are forced to one shared width; the statement before it gives the three
        // max-thread controls one shared height so that row stays aligned.
        gl_settingsDialogPnl.linkSize(SwingConstants.HORIZONTAL, new Component[]{okBttn, cancelBttn});
        // set settingsDialogPnl layout.
        settingsDialogPnl.setLayout(gl_settingsDialogPnl);
        // set getContentPane layout.
        getContentPane().setLayout(groupLayout);

    }


    //********************************************************************************************************//
    //									EVENT HANDLING
    //********************************************************************************************************//
    private void browseButtonActionPerformed(ActionEvent evt){
        // A new chooser is created for each click and is restricted to folders, so a plain file
        // can't be picked from it.
        JFileChooser jfc = new JFileChooser();
        jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        // The chooser opens on the value stored in Settings, not on the text field, so a path
        // typed but not yet saved does not change where browsing starts.
        if (evt.getSource() == cvmRepoBttn){
            jfc.setCurrentDirectory(settings.getCvmRepoDir());
        }
        if (evt.getSource() == rxopToolsBttn){
            jfc.setCurrentDirectory(settings.getRxopToolsDir());
        }
        if (evt.getSource() == debugLogsBttn){
            jfc.setCurrentDirectory(settings.getDebugLogsDir());
        }
        // Blocks until the chooser is closed, with this dialog as its parent.
        int result = jfc.showOpenDialog(this);

        // Cancelling or closing the chooser returns something other than APPROVE_OPTION, which
        // leaves the text field unchanged.
        if (result == JFileChooser.APPROVE_OPTION) {
            if (evt.getSource() == cvmRepoBttn) {
                cvmRepoTxtFld.setText(jfc.getSelectedFile().getAbsolutePath());
            }
            if (evt.getSource() == rxopToolsBttn) {
                rxopToolsTxtFld.setText(jfc.getSelectedFile().getAbsolutePath());
            }
            if (evt.getSource() == debugLogsBttn) {
                debugLogsTxtFld.setText(jfc.getSelectedFile().getAbsolutePath());
            }
        }
    }

    /**
     * Bound to Cancel through the action map; it disposes the dialog without touching Settings, so
     * every edit made in the dialog is discarded.
     */
    @Action
    public void close(){
        dispose();
    }

    /**
     * Bound to OK through the action map. The checks run in a fixed order (repository, RXOP tools,
     * debug logs, thread count). The first one that fails reports the problem and returns, so only
     * one error is shown per click and nothing has been written to Settings yet.
     */
    @Action
    public void updateSettings(){
        // The path is built straight from the field's text, and a relative entry is resolved
        // against the process's working directory when exists() is checked.
        File cvmRepoDir = new File(cvmRepoTxtFld.getText());
        if (!cvmRepoDir.exists()){
            JOptionPane.showMessageDialog(this, "Folder does not exist: "+cvmRepoDir.getPath(), "Error", JOptionPane.ERROR_MESSAGE);
            // keep settings dialog open to allow user to make corrections.
            return;
        }
        File rxopToolsDir = new File(rxopToolsTxtFld.getText());
        if (!rxopToolsDir.exists()){
            JOptionPane.showMessageDialog(this, "Folder does not exist: "+rxopToolsDir.getPath(), "Error", JOptionPane.ERROR_MESSAGE);
            // keep settings dialog open to allow user to make corrections.
            return;
        }

        File debugLogsDir = new File(debugLogsTxtFld.getText());
        if (!debugLogsDir.exists()){
            JOptionPane.showMessageDialog(this, "Folder does not exist: "+debugLogsDir.getPath(), "Error", JOptionPane.ERROR_MESSAGE);
            // keep settings dialog open to allow user to make corrections.
            return;
        }

        // valid paths have been given; now check the max threads value.
        try{
            // Worked cases: "8" passes; "0" fails the lower bound; "75" fails the upper bound; a
            // blank field throws NumberFormatException. Each failure only reveals the red hint
            // label and returns, keeping the dialog open.
            maxThreadsSubmitted = Integer.parseInt(maxThreadsTxtFld.getText());
            if(maxThreadsSubmitted > 50 || maxThreadsSubmitted < 1) {
                // keep settings dialog open to allow user to make corrections.
                maxThreadsInformLbl.setVisible(true);
                return;
            }
        }catch (NumberFormatException e){
            // keep settings dialog open to allow user to make corrections.
            maxThreadsInformLbl.setVisible(true);
            return;
        }

        // update settings.
        settings.setCvmRepoDir(cvmRepoDir);
        settings.setRxopToolsDir(rxopToolsDir);
        settings.setDebugLogsDir(debugLogsDir);
        // By this point every check has passed, so the writes below run as a group and a rejected
        // submit never leaves Settings partly updated.
        settings.setMaxThreads(maxThreadsSubmitted);
        // update debugging property.
        settings.setDebug(debugModeChckBx.isSelected());
        //close settings dialog.
        dispose();
    }

    // Keeps only digits and limits the document length on replace.
    private class NumericFilter extends DocumentFilter {
        /**
         * The largest number of characters replace will allow the document to hold; this dialog
         * passes 2.
         */
        private int maxSize;

        /**
         * The limit is fixed for the life of the filter.
         */
        public NumericFilter(int maxSize){
            this.maxSize = maxSize;
        }

        /**
         * Removes every non-digit before inserting, so inserting "a5" adds only "5"; this path
         * filters characters but does not compare against maxSize.
         */
        @Override
        public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
            fb.insertString(offset, text.replaceAll("[^0-9]", ""), attr);
        }

        /**
         * Typed and pasted text in a text field arrives through replace.
         */
        @Override
        public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
            // The length the document would have after the edit is its current length minus the
            // replaced span plus the incoming text. With "12" present and "2" selected, typing "5"
            // gives 2 - 1 + 1 = 2, which is allowed. With "12" and no selection, typing "3" gives
            // 3, which is over the limit of 2, so the edit is silently dropped. The count uses the
            // text before non-digits are stripped.
            if (fb.getDocument().getLength() - length + text.length() <= maxSize)
                fb.replace(offset, length, text.replaceAll("[^0-9]", ""), attrs);
        }
    }

}
