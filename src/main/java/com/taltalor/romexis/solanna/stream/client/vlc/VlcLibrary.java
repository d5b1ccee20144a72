/*
 * Drives libvlc through JNA for one media player that renders into an AWT Canvas. The constructor
 * registers search paths. init loads the native library and creates the libvlc instance, the
 * platform video surface, the media player and its event subscription, so init must run before the
 * other methods. playMedia builds a media object from an MRL and options, attaches the surface and
 * starts playback; restart does the same after a stop and a short sleep. Native events arrive on
 * libvlc's thread in VlcCallback: a snapshot event releases the latch that getSnapshot waits on.
 * Every other event becomes a VlcEvent run for the listener on a single-thread executor. close
 * detaches the callback, shuts the executor down and releases player, media and instance.
 */
package com.taltalor.romexis.solanna.stream.client.vlc;

import com.taltalor.romexis.solanna.stream.SnapshotTaker;
import com.taltalor.romexis.solanna.stream.client.vlc.NativeStructs.media_player_scrambled_changed;
import com.taltalor.romexis.solanna.stream.client.vlc.NativeTypes.libvlc_callback_t;
import com.taltalor.romexis.solanna.stream.client.vlc.NativeTypes.libvlc_event_e;
import com.taltalor.romexis.solanna.stream.client.vlc.NativeTypes.libvlc_event_manager_t;
import com.taltalor.romexis.solanna.stream.client.vlc.NativeTypes.libvlc_event_t;
import com.taltalor.romexis.solanna.stream.client.vlc.NativeTypes.libvlc_instance_t;
import com.taltalor.romexis.solanna.stream.client.vlc.NativeTypes.libvlc_media_player_t;
import com.taltalor.romexis.solanna.stream.client.vlc.NativeTypes.libvlc_media_stats_t;
import com.taltalor.romexis.solanna.stream.client.vlc.NativeTypes.libvlc_media_t;
import com.taltalor.romexis.solanna.tools.StreamTools;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

public class VlcLibrary implements VlcJavaApi
{
  private static final Logger logger = Logger.getLogger(VlcLibrary.class);
  
  public static final String LIBVLC_WIN = "libvlc";
  public static final String LIBVLC_MAC = "vlc";
  public static final String LIBVLCCORE_MAC = "vlccore";
  
  public static final String OSNAME_WINDOWS = "win";
  
  /**
   * Logo option indices passed to libvlc's logo setters in enableLogo, each choosing which logo
   * setting a value applies to.
   */
  protected static final int LOGO_ENABLE = 0;
  protected static final int LOGO_FILE = 1;
  protected static final int LOGO_X = 2;
  protected static final int LOGO_Y = 3;
  protected static final int LOGO_DELAY = 4;
  protected static final int LOGO_REPEAT=5;
  protected static final int LOGO_OPACITY=6;
  protected static final int LOGO_POSITION=7;
    
  /**
   * Upper bound on the getSnapshot wait; once it passes, the file is read anyway.
   */
  protected static final int SNAPSHOT_WAIT_MAX_TIMEOUT_MS = 5000;
  
  protected ILibVlc m_libVlc                                    = null;
  protected libvlc_instance_t m_instance                        = null;
  protected libvlc_media_player_t m_media_player_instance       = null;
  protected libvlc_media_t m_media_instance                     = null;
  protected libvlc_event_manager_t m_media_player_event_manager = null;
  protected libvlc_callback_t m_callback   = null;
  private VideoSurface m_videoSurface                           = null;
  protected Canvas m_canvas                                     = null;
  
  protected VlcEventListener m_listener                         = null;
  
  /**
   * One worker thread runs listener events in the order libvlc raised them and keeps listener code
   * off libvlc's callback thread.
   */
  private final ExecutorService m_eventExecutor                 = Executors.newSingleThreadExecutor();
  
  /**
   * Volatile because getSnapshot writes it on the caller's thread while VlcCallback reads it on
   * libvlc's thread; non-null means a snapshot is in progress.
   */
  private volatile CountDownLatch m_snapshotLatch               = null;
  
  private libvlc_media_stats_t m_media_stats                    = null;
  
  private String m_mrl                                          = null;
  private String[] m_mediaOptions                               = null;
  /**
   * Remembers the last pause request so isPlaying reports true while paused; stop clears it.
   */
  private boolean m_paused                                      = false;
  
