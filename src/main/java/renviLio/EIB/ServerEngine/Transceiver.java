/*
 * Builds the NIO socket acceptor used by the server, with a filter chain of logging, then
 * Java-object serialization limited to Order.SERIALIZED_CLASSES, then keep-alive, followed by the
 * caller's IoHandler. The keep-alive filter exchanges fixed strings and calls the supplied timeout
 * handler when a heartbeat request goes unanswered. The caller binds, unbinds and disposes the
 * acceptor through getAcceptor and dispose.
 */
package renviLio.EIB.ServerEngine;

import renviLio.EIB.Engine.Order;

import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.serialization.ObjectSerializationCodecFactory;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;
import org.apache.mina.filter.keepalive.KeepAliveRequestTimeoutHandler;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Transceiver {
	private static final Logger LOGGER = LoggerFactory.getLogger(Transceiver.class);
	/**
	 * Seconds between heartbeat requests while the session is idle.
	 */
	private static final int HEARTBEATInterval = 150;
	/**
	 * Seconds to wait for a heartbeat response before the timeout handler runs.
	 */
	private static final int HEARTBEATTIMEOUT = 300;
	/**
	 * The keep-alive filter treats messages equal to these strings as heartbeats; other messages
	 * go on to the IoHandler.
	 */
	private static final String HEARTBEATREQUEST = "HEARTBEATREQUEST";
    private static final String HEARTBEATRESPONSE = "HEARTBEATRESPONSE";
	private IoAcceptor acceptor = new NioSocketAcceptor();
	public Transceiver(int idleTime,IoHandler ioHandler,KeepAliveRequestTimeoutHandler heartBeatHandler) {
		/*
		 * 设置好要两个过滤器 一个包含了日志 一个包含了序列化 日志过滤器不一定要有 但序列化是有心跳机制的过滤器的前提
		 * 这里的序列化采用的是直接序列化java对象, 只接受Order.SERIALIZED_CLASSES中的类
		 * 如果要传其他对象 如json之类的 这里要加入相应的对象解码过滤器
		 */
		ObjectSerializationCodecFactory codecFactory = new ObjectSerializationCodecFactory();
		codecFactory.accept(Order.SERIALIZED_CLASSES);
		acceptor.getFilterChain().addLast("logger", new LoggingFilter());
		// The codec sits before the heartbeat filter, so that filter compares decoded objects with
		// the heartbeat strings rather than raw bytes.
		acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(codecFactory));
		acceptor.getFilterChain().addLast("heartbeat", initKeepAlive(heartBeatHandler));
		/*
		 * 专门处理事件与消息接收的的处理器
		 */
		acceptor.setHandler(ioHandler);
		
        //配置session通道读空闲的间隔时间 此时设置的是当超过idleTime秒没有读请求时 会触发IDLE事件
		//服务器的检测需要配合客户端的检测方式
        acceptor.getSessionConfig().setIdleTime(IdleStatus.READER_IDLE, idleTime);
	}
	
	private KeepAliveFilter initKeepAlive(KeepAliveRequestTimeoutHandler heartBeatHandler) {
        //这里在创建 KeepAliveMessageFactory 心跳包创建工厂，该工厂意思用来检测客户连接是否发送心跳和响应心跳，
        //以及重写心跳消息和发送心跳消息。

        //服务器的检测需要配合客户端的检测方式
        KeepAliveMessageFactory heartBeatFactory = new KeepAliveMessageFactory() {

            //判断是否是心跳请求，这里将心跳请求限定为字符串HEARTBEATREQUEST，只有发送的消息为该字符串是，
            //才判定其为心跳请求。

            @Override
            public boolean isRequest(IoSession session, Object message) {

                // Only a message equal to the request string counts; Order objects and any other
                // value return false.
                if (message.equals(HEARTBEATREQUEST)) {
                    return true;
                }
                return false;
            }

            //判断是否为心跳响应包。同样地，这里将心跳响应包限定为字符串HEARTBEATRESPONSE，只有发送消息为该字符串
            //是，才判定其为心跳响应包。

            @Override
            public boolean isResponse(IoSession session, Object message) {

                if (message.equals(HEARTBEATRESPONSE)) {

                    return true;
                }
                return false;
            }

            /*
             * getRequest(IoSession session)与getResponse(IoSession session, Object request)
             * 这两个方法是用来向客户端发送心跳包。
             */
            //重写心跳请求消息

            @Override
            public Object getRequest(IoSession session) {

                return HEARTBEATREQUEST;

            }
            //重写心跳响应消息

            @Override
            public Object getResponse(IoSession session, Object request) {

                return HEARTBEATRESPONSE;

            }
        };
        /*
         * 上面创建了心跳包内容，该内容可以自己定制;这里创建心跳过滤器
         * KeepAliveFilter。构造函数中第二个参数IdleStatus用来表示该filter对哪种空闲状态监听，
         * 这里设置的为监听读写空闲。
         * 第三个参数 “KeepAliveRequestTimeoutHandler”
         * 是一个超时的接口。当心跳请求在超时时间内没有得到响应时，该接口方法 keepAliveRequestTimedOut(KeepAliveFilter
         * filter, IoSession session)会被调用。
         * setForwardEvent(true)表示将接收到的空闲事件继续向后传，若不设置，则接收到空闲事件后将不执行后面的过滤器了。
         * setRequestInterval设置发送心跳请求的间隔时间，setRequestTimeout设置等待心跳响应的超时时间。
         */
        KeepAliveFilter keepAliveFilter = new KeepAliveFilter(heartBeatFactory, IdleStatus.BOTH_IDLE, heartBeatHandler);
        //当session处于空闲状态时，继续传播空闲事件
        keepAliveFilter.setForwardEvent(true);
        // Both values are in seconds. Once a session is idle for 150 s a request is sent, and if
        // no response arrives within 300 s the timeout handler runs, which in ServerEngine closes
        // the session.
        keepAliveFilter.setRequestInterval(HEARTBEATInterval);
        keepAliveFilter.setRequestTimeout(HEARTBEATTIMEOUT);
        return keepAliveFilter;
    }
	
	/**
	 * Exposes the acceptor so the caller can bind it, unbind it and look up managed sessions by
	 * id.
	 */
	public IoAcceptor getAcceptor() {
		return acceptor;
	}
	
	/**
	 * Releases the acceptor's I/O resources; ServerEngine.stop calls this after unbinding.
	 */
	public void dispose() {
        acceptor.dispose();
    }
}
