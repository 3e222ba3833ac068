package renviLio.EIB.Engine;

/**
 * ExinjHandler 是注册到 EventScheduler 中的事件处理器实例，
 * 它把事件处理委托给内部的 IEventHandler，并负责将事件发送到 EventScheduler 中。
 *
 */
public class ExinjHandler implements IEventHandler {

	private EventScheduler eventScheduler;

	private IEventHandler eventHandler;

	/**
	 * @param eventScheduler
	 * @param eventHandler
	 */
	public ExinjHandler(EventScheduler eventScheduler, IEventHandler eventHandler) {
		this.eventScheduler = eventScheduler;
		this.eventHandler = eventHandler;
	}

	/**
	 * @see renviLio.EIB.Engine.IEventHandler#handleEvent(renviLio.EIB.Engine.Event)
	 */
	@Override
	public final void handleEvent(Event event) {
		eventHandler.handleEvent(event);
	}

	/**
	 * 通过本方法可以爆发事件到 EventScheduler 事件调度器。<br/>
	 * 
	 * @param event
	 */
	public final void emitEvent(Event event) {
		// 事件的目标设为当前处理器，再交给调度器
		event.target = this;
		eventScheduler.emitEvent(event);
	}
}
