/*
 * Looks up message text for integer status codes in a classpath properties file that is loaded
 * once, when the class initializes.
 */
package renviLio.EIB.Engine;

import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatusCodeUtil {
	private static final Logger LOGGER = LoggerFactory.getLogger(StatusCodeUtil.class);

	private static Properties statusCode;
	
	static {
		statusCode = new Properties();
		try {
			statusCode.load(StatusCodeUtil.class.getResourceAsStream("/statusCode.properties"));
		} catch (IOException e) {
			LOGGER.error("无法加载statusCode.properties文件!", e);
		} 
	}
	
	/**
	 * Returns null for a code with no entry, and for every code if loading failed.
	 */
	public static String getMessage(int code) {
		return statusCode.getProperty(String.valueOf(code));
	}
	
}
