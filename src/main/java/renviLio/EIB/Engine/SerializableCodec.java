/*
 * Encoding and decoding mirror each other: pass-through types stay as they are both ways, and
 * everything else goes to and from a byte array. Failures are handled differently in each
 * direction: encode reports a serialization failure as EncodeException, while decode logs any
 * failure and returns null.
 */
package renviLio.EIB.Engine;

import renviLio.EIB.Engine.Exception.EncodeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 此类实现了 IProtocolCodec 接口，提供 data 的编码方法。
 * String、String 数组、Authentication 和 Boolean 直接传递，其余对象序列化为 byte 数组。
 *
 */
public class SerializableCodec implements IProtocolCodec {

	private static final Logger LOGGER = LoggerFactory.getLogger(SerializableCodec.class);

	/**
	 * @see renviLio.EIB.Engine.IProtocolCodec#encode(java.lang.Object)
	 */
	@Override
	public Object encode(Object data) throws EncodeException {
		if (data == null) {
			return data;
		}
		if (data instanceof String || data instanceof String[] || data instanceof Authentication || data instanceof Boolean) {
			return data;
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		try {
			// Closing the object stream before toByteArray flushes its buffered bytes; without the
			// close the array could be incomplete.
			ObjectOutputStream obs = new ObjectOutputStream(out);
			obs.writeObject(data);
			obs.close();
		} catch (Exception e) {
			throw new EncodeException(e);
		}
		return out.toByteArray();
	}

	/**
	 * @see renviLio.EIB.Engine.IProtocolCodec#decode(java.lang.Object)
	 */
	@Override
	public Object decode(Object data) {
		if (data == null) {
			return data;
		}

		if (data instanceof String || data instanceof String[] || data instanceof Authentication || data instanceof Boolean) {
			return data;
		}

		Object result;
		try {
			// Any value that is not a pass-through type must be a byte array. Any other type fails
			// this cast, and the catch turns that into null, the same as for corrupt bytes.
			ByteArrayInputStream ios = new ByteArrayInputStream((byte[]) data);
			ObjectInputStream ois = new ObjectInputStream(ios);
			result = ois.readObject();
			ois.close();
		} catch (Exception e) {
			LOGGER.error("解码出错", e);
			result = null;
		}
		return result;
	}
}
