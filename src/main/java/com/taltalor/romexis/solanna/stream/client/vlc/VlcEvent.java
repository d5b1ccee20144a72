package com.taltalor.romexis.solanna.stream.client.vlc;

import com.taltalor.romexis.solanna.stream.client.vlc.NativeTypes.libvlc_event_e;
import com.taltalor.romexis.solanna.stream.client.vlc.NativeTypes.libvlc_event_t;
import com.sun.jna.Pointer;

/**
 * A native player event, copied out of native memory so it can be delivered later.
 */
public class VlcEvent implements Runnable
{
  private final VlcEventListener m_listener;
  private final int m_type;
  private final int m_scrambled;

  public VlcEvent(VlcEventListener listener, libvlc_event_t event, Pointer userData)
  {
    m_listener = listener;
    m_type = event.type;
    // the union is read only for the scrambled event, see VlcLibrary
    m_scrambled = (m_type == libvlc_event_e.libvlc_MediaPlayerScrambledChanged.value()) ? event.u.media_player_scrambled_changed.new_scrambled : 0;
  }

  public int type()
  {
    return m_type;
  }

  public boolean isType(libvlc_event_e type)
  {
    return m_type == type.value();
  }

  public int scrambled()
  {
    return m_scrambled;
  }

  @Override
  public void run()
  {
    if(m_listener != null)
    {
      m_listener.onVlcEvent(this);
    }
  }
}
