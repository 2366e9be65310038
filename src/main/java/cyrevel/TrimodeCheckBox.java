package cyrevel;

import javax.swing.JCheckBox;

/**
 * Check box with a third state. Each click moves unselected -> selected -> mixed -> unselected;
 * mixed is ticked and marked by the text beside the box.
 */
public class TrimodeCheckBox extends JCheckBox {
	private static final long serialVersionUID = 1L;

	public enum State {
		unselected, selected, mixed
	};

	private State state = State.unselected;

	public TrimodeCheckBox() {
		// The click has already toggled the box; the listener then sets the next state.
		addActionListener(e -> setState(State.values()[(state.ordinal() + 1) % State.values().length]));
	}

	public State getState() {
		return state;
	}

	private void setState(State state) {
		this.state = state;
		setSelected(state != State.unselected);
		setText(state == State.mixed ? "mixed" : "");
	}
}
