/*
 * JUnit tests that run Engine clients against the ServerEngine that ServerTestBase starts for each
 * test. They check handle types, numeric return codes, handle states after closing, and the event
 * scheduler. Return code 0 means success throughout. echoClient signs a duplex client in under a
 * fixed account, and that client answers with "re:" plus the data. Closing and sign-out finish
 * asynchronously, so the tests poll with waitFor, which waits up to five seconds.
 */
package renviLio.EIB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.keepalive.KeepAliveRequestTimeoutHandler;
import org.junit.Test;

import renviLio.EIB.Engine.Authentication;
import renviLio.EIB.Engine.EITPLocation;
import renviLio.EIB.Engine.Engine;
import renviLio.EIB.Engine.Event;
import renviLio.EIB.Engine.ExinjHandler;
import renviLio.EIB.Engine.IServerHandler;
import renviLio.EIB.Engine.Order;
import renviLio.EIB.Engine.ServerHandler.ServerHandlerTypes;
import renviLio.EIB.ServerEngine.Transceiver;

/**
 * 服务器句柄的种类, 状态和错误码, 连接的关闭, 事件调度
 */
public class ConnectionTest extends ServerTestBase {

	@Test
	public void warmHandleAnswersEachGet() {
		// The duplex echo client signed in as 12345 answers every echo order. One WARM_RR handle
		// is then used for three gets in a row, and each reply is "re:" plus the loop index, e.g.
		// "re:2" in the third round.
		echoClient("12345", "echo");
		Engine c = engine();
		String key = connect(c, ServerHandlerTypes.WARM_RR, new Authentication(Authentication.AT_TEMP, "22222"));
		for (int i = 0; i < 3; i++) {
			Order response = new Order();
			// get blocks until the answer arrives, copies it into response and returns 0 on
			// success.
			assertEquals(0, c.get(key, new Order("12345", null, "echo", i), response));
			assertEquals("re:" + i, response.data);
		}
	}

	@Test
	public void handlesOfEveryKindReportTheirTypeAndStop() {
		// Five rounds of starting and stopping an Engine show that handles of types 0 to 3 can be
		// created again and again, three per type. getServerHandlerType returns the same number
		// that was passed to connect.
		for (int round = 0; round < 5; round++) {
			Engine c = engine();
			for (int connType = 0; connType < 4; connType++)
				for (int i = 0; i < 3; i++)
					assertEquals(connType, c.getServerHandlerType(connect(c, connType, GUEST)));
			c.stop();
		}
	}

	@Test
	public void closedHotHandleDropsKeyAndSignsOut() throws Exception {
		Engine c = engine();
		String key = connect(c, ServerHandlerTypes.HOT_RR, new Authentication(Authentication.AT_TEMP, "12345"));
		// Connecting with a temporary account registers that account in the shared NamingService
		// until the handle closes.
		assertNotNull(namingService.getIdByAccount("12345"));
		assertEquals(0, c.close(key));
		// close returns 0 at once, but the state turns to 14 only later. StatusCodeUtil gives 14
		// the message "server handle not found". The account disappears from the NamingService on
		// its own schedule, so that is polled separately.
		waitFor(() -> c.getServerHandlerState(key) == 14);
		waitFor(() -> namingService.getIdByAccount("12345") == null);
		// Once the key is gone, a second close reports 14 instead of 0.
		assertEquals(14, c.close(key));
	}

	@Test
	public void errorCodes() {
		Engine c = engine();
		c.setResponseTimeout(1);
		// Type 7 is outside the types 0 to 3 used elsewhere, and connect rejects it with 12.
		assertEquals(12, c.connect(location, 7, new StringBuilder(), GUEST));
		// Key "0" names no handle, so get reports 14.
		assertEquals(14, c.get("0", new Order(), new Order()));
		String duplex = connect(c, ServerHandlerTypes.DUPLEX, GUEST);
		// Each handle kind refuses the other kind's call: get on a DUPLEX handle and write on a
		// HOT_RR handle both return 15.
		assertEquals(15, c.get(duplex, new Order("12345", null, "echo", "hi"), new Order()));
		String hot = connect(c, ServerHandlerTypes.HOT_RR, GUEST);
		assertEquals(15, c.write(hot, new Order("12345", null, "echo", "hi")));
		// An order to server "0" with an unknown operation returns 4. An order to account 99999,
		// which no client holds, returns 18, the code StatusCodeUtil describes as target
		// unreachable.
		assertEquals(4, c.get(hot, new Order("0", null, "unknown", null), new Order()));
		assertEquals(18, c.get(hot, new Order("99999", null, "echo", "hi"), new Order()));
	}

	@Test
	public void stoppedServerClosesHandles() throws Exception {
		Engine c = engine();
		String duplex = connect(c, ServerHandlerTypes.DUPLEX, GUEST);
		String warm = connect(c, ServerHandlerTypes.WARM_RR, GUEST);
		String cold = connect(c, ServerHandlerTypes.COLD_RR, GUEST);
		// Setting the field to null stops stopAll from stopping the server a second time.
		server.stop();
		server = null;
		// After the server stops, the DUPLEX and COLD_RR handles reach state 14, while the WARM_RR
		// handle reports IServerHandler.S_CLOSED. A new connect then returns 1.
		waitFor(() -> c.getServerHandlerState(duplex) == 14);
		assertEquals(14, c.write(duplex, new Order("12345", null, "echo", "hi")));
		waitFor(() -> c.getServerHandlerState(cold) == 14);
		waitFor(() -> c.getServerHandlerState(warm) == IServerHandler.S_CLOSED);
		assertEquals(1, c.connect(location, ServerHandlerTypes.HOT_RR, new StringBuilder(), GUEST));
	}

