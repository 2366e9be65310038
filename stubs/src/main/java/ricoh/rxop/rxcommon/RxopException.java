/* Stand-in for the RXOP device library: simulated device, no network traffic. */
package ricoh.rxop.rxcommon;

public class RxopException extends Exception {
	public RxopException(String message) {
		super(message);
	}
}
