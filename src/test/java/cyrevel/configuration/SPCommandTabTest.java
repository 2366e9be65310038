/*
 * Runs the Configure for SmartSDK and Configure for SDK/J commands of SPCommandTab against
 * simulated devices. It reads the outcome back through the same device classes: servlet apps,
 * admin authentication, heap size and service program values. It also checks that a new
 * Configurator follows a protocol change, and that a missing ACL file or servlet ZIP fails a run
 * with its own message.
 */
package cyrevel.configuration;

import static cyrevel.GuiTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cyrevel.DeviceContext;
import cyrevel.Settings;
import ricoh.rxop.rxconf.Configurator;
import ricoh.rxop.rxinst.RicohJavaDeviceApp;
import ricoh.rxop.rxsp.SPManager;
import ricoh.rxop.rxsp.SPValue;
import ricoh.rxop.rxsp.ServiceProgram;

public class SPCommandTabTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String SMART_SDK = "Configure for SmartSDK";

	/**
	 * Reads one service program through SPManager. That needs rxspServlet running and any
	 * non-empty ACL text, and an unset program gives its default value.
	 */
	private String sp(String ip, String name) throws Exception {
		List<ServiceProgram> sps = new ArrayList<ServiceProgram>();
		sps.add(ServiceProgram.getByName(name));
		SPValue value = SPManager.create(ip).getSPData("acl", sps).get(0);
		return value.toDisplayString();
	}

	@Test
	public void configureForSmartSDKInstallsServletsAndWritesSettings() throws Exception {
		DeviceContext smart = device("127.0.0.11");
		DeviceContext plain = device("127.0.0.12");
		command(SPCommandTab.class, SMART_SDK);
		String out = run("Configuration", smart, plain);
		assertTrue(out, out.contains("127.0.0.11: Successfully completed " + SMART_SDK));
		List<String> running = new ArrayList<String>();
		for (RicohJavaDeviceApp app : smart.getrDevice().getAppInfo()) {
			// Stopped apps add an empty string, so contains finds only the product IDs of running
			// apps.
			running.add(app.isActive() ? app.getProductID() : "");
		}
		// Configurator.create and SPManager.create below work only while these two servlet apps
		// are running.
		assertTrue(running.contains("33817035") && running.contains("33817044"));
		assertEquals("on", Configurator.create("127.0.0.11", "admin", "").getAdminAuthSettings().current()
				.get("machineManagement"));
		assertEquals("1", sp("127.0.0.11", "5-401-230"));
		assertEquals("3", sp("127.0.0.11", "5-113-002"));
		assertTrue(out, out.contains("127.0.0.12: Failed to run " + SMART_SDK
				+ ": Device does not have a Smart Operation Panel"));
		assertEquals("error", plain.getStatus());
	}

	@Test
	public void configuratorIsRecreatedAfterProtocolChange() throws Exception {
		DeviceContext d = new DeviceContext("127.0.0.11", null, null, null, null);
		Configurator httpConfigurator = d.getConfigurator(true, true);
		d.setProtocol(DeviceContext.Protocol.https);
		// After a protocol change, a new Configurator must be made instead of reusing the one
		// cached for http.
		assertNotSame(httpConfigurator, d.getConfigurator(true, true));
	}

	@Test
	public void configureForSDKJSetsHeapAndFollowsTickBoxes() throws Exception {
		DeviceContext d = device("127.0.0.11");
		SPCommandTab tab = command(SPCommandTab.class, "Configure for SDK/J");
		// The copy, scan and fax boxes are the ones without text.
		List<JCheckBox> boxes = new ArrayList<JCheckBox>();
		for (JCheckBox box : findAll(tab, JCheckBox.class)) {
			if (box.getText().isEmpty()) {
				boxes.add(box);
			}
		}
		// Unticks the second box without text. The finally block ticks it again, so later tests
		// see the default.
		onEdt(() -> boxes.get(1).setSelected(false));
		try {
			assertTrue(run("Configuration", d).contains("127.0.0.11: Successfully completed Configure for SDK/J"));
		} finally {
			onEdt(() -> boxes.get(1).setSelected(true));
		}
		assertEquals("384", d.getrDevice().getHeapSizeSet());
		assertEquals("3", sp("127.0.0.11", "5-113-002"));
		assertEquals("1", sp("127.0.0.11", "5-113-101"));
		// The 0 matches the unticked second box; the first and third boxes stay at 1.
		assertEquals("0", sp("127.0.0.11", "5-113-102"));
		assertEquals("1", sp("127.0.0.11", "5-113-103"));
	}

	@Test
	public void configureFailsWithoutAclFileOrServletZip() throws Exception {
		DeviceContext d = device("127.0.0.11");
		command(SPCommandTab.class, SMART_SDK);
		File aclFile = Settings.aclFile;
		File rxopToolsDir = Settings.getInstance().getRxopToolsDir();
		try {
			Settings.aclFile = new File(tmp.getRoot(), "missing.acl");
			assertTrue(run("Configuration", d).contains("ACL file not found: " + Settings.aclFile.getAbsolutePath()));
			// Restoring the ACL file first lets the second run get past that check and reach the
			// servlet lookup.
			Settings.aclFile = aclFile;
			// An empty temporary folder as rxop-tools leaves no servlet ZIP to find.
			Settings.getInstance().setRxopToolsDir(tmp.getRoot());
			assertTrue(run("Configuration", d).contains("rxspServlet not found in rxop-tools folder."));
		} finally {
			Settings.aclFile = aclFile;
			Settings.getInstance().setRxopToolsDir(rxopToolsDir);
		}
	}
}