  private class VlcCallback implements libvlc_callback_t
  {
    @Override
    public void callback(libvlc_event_t event, Pointer userData)
    {
      // Snapshot events end here and never reach the listener; if no latch is set, as after a
      // timed-out wait, the event is simply dropped.
      if(event.type == libvlc_event_e.libvlc_MediaPlayerSnapshotTaken.value())
      {
        CountDownLatch latch = m_snapshotLatch;
        if(latch != null)
        {
          latch.countDown();
        }
      }
      else if(event.type == libvlc_event_e.libvlc_MediaPlayerScrambledChanged.value())
      {
        // For this event the JNA union member is chosen and read from native memory now, on the
        // callback thread, before the event is queued, so the VlcEvent sees the scrambled-changed
        // fields.
        event.u.setType(media_player_scrambled_changed.class);
        event.u.read();
        VlcEvent ev = new VlcEvent(m_listener, event, userData);
        m_eventExecutor.submit(ev);
      }
      else
      {
        VlcEvent ev = new VlcEvent(m_listener, event, userData);
        m_eventExecutor.submit(ev);
      }
    }
  }
  
  /**
   * 
   * @param searchPath Directories added to the native library search path. May be null.
   * @throws IllegalArgumentException
   */
  public VlcLibrary(String[] searchPath) throws IllegalArgumentException
  {
    if(searchPath != null)
    {
      // Add search paths for our library
      for(String path : searchPath)
      {
        // Paths are registered under the same OS-dependent name that init passes to Native.load,
        // so they must be added before init.
        NativeLibrary.addSearchPath(vlcLibraryName(), path);
      }
    }
  }
  
  public void setListener(VlcEventListener listener)
  {
    m_listener = listener;
  }
  
  public void init(String[] args) throws VlcException
  {
    // Off Windows, vlccore is loaded first through System.loadLibrary, which searches
    // java.library.path, not the JNA search paths added in the constructor.
    if(!isWindows())
    {
      // Load the core library first on non-Windows platforms
      System.loadLibrary(LIBVLCCORE_MAC);
    }
      
    m_libVlc = Native.load(vlcLibraryName(), ILibVlc.class);
    
    String nativeVersion = m_libVlc.libvlc_get_version();
    logger.debug("libvlc ver: "+nativeVersion);
  
    // args must be non-null, since its length is passed alongside it as the native argument count.
    m_instance = m_libVlc.libvlc_new(args.length, args);
    if(m_instance == null)
    {
      throw new VlcException("Could not create a libvlc instance");
    }
    m_videoSurface = createVideoSurface();
    if(m_videoSurface == null)
    {
      throw new VlcException("Could not create a video surface");
    }
  
    m_media_player_instance = m_libVlc.libvlc_media_player_new(m_instance);
    // The event manager belongs to the media player, so events can only be subscribed after the
    // player exists.
    m_media_player_event_manager = m_libVlc.libvlc_media_player_event_manager(m_media_player_instance);
    
    subscribeNativeEvents(m_media_player_event_manager);
    
  }
  
  private void subscribeNativeEvents(libvlc_event_manager_t event_manager)
  {
    logger.debug("subscribeNativeEvents()");
    // The callback is kept in a field so it stays reachable while libvlc may call it, and so the
    // same instance can be detached later.
    m_callback = new VlcCallback();
    for(libvlc_event_e event : libvlc_event_e.values())
    {
      // Subscribes each enum value whose number lies between MediaPlayerMediaChanged and
      // MediaPlayerChapterChanged, both ends included.
      if(event.value() >= libvlc_event_e.libvlc_MediaPlayerMediaChanged.value() && event.value() <= libvlc_event_e.libvlc_MediaPlayerChapterChanged.value())
      {
        m_libVlc.libvlc_event_attach(event_manager, event.value(), m_callback, null);
      }
    }
  }
  
  private void unsubscribeNativeEvents(libvlc_event_manager_t event_manager)
  {
    logger.debug("unsubscribeNativeEvents()");
    // With no callback attached this does nothing, so a second close, or a close before
    // subscription, makes no native calls.
    if(m_callback != null)
    {
      for(libvlc_event_e event : libvlc_event_e.values())
      {
        if(event.value() >= libvlc_event_e.libvlc_MediaPlayerMediaChanged.value() && event.value() <= libvlc_event_e.libvlc_MediaPlayerChapterChanged.value())
        {
          m_libVlc.libvlc_event_detach(event_manager, event.value(), m_callback, null);
        }
      }
      m_callback = null;
    }
  }
  
  public VideoSurface getVideoSurface()
  {
    return m_videoSurface;
  }
  
  protected static boolean isWindows()
  {
    // Any os.name containing "win", ignoring case, counts as Windows.
    String osName = System.getProperty("os.name").toLowerCase();
    if(osName.contains(OSNAME_WINDOWS))
    {
      return true;
    }
    return false;
  }
  
  protected String vlcLibraryName()
  {
    if(isWindows())
    {
      return LIBVLC_WIN;
    }
    else
    {
      return LIBVLC_MAC;
    }
  }
  
  @Override
  public String getVersion()
  {
    return m_libVlc.libvlc_get_version();
  }
  
