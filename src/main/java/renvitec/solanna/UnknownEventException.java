/*
 * Thrown by doHandleUnitEvent when an event type has no handling case.
 */
package renvitec.solanna;

public class UnknownEventException extends SolannaStarterException {
    public UnknownEventException(String message) {
        super(message);
    }
}
