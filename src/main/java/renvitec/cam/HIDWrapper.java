/*
 * Drives a USB HID camera through the hidapi Java binding. A static block loads the native
 * library, Initialize gets the HID manager, and OpenDevice opens the device by vendor and product
 * id. The command methods then write two-byte reports and read status back. Each command follows
 * the same pattern: write, sleep a fixed delay, then readResponse, which stores the first byte of
 * the last report read in m_nStatus. LightToggle and ZoomToggle flip one bit of that stored status
 * and write it back, so they depend on an earlier read. UnSelect powers off, closes the device and
 * releases the manager, and main runs this whole sequence on a worker thread.
 */
package renvitec.cam;

import com.codeminders.hidapi.HIDDevice;
import com.codeminders.hidapi.HIDManager;

import java.io.IOException;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;

public class HIDWrapper  {

	private static final String LIB_JAVAHIDAPI_WIN = "hidapi-jni-64";
	private static final String LIB_JAVAHIDAPI_MAC = "hidapi-jni-64"; 

	/**
	 * Set only by the static block. Initialize, PrintAlive, powerOff and UnSelect check it before
	 * touching the device.
	 */
	private static boolean	m_IsLoaded = false;
	
	/**
	 * Passed together to openById, both in OpenDevice and in the reopen step of PrintAlive.
	 */
	static final int VENDOR_ID = 0x4da;
	static final int PRODUCT_ID = 0x91a;
	
	/**
	 * Static, so it is shared by all instances, while m_dev and m_mgr belong to each instance.
	 * PrintAlive and the toggle methods reopen the device only when this flag is false.
	 */
	private static boolean	m_IsOpen = false;
	
  /*Delay in milliseconds between a write to the device and reading its response.*/
  private static final long READ_UPDATE_DELAY_MS = 200; //0.2sec
  /**
   * Used instead of READ_UPDATE_DELAY_MS only by PrintAlive and only on macOS; readResponse, the
   * toggles, powerOff and UnSelect always use the 200 ms delay.
   */
  private static final long READ_MAC_UPDATE_DELAY_MS = 600; //0.6sec
  
	
    /**
     * m_mgr comes from Initialize and m_dev from OpenDevice. PrintAlive can set both to null,
     * after which Initialize must run again before OpenDevice can succeed.
     */
    HIDManager m_mgr = null;
    HIDDevice  m_dev = null;
    private boolean m_bIsMac = false;
    /**
     * Last status byte seen by readResponse. LightToggle and ZoomToggle build their command from
     * it, so it stays 0 until a read succeeds.
     */
    byte m_nStatus = 0;
    
    protected long peer;
	
	/**
	 * Flags that main's loop polls to know when the worker thread has finished.
	 */
	static boolean  bRunning = false;
	static boolean bStarted = false;
	
	
	static {
		// The name is not passed to the classpath loader; it is used only for the
		// System.loadLibrary fallback and the messages.
		String libNameAPI = LIB_JAVAHIDAPI_WIN;
		
		if(RxTools.isMacOS()) {
			libNameAPI = LIB_JAVAHIDAPI_MAC;
		}
		
		try {
			 
             System.out.println( "Loading loadNativeHIDLibrary ");
             
			 // A false return or an UnsatisfiedLinkError both fall through to System.loadLibrary.
			 // So m_IsLoaded ends true if either way works and false if both fail, and no
			 // exception escapes class initialization.
			 boolean bRet = com.codeminders.hidapi.ClassPathLibraryLoader.loadNativeHIDLibrary();
                    
            if ( bRet) {
				m_IsLoaded	= true;
			}
            else {
            	RxLogWriter.writeLogMsg( "Failed to load library " +libNameAPI+ " using classloader from temp dir", false); 
                 System.out.println( "Could not load libary " +libNameAPI+ " using classloader from temp dir");
                 
                 try {
                 	//from libs folder or working folder
                 	 System.loadLibrary(libNameAPI); 
                 	 m_IsLoaded	= true;
                 }
                 catch ( UnsatisfiedLinkError ex) {
                 	ex.printStackTrace(System.out);
			        RxLogWriter.writeLogMsg( "Failed to load library " +libNameAPI, false);
			        System.out.println( "Could not load libary " +libNameAPI);
                 }
            }
        }
        catch ( UnsatisfiedLinkError  e) {
             e.printStackTrace();
             
             RxLogWriter.writeLogMsg( "Failed to load library " +libNameAPI+ " using classloader from temp dir", false); 
             System.out.println( "Could not load libary " +libNameAPI+ " using classloader from temp dir");
			 try {
                 //from libs folder or working folder
                 System.loadLibrary(libNameAPI);
                 m_IsLoaded	= true;
             }
             catch ( UnsatisfiedLinkError ex) {
             	ex.printStackTrace(System.out);
			    RxLogWriter.writeLogMsg( "Failed to load library " +libNameAPI, false);
			    System.out.println( "Could not load libary " +libNameAPI);
             }
        }
    }
	
