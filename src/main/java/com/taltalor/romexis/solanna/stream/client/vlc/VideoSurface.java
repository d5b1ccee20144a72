package com.taltalor.romexis.solanna.stream.client.vlc;

import com.taltalor.romexis.solanna.stream.client.vlc.NativeTypes.libvlc_media_player_t;

import java.awt.Component;

/**
 * A heavyweight component that libvlc draws the video into.
 */
public abstract class VideoSurface
{
  private final Component m_component;

  protected VideoSurface(Component component)
  {
    m_component = component;
  }

  public Component component()
  {
    return m_component;
  }

  /** Hands the component's native window to the player; the component must be showing. */
  public abstract void attach(ILibVlc libvlc, libvlc_media_player_t media_player);
}
