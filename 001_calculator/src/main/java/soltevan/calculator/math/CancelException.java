/*
 * Unchecked exception thrown by BigMath.checkThread to abandon a calculation whose thread was
 * interrupted.
 */
package soltevan.calculator.math;

@SuppressWarnings("serial")
public class CancelException extends RuntimeException {
}
