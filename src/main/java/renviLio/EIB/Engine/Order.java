/*
 * Carries one message between Engine and ServerEngine as a record of four public fields, set
 * directly or through the all-field constructor. The tests build outgoing orders with from left
 * null, and they read replies whose from holds the answering account.
 */
package renviLio.EIB.Engine;

import java.io.Serializable;

/**
 * <b>命令</b><br>
 * Engine与ServerEngine之间传输的消息, 经ObjectSerializationCodecFactory序列化;<br>
 * to为"0"表示发给服务器, 没有from的为待发送的命令, 没有to的为收到的命令.
 */
public class Order implements Serializable {
	private static final long serialVersionUID = 1L;
	/** ObjectSerializationCodecFactory只接受的类: 命令, 认证信息, 以及经SerializableCodec编码后的data */
	public static final String[] SERIALIZED_CLASSES = { Order.class.getName(), Authentication.class.getName(),
			"java.lang.String", "java.lang.Boolean", "[Ljava.lang.String;", "[B" };
	public String to;        //接收方帐号
	public String from;      //发送方帐号
	public String operation; //操作
	public Object data;      //数据

	/**
	 * Callers pass an empty Order to calls such as Engine.get or fetch, and the reply fills it in.
	 */
	public Order() {
	}

	public Order(String to, String from, String operation, Object data) {
		this.to = to;
		this.from = from;
		this.operation = operation;
		this.data = data;
	}
}