	public HIDWrapper() {
		
		String osName = System.getProperty("os.name").toLowerCase();
		if(RxTools.isMacOS()) {
			m_bIsMac = true;
		}
	}
	
	/**
	 * Check if library was loaded
	 * 
	 * @return
	 */
	public static boolean isLoaded() {
		return m_IsLoaded;
	}
	
	/**
	 * Gets the HID manager instance.
	 * @return
	 * @throws Throwable
	 */
	public int Initialize() throws Throwable {
		
		if(!m_IsLoaded) {
			throw new Exception( "HIDWrapper library is not loaded");
		}
		
		// Returns 1 whenever it gets this far; failures surface only as exceptions. It must run
		// before OpenDevice, which returns 0 while m_mgr is null.
		m_mgr = HIDManager.getInstance();
		
	    int nRet = 1;
		
		return nRet;
	}
	
	
	
	/**
	 * Tries up to 10 times to open the HID device by vendor and product id.
	 * @return
	 */
	public int OpenDevice() {
		
		if ( m_mgr != null) {
			System.out.println("HIDWrapper.OpenDevice()" );
			
			// Any device already held is closed first, so the reopen replaces the old handle.
			if ( m_dev != null) {
				try { m_dev.close(); } catch ( Exception cex) {}
				m_dev = null;
			}
			// The do-while with pre-decrement runs exactly 10 attempts back to back with no pause.
			// A null result and an IOException both count as a failed attempt.
			int tryCount = 10;
			
			do {
				try { 
					System.out.println("Trying to open HID device" );
					m_dev = m_mgr.openById(VENDOR_ID, PRODUCT_ID, null);
					if ( m_dev != null) {
						m_IsOpen = true;
						System.out.println("HID device is open ok. Manufacturer:"+m_dev.getManufacturerString( ) + 
						  ", Product:" + m_dev.getProductString() + ", SN:" + m_dev.getSerialNumberString() );
						
						return 1;
					}
				}
				catch ( IOException iex) {
					System.out.println("m_mgr.openById failed: " +iex);
					m_IsOpen = false;
				}
			}
			while ( --tryCount > 0);
		}
		
		// Reached when m_mgr is null or when all 10 attempts failed.
		m_IsOpen = false;
		return 0;
	}
	
