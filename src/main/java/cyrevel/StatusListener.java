package cyrevel;

/**
 * Told of each status a DeviceContext is given.
 */
public interface StatusListener {

	void readStatus(String status);
}