  @Override
  public boolean playMedia(String mrl, String[] mediaOptions)
  {
    prepareMedia(mrl, mediaOptions);
    // false means no media object could be built; otherwise play runs and true is returned.
    if(m_media_instance == null)
    {
      return false;
    }
    play();
    return true;
  }
  
  @Override
  public void enableLogo(String logoFile, boolean enable)
  {
    // The logo sits at offset 16 by 16 with opacity 255; the file is set before the enable flag,
    // which is written last.
    m_libVlc.libvlc_video_set_logo_int(m_media_player_instance, LOGO_X, 16);
    m_libVlc.libvlc_video_set_logo_int(m_media_player_instance, LOGO_Y, 16);
    m_libVlc.libvlc_video_set_logo_int(m_media_player_instance, LOGO_OPACITY, 255);
    m_libVlc.libvlc_video_set_logo_string(m_media_player_instance, LOGO_FILE, logoFile);
    m_libVlc.libvlc_video_set_logo_int(m_media_player_instance, LOGO_ENABLE, (enable ? 1 : 0));
    
  }
  
  @Override
  public void pause(boolean paused)
  {
    if(paused)
    {
      m_paused = true;
      m_libVlc.libvlc_media_player_set_pause(m_media_player_instance, 1);
    }
    else
    {
      m_paused = false;
      m_libVlc.libvlc_media_player_set_pause(m_media_player_instance, 0);
    }
  }
  
  @Override
  public void stop()
  {
    // The pause flag is cleared before the null check, so isPlaying stops reporting a pause even
    // when no player exists.
    m_paused = false;
    
    if(m_media_player_instance == null)
    {
      return;
    }
    
    m_libVlc.libvlc_media_player_stop(m_media_player_instance);
  }
  
  @Override
  public boolean restart(String mrl, String[] mediaOptions)
  {
    stop();
    // Sleeps between stopping and building the new media.
    StreamTools.graceSleep();
    return playMedia(mrl, mediaOptions);
  }
  
  @Override
  public boolean isPlaying()
  {
    // A native result of 1 or a remembered pause both count as playing, so a paused stream reports
    // true.
    return (m_libVlc.libvlc_media_player_is_playing(m_media_player_instance) == 1) || m_paused;
  }
  
  @Override
  public void close()
  {
    // The callback is detached before the executor shuts down, so no native event submits to a
    // stopped executor; events already queued still run. The player is released before its media,
    // and the libvlc instance last.
    unsubscribeNativeEvents(m_media_player_event_manager);
    m_eventExecutor.shutdown();
    if(m_media_player_instance != null)
    {
      m_libVlc.libvlc_media_player_release(m_media_player_instance);
    }
    if(m_media_instance != null)
    {
      m_libVlc.libvlc_media_release(m_media_instance);
      m_media_instance = null;
    }
    if(m_instance != null)
    {
      m_libVlc.libvlc_release(m_instance);
    }
    
    m_media_player_instance = null;
    m_instance = null;
    
  }
  
  @Override
  public String getMediaStats()
  {
    // Reads into the structure made by the last initializeCurrentMedia, so media must have been
    // prepared first.
    m_libVlc.libvlc_media_get_stats(m_media_instance, m_media_stats);
    String result = "Input bitrate: "+m_media_stats.f_input_bitrate+", demux bitrate "+m_media_stats.f_demux_bitrate+", demux corrupted "+m_media_stats.i_demux_corrupted+""
        + ", lost pics "+m_media_stats.i_lost_pictures+", displayed pics "+m_media_stats.i_displayed_pictures+", read bytes "+m_media_stats.i_read_bytes+", demux read bytes "+m_media_stats.i_demux_read_bytes;
    return result;
  }
  
  @Override
  public BufferedImage getSnapshot()
  {
    BufferedImage result = null;
    File file = new File(SnapshotTaker.defaultFilename("vlc", "png"));
    
    // A caller arriving while another snapshot is pending gets null at once.
    if(m_snapshotLatch != null)
    {
      logger.debug("Already in progress of taking snapshot, ignoring");
      return null;
    }
    
    m_snapshotLatch = new CountDownLatch(1);
    // Output 0 with width and height 0 asks libvlc for a snapshot at the video's original size,
    // written to the temporary file.
    m_libVlc.libvlc_video_take_snapshot(m_media_player_instance, 0, file.getAbsolutePath(), 0, 0);
    try
    {
      // The await result is not checked: after a timeout the file is still read, and a missing or
      // unreadable file leaves result null through the IOException path.
      m_snapshotLatch.await(SNAPSHOT_WAIT_MAX_TIMEOUT_MS, TimeUnit.MILLISECONDS);
      logger.debug("Snapshot latch released");
      result = ImageIO.read(file);
      file.delete();
    }
    catch (InterruptedException | IOException e)
    {
      logger.debug("Error taking snapshot: "+e.toString());
      if(e instanceof InterruptedException)
      {
        Thread.currentThread().interrupt();
      }
    }
    finally
    {
      // Clearing the latch in finally opens the way for the next snapshot, whatever happened
      // above.
      m_snapshotLatch = null;
    }
    
    return result;
  }