	/**
	 * 
	 * @return
	 * @throws Exception
	 */
	public String PrintAlive() throws Exception{
		
		// Also returns an empty ID when the device cannot be opened, since m_dev then stays null.
		if(!m_IsLoaded) {
			return "";
		}
		
		String ID = "";
		long nDelay = READ_UPDATE_DELAY_MS;
		
		if ( m_bIsMac) {
			nDelay  = READ_MAC_UPDATE_DELAY_MS;
		}
		
		System.out.println("PrintAlive()" );
		if (!m_IsOpen) {
				OpenDevice();
				try  {Thread.sleep(nDelay); }catch(Exception e){}
		}
		
		if( m_dev != null){
				
			try { 	
				// Non-blocking mode makes read return at once with 0 bytes when nothing is queued,
				// which is what ends the loop in readResponse.
				m_dev.disableBlocking();
			}
			catch( IOException xx) {
				System.out.println("Could not disable blocking");
			}
				
			// The leading 0 is the report number that hidapi expects as the first byte of every
			// write; the second byte is the command.
			byte[] bytes = {0, 1};
			try { 	
				m_dev.write(bytes); 
			}
			catch ( Exception ex) {
				System.out.println("HID write error. Try again");
				// After a failed first write, the device is closed, reopened once after the delay,
				// and the write retried. If the reopen or the retry fails, the exception is
				// rethrown; after a failed retry m_mgr is cleared too, so Initialize is needed
				// again.
				try  {Thread.sleep(nDelay); }catch(Exception e){}
					
				try { 
					m_dev.close();
					m_dev = m_mgr.openById(VENDOR_ID, PRODUCT_ID, null);
					m_IsOpen = true;
				}
				catch( IOException iex) {
					System.out.println("Closing/opening HID device failed");
					m_dev.close();
					m_dev = null;
					m_IsOpen = false;
					throw ex;
				}
				if ( m_dev == null) {
					m_IsOpen = false;
					throw ex;
				}
					
				try { m_dev.write(bytes); }
				catch(Exception ex2) {
					m_dev.close();
					System.out.println("Device closed.");
					m_dev = null;
					m_mgr = null;
					throw ex2;
				}
			}
			
			try  {Thread.sleep(nDelay); }catch(Exception e){}
				
			try { readResponse(); }
			catch( IOException ex) {
				System.out.println("Could not read respose");
			}
			
			
			//Extended mode
			System.out.println("Extended mode" );
			// Unlike the first write, these writes are not retried, so an IOException here
			// propagates to the caller.
			m_dev.write( new byte[]{0, 3});
			try  {Thread.sleep(nDelay); }catch(Exception e){}
			
			try { readResponse(); }
			catch( IOException ex) {
				System.out.println("Could not read respose");
			}
			
			//Light ON
			System.out.println("Light" );
			m_dev.write( new byte[]{0, 19});
			try  {Thread.sleep(nDelay); }catch(Exception e){}
			
			try { readResponse(); }
			catch( IOException ex) {
				System.out.println("Could not read respose");
			}
			
			// The serial number string is what PrintAlive returns as the camera ID.
			ID = m_dev.getSerialNumberString();
			System.out.println("Camera ID: " + ID);
		}
		
		return ID;
	}
	
	public void readResponse() throws IOException{
		
		// Each read takes at most 11 bytes, and reading continues until a read returns 0 or nTimes
		// passes 10. With data always pending, nTimes reaches 11 on the eleventh pass, so at most
		// 12 reads occur and the twelfth read's data is dropped.
		byte[] buf = new byte[11];
		int n = m_dev.read(buf);
		
		int  nTimes = 0;
		if ( n > 0) {
			while ( n > 0) {
				System.out.print( "readResponse: nTimes: " + nTimes + " '");
				for ( int i = 0; i < n; ++i)
				{
					System.out.print(buf[i]);
				}
				System.out.println("' Status: " + buf[0]);
				  // Only the first byte is kept, and each later report overwrites it, so the
				  // status comes from the last report printed.
				  m_nStatus = buf[0];
				  
				  try{Thread.sleep( READ_UPDATE_DELAY_MS);}catch( Exception ex){}
				n = m_dev.read(buf);
				
				nTimes++;
				if ( nTimes > 10) {
					n = 0;
				}
			}
		}
		else {
			// m_nStatus keeps its previous value when nothing was read.
			System.out.println("No status from camera");
		}
	}
	
