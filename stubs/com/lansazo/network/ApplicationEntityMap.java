// Stands in for the DICOM toolkit's ApplicationEntityMap; PixelMed's does the work.
package com.lansazo.network;

public class ApplicationEntityMap extends com.pixelmed.network.ApplicationEntityMap {
}
