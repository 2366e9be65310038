/*
 * Builds a Swing panel of three labelled checkboxes for copy, scan and fax, each ticked at the
 * start. A GroupLayout places the labels in a left column and the checkboxes in a right column,
 * with one row per setting. Callers embed the panel from getPanel and query the three
 * is...Controlled methods. Those methods read the current checkbox state each time they are
 * called.
 */
package cyrevel.configuration;

import java.awt.Font;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Group;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class SDKJConfigurationPanel {
    /**
     * The panel is created first because the GroupLayout built in the constructor is bound to this
     * instance.
     */
    private final JPanel    panel               = new JPanel ();

    private final JLabel    controlScanLabel;
    private final JCheckBox controlScanCheckBox;

    private final JLabel    controlFaxLabel;
    private final JCheckBox controlFaxCheckBox;

    /**
     * Field initialisers run before the constructor body, so the copy row's components exist
     * before the scan and fax ones.
     */
    private final JLabel    controlCopyLabel    = createLabel ("Track and control copying:");
    private final JCheckBox controlCopyCheckBox = createSelectedCheckbox ();


    public SDKJConfigurationPanel () {
        controlScanLabel = createLabel ("Track and control scanning:");
        controlScanCheckBox = createSelectedCheckbox ();

        controlFaxLabel = createLabel ("Track and control faxing:");
        controlFaxCheckBox = createSelectedCheckbox ();

        // The layout is set last because the group builders add all six label and checkbox fields,
        // which must be assigned by then.
        panel.setLayout (createGroupLayout ());
    }


    /**
     * All settings start selected, so every kind of control is on unless the user unticks it.
     */
    private JCheckBox createSelectedCheckbox () {
        final JCheckBox checkbox = new JCheckBox ();
        checkbox.setSelected (true);
        return checkbox;
    }

    private JLabel createLabel (final String text) {
        final JLabel label = new JLabel ();
        label.setHorizontalAlignment (SwingConstants.LEFT);
        label.setFont (new Font ("Dialog", Font.PLAIN, 11));
        label.setText (text);
        return label;
    }

    public JPanel getPanel () {
        return panel;
    }


    public boolean isFaxControlled () {
        return controlFaxCheckBox.isSelected ();
    }

    public boolean isScanControlled () {
        return controlScanCheckBox.isSelected ();
    }

    public boolean isCopyControlled () {
        return controlCopyCheckBox.isSelected ();
    }


    private GroupLayout createGroupLayout () {
        final GroupLayout groupLayout = new GroupLayout (panel);
        // Automatic gaps give standard spacing between components and at the panel edges, with no
        // explicit pixel gaps.
        groupLayout.setAutoCreateContainerGaps (true);
        groupLayout.setAutoCreateGaps (true);

        groupLayout.setHorizontalGroup (createHorizontalGroup (groupLayout));
        groupLayout.setVerticalGroup (createVerticalGroup (groupLayout));
        return groupLayout;
    }

    /**
     * Vertically, the three rows are stacked in sequence. Each row aligns its label and checkbox
     * on their text baseline.
     */
    private Group createVerticalGroup (final GroupLayout groupLayout) {
        return groupLayout.createParallelGroup (GroupLayout.Alignment.LEADING).addGroup (groupLayout.createSequentialGroup ()
                .addGroup (createControlCopyParallelGroup (groupLayout)).addGroup (createControlScanParallelGroup (groupLayout))
                .addGroup (createControlFaxParallelGroup (groupLayout)));
    }

    private Group createControlCopyParallelGroup (final GroupLayout groupLayout) {
        return groupLayout.createParallelGroup (GroupLayout.Alignment.BASELINE).addComponent (controlCopyLabel).addComponent (controlCopyCheckBox);
    }

    private Group createControlScanParallelGroup (final GroupLayout groupLayout) {
        return groupLayout.createParallelGroup (GroupLayout.Alignment.BASELINE).addComponent (controlScanLabel).addComponent (controlScanCheckBox);
    }

    private Group createControlFaxParallelGroup (final GroupLayout groupLayout) {
        return groupLayout.createParallelGroup (GroupLayout.Alignment.BASELINE).addComponent (controlFaxLabel).addComponent (controlFaxCheckBox);
    }

    /**
     * Horizontally, the nesting reduces to a single sequence: a left-aligned label column followed
     * by a checkbox column. Every component is added here and in the vertical group, as
     * GroupLayout requires.
     */
    private Group createHorizontalGroup (final GroupLayout groupLayout) {
        return groupLayout.createParallelGroup (GroupLayout.Alignment.LEADING).addGroup (groupLayout.createSequentialGroup ().addGroup (
                groupLayout.createParallelGroup (GroupLayout.Alignment.LEADING).addGroup (
                        groupLayout.createSequentialGroup ().addGroup (createLabelsParallelGroup (groupLayout)).addGroup (createCheckboxesParallelGroup (groupLayout)))));
    }

    private Group createLabelsParallelGroup (final GroupLayout groupLayout) {
        return groupLayout.createParallelGroup (GroupLayout.Alignment.LEADING).addComponent (controlCopyLabel).addComponent (controlScanLabel)
                .addComponent (controlFaxLabel);
    }

    private Group createCheckboxesParallelGroup (final GroupLayout groupLayout) {
        return groupLayout.createParallelGroup (GroupLayout.Alignment.LEADING).addComponent (controlCopyCheckBox).addComponent (controlScanCheckBox)
                .addComponent (controlFaxCheckBox);
    }

}