	@Test
	public void serverClosesSessionAfterUndecodableFrame() throws Exception {
		// Each frame goes over a raw TCP socket. The first holds bytes that do not decode to an
		// object. The second holds a Date written by IoBuffer.putObject, a class that
		// Order.SERIALIZED_CLASSES does not list. The server must close the socket in both cases,
		// and read sees that as -1.
		IoBuffer unaccepted = IoBuffer.allocate(64).setAutoExpand(true).putObject(new Date()).flip();
		for (byte[] frame : new byte[][] { { 0, 0, 0, 4, 1, 2, 3, 4 }, Arrays.copyOf(unaccepted.array(), unaccepted.limit()) })
			try (Socket socket = new Socket("127.0.0.1", location.getInetSocketAddress().getPort())) {
				// With the five-second timeout, read throws instead of hanging if the server keeps
				// the connection open.
				socket.setSoTimeout(5000);
				socket.getOutputStream().write(frame);
				assertEquals(-1, socket.getInputStream().read());
			}
	}

	@Test
	public void upgradeAnsweredWithoutDataFails() throws Exception {
		// This bare Transceiver echoes every operation back from "0". Only auth gets data, an
		// account. Every other operation, upgrade included, gets null data, and connecting a
		// DUPLEX handle against it returns 10.
		Transceiver noUpgrade = new Transceiver(60, new IoHandlerAdapter() {
			@Override
			public void messageReceived(IoSession session, Object message) {
				Order order = (Order) message;
				session.write(new Order(null, "0", order.operation, "auth".equals(order.operation) ? "12345" : null));
			}
		}, KeepAliveRequestTimeoutHandler.CLOSE);
		// Binding port 0 lets the acceptor choose a free port, which is then read back from
		// getLocalAddress.
		noUpgrade.getAcceptor().bind(new InetSocketAddress("127.0.0.1", 0));
		try {
			int port = ((InetSocketAddress) noUpgrade.getAcceptor().getLocalAddress()).getPort();
			assertEquals(10, engine().connect(new EITPLocation("EITP://127.0.0.1:" + port), ServerHandlerTypes.DUPLEX, new StringBuilder(), GUEST));
		} finally {
			// dispose runs even when the assertion fails, so the port is released.
			noUpgrade.dispose();
		}
	}

	@Test
	public void schedulerRunsEventsByPriorityAndSkipsRemovedOnes() throws Exception {
		Engine c = engine();
		// The handler records each event and then blocks on the semaphore. The test relies on this
		// keeping the scheduler on the current event while later ones queue up behind it.
		List<Object> ran = new CopyOnWriteArrayList<Object>();
		Semaphore release = new Semaphore(0);
		ExinjHandler handler = c.registerUserExinjHandler(event -> {
			ran.add(event.data);
			release.acquireUninterruptibly();
		});
		handler.emitEvent(new Event(false, Event.PRIORITY_LOW, null, "first"));
		// Waiting until "first" is running means the next three events are queued together, not
		// dispatched one by one as they arrive.
		waitFor(() -> ran.size() == 1);
		Event removed = new Event(false, Event.PRIORITY_HIGH, null, "removed");
		handler.emitEvent(new Event(false, Event.PRIORITY_LOW, null, "low"));
		handler.emitEvent(removed);
		handler.emitEvent(new Event(false, Event.PRIORITY_NORMAL, null, "normal"));
		// removeEvent takes the high-priority event out before it runs. release(3) then lets
		// first, normal and low finish in turn, so normal runs before low by priority.
		assertTrue(c.removeEvent(removed));
		release.release(3);
		waitFor(() -> ran.size() == 3);
		assertEquals(Arrays.asList("first", "normal", "low"), ran);
	}

	@Test
	public void schedulerOutlivesHandlerThrowingRuntimeException() throws Exception {
		Engine c = engine();
		List<Object> ran = new CopyOnWriteArrayList<Object>();
		ExinjHandler handler = c.registerUserExinjHandler(event -> {
			if ("throw".equals(event.data))
				throw new IllegalStateException("测试: 事件处理器抛出异常");
			ran.add(event.data);
		});
		handler.emitEvent(new Event(false, Event.PRIORITY_NORMAL, null, "throw"));
		handler.emitEvent(new Event(false, Event.PRIORITY_LOW, null, "next"));
		waitFor(() -> ran.contains("next"));
		assertTrue(c.getEventSchedulerState());
	}

	@Test
	public void handlerErrorStopsSchedulerAndNextOrderRestartsItWithItsHandlers() throws Exception {
		List<Object> handled = new CopyOnWriteArrayList<Object>();
		Engine b = engine();
		connect(b, ServerHandlerTypes.DUPLEX, new Authentication(Authentication.AT_TEMP, "12345"));
		b.registerOrderHandler("op", (order, serverHandler) -> {
			if ("throw".equals(order.data))
				throw new Error("测试: 命令处理器抛出错误");
			handled.add(order.data);
		});
		b.registerSystemExinjHandler(Event.SYSTEM_AUTH_SUCCESS, event -> handled.add(event.data));
		Engine c = engine();
		String key = connect(c, ServerHandlerTypes.DUPLEX, GUEST);
		c.write(key, new Order("12345", null, "op", "throw"));
		waitFor(() -> !b.getEventSchedulerState());
		c.write(key, new Order("12345", null, "op", "next"));
		waitFor(() -> handled.contains("next"));
		assertTrue(b.getEventSchedulerState());
		connect(b, ServerHandlerTypes.HOT_RR, new Authentication(Authentication.AT_TEMP, "23456"));
		waitFor(() -> handled.contains("23456"));
	}
}
