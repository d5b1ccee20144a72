// Stands in for the DICOM toolkit's ReceivedObjectHandler (PixelMed's counterpart), told of each object a storage SCP receives.
package com.lansazo.network;

public abstract class ReceivedObjectHandler {
}
