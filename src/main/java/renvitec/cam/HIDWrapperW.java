/*
 * Exposes camera control implemented in a native library through JNI. A static block loads that
 * library, picking an OS-specific name, and each public method calls one native method and passes
 * its result back unchanged. Only Initialize, UnSelect and UnLoadHID check the load flag first;
 * the others call native code directly, which throws UnsatisfiedLinkError when the library is
 * missing.
 */
package renvitec.cam;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;

public class HIDWrapperW {

	private static boolean	m_IsLoaded = false;
	private static final String LIB_HIDWRAPPER = "HIDWrapperJ";
	private static final String LIB_HIDWRAPPER_MAC = "HIDWrapperOSXJ"; 
	
	static {
		
		String libName = LIB_HIDWRAPPER;
		
		if(RxTools.isMacOS()) {
		  libName = LIB_HIDWRAPPER_MAC;
		} 
		
		boolean	bRet = false;
		
		try {
            // If the classpath loader returns false or throws UnsatisfiedLinkError,
            // System.loadLibrary is tried with the OS-specific name; m_IsLoaded stays false if
            // both fail.
            bRet = ClassPathLibraryLoaderHID.loadNativeLibrary();
                    
            if ( bRet) {
				m_IsLoaded	= true;
				System.out.println("Library " +libName+ " loaded using temp dir.");
			}
        }
        catch ( UnsatisfiedLinkError  e) {
			e.printStackTrace(System.out);
			RxLogWriter.writeLogMsg( "Failed to load library " +libName, false);
			System.out.println( "Could not load libary " +libName);
		}
		
		if (!m_IsLoaded) {
			try {
			  //from libs folder or working folder
			  System.loadLibrary(libName);
			  m_IsLoaded = true;
			  System.out.println("Library " +libName+ " loaded using working folder.");
			}
			catch ( UnsatisfiedLinkError  ex) {
			  ex.printStackTrace(System.out);
			  RxLogWriter.writeLogMsg( "Failed to load library " +libName, false); 
			  System.out.println( "Could not load libary " +libName);
			}
		}
	}
	
	public HIDWrapperW() {
	}

	public static boolean isLoaded() {
		return m_IsLoaded;
	}
	
	/**
	 * Implemented in the loaded native library. This class keeps no device state of its own, so
	 * any such state lives on the native side.
	 */
	private native int init();
	private native int selectDevice();
	private native int openDevice();
	private native String getSerialNumber();
	private native int unselect();
	private native int unloadHID();
	private native int toggleLight();
	private native int toggleZoom();
	private native int getStatus();
	private native int setpoweroff();
	private native int freeze();
	private native int unfreeze();
	private native int save();
	
	public int Initialize() throws Throwable {
		
		if(!m_IsLoaded) {
			throw new Exception("HIDWrapperW library is not loaded!");
		}
				
		return init();
	}
	
	public int SelectDevice() {
		
		return selectDevice();
	}
	
	public int OpenDevice() {
		
		return openDevice();
	}
	
	public String GetSerialNumber() {
		
		return getSerialNumber();
	}
	
	public void LightToggle() {
		toggleLight();
	}
	
	public void ZoomToggle() {
		toggleZoom();
	}
	
	public int readStatus() {
		
		return getStatus();
	}
	
	public void UnSelect() throws Exception{
	  	
		if(!m_IsLoaded) {
			throw new Exception("UnSelect: HIDWrapper library is not loaded");
		}
		
		System.out.println("Unload HID device");
		unselect();
	}
	
	public void UnLoadHID() throws Exception{
	  	
		if(!m_IsLoaded) {
			throw new Exception("UnloaD: HIDWrapper library is not loaded");
		}
		
		System.out.println("Unload HID device");
		unloadHID();
	}
	
	public int SetSave() {
		
		return save();
	}
	
	public int SetFreeze() {
		
		return freeze();
	}
	
	public int SetUnFreeze() {
		
		return unfreeze();
	}
	
	public int SetPowerOff() {
		
		return setpoweroff();
	}
}
