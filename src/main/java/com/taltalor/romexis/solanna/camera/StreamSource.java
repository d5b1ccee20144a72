package com.taltalor.romexis.solanna.camera;

import java.util.List;

/**
 * General interface for a streaming source.
 * 
 */
public interface StreamSource {
	/**
	 * Get the name of this camera.
	 * @return name of this camera.
	 */
	public String getName();
	
	/**
	 * A more descriptive string representation of this camera.
	 */
	public String toString();

	/**
	 * Get a list of all the streaming URLs (ip or fqdn plus path) for this camera.
	 * @return list of streaming URL:s (ip or fqdn plus path)
	 */
	public List<String> getStreamUrls();
	
	/**
	 * Get a list of all the snapshot URLs (ip or fqdn plus path) for this camera.
	 * @return list of snapshot URL:s (ip or fqdn plus path)
	 */
	public List<String> getSnapshotUrls();
	
	/**
	 * Get serial number for this device.
	 * @return serial number of this device
	 */
	public String getSerialNumber();
}
