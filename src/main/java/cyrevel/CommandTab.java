package cyrevel;

import javax.swing.JPanel;

/**
 * A tab of commands. Run asks the selected tab for a generator of per-device tasks.
 */
public abstract class CommandTab extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Throws IllegalArgumentException with a user-facing message when the tab's input is
	 * incomplete.
	 */
	public abstract CommandTaskGenerator getCommandTaskGenerator() throws IllegalArgumentException;
}
