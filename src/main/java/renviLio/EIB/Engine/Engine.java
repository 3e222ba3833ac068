/*
 * Ties network connections to a single event loop. start builds the event queue, scheduler and
 * injector manager, registers the internal order analyzer and the default request handler, and
 * creates the MINA transceiver whose callbacks feed incoming orders back in. connect creates a
 * server handler of the chosen type, connects, authenticates, optionally upgrades to duplex, and
 * stores it under the hex of its hashCode, which every later call takes as its key. get and the
 * voice-service methods use synchronous write-then-read, while duplex writes and received messages
 * go through executeInteraction, the order buffer and the scheduler. start must run before the
 * other methods, because most fields stay null until then.
 */
package renviLio.EIB.Engine;

import renviLio.EIB.Engine.ServerHandler.ColdConnRRServerHandler;
import renviLio.EIB.Engine.ServerHandler.DuplexingServerHandler;
import renviLio.EIB.Engine.ServerHandler.HotConnRRServerHandler;
import renviLio.EIB.Engine.ServerHandler.ServerHandlerTypes;
import renviLio.EIB.Engine.ServerHandler.WarmConnRRServerHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ExecutorService;

import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.apache.mina.filter.keepalive.KeepAliveRequestTimeoutHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>EIB引擎, 管理服务器句柄, 创建事件;<br>
 * 提供普通服务、语音服务接口<br>
 * 提供事件处理器的注册、事件创建、事件注入接口;<br>
 * Engine为IServerHandler管理器, 负责连接的管理, 并根据连接分配读写策略;<br>
 * Engine为Event管理器, 负责创建事件、分配事件处理器以及写优先级;<br>
 *
 */
public class Engine {
	private final static Logger LOGGER = LoggerFactory.getLogger(Engine.class);
	public static final int NOTSTART = 0;  //引擎的状态：未启动
	public static final int RUNNING = 1;   //引擎的状态：正在运行
	public static final int STOP = 2;      //引擎的状态：已停止

	private int port = 9020;               //端口号
	private String host = "localhost";     //主机
	/**
	 * Keyed by the hex hashCode of each order; executeInteraction puts an order here and the
	 * analyzer handler takes it out, so each order is held only until its event runs.
	 */
	private Buffer<String, Order> orderBuffer = new Buffer<String, Order>();  //存储异步执行的命令
	/**
	 * Keys are the hex hashCode strings handed back through connect; sessionClosed removes
	 * non-warm handlers, after which their keys find nothing and callers get 14.
	 */
	private Buffer<String, IServerHandler> serverHandlerBuffer = new Buffer<String, IServerHandler>(); //服务器句柄缓存

	private EventScheduler eventScheduler;     //事件调度器
	private OrderHandlerManager orderHandlerManager = new OrderHandlerManager();  //命令处理器管理器
	private ExinjHandlerManager exinjHandlerManager;  //事件注入器管理器
	private ExecutorService eventHandlerThreadPool;   //异步线程池，传给事件调度器
	/**
	 * Injector returned when the internal order handler is registered; executeInteraction emits
	 * its events through it.
	 */
	private ExinjHandler orderAnalyzer;               //命令解析者，负责调用命令处理器来处理对应的命令

	/**
	 * 写操作完成的监听器，写入失败时引发写消息失败事件
	 */
	private IoFutureListener<WriteFuture> listener = new IoFutureListener<WriteFuture>() {
		public void operationComplete(WriteFuture writeFuture) {
			if (!writeFuture.isWritten()) {
				// 写入失败，引发写消息失败事件
				ExinjHandler exinjHandler = exinjHandlerManager
						.getSystemExinjHandler(Event.SYSTEM_WRITE_FAILED);
				if (exinjHandler != null)
					exinjHandler.emitEvent(new Event(false,
							Event.PRIORITY_NORMAL, null, writeFuture
									.getException()));
			}
		}
	};
	private IoHandler ioHandler;
	private IProtocolCodec protocolCodec;
	private Transceiver transceiver;

