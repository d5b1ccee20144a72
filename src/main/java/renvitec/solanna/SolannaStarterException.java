/*
 * Checked base exception declared by SolannaStarter's event handlers, carrying a message.
 */
package renvitec.solanna;

public class SolannaStarterException extends Exception {
    public SolannaStarterException(String message) {
        super(message);
    }
}
