/* Stand-in for the RXOP device library: simulated device, no network traffic. */
package ricoh.rxop.rxinst;

public class RicohJavaDeviceApp {
	private final String productId, name, version, path;
	boolean running, autoStart, priority;

	RicohJavaDeviceApp(String productId, String name, String version, boolean autoStart) {
		this.productId = productId;
		this.name = name;
		this.version = version;
		this.path = "/sdk/apps/" + productId;
		this.autoStart = autoStart;
	}

	public String getProductID() {
		return productId;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public String getPath() {
		return path;
	}

	public String getState() {
		return running ? "Running" : "Stopped";
	}

	public boolean isActive() {
		return running;
	}

	public void print(StringBuffer sb) {
		print(sb, false);
	}

	public void detailPrint(StringBuffer sb) {
		print(sb, true);
	}

	private void print(StringBuffer sb, boolean detail) {
		sb.append("Product ID: ").append(productId).append("\nName: ").append(name)
				.append("\nVersion: ").append(version).append("\nState: ").append(getState()).append('\n');
		if (detail) {
			sb.append("Path: ").append(path).append("\nAuto start: ").append(autoStart)
					.append("\nPriority: ").append(priority).append('\n');
		}
		sb.append('\n');
	}
}
