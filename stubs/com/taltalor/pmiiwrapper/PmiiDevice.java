// Stand-in for the jaw tracker vendor's capture API (a device): the capturing devices.
package com.taltalor.pmiiwrapper;

public enum PmiiDevice {
	VISO
}
