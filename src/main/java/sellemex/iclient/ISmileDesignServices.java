/*
 * Declares no methods, so implementing it needs no code at all.
 */
package sellemex.iclient;

public interface ISmileDesignServices {
}
