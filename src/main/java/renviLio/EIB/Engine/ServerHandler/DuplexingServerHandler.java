/*
 * Full-duplex handler. It connects and authenticates in request/response fashion through an owned
 * HotConnRRServerHandler, then upgrade() switches the same session to asynchronous writes. Until
 * the upgrade succeeds, session stays null, write() returns 10, and getState() reports S_AUTH
 * instead of S_OK. After the upgrade, each write is encoded and queued without waiting, and its
 * outcome goes to the listener given at construction. read() always throws, because incoming
 * messages then reach only the connector's IoHandler.
 */
package renviLio.EIB.Engine.ServerHandler;

import renviLio.EIB.Engine.Authentication;
import renviLio.EIB.Engine.EITPLocation;
import renviLio.EIB.Engine.Exception.EncodeException;
import renviLio.EIB.Engine.IProtocolCodec;
import renviLio.EIB.Engine.IServerHandler;
import renviLio.EIB.Engine.Order;
import renviLio.EIB.Engine.Transceiver;

import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DuplexingServerHandler implements IServerHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(DuplexingServerHandler.class);

	private IoFutureListener<WriteFuture> listener;

	private IProtocolCodec protocolCodec;

	private HotConnRRServerHandler hotConnRRServerHandler;

	private IoSession session;

	public DuplexingServerHandler(Transceiver transceiver,
	        IProtocolCodec protocolCodec, int responseTimeout, IoFutureListener<WriteFuture> listener) {
		this.listener = listener;
		this.protocolCodec = protocolCodec;
		hotConnRRServerHandler = new HotConnRRServerHandler(transceiver, protocolCodec, responseTimeout);
	}

	@Override
	public int connect(EITPLocation location) {
		return hotConnRRServerHandler.connect(location, this);
	}

	@Override
	public int auth(Authentication authentication) {
		return hotConnRRServerHandler.auth(authentication);
	}

	public int upgrade() {
		// Sends an "upgrade" order and blocks for the reply within the helper's response timeout.
		// Only a reply whose data equals Boolean.TRUE completes the switch; a failed write, a
		// timeout or any other reply yields 10.
		if (hotConnRRServerHandler.write(new Order("0", null, "upgrade", null)) == 0) {
			Order order = hotConnRRServerHandler.read();
			if (order != null && Boolean.TRUE.equals(order.data)) {
				session = hotConnRRServerHandler.getSession();
				// Setting BOTH_IDLE to Integer.MAX_VALUE seconds keeps the heartbeat filter, which
				// reacts to that idle status, from firing on this long-lived session. Turning read
				// operations off leaves received messages to the IoHandler alone.
				session.getConfig().setIdleTime(IdleStatus.BOTH_IDLE, Integer.MAX_VALUE);
				session.getConfig().setUseReadOperation(false);
				return 0;
			}
		}
		return 10;
	}

	@Override
	public Object getResponseAuthentication() {
		return hotConnRRServerHandler.getResponseAuthentication();
	}

	@Override
	public int close() {
		return hotConnRRServerHandler.close();
	}

	@Override
	public int write(Order order) {
		if (session == null)
			return 10;
		try {
			order.data = protocolCodec.encode(order.data);
		} catch (EncodeException e) {
			LOGGER.error("编码出错", e);
			return 17;
		}
		// The write is not awaited: 0 means it was queued, and success or failure is reported only
		// through the listener.
		WriteFuture writeFuture = session.write(order);
		writeFuture.addListener(listener);
		return 0;
	}

	@Override
	public Order read() {
		throw new RuntimeException("双工通信不能使用此方法");
	}

	@Override
	public int getState() {
		int state = hotConnRRServerHandler.getState();
		// An authenticated but not yet upgraded connection reports S_AUTH, so callers can tell
		// that upgrade() is still needed.
		if (state == S_OK && session == null) {
			return S_AUTH;
		}
		return state;
	}

	@Override
	public int getType() {
		return ServerHandlerTypes.DUPLEX;
	}
}
