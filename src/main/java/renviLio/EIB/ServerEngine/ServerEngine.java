/*
 * Runs a socket server that turns each received object into an engine event and handles it on the
 * engine's user handler. Orders addressed to "0" are answered by the server itself: upgrade to
 * duplex, authentication through the naming service, or account application. Other orders are
 * stamped with the sender's account and forwarded to the session registered for the target
 * account. Closing a session signs its account out. start must run before stop, because stop uses
 * the engine and transceiver that start creates.
 */
package renviLio.EIB.ServerEngine;

import renviLio.EIB.Engine.Authentication;
import renviLio.EIB.Engine.Engine;
import renviLio.EIB.Engine.Event;
import renviLio.EIB.Engine.ExinjHandler;
import renviLio.EIB.Engine.IEventHandler;
import renviLio.EIB.Engine.Order;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collection;

import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.apache.mina.filter.keepalive.KeepAliveRequestTimeoutHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务器引擎
 */
public class ServerEngine{
	private static final Logger LOGGER = LoggerFactory.getLogger(ServerEngine.class);
	private int port = 9010;
	private String host = "0.0.0.0";//绑定的地址
	private int idleTime = 60;//单位为秒 读空闲时间
    private Engine engine;
    /**
     * Set before the acceptor is bound, since messageReceived emits every incoming message through
     * it.
     */
    private ExinjHandler orderEventHandler;
    private Transceiver transceiver;
    private final INamingService namingService;
	public ServerEngine(INamingService namingService) {
		this.namingService = namingService;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public int getIdleTime() {
		return idleTime;
	}
	public void setIdleTime(int idleTime) {
		this.idleTime = idleTime;
	}
	
	public void start() {
		engine = new Engine();
		engine.start();
		//处理客户端发来的指令
		orderEventHandler = engine.registerUserExinjHandler(new IEventHandler() {			
			@Override
			public void handleEvent(Event event) {
				LOGGER.info("进入ServerEngine的handleEvent");
				// messageReceived builds this two-slot array: the decoded Order first, then the
				// MINA session id as a Long.
				Object[] data = (Object[]) event.data;
				Order order = (Order)data[0];
				Long sessionID = (Long)data[1];
				LOGGER.info("要处理的数据为"+"operation:"+order.operation+",data:"+order.data+",sessionID:"+sessionID);
				// Can be null if the sender's session closed before this event was handled.
				IoSession session = transceiver.getAcceptor().getManagedSessions().get(sessionID);
				if(order.to == null){
					//未定义的to 表明是错误的协议包
					LOGGER.info("错误的协议包");
				}else if(order.to.equals("0")){
					//操作只是关于服务器与发送端 不需要做转发
					if(session == null)
						return;
					switch(order.operation){
						case "upgrade":
							WriteFuture writeFuture = session.write(new Order(null, "0", "upgrade", true));
							// Blocks until the reply is written, so the session is marked duplex
							// only after the upgrade confirmation has been sent.
							writeFuture.awaitUninterruptibly();
							if(writeFuture.isWritten()){
								session.setAttribute("type", "duplex");
							}
							break;
						case "auth":
							Authentication authentication = (Authentication)order.data;
							// Each reply carries the registered account name; for password login
							// it is null when the account was not applied for or the password
							// differs.
							switch(authentication.getAuthType()){
							case Authentication.AT_NON://游客
								session.write(new Order(null, "0", "auth", namingService.registerAccount(sessionID.longValue())));
								break;
							case Authentication.AT_TEMP://帐号
								session.write(new Order(null, "0", "auth", namingService.registerAccount((String)authentication.getAuthInfo(), sessionID.longValue())));
								break;
							case Authentication.AT_BASIC://帐号与密码
								String[] auth_info =(String[])authentication.getAuthInfo();
								session.write(new Order(null, "0", "auth", namingService.registerAccount(auth_info[0],auth_info[1], sessionID.longValue())));
								break;
							default:
								session.write(new Order(null, "0", "auth", null));
								break;
							}
							break;
						case "apply":
							Authentication auth = (Authentication)order.data;
							namingService.applyAccount(auth);
							// The reply echoes the submitted Authentication, whatever applyAccount
							// returned.
							session.write(new Order(null, "0", "apply", auth));
							break;
						default:
							LOGGER.info("不支持的协议包");
							break;
					}		
				}else{
					// The sender's account is null for sessions that never authenticated.
					order.from = namingService.getAccountById(sessionID);
					// route returns 1 when the target cannot be reached and 0 when the order was
					// written to it.
					int flag = route(order);
					switch(flag){
						case 1:
							LOGGER.info("route 1" + session);
							if(session != null){
								session.write(new Order(null, "0", "unreachable", "对象端不可达"));
							}
							break;
						case 0:
							LOGGER.info("route 0" + session);
							// A successful send from a session without "type" records the target
							// as the one account allowed to answer it. For example, A sending to B
							// lets one later order from B reach A.
							if(session != null && session.getAttribute("type") == null){
								session.setAttribute("response", order.to);
							}
							break;
					}
				}
			}
		});
		IoHandler ioHandler = new IoHandlerAdapter() {
			
			@Override
			public void exceptionCaught(IoSession session, Throwable cause)
					throws Exception {
				LOGGER.error("服务器异常", cause);
				LOGGER.info("ServerEngine的服务器异常");
				closeSession(session);
			}
			@Override
			public void messageReceived(IoSession session, Object message)
					throws Exception {
				LOGGER.info("ServerEngine收到指令:"+message.toString());
				LOGGER.info("ServerEngine中EventScheduler的状态的为："+engine.getEventSchedulerState());
				Object[] data = new Object[2];
				data[0]=message;
				data[1]= session.getId();
				LOGGER.info("ServerEngine的sessionID:"+session.getId());
				// Only the session id travels with the event; the handler looks the session up
				// again by this id.
				orderEventHandler.emitEvent(new Event(false, Event.PRIORITY_NORMAL, null,data));
			}
			public void sessionClosed(IoSession session) throws Exception {
				LOGGER.debug("ServerEngine session[ID:"+session.getId()+"]关闭");
				// Removes both account mappings, so later orders routed to this account report
				// unreachable.
				namingService.signoutAccount(session.getId());
			}
		};
		
		KeepAliveRequestTimeoutHandler heartBeatHandler = new KeepAliveRequestTimeoutHandler() {
			
			@Override
			public void keepAliveRequestTimedOut(KeepAliveFilter filter,
					IoSession session) throws Exception {
				LOGGER.debug("session[ID:"+session.getId()+"]超时,将关闭");
				LOGGER.info("ServerEngine的Session超时关闭");
				closeSession(session);
			}
		};
		transceiver = new Transceiver(idleTime,ioHandler,heartBeatHandler);
		try {
			transceiver.getAcceptor().bind(new InetSocketAddress(host, port));
		} catch (IOException e) {
			LOGGER.error("服务器启动失败", e);
			// Releases whatever was started before the exception is rethrown out of start.
			stop();
			throw new RuntimeException("服务器启动失败", e);
		}
	}
	
	public static void main(String[] args) {
		ServerEngine serverEngine = new ServerEngine(new NamingService());
		if (args.length > 0)
			serverEngine.setPort(Integer.parseInt(args[0]));
		serverEngine.start();
	}

	public void stop() {
		engine.stop();
        Collection<IoSession> sessions = transceiver.getAcceptor().getManagedSessions().values();
        for (IoSession session : sessions){
            closeSession(session);
        }
        transceiver.getAcceptor().unbind();
        transceiver.dispose();
	}
	private void closeSession(IoSession session) {
        if (!session.isClosing()) {
            session.close(true);
        }
    }
	/**
	 * Finds the target session through the naming service. A duplex session always receives the
	 * order. Any other session receives it only if its "response" attribute equals the sender's
	 * account, and that attribute is then removed so just one reply passes. Returns 1 for an
	 * unknown account, a missing session or a refused delivery.
	 */
	private int route(Order order){
		long id;
		Long id_long = namingService.getIdByAccount(order.to);
		if(id_long == null){
			return 1;
		}else{
			id = id_long.longValue();
		}
		IoSession sessionTo = transceiver.getAcceptor().getManagedSessions().get(id);
		if(sessionTo == null){
			return 1;
		}else{
			String type = (String) sessionTo.getAttribute("type");
			if(type == null){
				String response = (String) sessionTo.getAttribute("response");
				if(response!=null && response.equals(order.from)){
					sessionTo.write(new Order(null, order.from, order.operation, order.data));
					sessionTo.removeAttribute("response");
					return 0;
				}
				return 1;
			}else{
				sessionTo.write(new Order(null, order.from, order.operation, order.data));
				return 0;
			}
		}
	}

}
