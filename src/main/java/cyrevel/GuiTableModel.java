/*
 * Lists devices as table rows, with one column per device field and the last column showing
 * status. Each added device is watched for property changes, and a change repaints that device's
 * row on the event thread, so workers may fire changes from any thread.
 */
package cyrevel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * Device table: one row per DeviceContext. A row is repainted whenever its device fires a
 * property change, which may come from a worker thread.
 */
public class GuiTableModel extends AbstractTableModel implements PropertyChangeListener {
	private static final long serialVersionUID = 1L;

	private static final String[] COLUMNS = { "Address", "Model", "Code", "Display", "Type", "Serial", "SDK/J",
			"Status" };

	private final List<DeviceContext> devices = new ArrayList<DeviceContext>();

	public boolean contains(DeviceContext device) {
		return devices.contains(device);
	}

	public void add(DeviceContext device) {
		devices.add(device);
		device.addPropertyChangeListener(this);
		// The new device is always the last row, e.g. the third add inserts row 2.
		fireTableRowsInserted(devices.size() - 1, devices.size() - 1);
	}

	public DeviceContext getDevice(int row) {
		return devices.get(row);
	}

	public List<DeviceContext> getDevices() {
		// The live list, not a copy; callers such as saveDevices read it directly.
		return devices;
	}

	@Override
	public int getRowCount() {
		return devices.size();
	}

	@Override
	public int getColumnCount() {
		return COLUMNS.length;
	}

	@Override
	public String getColumnName(int column) {
		return COLUMNS[column];
	}

	@Override
	public Object getValueAt(int row, int column) {
		DeviceContext device = devices.get(row);
		switch (column) {
		case 0:
			return device.getIp();
		case 1:
			return device.getModel();
		case 2:
			return device.getCode();
		case 3:
			return device.getDisplay();
		case 4:
			return device.getType();
		case 5:
			return device.getSerial();
		case 6:
			return device.getSdkjVer();
		// Column 7, "Status", falls here.
		default:
			return device.getStatus();
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Looked up on the event thread at repaint time; a source not in the list gives -1
				// and no update.
				int row = devices.indexOf(evt.getSource());
				if (row >= 0) {
					fireTableRowsUpdated(row, row);
				}
			}
		});
	}
}