	/**
	 * Only start sets RUNNING and only stop sets STOP; listen is the only method that checks it.
	 */
	private int state = NOTSTART;             //初始化为未启动,
	private int connectTimeout = 10;          //连接超时的时间，单位：S
	private int idleTime = 60;                //空闲时间，单位：S
	private int responseTimeout = 10;         //响应超时的时间，单位：S
	/**
	 * This is only the initial capacity; the priority queue grows without bound.
	 */
	private int eventQueueInitSize = 11;      //事件队里初始化大小
	private int eventHandlerThreadPoolSize = 2;//异步处理池大小

	public Engine() {

	}

	/**
	 * @return 得到连接超时的时间长度，单位：秒
	 */
	public int getConnectTimeout() {
		return connectTimeout;
	}

	/**
	 * 设置连接超时时间
	 * 
	 * @param connectTimeout
	 */
	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	/**
	 * @return 得到空闲时间，单位：秒
	 */
	public int getIdleTime() {
		return idleTime;
	}

	/**
	 * 设置空闲时间
	 * 
	 * @param idleTime
	 */
	public void setIdleTime(int idleTime) {
		this.idleTime = idleTime;
	}

	/**
	 * @return 得到响应超时的时间，单位：秒
	 */
	public int getResponseTimeout() {
		return responseTimeout;
	}

	/**
	 * 设置响应超时
	 * 
	 * @param responseTimeout
	 */
	public void setResponseTimeout(int responseTimeout) {
		this.responseTimeout = responseTimeout;
	}

	/**
	 * @return 得到事件队列初始的大小
	 */
	public int getEventQueueSize() {
		return eventQueueInitSize;
	}

	/**
	 * 设置事件队列初始的大小
	 * 
	 * @param eventQueueSize
	 */
	public void setEventQueueSize(int eventQueueSize) {
		this.eventQueueInitSize = eventQueueSize;
	}

	/**
	 * @return 得到事件处理线程池的大小
	 */
	public int getEventHandlerThreadPoolSize() {
		return eventHandlerThreadPoolSize;
	}

	/**
	 * 设置事件处理线程池的大小
	 * 
	 * @param eventHandlerThreadPoolSize
	 */
	public void setEventHandlerThreadPoolSize(int eventHandlerThreadPoolSize) {
		this.eventHandlerThreadPoolSize = eventHandlerThreadPoolSize;
	}

	/**
	 * @return 检查引擎状态
	 */
	public int getState() {
		return state;
	}

