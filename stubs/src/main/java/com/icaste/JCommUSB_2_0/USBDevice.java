/*
 * Stand-in for the USB library's device class (the library and the device are not on these
 * machines). One device is attached while the file named by the system property "icbox.usb"
 * exists. Its bootloader keeps a 64 KiB flash in memory (erased = 0xFF) and answers the vendor
 * requests that USBICbox sends: 0x82 erases from value to index, 0x81 programs the given bytes at
 * value, 0x83 written starts a 16-bit sum, 0x87 compares the given bytes with the flash and adds
 * the flash bytes to the sum, 0x83 read returns the sum (high byte first), 0x8F read returns the
 * status of the last request (1 = ok, 0 = failed).
 */
package com.icaste.JCommUSB_2_0;

import java.io.File;
import java.util.Arrays;

public class USBDevice {

    private static final String DEVICE_PATH = "\\\\?\\usb#vid_15a2&pid_0045#icbox-bootloader";

    // The flash belongs to the device, so it outlives each USBDevice opened on it.
    private static final byte[] flash = new byte[0x10000];
    private static int status = 0;
    private static int sum = 0;

    static {
        Arrays.fill(flash, (byte) 0xFF);
    }

    public USBDevice(String path) throws USBException {
        checkAttached();
        if (!DEVICE_PATH.equals(path)) {
            throw new USBException("no device at " + path);
        }
    }

    private static boolean attached() {
        String file = System.getProperty("icbox.usb");
        return file != null && new File(file).exists();
    }

    private static void checkAttached() throws USBException {
        if (!attached()) {
            throw new USBException("device not attached");
        }
    }

    public static int getNumAttachedDevices() {
        return attached() ? 1 : 0;
    }

    public static String getAttachedDevicePath(int index) throws USBException {
        if (index >= getNumAttachedDevices()) {
            throw new USBException("no device at index " + index);
        }
        return DEVICE_PATH;
    }

    public boolean deviceIsConnected() throws USBException {
        return attached();
    }

    public void setInterfaceCurrentSetting(int iface, int setting) throws USBException {
        checkAttached();
    }

    public int writeE0VendorControl(short type, short request, short value, short index,
            byte[] buffer, int offset, int length) throws USBException {
        checkAttached();
        int start = value & 0xFFFF;
        synchronized (flash) {
            switch (request & 0xFF) {
                case 0x82: // erase
                    Arrays.fill(flash, start, (index & 0xFFFF) + 1, (byte) 0xFF);
                    status = 1;
                    break;
                case 0x81: // program: flash bits can only go from 1 to 0
                    status = 1;
                    for (int i = 0; i < length; i++) {
                        flash[start + i] &= buffer[offset + i];
                        status &= flash[start + i] == buffer[offset + i] ? 1 : 0;
                    }
                    break;
                case 0x83: // start the sum
                    sum = 0;
                    status = 1;
                    break;
                case 0x87: // verify and add to the sum
                    status = 1;
                    for (int i = 0; i < length; i++) {
                        status &= flash[start + i] == buffer[offset + i] ? 1 : 0;
                        sum = (sum + (flash[start + i] & 0xFF)) & 0xFFFF;
                    }
                    break;
                default:
                    status = 0;
            }
        }
        return length;
    }

    public int readE0VendorControl(short type, short request, short value, short index,
            byte[] buffer, int offset, int length) throws USBException {
        checkAttached();
        synchronized (flash) {
            switch (request & 0xFF) {
                case 0x83:
                    buffer[offset] = (byte) (sum >> 8);
                    buffer[offset + 1] = (byte) sum;
                    return 2;
                case 0x8F:
                    buffer[offset] = (byte) status;
                    return 1;
                default:
                    throw new USBException("unknown request " + Integer.toHexString(request & 0xFF));
            }
        }
    }
}
