/*
 * Plain holder for a wait time and a phase text; the no-argument form uses -1 and an empty phase.
 */
package renviLio.EIB.Engine;

/**
 * 整个通道的状态。
 * 
 */
public class ServiceStatus {

	public int waitTime;

	public String phase;

	/**
	 * @param waitTime
	 * @param phase
	 */
	public ServiceStatus(int waitTime, String phase) {
		this.waitTime = waitTime;
		this.phase = phase;
	}

	public ServiceStatus() {
		this(-1, "");
	}
}
