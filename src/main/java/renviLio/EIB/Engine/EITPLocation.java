package renviLio.EIB.Engine;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>EITP地址，描述为：EITP://IP:port 的形式</b>
 * 
 */
public class EITPLocation {
	private final static Logger LOGGER = LoggerFactory.getLogger(EITPLocation.class);
	private final static String LOCATION_PREFIX = "EITP://";      //eitp地址的前缀
	private boolean valid;                      //标识地址是否合法，内部有效
	private String location;                    //eitp地址，描述为：EITP://IP:port
	private InetSocketAddress inetSocketAddress;//内部使用对应的inetSocketAddress
	public EITPLocation(String location) {
		this.location = location;
		parse();
	}

	/**
	 * 解析eitp地址，内部使用
	 */
	private void parse() {
		try {
			// A null location also throws here, through startsWith, and is caught below, leaving
			// the object invalid.
			if (!location.startsWith(LOCATION_PREFIX))
				throw new Exception("地址不是以EITP://开头");

			String[] socketAddress = (location.substring(LOCATION_PREFIX
					.length())).split(":");
			if (socketAddress.length < 2)
				throw new Exception("缺少主机,IP或端口号");
			// Host names are resolved at this point, so constructing an EITPLocation may perform a
			// DNS lookup.
			InetAddress inetAddress = InetAddress.getByName(socketAddress[0]);
			int port = Integer.parseInt(socketAddress[1]);
			inetSocketAddress = new InetSocketAddress(inetAddress, port);

			valid = true;
		} catch (Exception e) {
			// Every failure lands here, including an unresolvable host and a non-numeric or
			// out-of-range port, and is only logged.
			valid = false;
			LOGGER.info("", e);
		}
	}

	/**
	 * 
	 * @return 检查此位置的合法行，合法返回：true
	 */
	public boolean isValid() {
		return this.valid;
	}

	/**
	 * 
	 * @return 返回eitp地址，包含前缀，形如：EITP://IP:port
	 */
	public String getLocation() {
		return location;
	}

	/**
	 * 
	 * @return 得到对应的InetSocketAddress
	 */
	public InetSocketAddress getInetSocketAddress() {
		return this.inetSocketAddress;
	}
}
