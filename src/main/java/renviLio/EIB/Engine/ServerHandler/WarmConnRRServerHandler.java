/*
 * Request/response handler that reconnects on demand. connect() and auth() remember the location
 * and credentials, and write() uses them to bring the owned HotConnRRServerHandler back to S_OK
 * before sending. read() closes the session after each reply, so the next write takes the S_CLOSED
 * path again. close() does nothing and returns 0.
 */
package renviLio.EIB.Engine.ServerHandler;

import renviLio.EIB.Engine.Authentication;
import renviLio.EIB.Engine.EITPLocation;
import renviLio.EIB.Engine.IProtocolCodec;
import renviLio.EIB.Engine.IServerHandler;
import renviLio.EIB.Engine.Order;
import renviLio.EIB.Engine.Transceiver;

import org.apache.mina.core.session.IoSession;

public class WarmConnRRServerHandler implements IServerHandler {

	private HotConnRRServerHandler hotConnRRServerHandler;

	private EITPLocation location;

	private Authentication authentication;

	public WarmConnRRServerHandler(Transceiver transceiver, IProtocolCodec protocolCodec, int responseTimeout) {
		hotConnRRServerHandler = new HotConnRRServerHandler(transceiver, protocolCodec, responseTimeout);
	}

	@Override
	public int connect(EITPLocation location) {
		this.location = location;
		return hotConnRRServerHandler.connect(location, this);
	}

	@Override
	public int auth(Authentication authentication) {
		this.authentication = authentication;
		return hotConnRRServerHandler.auth(authentication);
	}

	@Override
	public int getState() {
		return hotConnRRServerHandler.getState();
	}

	@Override
	public Object getResponseAuthentication() {
		return hotConnRRServerHandler.getResponseAuthentication();
	}

	@Override
	public int close() {
		return 0;
	}

	@Override
	public int write(Order order) {
		int state = hotConnRRServerHandler.getState();
		int sc;
		// For example, after a read has left the state at S_CLOSED, a write reconnects,
		// re-authenticates and then sends. A nonzero code from either step is returned as is, such
		// as 1 from a failed connect or 8 from an auth timeout.
		switch (state) {
		case S_OK:
			return hotConnRRServerHandler.write(order);
		case S_CONN:
			sc = hotConnRRServerHandler.auth(authentication);
			if (sc != 0) {
				return sc;
			} 
			return hotConnRRServerHandler.write(order);
		case S_CLOSED:
		case S_NOTCONN:
			sc = hotConnRRServerHandler.connect(location, this);
			if (sc != 0) {
				return sc;
			}
			sc = hotConnRRServerHandler.auth(authentication);
			if (sc != 0) {
				return sc;
			}
			return hotConnRRServerHandler.write(order);
		// Any other state value, such as S_AUTH, yields 3 without attempting a write.
		default:
			return 3;
		}
	}

	@Override
	public Order read() {
		Order order = hotConnRRServerHandler.read();
		hotConnRRServerHandler.close();
		return order;
	}

	@Override
	public int getType() {
		return ServerHandlerTypes.WARM_RR;
	}

	public IoSession getSession() {
		return hotConnRRServerHandler.getSession();
	}

	public void setState(int state) {
		hotConnRRServerHandler.setState(state);
	}
}
