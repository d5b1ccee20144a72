// Stands in for the DICOM toolkit's NetworkApplicationInformation: the known remote AEs, in a PixelMed map.
package com.lansazo.network;

public class NetworkApplicationInformation {
	private final ApplicationEntityMap m_ApplicationEntityMap = new ApplicationEntityMap();

	public ApplicationEntityMap getApplicationEntityMap() {
		return m_ApplicationEntityMap;
	}
}