	public void LightToggle() {
		
		// Opens the device on demand but does not read first, so the toggle is based on whatever
		// m_nStatus holds from the last read.
		if ( !m_IsOpen) {
			OpenDevice();
		}
		
		if ( m_dev == null) {
			System.out.println("HID device not open");
			return;
		}
		
		// Bit 0x10 decides the direction. For example, status 0x15 gives nSet 1 and writes 0x05,
		// while status 0x05 gives nSet 0 and writes 0x15. Turning off masks with 0x0f, which also
		// clears bits 0x20 to 0x80.
		int nSet	= ((m_nStatus & 0x10) >> 4);
		byte bStatus = m_nStatus;
		
		if (  nSet > 0) {
			System.out.println("Light on. Set OFF");
			//turn off
			bStatus =(byte) ((m_nStatus & 0x0f));
		}
		else {
			System.out.println("Light Off.Set On");
			//turn on
			bStatus = (byte) (m_nStatus | 0x10);
		}
		
		// A failed write is only logged; the read still runs, so m_nStatus reflects whatever the
		// device reports.
		try {
			m_dev.write( new byte[]{0, bStatus});
		}
		catch( Exception ex) {
			System.out.println("Could not write Light  ON/OFF");
    	}
	
		try{Thread.sleep( READ_UPDATE_DELAY_MS);}catch( Exception ex){}
		
		try { readResponse(); }
		catch( IOException ex) {
			System.out.println("Could not read respose");
		}
	}
	
	public void ZoomToggle() {
		
		if ( !m_IsOpen) {
			OpenDevice();
		}
		
		if ( m_dev == null) {
			System.out.println("HID device not open");
			return;
		}
		
		// Bit 0x04 decides the direction, and only that bit changes: status 0x06 writes 0x02 via
		// mask 0xfb, and status 0x02 writes 0x06.
		int nSet	= ((m_nStatus & 0x04) >> 2);
		byte bStatus = m_nStatus;
		
		if (  nSet > 0) {
			System.out.println("Zoom on. Set OFF");
			//turn off
			
			bStatus =(byte) ((m_nStatus & 0xfb));
		}
		else {
			//turn on
			System.out.println("Zoom Off.Set On");
			bStatus = (byte) (m_nStatus | 0x04);
		}
		
		try {
			m_dev.write( new byte[]{0, bStatus});
		}
		catch( Exception ex) {
			System.out.println("Could not write Zoom  ON/OFF");
    	}
		
		try{Thread.sleep( READ_UPDATE_DELAY_MS);}catch( Exception ex){}
		
		try { readResponse(); }
		catch( IOException ex) {
			System.out.println("Could not read respose");
		}
	}
	
	/**
	 * Writes nothing first and returns the last status byte sign-extended to int, so a byte 0x90
	 * comes back as -112. The value is left unchanged if the read fails.
	 */
	public int readStatus() {
	  	
		try { readResponse(); }
		catch( Exception ex) {
			System.out.println("Could not read status from respose");
		}
		
		return (int)m_nStatus;
	}
	
	/**
	 * 
	 * @throws Exception
	 */
	public void powerOff() throws Exception{
		
		if(!m_IsLoaded) {
			throw new Exception( "HIDWrapper library is not loaded");
		}
		
		System.out.println("power OFF  HID camera" );
		
		// When m_IsOpen is false nothing is written, even if m_dev is still held.
		if( !m_IsOpen) {
			System.out.println("not open, no need to power OFF HID camera" );
			return;
		}
		
		if( m_dev != null){
			
			// Write and sleep errors propagate here, unlike in UnSelect. Only m_IsOpen is cleared
			// and the handle stays open, so the next command goes through OpenDevice, which closes
			// it first.
			m_dev.write( new byte[]{0, 0});
			
			Thread.sleep( READ_UPDATE_DELAY_MS);
			
			m_IsOpen = false;
		}
	}
	
