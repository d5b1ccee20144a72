/*
 * Chooses one multicast-capable, non-loopback network interface, either by an exact configured
 * name or by ranking the candidates. pickNetworkInterface gets the candidates from
 * listValidNetworkInterfaces and returns a name match if there is one. Otherwise it folds them in
 * pairs through pickBetterInterface, which ranks by address kind and finally by name. The other
 * static helpers format interface names and addresses as text. Every call queries the system's
 * interfaces again instead of caching them.
 */
package com.taltalor.romexis.solanna.tools;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Picks a suitable network interface from the available ones.
 */
public class NetworkInterfacePicker {
	
    private final static Logger logger = Logger.getLogger(NetworkInterfacePicker.class);
    
    private static final String IP_PREFIX_10_X = "10.";
    private static final String IP_PREFIX_192_X = "192.168.";
    
    /**
     * Name of the interface to prefer; null means candidates are always ranked automatically.
     */
    private final String m_manualIface;

    /**
     * Default constructor
     */
    public NetworkInterfacePicker() {
        m_manualIface = null;
    }
    
    /**
     * Can be passed a custom network interface name.
     * @param iface A custom network interface name.
     */
    public NetworkInterfacePicker(String iface) {
        m_manualIface = iface;
    }
    
    public String toString() {
    	NetworkInterface netint = pickInterface();    	
    	if (netint == null) {
    		return "null";
    	}
    	return String.format("%s %s", netint.toString(), getIpv4Address(netint));
    }

    /**
     * Picks the network interface to use.
     * @return A valid network interface.
     */
    public NetworkInterface pickInterface() {
        return pickNetworkInterface(m_manualIface);
    }
    
    /**
     * Picks a suitable network interface to listen on.
     * @param iface An identifier for a custom network interface.
     * @return A valid network interface.
     */
    protected NetworkInterface pickNetworkInterface(String iface) {
    	    	
    	List<NetworkInterface> ifaces = null;
    	
        try {

        	ifaces  = listValidNetworkInterfaces();

        	// A name that matches no candidate, including an excluded loopback interface, falls
        	// through to automatic ranking instead of failing.
        	if (iface != null) {
	        	for (NetworkInterface ifaceElement : ifaces) {
	        		if (ifaceElement.getName().equals(iface)) {
	        			return ifaceElement;
	        		}
	        	}
        	}
        	
        	// Wrapped as an Enumeration so pickBestInterface can be reused; an empty list yields
        	// null.
        	return pickBestInterface(Collections.enumeration(ifaces));
			
        } catch (SocketException e) {
            // Errors while listing interfaces are logged and returned as null, so callers must
            // handle a null interface.
            logger.warn("Error picking interface: " + e.toString());
            return null;
        }
    }

    /**
     * Picks the best interface from the available network interfaces.
     * @param netifs Available network interfaces to choose from.
     * @throws SocketException
     * @return The best network interface.
     */
    public static NetworkInterface pickBestInterface(Enumeration<NetworkInterface> netifs)
            throws SocketException {
        logger.debug("Interesting network interfaces:");
        // Running winner: the first qualifying interface replaces null, and each later one is
        // compared against the current winner.
        NetworkInterface result = null;
        while (netifs.hasMoreElements()) {
            NetworkInterface netint = netifs.nextElement();
            // Repeats the filter from listValidNetworkInterfaces because this public method
            // accepts any enumeration.
            if (netint.supportsMulticast() && !netint.isLoopback()) {
            	Enumeration<InetAddress> addrs = netint.getInetAddresses();
            	if (addrs.hasMoreElements())
            		logger.debug(netint.getName() + ": " + netint.getDisplayName());
            	while (addrs.hasMoreElements()) {
            		InetAddress addr = addrs.nextElement();
            		if (netint.getInetAddresses().hasMoreElements())
            			logger.debug("  --> " + addr.toString());
            	}
            	
                result = pickBetterInterface(result, netint);
            }
        }

        return result;
    }
    
    public static List<NetworkInterface> listValidNetworkInterfaces() throws SocketException {
    	
    	List<NetworkInterface> result = new ArrayList<NetworkInterface>();
    	
    	Enumeration<NetworkInterface> netifs = NetworkInterface.getNetworkInterfaces();
        while (netifs.hasMoreElements()) {
            NetworkInterface netint = netifs.nextElement();
            if (netint.supportsMulticast() && !netint.isLoopback()) {
                result.add(netint);
            }
        }
    	
        return result;
    }
    
    public static String listValidNetworkInterfaceNames() throws SocketException {
    	List<NetworkInterface> ifaces = listValidNetworkInterfaces();
    	String result = null;
    	for (NetworkInterface iface : ifaces) {
    		if (result != null)
    			result += ", " + iface.getName() + " (" + listIpAddresses(iface) + ")";
    		else
    			result = iface.getName() + " (" + listIpAddresses(iface) + ")";
    	}
    	return result;
    }
    
