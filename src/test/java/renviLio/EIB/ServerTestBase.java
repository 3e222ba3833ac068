package renviLio.EIB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;

import renviLio.EIB.Engine.Authentication;
import renviLio.EIB.Engine.EITPLocation;
import renviLio.EIB.Engine.Engine;
import renviLio.EIB.Engine.Order;
import renviLio.EIB.Engine.ServerHandler.ServerHandlerTypes;
import renviLio.EIB.ServerEngine.NamingService;
import renviLio.EIB.ServerEngine.ServerEngine;

/**
 * 在127.0.0.1的空闲端口上启动ServerEngine, 测试结束时停止它和测试创建的Engine
 */
public abstract class ServerTestBase {
	/**
	 * Authentication of type AT_NON with no credentials, used wherever a test needs no fixed
	 * account.
	 */
	protected static final Authentication GUEST = new Authentication(Authentication.AT_NON, null);
	protected NamingService namingService = new NamingService();
	protected ServerEngine server;
	protected EITPLocation location;
	private List<Engine> engines = new ArrayList<Engine>();

	@Before
	public void startServer() throws IOException {
		int port = freePort();
		server = new ServerEngine(namingService);
		server.setHost("127.0.0.1");
		server.setPort(port);
		server.start();
		location = new EITPLocation("EITP://127.0.0.1:" + port);
	}

	@After
	public void stopAll() {
		// Only engines still running are stopped, so an engine a test already stopped is not
		// stopped again.
		for (Engine engine : engines)
			if (engine.getState() == Engine.RUNNING)
				engine.stop();
		// server is null when a test has stopped the server itself.
		if (server != null)
			server.stop();
	}

	public static int freePort() throws IOException {
		// Port 0 lets the system pick a free port, and try-with-resources closes the socket so the
		// server can bind that port.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return socket.getLocalPort();
		}
	}

	protected Engine engine() {
		Engine engine = new Engine();
		engine.start();
		engines.add(engine);
		return engine;
	}

	protected String connect(Engine engine, int connType, Authentication authentication) {
		StringBuilder key = new StringBuilder();
		// connect writes the handle key into the builder. Later get, write and close calls take
		// that key.
		assertEquals(0, engine.connect(location, connType, key, authentication));
		return key.toString();
	}

	/** 双工连接的客户端, 帐号为account, 把operation命令的data加上"re:"写回发送方 */
	protected void echoClient(String account, String operation) {
		Engine engine = engine();
		connect(engine, ServerHandlerTypes.DUPLEX, new Authentication(Authentication.AT_TEMP, account));
		// The reply goes back over the handler the order arrived on, addressed to order.from with
		// the same operation.
		engine.registerOrderHandler(operation, (order, serverHandler) -> serverHandler
				.write(new Order(order.from, null, operation, "re:" + order.data)));
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 10 ms and fails the assertion once 5000 ms have passed without the condition
		// holding.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue("等待超时", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}
}
