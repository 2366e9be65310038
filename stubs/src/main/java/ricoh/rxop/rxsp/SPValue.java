/* Stand-in for the RXOP device library: simulated device, no network traffic. */
package ricoh.rxop.rxsp;

import java.nio.charset.StandardCharsets;

/** Value of one SP; the bytes are the value's text in US-ASCII. */
public class SPValue {
	private final ServiceProgram sp;
	private final Exception exception;
	private ByteArray value;

	SPValue(ServiceProgram sp, byte[] bytes, Exception exception) {
		this.sp = sp;
		this.value = new ByteArray(bytes);
		this.exception = exception;
	}

	public ServiceProgram getServiceProgram() {
		return sp;
	}

	public boolean isSuccess() {
		return exception == null;
	}

	public Exception getException() {
		return exception;
	}

	public void setValue(String text) {
		value = new ByteArray(text.getBytes(StandardCharsets.US_ASCII));
	}

	public ByteArray getByteArray() {
		return value;
	}

	/** The bytes in hex. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (byte b : value.bytes) {
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}

	public String toDisplayString() {
		return new String(value.bytes, StandardCharsets.US_ASCII);
	}
}
