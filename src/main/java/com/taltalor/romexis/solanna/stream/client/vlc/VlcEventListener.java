package com.taltalor.romexis.solanna.stream.client.vlc;

/**
 * Hears the media player's events, on VlcLibrary's event thread.
 */
public interface VlcEventListener
{
  void onVlcEvent(VlcEvent event);
}