  @Override
  public Dimension getVideoDimensions()
  {
    IntByReference size_x = new IntByReference();
    IntByReference size_y = new IntByReference();
    
    if(m_media_player_instance == null)
    {
      return null;
    }
    
    int result = m_libVlc.libvlc_video_get_size(m_media_player_instance, 0, size_x, size_y);
    // A non-zero return from libvlc_video_get_size gives null rather than a partial size.
    if(result == 0)
    {
      return new Dimension(size_x.getValue(), size_y.getValue());
    }

    return null;
  }
  
  @Override
  public void startRecording(String filename)
  {
    try
    {
      // JNA binds native functions on first call, so a libvlc without set_record raises
      // UnsatisfiedLinkError here; it is logged and recording simply does not start.
      m_libVlc.libvlc_media_player_set_record(m_media_player_instance, 1); 
    }
    catch(UnsatisfiedLinkError e)
    {
      logger.warn("Unable to find recording start function in libvlc--maybe stock library. Cannot start recording.");
    }
   
  }
  
  @Override
  public void stopRecording()
  {
    try
    {
      m_libVlc.libvlc_media_player_set_record(m_media_player_instance, 0); 
    }
    catch(UnsatisfiedLinkError e)
    {
      logger.warn("Unable to find recording start function in libvlc--maybe stock library. Cannot stop recording.");
    }
  }
  
  protected void play()
  {
    // The surface is reattached on every play, so libvlc has the current native handle before
    // rendering starts.
    attachVideoSurface();
    m_libVlc.libvlc_media_player_play(m_media_player_instance);
  }

  public void attachVideoSurface()
  {
    if(m_videoSurface != null)
    {
      // The native handle comes from the component's window, so the canvas must be displayable. The
      // exception propagates out of play and playMedia.
      if(!m_videoSurface.component().isDisplayable())
      {
        throw new IllegalStateException("Video surface not visible");
      }
      logger.debug("Reattach");
      m_videoSurface.attach(m_libVlc, m_media_player_instance);
    }
    else
    {
      logger.debug("Unable to attach video surface, it has not been inited");
    }
  }

  protected void prepareMedia(String mrl, String[] mediaOptions)
  {
    m_mediaOptions = mediaOptions;
    m_mrl = mrl;
    
    initializeCurrentMedia();
  }
  
  private void initializeCurrentMedia()
  {
    // The previous media is released first, so only one native media object is held at a time.
    if(m_media_instance != null)
    {
      m_libVlc.libvlc_media_release(m_media_instance);
      m_media_instance = null;
    }
    
    m_media_instance = createMediaInstance(m_mrl, m_mediaOptions);
    if(m_media_instance != null)
    {
      // Options are added before the media is given to the player; mediaOptions must be non-null
      // because its length is read.
      if(m_mediaOptions.length > 0)
      {
        for(String mediaOption : m_mediaOptions)
        {
          m_libVlc.libvlc_media_add_option(m_media_instance, mediaOption);
        }
      }
      m_libVlc.libvlc_media_player_set_media(m_media_player_instance, m_media_instance);
    }
    else
    {
      logger.error("Failed to create native media resource for "+m_mrl);
    }
    
    // A fresh stats structure is created even when media creation failed.
    m_media_stats = new libvlc_media_stats_t();
  }
  
  private libvlc_media_t createMediaInstance(String mrl, String[] mediaOptions)
  {
    libvlc_media_t result = null;
    // An MRL with a scheme is a location, anything else a local path
    if(mrl.contains("://"))
    {
      result = m_libVlc.libvlc_media_new_location(m_instance, mrl);
    }
    else
    {
      result = m_libVlc.libvlc_media_new_path(m_instance, mrl);
    }

    return result;
  }

  protected VideoSurface createVideoSurface()
  {
    VideoSurface result = null;
    Canvas canvas = new Canvas();
    // Each surface wraps a new grey Canvas; Windows is checked first, then an os.name containing
    // "mac", and any other system gets the X11 surface.
    canvas.setBackground(Color.LIGHT_GRAY);
    if(isWindows())
    {
      logger.debug("Create windows video surface");
      result = new WindowsVideoSurface(canvas);
    }
    else if(System.getProperty("os.name").toLowerCase().contains("mac"))
    {
      logger.debug("Create mac video surface");
      result = new MacVideoSurface(canvas);
    }
    else
    {
      logger.debug("Create X11 video surface");
      result = new XVideoSurface(canvas);
    }
    return result;
  }

}
