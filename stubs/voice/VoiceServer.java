/*
 * 语音服务器的替身(stand-in), 只供测试和试用: 真正的语音服务器是另一个程序, 这里无法得到.
 * 它用项目的renviLio.EIB.ServerEngine.Transceiver在127.0.0.1上监听命令行给出的端口, 只回答发给"0"的命令:
 * "auth"回答一个帐号, "upgrade"回答true(供Engine.listen使用), "fetch"回答该受理号下存储的数据,
 * 其余操作都当作语音命令: 把命令的数据存在一个新的受理号下, 回答String[]{受理号, 等待时间, 阶段}.
 */
package voice;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.keepalive.KeepAliveRequestTimeoutHandler;

import renviLio.EIB.Engine.Order;
import renviLio.EIB.ServerEngine.Transceiver;

public class VoiceServer {

	public static Transceiver start(int port) throws IOException {
		Map<String, Object> accepted = new ConcurrentHashMap<String, Object>(); //受理号 -> 语音命令的数据
		AtomicInteger lastAcceptNumber = new AtomicInteger();
		Transceiver transceiver = new Transceiver(60, new IoHandlerAdapter() {
			@Override
			public void messageReceived(IoSession session, Object message) {
				Order order = (Order) message;
				if (!"0".equals(order.to))
					return;
				Object data;
				switch (order.operation) {
				case "auth":
					data = String.valueOf(session.getId());
					break;
				case "upgrade":
					data = true;
					break;
				case "fetch":
					data = accepted.get(order.data);
					break;
				default: //语音命令, 替身立即完成: 等待时间为0
					String acceptNumber = String.valueOf(lastAcceptNumber.incrementAndGet());
					accepted.put(acceptNumber, order.data);
					data = new String[] { acceptNumber, "0", "done" };
				}
				session.write(new Order(null, "0", order.operation, data));
			}
		}, KeepAliveRequestTimeoutHandler.CLOSE);
		transceiver.getAcceptor().bind(new InetSocketAddress("127.0.0.1", port));
		return transceiver;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
	}
}
