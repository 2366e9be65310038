/* Stand-in for the RXOP device library: simulated device, no network traffic. */
package ricoh.rxop.rxsp;

import java.util.ArrayList;
import java.util.List;

public class ServiceProgram {
	private static final List<ServiceProgram> CATALOGUE = List.of(new ServiceProgram("5-401-230", "0"),
			new ServiceProgram("5-113-002", "0"), new ServiceProgram("5-113-101", "0"),
			new ServiceProgram("5-113-102", "0"), new ServiceProgram("5-113-103", "0"));
	private final String name;
	final String defaultValue;

	private ServiceProgram(String name, String defaultValue) {
		this.name = name;
		this.defaultValue = defaultValue;
	}

	public static List<ServiceProgram> getAll() {
		return new ArrayList<>(CATALOGUE);
	}

	/** Catalogue entry with this name, or null if unknown. */
	public static ServiceProgram getByName(String name) {
		for (ServiceProgram sp : CATALOGUE) {
			if (sp.name.equals(name)) {
				return sp;
			}
		}
		return null;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ServiceProgram && ((ServiceProgram) o).name.equals(name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
