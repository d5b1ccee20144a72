/*
 * The Windows case of VideoSurface; the handle goes to libvlc as a pointer, unlike the integer
 * window id of the X11 case.
 */
package com.taltalor.romexis.solanna.stream.client.vlc;

import com.taltalor.romexis.solanna.stream.client.vlc.NativeTypes.libvlc_media_player_t;
import com.sun.jna.Native;

import java.awt.Component;

/**
 * Hands libvlc the component's window handle (HWND).
 */
public class WindowsVideoSurface extends VideoSurface
{
  public WindowsVideoSurface(Component component)
  {
    super(component);
  }

  @Override
  public void attach(ILibVlc libvlc, libvlc_media_player_t media_player)
  {
    // JNA reads the handle from the component's native peer, which exists only once the component
    // is displayed.
    libvlc.libvlc_media_player_set_hwnd(media_player, Native.getComponentPointer(component()));
  }
}
