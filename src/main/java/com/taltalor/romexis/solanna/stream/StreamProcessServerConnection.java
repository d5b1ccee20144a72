/*
 * Connects a stream process to a Listener. Outgoing request methods queue numbered commands with
 * string payloads through the inherited enqueue. handleInboundCommand sorts incoming numbers into
 * two kinds: replies to the active request, and commands or status updates from the stream. A
 * reply counts only when it matches the active request type; the active type is then cleared and
 * the queue advanced, so requests go out one at a time. Every other inbound command is decoded
 * from its payload, passed to the listener if one is set, and acknowledged even when decoding
 * fails.
 */
package com.taltalor.romexis.solanna.stream;

import com.taltalor.romexis.jsontcp.IBearer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class StreamProcessServerConnection extends StreamProcessConnection
{
  private static final Logger logger = Logger.getLogger(StreamProcessServerConnection.class);
  
  /**
   * Callbacks run on the thread that calls handleInboundCommand, setConnectedBearer or
   * closeConnection; an exception a listener throws from an inbound command is caught there and
   * printed, and the acknowledgement still goes out.
   */
  public interface Listener
  {
    public void onStreamConnected();
    
    public void onStreamDisconnected();
    
    // Commands from stream
    public void onSnapshotTaken(List<String> imagePayload);
    public void onVideoClipTaken(String filename, String patientId);
    public void onAskPhoto();
    
    // Status updates
    public void onStatusFreeze(boolean freezeOn);
    public void onStatusRecording(int recordingSecondsLeft);
    /**
     * 
     * @param whichDisplay Display whose data is being streamed; 1 when the stream does not say.
     */
    public void onStatusSwitchDisplay(int whichDisplay); 
    public void onStatusVideoStream(int videoStreamStatus);
  }
  
  /**
   * May stay null; every notification checks it, so without a listener inbound commands are still
   * acknowledged but their data is dropped.
   */
  protected Listener m_listener            = null;
  
  public StreamProcessServerConnection(Listener listener)
  {
    setListener(listener);
  }
  
  public StreamProcessServerConnection()
  {
    this(null);
  }
  

  
  public void setListener(Listener listener)
  {
    m_listener = listener;
  }
  
  @Override
  public void setConnectedBearer(IBearer b)
  {
    // The superclass takes the bearer first, so the listener is told of the connection only once
    // the bearer is stored.
    super.setConnectedBearer(b);
    if(m_listener != null)
    {
      m_listener.onStreamConnected();
    }
  }
  
  public void requestStart(String unitName) throws IOException
  {
    // Requests are queued, not sent directly; a matching reply in handleInboundCommand is what
    // lets processQueue move on to the next queued request.
    enqueue(SOLANNA_START_REQUEST, Arrays.asList(unitName));
  }
  
  public void requestClose() throws IOException
  {
    enqueue(SOLANNA_CLOSE_REQUEST);
  }
  
  public void requestFreezeOn() throws IOException
  {
    enqueue(SOLANNA_FREEZE_ON_REQUEST);
  }
  
  public void requestFreezeOff() throws IOException
  {
    enqueue(SOLANNA_FREEZE_OFF_REQUEST);
  }
  
  public void requestPhoto() throws IOException
  {
    enqueue(SOLANNA_PHOTO_REQUEST);
  }
  
  public void requestStartRecording() throws IOException
  {
    enqueue(SOLANNA_START_RECORDING_REQUEST);
  }
  
  public void requestStopRecording() throws IOException
  {
    enqueue(SOLANNA_STOP_RECORDING_REQUEST);
  }
  
  public void requestPatientChanged(String patientName) throws IOException
  {
    // A null name goes out as an empty payload rather than as a list holding null.
    if(patientName != null)
    {
      enqueue(SOLANNA_PATIENT_CHANGED_REQUEST, Arrays.asList(patientName));
    }
    else
    {
      enqueue(SOLANNA_PATIENT_CHANGED_REQUEST, Collections.<String>emptyList());
    }
  }
  
  public void requestGenericCommand(String command) throws IOException
  {
    enqueue(SOLANNA_GENERIC_COMMAND_REQUEST, Arrays.asList(command));
    
  }
  
  public void requestMode(String modeValue) throws IOException
  {
    enqueue(SOLANNA_MODE_REQUEST, Arrays.asList(modeValue));
  }
  
  public void requestNextMode(String modeId) throws IOException
  {
    enqueue(SOLANNA_NEXTMODE_REQUEST, Arrays.asList(modeId));
  }
  
  @Override
  public void handleInboundCommand(int command, List<String> payload)
  {
    // Only numbers strictly above SOLANNA_RESPONSE_BASE are treated as replies; a value equal to
    // the base falls through to the command switch.
    if(command > SOLANNA_RESPONSE_BASE)
    {
      // Reply to last command, numbered as the request plus 700
      if(m_activeRequestType == SOLANNA_NO_REQUEST)
      {
        logger.warn("Response received without a request, ignoring");
        return;
      }
      // A reply for some other request leaves the active request in place, so the queue stays held
      // until the matching reply arrives.
      if(m_activeRequestType + SOLANNA_RESPONSE_BASE != command)
      {
        logger.warn("Active command was "+m_activeRequestType+" but received response "+command+", ignoring");
        return;
      }
        
      // The active type is cleared before processQueue runs, so the answered request no longer
      // counts as outstanding when the next one is considered.
      m_activeRequestType = SOLANNA_NO_REQUEST;
      processQueue();
    }
    else
    {
      try
      {
        switch(command)
        {
          case SOLANNA_PHOTO_TAKEN:
          {
            if(m_listener != null)
            {
              m_listener.onSnapshotTaken(payload);
            }
            break;
          }
          case SOLANNA_VIDEO_CLIP_TAKEN:
          {
            // An empty payload gives a null filename; the patient id is read only when exactly two
            // entries arrive, so one or three entries both give null.
            String filename       = payload.isEmpty() ? null : payload.get(0);
            String patientId      = (payload.size() == 2) ? payload.get(1) : null;
            
            if(m_listener != null)
            {
              m_listener.onVideoClipTaken(filename, patientId);
            }
            break;
          }
          case SOLANNA_ASK_PHOTO_REQUEST:
          {
            if(m_listener != null)
            {
              m_listener.onAskPhoto();
            }
            break;
          }
          
          case SOLANNA_STATUS_FREEZE_REQUEST:
          {
            // Boolean.parseBoolean never throws: only "true" in any letter case gives true, and
            // any other text gives false.
            boolean freezeOn      = payload.isEmpty() ? false : Boolean.parseBoolean(payload.get(0));
            
            if(m_listener != null)
            {
              m_listener.onStatusFreeze(freezeOn);
            }
            break;
          }
          case SOLANNA_STATUS_RECORDING_REQUEST:
          {
            // Integer.parseInt throws NumberFormatException on non-numeric text; the catch below
            // prints it, the listener is not called, and the finally block still acknowledges the
            // command.
            int recordSecsLeft      = payload.isEmpty() ? 0 : Integer.parseInt(payload.get(0));
            
            if(m_listener != null)
            {
              m_listener.onStatusRecording(recordSecsLeft);
            }
            break;
          }
          case SOLANNA_STATUS_SWITCH_DISPLAY_REQUEST:
          {
            int whichDisplay      = payload.isEmpty() ? 1 : Integer.parseInt(payload.get(0));
            if(m_listener != null)
            {
              m_listener.onStatusSwitchDisplay(whichDisplay);
            }
            break;
          }
          case SOLANNA_STATUS_VIDEO_STREAM_REQUEST:
          {
            int videoStreamStatus     = payload.isEmpty() ? 0 : Integer.parseInt(payload.get(0));
            if(m_listener != null)
            {
              m_listener.onStatusVideoStream(videoStreamStatus);
            }
            break;
          }
          
          // Unknown numbers are only logged, and the finally block acknowledges them as well.
          default:
            logger.debug("Unknown inbound stream command "+command);
            
        }
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
      finally
      {
        // Every inbound command is acknowledged
        try
        {
          // The acknowledgement follows the same numbering as replies, the inbound command plus
          // SOLANNA_RESPONSE_BASE; a failed send is printed and not retried.
          sendResponse(command+SOLANNA_RESPONSE_BASE);
        }
        catch(IOException e)
        {
          e.printStackTrace();
        }
      }
    }
  }

  @Override
  public void closeConnection() throws IOException
  {
    if(m_listener != null)
    {
      m_listener.onStreamDisconnected();
    }
  }

}
