/*
 * Checked exception that wraps whatever caused an encoding failure.
 */
package renviLio.EIB.Engine.Exception;

public class EncodeException extends Exception {
    public EncodeException(Throwable cause) {
        super(cause);
    }
}
