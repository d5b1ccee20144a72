package com.taltalor.romexis.firmware;

/**
 * A firmware release that can be installed on a device.
 */
public class AvailableFirmware {
}
