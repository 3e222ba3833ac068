package renviLio.EIB.Engine;

import renviLio.EIB.Engine.Exception.EncodeException;

/**
 * <p>
 * 协议编码解码器提供了对请求和响应数据进行数据格式转换的抽象接口。
 * </p>
 * 发送之前调用encode, 将自定义的数据类型转换成底层可以接受的数据类型向外发送。
 * 
 */
public interface IProtocolCodec {

	/**
	 * 数据编码<br/>
	 * 
	 * @param data
	 *            原始数据
	 * @return 编码后的数据
	 * @throws EncodeException
	 *             编码遇到错误时抛出
	 */
	public Object encode(Object data) throws EncodeException;

	/**
	 * 解码
	 * 
	 * @param data
	 *            待解码的数据
	 * @return 原始数据
	 */
	public Object decode(Object data);

}