    /**
     * Joins host addresses with commas in enumeration order; returns null for a null interface or
     * one with no addresses.
     */
    public static String listIpAddresses(NetworkInterface iface) {
    	String result = null;
    	if (iface != null) {
    		Enumeration<InetAddress> addressList = iface.getInetAddresses();
    		if (addressList.hasMoreElements()) {
    			result = addressList.nextElement().getHostAddress();
    			while (addressList.hasMoreElements())
    				result += ", " + addressList.nextElement().getHostAddress();
    		}
    	}
    	return result;
    }

    /**
     * Returns the winning argument. Each rule decides only when exactly one side meets it;
     * otherwise the next rule applies. An interface with no addresses counts as link-local only
     * and loses the first rule. When both are link-local only, the second is returned, and equal
     * names also return the second.
     */
    private static NetworkInterface pickBetterInterface(NetworkInterface firstIface,
                                                        NetworkInterface secondIface) {
        if (firstIface == null) {
            return secondIface;
        } else if (secondIface == null) {
            return firstIface;
        } else {
            // - if an iface only has link-local addresses, pick the other one
            if (onlyLinkLocalAddress(firstIface)) {
                return secondIface;
            } else if (onlyLinkLocalAddress(secondIface)) {
                return firstIface;
            }

            // - then, prefer the iface that has a global (not site- or link-local) address
            if (notSiteLocalAddress(firstIface) && !notSiteLocalAddress(secondIface)) {
                return secondIface;
            } else if (notSiteLocalAddress(secondIface) && !notSiteLocalAddress(firstIface)) {
                return firstIface;
            }

            // - then, if one of the ifaces has 10.x.x.x, pick that one
            if (not10xAddress(firstIface) && !not10xAddress(secondIface)) {
                return secondIface;
            } else if (not10xAddress(secondIface) && !not10xAddress(firstIface)) {
                return firstIface;
            }

            // - then, if one of the ifaces has 192.168.x.x, pick that one
            if (not192xAddress(firstIface) && !not192xAddress(secondIface)) {
                return secondIface;
            } else if (not192xAddress(secondIface) && !not192xAddress(firstIface)) {
                return firstIface;
            }

            // - finally, pick the interface that is first alphabetically
            return (firstIface.getName().compareTo(secondIface.getName()) < 0 ? firstIface : secondIface);
        }
    }

    /**
     * True when every address is link-local, and also when the interface has no addresses.
     */
    private static boolean onlyLinkLocalAddress(NetworkInterface iface) {
        Enumeration<InetAddress> e = iface.getInetAddresses();
        boolean linkGlobalAddressFound = false;
        while (e.hasMoreElements()) {
            if (!e.nextElement().isLinkLocalAddress()) {
            	linkGlobalAddressFound = true;
                break;
            }
        }
        return !linkGlobalAddressFound;
    }

    /**
     * True when no address is global, that is, when all are site-local or link-local; also true
     * for an interface with no addresses.
     */
    private static boolean notSiteLocalAddress(NetworkInterface iface) {
        Enumeration<InetAddress> e = iface.getInetAddresses();
        boolean globalAddressFound = false;
        while (e.hasMoreElements()) {
        	InetAddress elem = e.nextElement();
            if (!elem.isSiteLocalAddress() && !elem.isLinkLocalAddress()) {
            	globalAddressFound = true;
                break;
            }
        }
        return !globalAddressFound;
    }

    /**
     * Matches on the textual host address, so only site-local addresses that begin with "10."
     * count.
     */
    private static boolean not10xAddress(NetworkInterface iface) {
        Enumeration<InetAddress> e = iface.getInetAddresses();
        boolean tenXAddressFound = false;
        while (e.hasMoreElements()) {
        	InetAddress elem = e.nextElement();
            if (elem.isSiteLocalAddress() && elem.getHostAddress().startsWith(IP_PREFIX_10_X)) {
            	tenXAddressFound = true;
                break;
            }
        }
        return !tenXAddressFound;
    }
    
    /**
     * Same test as not10xAddress, but with the 192.168. prefix; true when the interface has no
     * such address.
     */
    private static boolean not192xAddress(NetworkInterface iface) {
        Enumeration<InetAddress> e = iface.getInetAddresses();
        boolean tenXAddressFound = false;
        while (e.hasMoreElements()) {
        	InetAddress elem = e.nextElement();
            if (elem.isSiteLocalAddress() && elem.getHostAddress().startsWith(IP_PREFIX_192_X)) {
            	tenXAddressFound = true;
                break;
            }
        }
        return !tenXAddressFound;
    }
    
    public static String getIpv4Address(NetworkInterface netint) {
    	String result = "";
		Enumeration<InetAddress> addressList = netint.getInetAddresses();
		if (addressList.hasMoreElements()) {
			while (addressList.hasMoreElements()) {
				InetAddress addr = addressList.nextElement();
				if (addr instanceof Inet4Address) {
					result = String.format("(%s)", addr.getHostAddress());
					break;
				}
			}
		}
		return result;
    }
}
