/* Stand-in for the RXOP device library: simulated device, no network traffic. */
package ricoh.rxop.rxsp;

public class ByteArray {
	final byte[] bytes;

	ByteArray(byte[] bytes) {
		this.bytes = bytes;
	}
}
