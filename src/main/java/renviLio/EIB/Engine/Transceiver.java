/*
 * Builds and owns the NIO socket connector that the server handlers connect through. Its filter
 * chain runs logging, then Java object serialization limited to the classes named by
 * Order.SERIALIZED_CLASSES, then a string-based heartbeat. All remaining events end at the
 * IoHandler passed in. dispose() releases the connector.
 */
package renviLio.EIB.Engine;

import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.serialization.ObjectSerializationCodecFactory;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;
import org.apache.mina.filter.keepalive.KeepAliveRequestTimeoutHandler;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.SocketConnector;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Transceiver {

	private static final Logger LOGGER = LoggerFactory.getLogger(Transceiver.class);
	
	private static final int HEARTBEATInterval = 150;
	
	private static final int HEARTBEATTIMEOUT = 300;

	private static final String HEARTBEATREQUEST = "HEARTBEATREQUEST";

	private static final String HEARTBEATRESPONSE = "HEARTBEATRESPONSE";

	private SocketConnector socketConnector;

	private IoSession session;

	public Transceiver(int connectTimeout, int idleTime, IoHandler ioHandler, KeepAliveRequestTimeoutHandler heartBeatHandler) {
		socketConnector = new NioSocketConnector();
		// The constructor takes seconds and MINA wants milliseconds, so 10 becomes 10000; the long
		// literal keeps the product from overflowing int.
		socketConnector.setConnectTimeoutMillis(connectTimeout * 1000L);
		socketConnector.getFilterChain().addLast("logger", new LoggingFilter());
		ObjectSerializationCodecFactory codecFactory = new ObjectSerializationCodecFactory();
		codecFactory.accept(Order.SERIALIZED_CLASSES);
		socketConnector.getFilterChain().addLast("codec", new ProtocolCodecFilter(codecFactory));
		// The heartbeat filter is added after the codec, so it sees decoded objects and can
		// compare them with the heartbeat strings.
		socketConnector.getFilterChain().addLast("heartbeat", initKeepAlive(heartBeatHandler));
		socketConnector.setHandler(ioHandler);
		// Reader idle time, in seconds, for sessions opened later.
		socketConnector.getSessionConfig().setIdleTime(IdleStatus.READER_IDLE, idleTime);
	}

	private KeepAliveFilter initKeepAlive(KeepAliveRequestTimeoutHandler heartBeatHandler) {
		KeepAliveMessageFactory heartBeatFactory = new KeepAliveMessageFactory() {

			@Override
			public boolean isRequest(IoSession session, Object message) {
				// Only objects equal to the heartbeat strings count as heartbeat traffic. The
				// filter consumes those itself, and every other decoded object passes on as a
				// normal message.
				if (message.equals(HEARTBEATREQUEST))
					return true;
				return false;
			}

			@Override
			public boolean isResponse(IoSession session, Object message) {
				if (message.equals(HEARTBEATRESPONSE))
					return true;
				return false;
			}

			@Override
			public Object getRequest(IoSession session) {
				return HEARTBEATREQUEST;
			}

			@Override
			public Object getResponse(IoSession session, Object request) {
				return HEARTBEATRESPONSE;
			}
		};

		KeepAliveFilter keepAliveFilter = new KeepAliveFilter(heartBeatFactory, IdleStatus.BOTH_IDLE, heartBeatHandler);

		// Idle events are still forwarded down the chain to the IoHandler after the filter has
		// handled them.
		keepAliveFilter.setForwardEvent(true);
		// A request goes out after 150 seconds of BOTH_IDLE, and heartBeatHandler is called if no
		// response arrives within 300 seconds.
		keepAliveFilter.setRequestInterval(HEARTBEATInterval);
		keepAliveFilter.setRequestTimeout(HEARTBEATTIMEOUT);
		return keepAliveFilter;
	}

	public SocketConnector getSocketConnector() {
		return socketConnector;
	}

	public void dispose() {
		socketConnector.dispose();
	}
}
