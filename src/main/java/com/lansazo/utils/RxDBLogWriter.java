/*
 * Records a DICOM-related message in the database through whichever proxy the caller passes, then
 * echoes it to the text log through RxLogWriter. Each entry is stamped with the current date and
 * time, the severity, the activity id and the study instance UID. The activity overload reduces
 * its argument to an id and delegates to the int overload. Both overloads are static synchronized
 * on the same class lock, so concurrent writers run one at a time.
 */
package com.lansazo.utils;

import java.rmi.RemoteException;

import ralradex.tools.RxDateTime;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import valroro.iserver.IDicomProxy;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomActivity;
import sellemex.types.CLogEntry;
import sellemex.typesg.DicomLogEntry;

import romexis_lib_proxy.iserver.IRomexisProxy;

public class RxDBLogWriter 
{
	 public static synchronized void writeLogMsg(IRomexisProxy anyProxy, String msg, int severity, CDicomActivity activity, String studyInstanceUID)
     {   
		// A null activity is recorded with activity id 0.
		int activityId = (activity != null) ? activity.getRawActivity().getActivityID() : 0;	    	
		writeLogMsg(anyProxy, msg, severity, activityId, studyInstanceUID);
     }
	
    public static synchronized void writeLogMsg(IRomexisProxy anyProxy, String msg, int severity, int activityId, String studyInstanceUID)
       {   
        DicomLogEntry raw_log = new DicomLogEntry();
        RxDateTime dt = RxTimeTools.getRxDateTime();
        raw_log.setDateTime(dt.m_Date);            
        raw_log.setTimeTime(dt.m_Time);
        raw_log.setMsg(msg);
        raw_log.setSeverity(severity);
        raw_log.setActivityID(activityId);
        raw_log.setStudyUID(studyInstanceUID);
        CLogEntry log = new CLogEntry(raw_log);
        
        // With a null proxy nothing is written anywhere, not even to the text log.
        if(anyProxy != null)
        {
           try
           {
        	   // The proxy is dispatched by runtime type, and the entry goes only to the first
        	   // interface that matches.
        	   if (anyProxy instanceof IDicomProxy) 
        	   {
                  ((IDicomProxy) anyProxy).insertCDicomLog(log);
        	   }
        	   else if (anyProxy instanceof IImagingProxy) 
        	   {
                  ((IImagingProxy) anyProxy).insertCDicomLog(log); 
        	   }
        	   else
        	   {
                   RxLogWriter.writeLogMsg("Inserting log to database failed: Unsupported proxy type: " + anyProxy.getClass().getName());
        	   }           
              // Runs after a successful insert and also after the unsupported-type message,
              // logging the severity, a colon and the message text.
              RxLogWriter.writeLogMsg(log.getRawDicomLog().getSeverity() + ": " +log.getRawDicomLog().getMsg());
           }   
           catch(RemoteException ex)
           {
              // A failed insert is only reported to the text log and never reaches the caller, and
              // the echo line above is skipped.
              RxLogWriter.writeLogMsg("Inserting log to database failed.");
           }   
           catch (Exception e) 
           {
              RxLogWriter.writeLogMsg("Inserting log to database failed.");
           }
        }
     }
}
