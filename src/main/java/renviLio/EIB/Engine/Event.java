/*
 * Carries one unit of work through the event queue: a priority that orders it, a handler to run, a
 * free-form payload, and a completion flag the scheduler sets after running it.
 */
package renviLio.EIB.Engine;

/**
 * <b>EIB引擎事件</b>
 * 此类对象生成后,由用户或系统注入到EventQueue队列中;<br>
 * 事件调度器根据事件的优先级取出并执行.
 */
public class Event {
	/** 事件优先级 */
	public static final int PRIORITY_LOW = 0;
	public static final int PRIORITY_NORMAL = 50;
	public static final int PRIORITY_HIGH = 100;
	
	public static final int SYSTEM_WRITE_SUCCESS = 1000;
	public static final int SYSTEM_WRITE_FAILED = 1001;
	public static final int SYSTEM_AUTH_SUCCESS = 1002;	

	/**
	 * An event already marked complete is still taken from the queue but is skipped without
	 * running.
	 */
	public boolean isComplete; //判断是否已经被调用 默认false   :已经被调用true
	public int priority; //优先级默认为50
	/**
	 * A null target, as stop emits, tells the scheduler thread to exit.
	 */
	public IEventHandler target;//事件处理器，用来调用对应的handleEvent()来处理对应的消息
	public Object data; // 自定义数据

	public Event() {
		priority = PRIORITY_NORMAL;
		isComplete = false;
	}
	public Event(boolean isComplete, int priority, IEventHandler target, Object data)
	{
		this.isComplete = isComplete;
		this.priority = priority;
		this.target = target;
		this.data = data;
	}

}
