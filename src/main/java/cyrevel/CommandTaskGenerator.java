package cyrevel;

import java.util.concurrent.CountDownLatch;

/**
 * Creates one task per device for a command; each task counts the latch down when it ends.
 */
public interface CommandTaskGenerator {

	Runnable create(DeviceContext d, ClientView view, CountDownLatch latch);

	// Called once every device's task has finished.
	void doAfterFinished();
}
