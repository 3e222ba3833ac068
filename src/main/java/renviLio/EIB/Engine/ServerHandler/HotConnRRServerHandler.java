/*
 * Synchronous request/response channel over one MINA session opened through the Transceiver's
 * connector. connect() must run first to set session. auth() then writes an "auth" order and
 * blocks on read(), moving state from S_CONN to S_OK and keeping the reply's data. write() encodes
 * order.data with the codec and waits for the write to finish, and read() waits up to
 * responseTimeout seconds. Callers get int codes instead of exceptions: 0 for success and a
 * distinct code for each failing step.
 */
package renviLio.EIB.Engine.ServerHandler;

import renviLio.EIB.Engine.Authentication;
import renviLio.EIB.Engine.EITPLocation;
import renviLio.EIB.Engine.Exception.EncodeException;
import renviLio.EIB.Engine.IProtocolCodec;
import renviLio.EIB.Engine.IServerHandler;
import renviLio.EIB.Engine.Order;
import renviLio.EIB.Engine.Transceiver;

import java.util.concurrent.TimeUnit;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.ReadFuture;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.AbstractIoSession;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ServerHandler的辅助类，此类通过组合的方法建立管理了一个适用冷连接(短连接)和热连接的(非全双工)通道进行通信。
 * 这个类通过 {@link Transceiver 收发器} 实现了底层连接
 */
public class HotConnRRServerHandler implements IServerHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(HotConnRRServerHandler.class);

	/**
	 * Starts at S_NOTCONN, becomes S_CONN after connect, S_OK after a successful auth and S_CLOSED
	 * after close. setState lets owners overwrite it.
	 */
	private int state;

	/**
	 * Measured in seconds, because read() waits with TimeUnit.SECONDS.
	 */
	private int responseTimeout;

	private Transceiver transceiver;

	private IProtocolCodec protocolCodec;

	private IoSession session;

	private Object responseAuthentication;

	public HotConnRRServerHandler(Transceiver transceiver, IProtocolCodec protocolCodec, int responseTimeout) {
		this.transceiver = transceiver;
		this.protocolCodec = protocolCodec;
		this.responseTimeout = responseTimeout;
		state = S_NOTCONN;
	}

	@Override
	public int connect(EITPLocation location) {
		return connect(location, this);
	}

	/**
	 * 建立连接, 会话属性"serverHandler"设为Engine管理的服务器句柄serverHandler
	 */
	public int connect(EITPLocation location, IServerHandler serverHandler) {
		SocketSessionConfig socketSessionConfig = transceiver.getSocketConnector().getSessionConfig();
		// session.read() in read() only works when read operations are on. This is set on the
		// connector's session config, so it affects sessions created from now on.
		socketSessionConfig.setUseReadOperation(true);
		ConnectFuture connectFuture = transceiver.getSocketConnector().connect(location.getInetSocketAddress());
		// No timeout is given here; the connector's own connect timeout bounds the wait.
		connectFuture.awaitUninterruptibly();
		if (connectFuture.isConnected()) {
			session = connectFuture.getSession();
			// Stores the wrapper that called in (the Cold, Warm or Duplex handler, or this
			// object), so code that holds only the session can find the IServerHandler in charge.
			session.setAttribute("serverHandler", serverHandler);
			state = S_CONN;
			return 0;
		} else {
			// On failure, state is left unchanged and 1 is returned.
			LOGGER.info("", connectFuture.getException());
			return 1;
		}
	}

	@Override
	public int auth(Authentication authentication) {
		Order request = new Order("0", null, "auth", authentication);
		int sc = write(request);
		if (sc != 0) {
			// 发送认证请求失败
			return 7;
		}
		Order response = read();
		if (response == null) {
			// 未在超时时间内收到认证响应
			return 8;
		}
		// Any non-null reply data counts as acceptance and is kept for
		// getResponseAuthentication(). A null result yields 9.
		if (response.data != null) {
			state = S_OK;
			responseAuthentication = response.data;
			return 0;
		} else {
			return 9;
		}
	}

	@Override
	public int close() {
		state = S_CLOSED;
		// close(true) drops the session immediately, without waiting for queued writes.
		session.close(true);
		return 0;
	}

	@Override
	public int write(Order order) {
		try {
			// Replaces order.data in place, so the caller's Order holds the encoded form
			// afterwards.
			order.data = protocolCodec.encode(order.data);
		} catch (EncodeException e) {
			LOGGER.error("编码出错", e);
			return 17;
		}
		WriteFuture writeFuture = session.write(order);
		writeFuture.awaitUninterruptibly();
		if (writeFuture.isWritten()) {
			return 0;
		} else {
			LOGGER.info("", writeFuture.getException());
			return 3;
		}
	}

	@Override
	public Order read() {
		ReadFuture readFuture = session.read();
		// For example, with responseTimeout 5 this waits at most 5 seconds; false means no message
		// arrived in time.
		boolean state = readFuture.awaitUninterruptibly(responseTimeout, TimeUnit.SECONDS);
		if (state) {
			// The codec filter delivers deserialized objects, and this cast assumes the peer
			// replied with an Order.
			return (Order) readFuture.getMessage();
		} else {
			LOGGER.info("", readFuture.getException());
			// Offering null to the session settles the read future that timed out, so it is not
			// left waiting for a later message. A failure while doing this is only logged.
			try {
				((AbstractIoSession) session).offerReadFuture(null);
			} catch (Exception e) {
				LOGGER.info("", e);
			}
			return null;
		}
	}

	@Override
	public int getType() {
		return ServerHandlerTypes.HOT_RR;
	}

	@Override
	public int getState() {
		return state;
	}

	@Override
	public Object getResponseAuthentication() {
		return responseAuthentication;
	}

	public IoSession getSession() {
		return session;
	}

	public void setState(int state) {
		this.state = state;
	}
}
