/*
 * Orders events by priority so the highest value is taken first, and blocks the taking thread
 * until an event is available.
 */
package renviLio.EIB.Engine;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * <b>事件队列</b><br>
 * 基于PriorityBlockingQueue的无界并发队列，按事件优先级排序，优先级高的先取出。<br>
 * 注意，PriorityBlockingQueue不保证相同优先级元素的顺序。
 */
public class EventQueue implements IEventQueue {
	private PriorityBlockingQueue<Event> eventQueue;

	public EventQueue(int size) {
		eventQueue = new PriorityBlockingQueue<Event>(
				size,
				new Comparator<Event>() {
					// 优先级高的排在前面
					public int compare(Event o1, Event o2) {
						// Subtracting reverses the natural order: for priorities 100 and 50 the
						// result is -50, so the priority-100 event comes out first.
						return o2.priority - o1.priority;
					}
				});
	}

	public Event next() {
		try {
			// take blocks the scheduler thread while the queue is empty.
			return eventQueue.take();
		} catch (InterruptedException e) {
			// 读操作被中断时抛出运行时异常
			throw new RuntimeException("事件队列的读操作被中断", e);
		}
	}


	public void enQueue(Event event) {
		try {
			// 事件的进入使用put,无界队列不会阻塞
			eventQueue.put(event);
		} catch (Exception e) {
			throw new RuntimeException("事件队列的写操作出现异常", e);
		}
	}

	/**
	 * Event does not override equals, so only the same instance is removed, and only if it is
	 * still waiting in the queue.
	 */
	public boolean remove(Event event) {
		return eventQueue.remove(event);
	}

	public int getLength() {
		return eventQueue.size();
	}
}
