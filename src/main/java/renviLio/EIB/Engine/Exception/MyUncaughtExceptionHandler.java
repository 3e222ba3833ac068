/*
 * Prints any uncaught exception to standard output and ignores which thread threw it.
 */
package renviLio.EIB.Engine.Exception;

public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		System.out.println("caught    " + e);
	}

}
