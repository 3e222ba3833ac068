/*
 * Short-connection request/response handler built on a HotConnRRServerHandler that it creates and
 * owns. Calls are forwarded to that helper, and this object is passed at connect, so the session
 * records it as its server handler. read() closes the session after taking one reply, so one
 * connection serves one exchange. close() does nothing and returns 0.
 */
package renviLio.EIB.Engine.ServerHandler;

import renviLio.EIB.Engine.Authentication;
import renviLio.EIB.Engine.EITPLocation;
import renviLio.EIB.Engine.IProtocolCodec;
import renviLio.EIB.Engine.IServerHandler;
import renviLio.EIB.Engine.Order;
import renviLio.EIB.Engine.Transceiver;

public class ColdConnRRServerHandler implements IServerHandler {

	private HotConnRRServerHandler hotConnRRServerHandler;

	public ColdConnRRServerHandler(Transceiver transceiver, IProtocolCodec protocolCodec, int responseTimeout) {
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
		return hotConnRRServerHandler.write(order);
	}

	@Override
	public Order read() {
		Order order = hotConnRRServerHandler.read();
		// The session is closed even when read() returned null after a timeout.
		hotConnRRServerHandler.close();
		return order;
	}

	@Override
	public int getType() {
		return ServerHandlerTypes.COLD_RR;
	}
}
