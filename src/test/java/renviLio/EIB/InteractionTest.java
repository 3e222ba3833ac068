/*
 * JUnit tests of orders passing between Engine clients through the ServerEngine of ServerTestBase.
 * They also cover system and user events, applying for an account, and send and fetch against
 * VoiceServer. Answers that arrive through order or event handlers go into the received queue.
 * next waits up to five seconds for an answer and returns null on timeout, so a missing answer
 * fails an assertion instead of hanging the test.
 */
package renviLio.EIB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import renviLio.EIB.Engine.Authentication;
import renviLio.EIB.Engine.EITPLocation;
import renviLio.EIB.Engine.Engine;
import renviLio.EIB.Engine.Event;
import renviLio.EIB.Engine.ExinjHandler;
import renviLio.EIB.Engine.Order;
import renviLio.EIB.Engine.ServerHandler.ServerHandlerTypes;
import renviLio.EIB.Engine.ServiceStatus;
import renviLio.EIB.ServerEngine.Transceiver;
import voice.VoiceServer;

/**
 * 客户端之间经ServerEngine的交互, 事件和语音服务
 */
public class InteractionTest extends ServerTestBase {
	/**
	 * Handlers add to this queue from threads other than the test thread, and the blocking queue
	 * lets the test wait for them.
	 */
	private BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();

	private Object next() throws InterruptedException {
		return received.poll(5, TimeUnit.SECONDS);
	}

	@Test
	public void hotGetIsAnsweredByDuplexClient() {
		// A HOT_RR get to account 12345 is answered by the duplex echo client. The reply's from
		// field is set to the answering account.
		echoClient("12345", "echo");
		Engine c = engine();
		String key = connect(c, ServerHandlerTypes.HOT_RR, GUEST);
		Order response = new Order();
		assertEquals(0, c.get(key, new Order("12345", null, "echo", "hi"), response));
		assertEquals("re:hi", response.data);
		assertEquals("12345", response.from);
	}

	@Test
	public void duplexWriteIsAnsweredToOwnHandler() throws Exception {
		echoClient("12345", "sum");
		Engine c = engine();
		String key = connect(c, ServerHandlerTypes.DUPLEX, new Authentication(Authentication.AT_TEMP, "33333"));
		// On a DUPLEX handle, write only reports the send. The answer arrives later as a new "sum"
		// order at this engine's handler, with data "re:" plus the list's toString, i.e. "re:[1,
		// 2]".
		c.registerOrderHandler("sum", (order, serverHandler) -> received.add(order));
		assertEquals(0, c.write(key, new Order("12345", null, "sum", Arrays.asList(1, 2))));
		Order answer = (Order) next();
		assertEquals("re:[1, 2]", answer.data);
		assertEquals("12345", answer.from);
	}

	@Test
	public void orderToRequestResponseClientNotWaitingIsUnreachable() throws Exception {
		// Account 44444 holds only a HOT_RR handle and is not waiting in a get, so b's order is
		// not delivered. write still returns 0, and b instead receives an "unreachable" order from
		// "0".
		connect(engine(), ServerHandlerTypes.HOT_RR, new Authentication(Authentication.AT_TEMP, "44444"));
		Engine b = engine();
		String key = connect(b, ServerHandlerTypes.DUPLEX, GUEST);
		b.registerOrderHandler("unreachable", (order, serverHandler) -> received.add(order.from));
		assertEquals(0, b.write(key, new Order("44444", null, "echo", "hi")));
		assertEquals("0", next());
	}

	@Test
	public void onceExchangesThroughColdConnection() {
		echoClient("12345", "echo");
		Order response = new Order();
		// once takes the location and authentication directly instead of a handle key, and fills
		// response as get does.
		assertEquals(0, engine().once(location, GUEST, new Order("12345", null, "echo", "hi"), response));
		assertEquals("re:hi", response.data);
	}

	@Test
	public void systemAndUserEventsReachTheirHandlers() throws Exception {
		Engine c = engine();
		// The SYSTEM_AUTH_SUCCESS event carries the signed-in account as its data, here 44444.
		c.registerSystemExinjHandler(Event.SYSTEM_AUTH_SUCCESS, event -> received.add(event.data));
		connect(c, ServerHandlerTypes.HOT_RR, new Authentication(Authentication.AT_TEMP, "44444"));
		assertEquals("44444", next());
		// Events emitted through the returned ExinjHandler reach the handler passed to
		// registerUserExinjHandler.
		ExinjHandler user = c.registerUserExinjHandler(event -> received.add(event.data));
		user.emitEvent(new Event(false, Event.PRIORITY_NORMAL, null, "user"));
		assertEquals("user", next());
	}

	@Test
	public void appliedAccountSignsInWithItsPasswordOnly() throws Exception {
		Engine c = engine();
		Authentication basic = new Authentication(Authentication.AT_BASIC, new String[] { "55555", "secret" });
		// Sending "apply" with AT_BASIC credentials to "0" over a guest handle registers the
		// account. After that, the same account and password sign in as 55555, and a wrong
		// password makes connect return 9.
		assertEquals(0, c.get(connect(c, ServerHandlerTypes.HOT_RR, GUEST), new Order("0", null, "apply", basic), new Order()));
		c.registerSystemExinjHandler(Event.SYSTEM_AUTH_SUCCESS, event -> received.add(event.data));
		connect(c, ServerHandlerTypes.HOT_RR, basic);
		assertEquals("55555", next());
		assertEquals(9, c.connect(location, ServerHandlerTypes.HOT_RR, new StringBuilder(),
				new Authentication(Authentication.AT_BASIC, new String[] { "55555", "wrong" })));
	}

	@Test
	public void voiceServiceAgainstStandIn() throws Exception {
		// The test swaps in a location on its own free port, so this engine talks to VoiceServer
		// and not to the ServerEngine started in startServer.
		location = new EITPLocation("EITP://127.0.0.1:" + freePort());
		Transceiver voiceServer = VoiceServer.start(location.getInetSocketAddress().getPort());
		try {
			Engine c = engine();
			// listen has to return true here before send is used.
			assertTrue(c.listen(location, GUEST));
			String key = connect(c, ServerHandlerTypes.HOT_RR, GUEST);
			StringBuilder acceptNumber = new StringBuilder();
			ServiceStatus status = new ServiceStatus();
			// send fills acceptNumber and status from the String[] answer: waiting time 0 and
			// phase "done". fetch with that accept number then returns the stored data "你好".
			assertEquals(0, c.send(key, new Order("0", null, "speak", "你好"), acceptNumber, status));
			assertTrue(acceptNumber.length() > 0);
			assertEquals(0, status.waitTime);
			assertEquals("done", status.phase);
			Order response = new Order();
			assertEquals(0, c.fetch(key, acceptNumber.toString(), response));
			assertEquals("你好", response.data);
		} finally {
			voiceServer.dispose();
		}
	}

	@Test
	public void sendAnsweredWithoutStringArrayIsFormatError() {
		echoClient("12345", "speak");
		Engine c = engine();
		// The echo client answers "speak" with a plain String, "re:hi", not a String[], so send
		// returns 13.
		assertEquals(13, c.send(connect(c, ServerHandlerTypes.HOT_RR, GUEST), new Order("12345", null, "speak", "hi"), new StringBuilder(),
				new ServiceStatus()));
	}
}
