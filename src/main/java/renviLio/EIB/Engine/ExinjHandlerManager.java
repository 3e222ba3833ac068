package renviLio.EIB.Engine;

import java.util.HashMap;
import java.util.Map;

/**
 * 管理 ExinjHandler 的类。ExinjHandlerManager 负责存储
 * 所有系统事件(存储于把所有系统事件类型作为主键的 Map 中)
 * 注册于 EventScheduler 中的 ExinjHandler 的引用。可通过
 * 特定方法获取相应的 ExinjHandler
 *
 */
public class ExinjHandlerManager {

	private EventScheduler eventScheduler;

	/**
	 * 存储系统事件。<br/>
	 * key 是系统事件的常量,<br/>
	 * value 是对托管系统事件的 {@link ExinjHandler} 的引用。
	 *
	 */
	private Map<Integer, ExinjHandler> storage = new HashMap<Integer, ExinjHandler>();

	public ExinjHandlerManager(EventScheduler eventScheduler) {
		this.eventScheduler = eventScheduler;
	}

	/**
	 * 注册一个系统事件并把托管事件的 {@link ExinjHandler} 存储到
	 * {@link #storage} 中,参数eventType 是被注册的系统事件类型
	 * 
	 * @param eventType
	 *            事件类型
	 * @param iEventHandler
	 *            事件处理器
	 */
	public void registerSystemEventHandler(int eventType, IEventHandler iEventHandler) {
		ExinjHandler exinjHandler = new ExinjHandler(eventScheduler, iEventHandler);
		storage.put(eventType, exinjHandler);
	}

	/**
	 * 为用户事件创建一个托管事件的 {@link ExinjHandler}，不做存储。
	 * 
	 * @param iEventHandler
	 *            事件处理器引用
	 * @return 托管事件的 ExinjHandler
	 */
	public ExinjHandler registerUserEventHandler(IEventHandler iEventHandler) {
		return new ExinjHandler(eventScheduler, iEventHandler);
	}

	/**
	 * 获得由 {@link #storage} 托管的系统事件处理器。 按事件类型获得。 <br/>
	 * 
	 * @param eventType
	 *            事件类型
	 * @return 事件处理器
	 */
	public ExinjHandler getSystemExinjHandler(int eventType) {
		return storage.get(eventType);
	}
}
