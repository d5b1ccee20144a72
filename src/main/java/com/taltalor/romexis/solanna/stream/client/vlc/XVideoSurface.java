package com.taltalor.romexis.solanna.stream.client.vlc;

import com.taltalor.romexis.solanna.stream.client.vlc.NativeTypes.libvlc_media_player_t;
import com.sun.jna.Native;

import java.awt.Component;

/**
 * Hands libvlc the component's X11 window id (Linux and other X11 systems).
 */
public class XVideoSurface extends VideoSurface
{
  public XVideoSurface(Component component)
  {
    super(component);
  }

  @Override
  public void attach(ILibVlc libvlc, libvlc_media_player_t media_player)
  {
    libvlc.libvlc_media_player_set_xwindow(media_player, (int)Native.getComponentID(component()));
  }
}
