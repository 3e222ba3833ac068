/*
 * Runs as a thread that takes events from its queue one at a time and calls each event's handler
 * on this same thread, so handlers run strictly one after another. An event with a null target
 * ends the loop and the thread. emitEvent and removeEvent work only on the queue, so events left
 * in it when the thread exits remain there for a new scheduler built on the same queue.
 */
package renviLio.EIB.Engine;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>事件调度器</b> <br>
 * 循环调用eventQueue.next()获得事件，在当前线程直接执行该事件的处理器；<br>
 * 如果Event对象已经被调用就不执行此Event对象关联的处理器 <br>
 * 事件的target为空时停止调度器。
 */
public class EventScheduler extends Thread {
	private final static Logger LOGGER = LoggerFactory.getLogger(EventScheduler.class);
	private EventQueue eventQueue;
	private ExecutorService pool;

	public EventScheduler(EventQueue eventQueue, ExecutorService pool) {
		this.eventQueue = eventQueue;
		this.pool = pool;
	}

	@Override
	public void run() {
		LOGGER.debug("启动事件调度器");
		LOGGER.info("启动事件调度器：");
		while (true) {

			// 从事件队列中获得事件
			Event event = eventQueue.next();		
			LOGGER.info("要调度的事件为："+event.data);
			// Events already marked complete are dropped without running their handler.
			if (event != null && !event.isComplete) {
				LOGGER.debug("开始一个事件的处理");
				LOGGER.info("EventScheduler开始一个事件的处理");
				if (event.target == null) { //target为空表示停止事件调度器
					LOGGER.debug("停止事件调度器");
					LOGGER.info("停止事件调度器：");
					return;
				}
				LOGGER.info("event的target是："+event.target.toString());
					
				// 当前线程执行事件的目标执行器, 处理器抛出的运行时异常不终止调度器
				try {
					event.target.handleEvent(event);
				} catch (RuntimeException e) {
					LOGGER.error("事件处理器出错", e);
				}
				// Set once the handler returns or fails, so if the same instance is queued again
				// it is skipped.
				event.isComplete = true; // 标识已经被调用
				LOGGER.debug("结束一个事件的处理");
				LOGGER.info("EventScheduler结束一个事件的处理");
			}
		

		}
		
	}

	/**
	 * 将事件注入到队列中
	 * 
	 * @param event
	 */
	public void emitEvent(Event event) {
		eventQueue.enQueue(event);
	}

	/**
	 * 如果事件未被调度，则可以使用此方法可以取消事件，如果正在执行则无效
	 * 
	 * @param event
	 * @return 删除成功：true，否则返回false
	 */
	public boolean removeEvent(Event event) {
		return eventQueue.remove(event);
	}

	public EventQueue getEventQueue() {
		return eventQueue;
	}
}
