/*
 * Connects one client to a remote server object found in an RMI registry through an SSL socket
 * factory. It asks that server for a session under the client name and connects the session's
 * database. Any failure while connecting closes what was opened and is rethrown as one Exception
 * whose message names the kind of failure. Later calls go either to the session (license owner
 * data, activation key, trial period) or to the server (license reload and info, session dropping,
 * bridge port allocation). Most wrappers catch failures and return 0, an empty string, null or
 * false; initTrialPeriod, reloadLicense and deletePmBridgePort let them propagate.
 */
package belsatec.client;

import java.io.IOException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.LinkedList;
import java.util.Set;

import javax.net.ssl.SSLHandshakeException;

import ralradex.tools.RxLogWriter;
import ralradex.types.PmBridgeDynPort;

import romexis_lib_proxy.iserver.IRomexisServer;
import romexis_lib_proxy.iserver.IRomexisSession;
import romexis_lib_proxy.rmissl.RMISSLClientSocketFactory;

import romexis_lib_resource.types.CLicenseInfo;
import romexis_lib_resource.types.LicenseUser;

/**
 * The RxConnection class represents a connection to a Romexis Server (RxServer) for one client instance.
 * It looks up the given Romexis Server and provides a method to access an IRomexisSession object.
 */
public class RxConnection
{
  /**
   * Remote server stub; it stays null if the lookup fails, and close() does not clear it.
   */
  private IRomexisServer m_Server;
  /**
   * Session held for this client; close() sets it to null only after closeConnection succeeds.
   */
  private IRomexisSession m_Session;
    
  public RxConnection( String host, String port, String clientName ) throws Exception
  {
    String errorMsg = null;
    Exception lastException = null;
    try
    {
   	RxLogWriter.writeLogMsg("Server: "+ host+ "  Port: "+ port);
  	// The port string is parsed here. A non-numeric value throws NumberFormatException, which only
  	// the Throwable handler catches, so the message is that exception's text and no cause is
  	// attached.
  	Registry registry = LocateRegistry.getRegistry(host, Integer.valueOf(port).intValue(), RMISSLClientSocketFactory.getInstance());
  	m_Server = (IRomexisServer) registry.lookup("RomexisServer");

  	m_Session = m_Server.getSession(clientName);

      // A null session raises no error: the constructor still completes and getSession() then
      // returns null.
      if(m_Session != null)
      {
        m_Session.connectDB();
      }
      else
      {
        System.out.println("RomexisSession::RomexisSession()  m_Session is null");
      }		  
    }
    catch(SSLHandshakeException ex)
    {
        // SSLHandshakeException and RemoteException are both IOException subclasses. Their
        // handlers must come before the IOException one, or the compiler rejects them as
        // unreachable.
        RxLogWriter.writeAllStackTraces();

        errorMsg = "SSLHandshakeException error\n" + ex.getMessage();
        lastException = ex;
    }    
    catch(RemoteException ex)
    {
        RxLogWriter.writeAllStackTraces();

        errorMsg = "Network error\n" + ex.getMessage();
        lastException = ex;
    }    
    catch(IOException ex)
    {
        RxLogWriter.writeAllStackTraces();

        errorMsg = "I/O Error or invalid configuration parameters\n" +ex.getMessage();
        lastException = ex;
    }    
    catch(NotBoundException ex)
    {
        RxLogWriter.writeAllStackTraces();

        errorMsg = "Server isn't registered\n" + ex.getMessage();
        lastException = ex;
    }
    catch(Throwable ex)
    {
        RxLogWriter.writeLogMsg(ex.toString());
        
        RxLogWriter.writeStackTrace(ex);
    
        RxLogWriter.writeAllStackTraces();

        // This branch leaves lastException null, so the rethrow carries only the message. The
        // message is never null, so every caught failure reaches a throw.
        errorMsg = (ex.getMessage() != null) ? ex.getMessage() : ex.toString();
    }        
    
    if (errorMsg != null)
    {
        // Closing first releases a session that was obtained before a later step, such as
        // connectDB(), failed.
        close();
        if (lastException != null)
        {
            // The cause passed on is the caught exception itself.
            throw new Exception(errorMsg, lastException );
        }   
        else
        {
            throw new Exception(errorMsg);
        }                
    }
  }

  public void close() 
  {
    if(m_Session != null) 
    {
      try
      {
        // If closeConnection throws, m_Session keeps its reference and a later close() tries
        // again; after a success, further calls do nothing.
        m_Session.closeConnection();
        m_Session = null;
      }
      catch(Exception ex) 
      {
        RxLogWriter.writeLogMsg("Failed to close connection\n"+ex);
      }
    }
  }
  
