package dbmaker.xml;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Builds the messages written to the error output from XttMessages.properties.
 */
public class XttMessageUtil {
	private static final ResourceBundle messages = ResourceBundle
	    .getBundle("dbmaker.xml.XttMessages");

	/**
	 * Fills {0}, {1}... of the message with args. Each message is one line.
	 */
	public static String formatMessage(String key, Object... args) {
		return MessageFormat.format(messages.getString(key), args) + "\n";
	}
}
