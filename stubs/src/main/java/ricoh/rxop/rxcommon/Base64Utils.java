/* Stand-in for the RXOP device library: simulated device, no network traffic. */
package ricoh.rxop.rxcommon;

import java.util.Base64;

public class Base64Utils {
	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String text) {
		return Base64.getDecoder().decode(text);
	}
}