	/**
	 * 启动引擎
	 * 
	 */
	public void start() {
		// Order matters here: the injector manager needs the scheduler, the analyzer is registered
		// with that manager, and the transceiver is created last with the IoHandler built below.
		EventQueue eventQueue = new EventQueue(eventQueueInitSize);
		eventScheduler = new EventScheduler(eventQueue, eventHandlerThreadPool);
		exinjHandlerManager = new ExinjHandlerManager(eventScheduler);
		orderAnalyzer = exinjHandlerManager
				.registerUserEventHandler(new IEventHandler() {
					public void handleEvent(Event event) {
						// data is the {order key, server handler} pair built in
						// executeInteraction.
						Object[] data = (Object[]) event.data;
						// take removes the order, so each event consumes its order once; with a
						// missing key order is null, the access below throws, and the scheduler
						// logs the exception and goes on.
						Order order = orderBuffer.take((String) data[0]); //得到一个命令
						LOGGER.info("进入Engine中匿名的handleEvent消息处理器");
						IOrderHandler orderHandler = null;

						// 匹配命令处理器
						if (order.from == null) //没有发送方地址为为命令处理器
							orderHandler = orderHandlerManager
									.getRequestOrderHandler();
						else if (order.to == null) //没有接收方地址为响应处理器
							orderHandler = orderHandlerManager
									.getResponseOrderHandler(order.operation); //通过命令确定响应处理器

						if (orderHandler != null)
						{
							LOGGER.info("Engine的orderHandler正在处理消息"+orderHandler.toString());
							orderHandler.handleOrder(order, (IServerHandler) data[1]);
						}
					}
				});

		orderHandlerManager
				.registerRequestOrderHandler(new IOrderHandler() {
					public void handleOrder(Order order,
							IServerHandler serverHandler) {
						serverHandler.write(order); // 如果是标准的命令处理器,直接写入
					}
				});

		// One codec instance is shared by every server handler created in connect and decodes
		// incoming payloads in messageReceived.
		protocolCodec = new SerializableCodec();
		ioHandler = new IoHandlerAdapter() {
			public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
				// 空闲连接,关闭
				IServerHandler serverHandler = (IServerHandler) session
						.getAttribute("serverHandler");
				// Only hot connections are closed when idle; other connection types stay open.
				if (serverHandler.getType() == ServerHandlerTypes.HOT_RR)
					serverHandler.close();
			}

			public void sessionClosed(IoSession session) throws Exception {
				// 连接被动关闭
				IServerHandler serverHandler = (IServerHandler) session
						.getAttribute("serverHandler");
				// A warm handler stays in the buffer, marked closed, so its key remains usable;
				// get lets warm handlers through whatever their state.
				if (serverHandler.getType() == ServerHandlerTypes.WARM_RR)
					((WarmConnRRServerHandler) serverHandler).setState(IServerHandler.S_CLOSED); //将温性连接的状态置为关闭
				else {
					// 温性以外的连接类型,删除服务器句柄,句柄key将失效,需要重新连接
					LOGGER.debug("删除服务器句柄,句柄key将失效");
					// Works only because connect used this same hashCode, in hex, as the key.
					serverHandlerBuffer.remove(Integer.toHexString(serverHandler.hashCode()));
				}
			}

			public void exceptionCaught(IoSession session, Throwable cause)
					throws Exception {
				IServerHandler serverHandler = (IServerHandler) session
						.getAttribute("serverHandler");
				serverHandler.close();
			}

			/**
			 * 收到消息后解码，如果会话不使用read()读取，则交给命令分析器进行下一步处理
			 */
			public void messageReceived(IoSession session, Object message) throws Exception {
				//收到消息后，判断事件调度器是否为停止状态，如果是则需要重新启动eventScheduler
				LOGGER.info("Engine收到消息:"+message.toString());
				// Locking on the engine stops two sessions from both seeing a dead scheduler and
				// starting two replacement threads on one queue.
				synchronized (Engine.this) {
					if(!eventScheduler.isAlive())
					{
						restart();
						LOGGER.info("！！！重启事件调度器！！！");
					}
				}
				Order order = (Order) message;
				
				// 消息反序列化
				order.data = protocolCodec.decode(order.data);
				LOGGER.info("Engine中读到的事件调度器EventScheduler目前的状态是："+eventScheduler.isAlive());
				// Sessions configured for read() leave the order to the synchronous reader in get;
				// all others are routed through the event loop.
				if (!session.getConfig().isUseReadOperation()) {
					// 非阻塞接口使用write()，交给命令分析器执行
					executeInteraction(order,(IServerHandler) session.getAttribute("serverHandler"));
				}				
			}

			/**
			 * 写入成功，引发写消息成功事件
			 */
			public void messageSent(IoSession session, Object message) throws Exception {
				// Emits SYSTEM_WRITE_SUCCESS carrying the sent message, but only if an injector is
				// registered for that type.
				ExinjHandler exinjHandler = exinjHandlerManager
						.getSystemExinjHandler(Event.SYSTEM_WRITE_SUCCESS);
				if (exinjHandler != null)
					exinjHandler.emitEvent(new Event(false,
							Event.PRIORITY_NORMAL, null, message));
			}
		};