	public void UnSelect() throws Exception{
	  	
		if(!m_IsLoaded) {
			System.out.println( "HIDWrapper library is not loaded");
			throw new Exception( "HIDWrapper library is not loaded");
		}
		
		System.out.println("Unload HID device" );
		
		
		// Sends the same {0, 0} report as powerOff, then closes the device before releasing the
		// manager. Write and read failures are only logged, so the close is still attempted.
		if( m_dev != null){
			
			System.out.println("Setting power off" );
			try {
				m_dev.write( new byte[]{0, 0});
			}
			catch ( Exception ex) {
				System.out.println("Exception: Could not write power off");
			}
			try  {Thread.sleep( READ_UPDATE_DELAY_MS); }catch(Exception e){}
			try { readResponse(); }
			catch( IOException ex) {
				System.out.println("Could not read respose");
			}
			try  {Thread.sleep( READ_UPDATE_DELAY_MS); }catch(Exception e){}
			
			// If close or release throws, m_dev and m_mgr keep their values, but m_IsOpen is still
			// cleared below.
			try {
				m_dev.close();
				m_mgr.release();
				
				m_dev = null;
				m_mgr = null;
			}
			catch( Exception ex) {
				System.out.println("Exception: Could not close device/release HID manager");
			}
			
			try  {Thread.sleep( READ_UPDATE_DELAY_MS); }catch(Exception e){}
		}
		else {
			System.out.println("Device was already closed & unloaded");
		}
		
		m_IsOpen = false;
	}
	
	
	/**
	 * The worker powers the camera up through PrintAlive, leaves it for 8 seconds, then calls
	 * UnSelect. Main polls every 2 seconds until the worker clears both flags, then waits 5 more
	 * seconds before returning.
	 */
	public static void main( String args[]) {
		
		HIDWrapper twwr = new HIDWrapper();
		
		Thread workerThread = new Thread( new Runnable() {
		
				@Override
        		public void run() {   
        			            	   			 
        		    	try {
        		    	  twwr.Initialize();
        		    	}
        		    	catch( Throwable x) {
        		    	  System.out.println("Could not open HID manager");
        		    	}
        		    	
        		    	bRunning = true;
        		    	
        		    	try { 
        		    	  int nRet = twwr.OpenDevice();
        		    	  if (nRet == 1)  {
        		    	  	System.out.println("HID manager opened");
        		    	  }
        		    	  else {
        		    	  	System.out.println("Could not open HID manager");
        		    	  }
        		    	}
        		    	catch( Exception iex) {
        		    		System.out.println("Exception: Could not open HID manager");
        		    	}
        		    				    	
        		    	// A failed PrintAlive triggers an UnSelect, but the worker still sleeps
        		    	// and calls UnSelect again afterwards.
        		    	try{
        		    		twwr.PrintAlive();
        		    	}
        		    	catch( Exception ex) {
        		    		System.out.println("Could not set POWER on. HID camera not connected?");
        		    		try {
        		    			twwr.UnSelect();
        		    		}
        		    		catch ( Exception exx) {
        		    			exx.printStackTrace();
        		    			System.out.println("Unselect Exception: Program ended");
        		    			bRunning = false;
        		    		}
        		    		System.out.println("PrintAlive Exception: Program ended");
        		    		bRunning = false;
        		    	}
        		    	
        		    	
        		    	try {Thread.sleep( 8000);}catch( Exception ex){}
        		    	
        		    		                	   		    
              			try {
            				 twwr.UnSelect();
            			}
            			catch ( Exception e) {
            				e.printStackTrace();
            				System.out.println("Unselect exception: Program ended");
            				bRunning = false;
            				
            				// Exits the JVM when the final UnSelect throws, so main's wait loop
            				// does not end on its own in that case.
            				System.exit( 0);
        		    	}
        		    	
					bRunning = false;
					bStarted = false;
				}
			} );
		
		
		workerThread.start();
		// Cleared by the worker as its last step; the loop also checks bRunning, which the worker
		// sets only after Initialize.
		bStarted = true;
		
		
		while( bRunning || bStarted) {
			try{
				System.out.println("Sleeps 2 seconds");
				Thread.sleep( 2000);
			}catch(Exception e){}	    	
		}
		
		System.out.println("Thread ended. Wait for wrapper reads and prints all status messages and infos");
		
		try {
			System.out.println("Sleeps 5 seconds");
			Thread.sleep( 5000);
		}catch(Exception e){}	    	
		
		
		System.out.println("Program ended");
		
	}
}
