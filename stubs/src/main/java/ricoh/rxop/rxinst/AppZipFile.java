/* Stand-in for the RXOP device library: simulated device, no network traffic. */
package ricoh.rxop.rxinst;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Application ZIP; its descriptor is the entry app.properties (productId, name, version, autoRun). */
public class AppZipFile {
	private final Properties props;
	private final String fileName;

	private AppZipFile(Properties props, String fileName) {
		this.props = props;
		this.fileName = fileName;
	}

	public static AppZipFile[] Load(File file) throws AppZipFileException {
		try (ZipFile zip = new ZipFile(file)) {
			ZipEntry entry = zip.getEntry("app.properties");
			if (entry == null) {
				throw new AppZipFileException(file.getName() + " has no app.properties descriptor.");
			}
			Properties props = new Properties();
			props.load(zip.getInputStream(entry));
			return new AppZipFile[] { new AppZipFile(props, file.getName()) };
		} catch (IOException e) {
			throw new AppZipFileException(file.getName() + " is not an application ZIP: " + e.getMessage());
		}
	}

	public String getProductID() {
		return props.getProperty("productId");
	}

	public String getName() {
		return props.getProperty("name");
	}

	public String getVersion() {
		return props.getProperty("version");
	}

	public String getAutoRun() {
		return props.getProperty("autoRun", "false");
	}

	public String getFileName() {
		return fileName;
	}
}
