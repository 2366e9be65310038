/* Stand-in for the RXOP device library: simulated device, no network traffic. */
package ricoh.rxop.rxinst;

public class AppZipFileException extends Exception {
	public AppZipFileException(String message) {
		super(message);
	}
}
