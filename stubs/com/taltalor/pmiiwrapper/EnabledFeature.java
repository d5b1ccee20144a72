// Stand-in for the jaw tracker vendor's capture API (a device): the features a capture turns on.
package com.taltalor.pmiiwrapper;

public enum EnabledFeature {
	FEATURE_JAW_MOTION
}
