package com.taltalor.romexis.solanna.camera;

import com.taltalor.romexis.firmware.AvailableFirmware;

import java.util.Date;
import java.util.List;

/**
 * General interface for retrieving information about camera or getting basic control from it.
 * 
 */
public interface Camera extends StreamSource {
	public Date lastSeen();
	public String getFirmwareVersion();
	
	/**
	 * Get host dental unit for this camera.
	 * @return host dental unit
	 */
	public HostDentalUnit getHostDentalUnit();
	
	/**
	 * Redeclaring equals here only documents it. Implementations inherit Object.equals, so they
	 * are not forced to override it.
	 */
	public boolean equals(Object other);
	
	/**
	 * Get credentials for this camera.
	 * @return credentials (or null if not known)
	 */
	public Credentials getCredentials();
	/**
	 * Get if authentication is enabled for this camera.
	 * @return true if authentication is enabled for this camera.
	 */
	public boolean isAuthenticationEnabled();

	/**
	 * Get firmware for this camera.
	 * @return firmware for this camera (or null if not relevant).
	 */
	public AvailableFirmware getAvailableFirmware();

	/**
	 * Perform an arbitrary command
	 * @param command Command to perform
	 * @param params Parameters to the command
	 * @return true if command was successful
	 */
	public boolean performGenericCommand(String command, List<String> params);

}
