/*
 * Checks that Utilities.printCommandProperties logs each property as [key:value], masks the
 * USER_PASSWORD and KEY_ACL values, and lets COMMAND_ID set getCurrentCommand while RUN_COMMAND
 * does not. Output is captured by a message-only WriterAppender on the Utilities logger at DEBUG.
 * The finally block detaches the appender and restores the earlier level.
 */
package cyrevel;

import static org.junit.Assert.*;

import java.io.StringWriter;
import java.util.Hashtable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class UtilitiesTest {

	@Test
	public void commandPropertiesMaskSecretsAndSetCurrentCommand() {
		StringWriter log = new StringWriter();
		Logger logger = Logger.getLogger(Utilities.class);
		WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
		// This can be null when the logger inherits its level; setLevel(null) in the finally block
		// then restores that inheritance.
		Level level = logger.getLevel();
		logger.addAppender(appender);
		logger.setLevel(Level.DEBUG);
		try {
			Hashtable<String, Object> props = new Hashtable<String, Object>();
			props.put("COMMAND_ID", "List apps");
			Utilities.printCommandProperties(props);
			assertEquals("List apps", Utilities.getCurrentCommand());
			props.clear();
			props.put("RUN_COMMAND", "Install");
			props.put("USER_PASSWORD", "secret1");
			props.put("KEY_ACL", "secret2");
			// The lowercase key is expected to stay visible, so masking goes by the exact case of
			// the key.
			props.put("user_password", "shown");
			Utilities.printCommandProperties(props);
		} finally {
			logger.removeAppender(appender);
			logger.setLevel(level);
		}
		// Only a key starting with COMMAND sets the current command.
		assertEquals("List apps", Utilities.getCurrentCommand());
		String text = log.toString();
		assertTrue(text, text.contains("[USER_PASSWORD:***MASKED***]"));
		assertTrue(text, text.contains("[KEY_ACL:***MASKED***]"));
		assertTrue(text, text.contains("[user_password:shown]"));
		assertFalse(text, text.contains("secret"));
	}
}