  public IRomexisSession getSession()
  {
    return m_Session;
  }
  
  /**
   * A failed call returns 0. Remote failures are also written to the log, while other exceptions
   * go only to standard error.
   */
  public int getLicenseNumber() 
  {
    int result = 0;
    try 
    {
        result = m_Session.getLicenseNumber();
    }
    catch (RemoteException ex) 
    {
        ex.printStackTrace();
        RxLogWriter.writeLogMsg("Network error\n" + ex.getMessage());
    }
    catch (Exception ex) 
    {
        ex.printStackTrace();
    }
    return result;
  }
  
    /**
     * Uses the same handling as getLicenseNumber but returns an empty string on failure;
     * getLicenseOwnerName and getActivationKey work the same way.
     */
    public String getLicenseOwnerEmail()
    {
        String result = "";
        try 
        {
            result = m_Session.getLicenseOwnerEmail();
        }
        catch (RemoteException ex) 
        {
            ex.printStackTrace();
            RxLogWriter.writeLogMsg("Network error\n" + ex.getMessage());
        }
        catch (Exception ex) 
        {
             ex.printStackTrace();
        }
        return result;
    }
    
    public String getLicenseOwnerName()
    {
        String result = "";
        try 
        {
            result = m_Session.getLicenseOwnerName();
        }
        catch (RemoteException ex) 
        {
            ex.printStackTrace();
            RxLogWriter.writeLogMsg("Network error\n" + ex.getMessage());
        }
        catch (Exception ex) 
        {
             ex.printStackTrace();
        }
        return result;
    }

    public String getActivationKey() 
    {
        String result = "";
        try 
        {
            result = m_Session.getActivationKey();
        }
        catch (RemoteException ex) 
        {
            ex.printStackTrace();
            RxLogWriter.writeLogMsg("Network error\n" + ex.getMessage());
        }
        catch (Exception ex) 
        {
             ex.printStackTrace();
        }
        return result;
    }

  /**
   * Unlike the license getters, failures here propagate to the caller.
   */
  public void initTrialPeriod() throws Exception
  {
    m_Session.initTrialPeriod();
  }
  
  public void reloadLicense() throws Exception
  {
    m_Server.reloadLicense();
  }
  
  
  /**
   * The server result is cast to CLicenseInfo; a failed call or a failed cast is caught and yields
   * null.
   */
  public CLicenseInfo getLicenseInformation() 
  {
    CLicenseInfo licenseInfo = null;
    try 
    {
      licenseInfo = (CLicenseInfo) m_Server.getLicenseInformation();
    }
    catch (Exception e)
    {
  		e.printStackTrace();
    }
    return licenseInfo;
  }
  

  
  /**
   * Returns false both when the server answers false and when the call fails.
   */
  public boolean dropSession(LicenseUser licUser)
  {
    boolean result = false;
    try 
    {
      result = m_Server.dropSession(licUser);
    }
    catch (Exception e)
    {
  		e.printStackTrace();
    }
    return result;
  }

  /**
   * Every exception is caught inside, so a failed lookup gives the caller 0 rather than the
   * declared Exception.
   */
  public int getFreePmBridgePort(int nBasePort, String hostName, int nMaxPort, Set<Integer> notThesePorts) throws Exception
  {
      int nPort = 0;
      try
      {
          nPort = m_Server.getFreePmBridgePort(nBasePort, hostName, nMaxPort, notThesePorts);
      }
      catch (Exception e)
      {
          e.printStackTrace();
      }
      return nPort;
  }

  public void deletePmBridgePort(int nPmBridgePort) throws Exception
  {
      m_Server.releasePmBridgePort(nPmBridgePort);
  }

  /**
   * The cast to a typed list is unchecked; a failed call returns null.
   */
  public LinkedList<PmBridgeDynPort> getPortMap() throws Exception
  {
      LinkedList<PmBridgeDynPort> nPortList = null;
      try
      {
          nPortList = (LinkedList<PmBridgeDynPort>)m_Server.getPortMap();
      }
      catch (Exception e)
      {
          e.printStackTrace();
      }
      return nPortList;
  }

  /**
   * Failures are printed and swallowed, so callers cannot tell whether the map was cleared.
   */
  public void clearPmBridgePortMap() throws Exception
  {
      try
      {
          m_Server.clearPmBridgePortMap();
      }
      catch (Exception e)
      {
          e.printStackTrace();
      }
  }
}
