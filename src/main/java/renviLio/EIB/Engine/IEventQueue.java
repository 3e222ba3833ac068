package renviLio.EIB.Engine;

/**
 * 事件队列接口, 所有的事件队列实体都必须实现这个接口方法。<br/>
 * 事件队列负责临时存储事件,并提供了 事件入队,获取下一个将要被处理的事件 方法。
 *
 */
public interface IEventQueue {

	/**
	 * 获取下一个将要被处理的事件。
	 * 
	 * @return 事件
	 */
	public Event next();

	/**
	 * 事件入队，队列中优先级排序。
	 * 
	 * @param event
	 *            事件
	 */
	public void enQueue(Event event);

	/**
	 * 出队。
	 * 
	 * @param event
	 *            事件
	 * @return 是否成功出队。
	 */
	public boolean remove(Event event);
}
