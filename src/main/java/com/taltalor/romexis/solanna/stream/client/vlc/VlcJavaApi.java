/*
 * A player contract in plain Java types; no native handle appears in its signatures.
 */
package com.taltalor.romexis.solanna.stream.client.vlc;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

/**
 * A video player: play, pause, stop, snapshot and record one stream.
 */
public interface VlcJavaApi
{
  String getVersion();

  boolean playMedia(String mrl, String[] mediaOptions);

  void enableLogo(String logoFile, boolean enable);

  void pause(boolean paused);

  void stop();

  /**
   * Takes the same MRL and options as playMedia; StreamingClient uses it for play, mode changes
   * and unfreezing, with options like ":network-caching=100".
   */
  boolean restart(String mrl, String[] mediaOptions);

  boolean isPlaying();

  void close();

  String getMediaStats();

  BufferedImage getSnapshot();

  Dimension getVideoDimensions();

  void startRecording(String filename);

  void stopRecording();
}
