/*
 * Stand-in for the smart-card helper: the card reader is a device that this machine does not have,
 * so creating and unloading the helper does nothing.
 */
package pl.embit.scard;

public class SCardHelper {

    public void unload() {
    }
}
