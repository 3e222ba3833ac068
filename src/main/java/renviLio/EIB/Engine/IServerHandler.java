/*
 * Contract for a server connection: connect, authenticate, write and read Orders, close, and
 * report type, state and the authentication reply. Implementations return int codes, and
 * getState() returns one of the S_ constants.
 */
package renviLio.EIB.Engine;

public interface IServerHandler {

	public final static int S_NOTCONN = 0;

	public final static int S_CONN = 1;

	public final static int S_AUTH = 4;

	public final static int S_OK = 2;

	public final static int S_CLOSED = 3;

	/**
	 * 建立连接
	 */
	public int connect(EITPLocation location);

	/**
	 * 授权认证
	 */
	public int auth(Authentication authentication);

	/**
	 * 关闭连接
	 */
	public int close();

	/**
	 * 发送请求
	 */
	public int write(Order order);

	/**
	 * 接收响应
	 */
	public Order read();

	public int getType();

	public int getState();

	public Object getResponseAuthentication();

}
