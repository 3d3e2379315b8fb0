/*
 * Stand-in for the USB library's exception (the library is not served by any registry): thrown
 * when the simulated device is not attached.
 */
package com.icaste.JCommUSB_2_0;

public class USBException extends Exception {

    public USBException(String message) {
        super(message);
    }
}
