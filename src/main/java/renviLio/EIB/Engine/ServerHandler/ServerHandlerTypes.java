package renviLio.EIB.Engine.ServerHandler;

public final class ServerHandlerTypes {

	/**
	 * 冷连接请求响应模式。<br/>
	 * 通信方式: 每次 read() 之后关闭连接，调用 close() 不起作用。
	 */
	public static final int COLD_RR = 0;
	/**
	 * 温连接请求响应模式。<br/>
	 * 通信方式: 每次 read() 之后关闭连接，write() 时若连接未建立或已关闭，则自动重新连接并认证。调用 close() 不起作用。
	 */
	public static final int WARM_RR = 1;
	/**
	 * 热连接请求响应模式。<br/>
	 * 通信方式: 连接的建立和关闭由相应的 connect 和 close 方法来管理。
	 */
	public static final int HOT_RR = 2;
	/**
	 * 全双工模式。<br/>
	 * 通信方式: 由 DuplexingServerHandler 实现，通过其 upgrade() 方法将连接升级为全双工连接，此模式下不能使用 read()。
	 */
	public static final int DUPLEX = 3;
}
