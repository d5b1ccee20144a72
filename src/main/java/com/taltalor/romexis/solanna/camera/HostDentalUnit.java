package com.taltalor.romexis.solanna.camera;

/**
 * The dental unit that a camera is attached to.
 */
public interface HostDentalUnit {
}
