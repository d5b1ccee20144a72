/*
 * Declares the libvlc C functions as a JNA library interface: JNA binds each method to the native
 * function of the same name, so a renamed method no longer resolves. The handle types from
 * NativeTypes chain the calls: libvlc_new gives an instance, the instance makes media and players,
 * and a player gives the event manager that callbacks attach to. Each handle is freed by its
 * matching release call.
 */
package com.taltalor.romexis.solanna.stream.client.vlc;

import com.taltalor.romexis.solanna.stream.client.vlc.NativeTypes.libvlc_callback_t;
import com.taltalor.romexis.solanna.stream.client.vlc.NativeTypes.libvlc_event_manager_t;
import com.taltalor.romexis.solanna.stream.client.vlc.NativeTypes.libvlc_instance_t;
import com.taltalor.romexis.solanna.stream.client.vlc.NativeTypes.libvlc_media_player_t;
import com.taltalor.romexis.solanna.stream.client.vlc.NativeTypes.libvlc_media_stats_t;
import com.taltalor.romexis.solanna.stream.client.vlc.NativeTypes.libvlc_media_t;
import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

/**
 * The libvlc functions the stream process calls, bound by JNA.
 */
public interface ILibVlc extends Library
{
  String libvlc_get_version();

  /**
   * argc must equal the number of argv entries, since libvlc reads exactly that many.
   */
  libvlc_instance_t libvlc_new(int argc, String[] argv);

  void libvlc_release(libvlc_instance_t instance);

  libvlc_media_t libvlc_media_new_location(libvlc_instance_t instance, String mrl);

  libvlc_media_t libvlc_media_new_path(libvlc_instance_t instance, String path);

  void libvlc_media_add_option(libvlc_media_t media, String options);

  int libvlc_media_get_stats(libvlc_media_t media, libvlc_media_stats_t stats);

  void libvlc_media_release(libvlc_media_t media);

  libvlc_media_player_t libvlc_media_player_new(libvlc_instance_t instance);

  void libvlc_media_player_release(libvlc_media_player_t mediaPlayer);

  libvlc_event_manager_t libvlc_media_player_event_manager(libvlc_media_player_t mediaPlayer);

  /**
   * The callback object must stay reachable from Java while it is attached; once JNA's wrapper is
   * collected, the native side would call into freed code.
   */
  int libvlc_event_attach(libvlc_event_manager_t eventManager, int eventType, libvlc_callback_t callback, Pointer userData);

  /**
   * Detaching matches on event type, callback and user data, so pass the same objects that were
   * given to attach.
   */
  void libvlc_event_detach(libvlc_event_manager_t eventManager, int eventType, libvlc_callback_t callback, Pointer userData);

  void libvlc_media_player_set_media(libvlc_media_player_t mediaPlayer, libvlc_media_t media);

  int libvlc_media_player_play(libvlc_media_player_t mediaPlayer);

  void libvlc_media_player_set_pause(libvlc_media_player_t mediaPlayer, int doPause);

  void libvlc_media_player_stop(libvlc_media_player_t mediaPlayer);

  int libvlc_media_player_is_playing(libvlc_media_player_t mediaPlayer);

  /** Not in stock libvlc 3. */
  int libvlc_media_player_set_record(libvlc_media_player_t mediaPlayer, int record);

  void libvlc_media_player_set_nsobject(libvlc_media_player_t mediaPlayer, long drawable);

  void libvlc_media_player_set_hwnd(libvlc_media_player_t mediaPlayer, Pointer drawable);

  /**
   * The X window id is a 32-bit value here, so XVideoSurface narrows JNA's long id to int.
   */
  void libvlc_media_player_set_xwindow(libvlc_media_player_t mediaPlayer, int drawable);

  int libvlc_video_take_snapshot(libvlc_media_player_t mediaPlayer, int num, String filePath, int width, int height);

  int libvlc_video_get_size(libvlc_media_player_t mediaPlayer, int num, IntByReference px, IntByReference py);

  void libvlc_video_set_logo_int(libvlc_media_player_t mediaPlayer, int option, int value);

  void libvlc_video_set_logo_string(libvlc_media_player_t mediaPlayer, int option, String value);
}