		// Runs when a keep-alive request gets no reply and closes the handler stored on the
		// session, as exceptionCaught does.
		KeepAliveRequestTimeoutHandler keepAliveRequestTimeoutHandler = new KeepAliveRequestTimeoutHandler() {
			public void keepAliveRequestTimedOut(KeepAliveFilter filter, IoSession session) throws Exception {
				LOGGER.info("进入Engine的心跳保活");
				IServerHandler serverHandler = (IServerHandler)session.getAttribute("serverHandler");
				serverHandler.close();	
			}
		};
		// connectTimeout and idleTime are read only here, so changing them later affects only a
		// later start; responseTimeout is read on each connect.
		transceiver = new Transceiver(connectTimeout, idleTime, ioHandler,
				keepAliveRequestTimeoutHandler);
		// The scheduler starts only after every handler is in place, and state becomes RUNNING
		// last.
		eventScheduler.start(); // 启动事件调度器
		state = RUNNING;
	}
	

	/**
	 * 事件调度器停止， 只需要重新启动eventScheduler即可,不需要把所有内容都重新初始化 restart()方法不从Transceiver创建,
	 * 节点连接依然有效，只需要在原事件队列上新建事件调度器即可;
	 * 已注册的事件处理器、命令处理器和队列中未执行的事件保留
	 */
	public void restart()  {
		// messageReceived calls this only after the old thread has died; the new thread takes from
		// the same queue, so running it while the old thread lives would leave two threads
		// competing for events.
		EventQueue eventQueue = eventScheduler.getEventQueue();
		eventScheduler = new EventScheduler(eventQueue, eventHandlerThreadPool);
		eventScheduler.start();//重启事件调度器
	}

	/**
	 * 启动侦听, 语音服务需要此方法
	 * 
	 * @param location
	 * @param authentication
	 *            认证信息
	 * @return 连接成功返回true
	 */
	public boolean listen(EITPLocation location, Authentication authentication) {
		// Returns false before start and after stop; the handler key goes into a throwaway builder
		// and is not given back to the caller.
		if (state != RUNNING)
			return false;
		return connect(location, ServerHandlerTypes.DUPLEX, new StringBuilder(),
				authentication) == 0;
	}

	/**
	 * 关闭引擎
	 * 
	 */
	public void stop() {
		state = STOP;

		// 引发系统级事件, 停止事件调度器和清除服务器句柄
		Event event = new Event(false, Event.PRIORITY_HIGH, null, null);
		emitEvent(event);

		// 复制一份, 关闭连接时sessionClosed()会从serverHandlerBuffer中删除句柄
		Collection<IServerHandler> serverHandlers = new ArrayList<IServerHandler>(serverHandlerBuffer
				.values());
		for (IServerHandler serverHandler : serverHandlers)
			serverHandler.close();
		// Clears any entries that remain, such as warm handlers, which sessionClosed leaves in
		// place.
		serverHandlerBuffer.clear();

		// The transceiver is disposed only after every handler has been closed through it.
		transceiver.dispose();
	}

	/**
	 * 注入事件，此事件是EventScheduler接收的事件，而不是EventScheduler执行的事件
	 * 
	 * @param event
	 */
	public void emitEvent(Event event) {
		eventScheduler.emitEvent(event);
	}

	/**
	 * 如果事件未被调度，则可以使用此方法可以取消事件，如果正在执行则无效
	 * 
	 * @param event
	 * @return 删除成功：true，否则返回false
	 */
	public boolean removeEvent(Event event) {
		return eventScheduler.removeEvent(event);
	}

	/**
	 * 注册命令响应事件的命令处理器
	 * 
	 * @param operation
	 *            对应的命令
	 * @param iOrderHandler
	 *            对应的命令处理器
	 */
	public void registerOrderHandler(String operation,
			IOrderHandler iOrderHandler) {
		orderHandlerManager.registerResponseOrderHandler(operation,
				iOrderHandler);
	}

	/**
	 * 注册系统级事件执行器
	 * 
	 * @param eventType
	 *            原始事件类型
	 * @param iEventHandler
	 *            原始事件执行器
	 */
	public void registerSystemExinjHandler(int eventType,
			IEventHandler iEventHandler) {
		exinjHandlerManager.registerSystemEventHandler(eventType, iEventHandler);
	}

	/**
	 * 注册用户级事件执行器, 指定事件
	 * 
	 * @param iEventHandler
	 * @return 事件注入器ExinjHandler
	 */
	public ExinjHandler registerUserExinjHandler(IEventHandler iEventHandler) {
		return exinjHandlerManager.registerUserEventHandler(iEventHandler);
	}

	/**
	 * 建立新连接, 连接并进行身份认证; <br>
	 * 
	 * @param location
	 *            服务位置, 格式为EITP://host:port
	 * @param connType
	 *            服务器句柄的连接类型：0冷连接，1温连接，2热连接，3双工连接
	 * @param serverHandlerKey
	 *            输出的服务器句柄key，为服务器句柄hashCode的十六进制字符串
	 * @param authentication
	 *            认证信息
	 * @return Error Code
	 */
	public int connect(EITPLocation location, int connType,
			StringBuilder serverHandlerKey, Authentication authentication) {
		IServerHandler iServerHandler = null;

		// 对指定连接类型创建句柄
		switch (connType) {
		case ServerHandlerTypes.COLD_RR:
			iServerHandler = new ColdConnRRServerHandler(transceiver,
					protocolCodec, responseTimeout);
			break;
		case ServerHandlerTypes.WARM_RR:
			iServerHandler = new WarmConnRRServerHandler(transceiver,
					protocolCodec, responseTimeout);
			break;
		case ServerHandlerTypes.HOT_RR:
			iServerHandler = new HotConnRRServerHandler(transceiver,
					protocolCodec, responseTimeout);
			break;
		case ServerHandlerTypes.DUPLEX:
			iServerHandler = new DuplexingServerHandler(transceiver,
					protocolCodec, responseTimeout, listener);
			break;
		default:
			return 12; // 连接类型错误
		}

		// E2E连接，运行身份认证
		int state = iServerHandler.connect(location);
		if (state != 0)
			return state;
		state = iServerHandler.auth(authentication);
		// 如果身份认证不通过,则关闭服务器句柄
		if (state != 0) {
			iServerHandler.close(); //关闭服务器句柄
			return state;
		}
		// 激活用户事件,通知身份信息，当身份认证未通过时，根本不会执行下面的语句
		ExinjHandler exinjHandler = exinjHandlerManager
				.getSystemExinjHandler(Event.SYSTEM_AUTH_SUCCESS);
		// The event carries whatever authentication the server sent back, and is emitted only if
		// an injector is registered for SYSTEM_AUTH_SUCCESS.
		if (exinjHandler != null) {
			exinjHandler.emitEvent(new Event(false, Event.PRIORITY_HIGH, null,
					iServerHandler.getResponseAuthentication()));
		}		

		//如果是双工连接，升级为双工模式，只有经过身份认证通过Transceiver才升级
		if (connType == ServerHandlerTypes.DUPLEX) {
			DuplexingServerHandler duplexingServerHandler = (DuplexingServerHandler) iServerHandler;
			state = duplexingServerHandler.upgrade();
			if (state != 0) {
				iServerHandler.close(); //升级失败,关闭服务器句柄
				return state;
			}
		}

		// 输出服务器句柄的key，为hashcode的十六进制字符串
		LOGGER.info("Engine使用serverHandlerKey");
		// The caller's builder is emptied first, so a reused builder ends up with only the new
		// key; for example, a hashCode of 305419896 gives "12345678".
		serverHandlerKey.delete(0, serverHandlerKey.length());
		serverHandlerKey.append(Integer.toHexString(iServerHandler.hashCode()));
		// The handler is registered only after every step succeeds, so a failed connection never
		// receives a key.
		serverHandlerBuffer.put(serverHandlerKey.toString(), iServerHandler);
		return 0;
	}

	/**
	 * 依据句柄的key关闭服务器句柄
	 * 
	 * @param serverHandlerKey
	 *            服务器句柄的key
	 * @return Error Code
	 */
	public int close(String serverHandlerKey) {
		// Returns 14 for an unknown key, otherwise the handler's own close code; removing the
		// entry from the buffer is left to sessionClosed.
		IServerHandler serverHandler = serverHandlerBuffer.get(serverHandlerKey);
		if (serverHandler == null)
			return 14; // 找不到服务器句柄
		return serverHandler.close();
	}

	/**
	 * 检查服务句柄的状态, 此函数通过服务器句柄的"虚拟句柄"进行查找真实的服务器句柄
	 * 
	 * @param serverHandlerKey
	 * @return 服务状态，找不到服务器句柄时返回14
	 */
	public int getServerHandlerState(String serverHandlerKey) {
		IServerHandler serverHandler = serverHandlerBuffer.get(serverHandlerKey);
		if (serverHandler == null)
			return 14;
		return serverHandler.getState();
	}

	/**
	 * 检查服务句柄类型, 此函数通过服务器句柄的"虚拟句柄"进行查找真实的服务器句柄
	 * 
	 * @param serverHandlerKey
	 * @return 连接类型，找不到服务器句柄时返回14
	 */
	public int getServerHandlerType(String serverHandlerKey) {
		IServerHandler serverHandler = serverHandlerBuffer.get(serverHandlerKey);
		if (serverHandler == null)
			return 14;
		return serverHandler.getType();
	}

	/**
	 * 使用服务器句柄标准的命令交互，写入一条命令，同步返回
	 * 
	 * @param serverHandlerKey
	 *            服务器句柄的key
	 * @param request
	 *            命令
	 * @param response
	 *            返回的命令
	 * @return Error Code
	 */
	public int get(String serverHandlerKey, Order request, Order response) {
		// Error codes: 14 for an unknown key, 15 for a duplex handler, 16 when not connected (warm
		// handlers are exempt), 4 for no response, and 18 when the reply's operation is
		// "unreachable"; write errors pass through unchanged.
		IServerHandler serverHandler = serverHandlerBuffer.get(serverHandlerKey);
		if (serverHandler == null)
			return 14;

		// 双工连接不能使用同步交互
		if (serverHandler.getType() == ServerHandlerTypes.DUPLEX)
			return 15;

		// 只有已连接的句柄才可以进行正常的读写操作, 温连接在write()时自动重新连接并认证
		if (serverHandler.getState() != IServerHandler.S_OK && serverHandler.getType() != ServerHandlerTypes.WARM_RR)
			return 16;

		// The read below relies on the session using read(), since messageReceived leaves the
		// order for read() only on such sessions.
		int state = serverHandler.write(request);
		if (state != 0)
			return state;

		Order res = serverHandler.read();
		if (res == null)
			return 4; // 无响应
		// Fields are copied into the caller's object because the method cannot replace the
		// caller's reference; the copy happens before the unreachable check, so response is filled
		// even when 18 is returned.
		response.data = res.data;
		response.from = res.from;
		response.to = res.to;
		response.operation = res.operation;

		if (res.operation.equals("unreachable"))
			return 18; // 目标不可达
		else
			return 0;
	}

	/**
	 * 进行一次性交互的快捷方法 <br>
	 * 相当于以短连接的方式进行一次交互
	 * 
	 * @param location
	 *            位置
	 * @param authentication
	 *            认证信息
	 * @param request
	 *            命令
	 * @param response
	 *            返回命令
	 * @return Error Code
	 */
	public int once(EITPLocation location, Authentication authentication,
			Order request, Order response) {
		LOGGER.info("进入短连接once消息请求响应");
		StringBuilder serverHandlerKey = new StringBuilder();
		// Uses a cold connection; any connect or authentication error is returned before the
		// request is sent, and the key stays local to this method.
		int sc = connect(location, ServerHandlerTypes.COLD_RR,
				serverHandlerKey, authentication);
		if (sc != 0)
			return sc;
		sc = get(serverHandlerKey.toString(), request, response);
		return sc;
	}

	/**
	 * 写入一条语音服务的命令，返回相应的业务受理号
	 * 
	 * @param serverHandlerKey
	 *            服务器句柄的key
	 * @param request
	 *            请求的命令
	 * @param serviceAcceptNumber
	 *            语音服务的受理号
	 * @param serviceStatus
	 *            语音服务状态
	 * @return Error Code
	 */
	public int send(String serverHandlerKey, Order request,
			StringBuilder serviceAcceptNumber, ServiceStatus serviceStatus) {
		Order response = new Order();
		int state = get(serverHandlerKey, request, response);
		if (state != 0)
			return state;
		try {
			// Expects a String array {accept number, wait time, phase}; for example, {"A17", "30",
			// "queued"} sets the number to A17, waitTime to 30 and phase to queued. A non-array
			// payload, fewer than three elements or a non-numeric wait time returns 13.
			String[] data = (String[]) response.data;
			serviceAcceptNumber.delete(0, serviceAcceptNumber.length());
			serviceAcceptNumber.append(data[0]); 
			serviceStatus.waitTime = Integer.parseInt(
					data[1]);
			serviceStatus.phase = data[2];
		} catch (Exception e) {
			return 13; // 响应数据格式错误
		}
		return 0;
	}

	/**
	 * 根据受理号从语音服务器获取数据
	 * 
	 * @param serverHandlerKey
	 * @param serviceAcceptNumber
	 *            受理号
	 * @param response
	 *            返回的命令
	 * @return Error Code
	 */
	public int fetch(String serverHandlerKey, String serviceAcceptNumber,
			Order response) {
		// Wraps the accept number in a fetch order and reuses get, so it returns the same error
		// codes.
		Order request = new Order("0", null, "fetch", serviceAcceptNumber);
		return get(serverHandlerKey, request, response);
	}

	/**
	 * 只向服务器写入未经处理的命令
	 * 
	 * @param serverHandlerKey
	 * @param order
	 *            未经处理的命令
	 * @return Error Code
	 */
	public int write(String serverHandlerKey, Order order) {
		// Accepts only duplex handlers in the S_OK state; the order is then queued instead of
		// written here, so a return of 0 means queued, not sent.
		IServerHandler serverHandler = this.serverHandlerBuffer
				.get(serverHandlerKey);
		if (serverHandler == null)
			return 14;

		// 只有双工连接可以异步写入
		if (serverHandler.getType() != ServerHandlerTypes.DUPLEX)
			return 15;

		// 只有已连接的句柄才可以进行正常的读写操作
		if (serverHandler.getState() != IServerHandler.S_OK)
			return 16;
		executeInteraction(order, serverHandler);
		return 0;
	}

	/**
	 * 标准交互指令解析器<br>
	 * 将命令放于缓存中，让Event对象进入EventQueue队列中等待EventSchedule调度，
	 * 然后EventSchedule会触发此Event对象中的handleEvent()方法，从Buffer中取出Order对象的信息对应请求响应数据或命令；<br>
	 * 即此方法核心是把Event对象放到EventQueue队列中等待Engine中的handleEvent()来处理
	 * 
	 * @param order
	 * @param serverHandler
	 */
	private void executeInteraction(Order order, IServerHandler serverHandler) {
		LOGGER.info("进入交互指令异步执行器");
		// The event carries only this key and the handler; the analyzer uses the key to take the
		// order back out of orderBuffer.
		String key = Integer.toHexString(order.hashCode()); //实体类对象的hashcode生成的十六进制字符串
		orderBuffer.put(key, order);
		Object[] data = new Object[] { key, serverHandler };
		LOGGER.info("服务器句柄类型为："+serverHandler.getType());
		LOGGER.info("服务器句柄状态为："+serverHandler.getState());
		Event event = new Event(false, Event.PRIORITY_NORMAL, null, data);//此处target为null
		orderAnalyzer.emitEvent(event);
	}
	/**
	 * 返回EventScheduler的状态
	 * @return  true:alive false:dead
	 */
	public boolean getEventSchedulerState() {
		// Lets callers see whether the current scheduler thread has exited, for example after stop
		// or after an interrupt.
		return eventScheduler.isAlive();
	}
}
