package renviLio.EIB.Engine;

/**
 * 事件处理器接口,用户的事件处理器可以是对象响应特定类型事件的函数等。
 * ExinjHandler 实现了 IEventHandler 接口。
 *
 */
public interface IEventHandler {
	/**
	 * 事件处理方法
	 * 
	 * @param e
	 *            事件
	 */
	public void handleEvent(Event e);
}
