/*
 * Mirrors libvlc 3's C types for JNA: opaque handles become distinct PointerType subclasses so
 * ILibVlc's calls cannot mix them up, and structures list their fields in C order so JNA computes
 * the same layout. A native event arrives through libvlc_callback_t as a libvlc_event_t, whose
 * type field is compared with the libvlc_event_e numbers.
 */
package com.taltalor.romexis.solanna.stream.client.vlc;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;
import com.sun.jna.Structure;

/**
 * The libvlc 3 handle, callback, event and statistics types as JNA sees them.
 */
public class NativeTypes
{
  /**
   * Only the native address is held; libvlc owns the memory behind it.
   */
  public static class libvlc_instance_t extends PointerType {}

  public static class libvlc_media_player_t extends PointerType {}

  public static class libvlc_media_t extends PointerType {}

  public static class libvlc_event_manager_t extends PointerType {}

  public interface libvlc_callback_t extends Callback
  {
    /**
     * The event memory belongs to libvlc, so its fields are copied out before the callback
     * returns, as VlcEvent's constructor does.
     */
    void callback(libvlc_event_t event, Pointer userData);
  }

  /** Event type numbers of libvlc_events.h (media player range). */
  public enum libvlc_event_e
  {
    /**
     * These numbers must equal the native ones: VlcEvent.isType(libvlc_MediaPlayerVout) compares
     * the event's type field with 0x112.
     */
    libvlc_MediaPlayerMediaChanged(0x100),
    libvlc_MediaPlayerNothingSpecial(0x101),
    libvlc_MediaPlayerOpening(0x102),
    libvlc_MediaPlayerBuffering(0x103),
    libvlc_MediaPlayerPlaying(0x104),
    libvlc_MediaPlayerPaused(0x105),
    libvlc_MediaPlayerStopped(0x106),
    libvlc_MediaPlayerForward(0x107),
    libvlc_MediaPlayerBackward(0x108),
    libvlc_MediaPlayerEndReached(0x109),
    libvlc_MediaPlayerEncounteredError(0x10a),
    libvlc_MediaPlayerTimeChanged(0x10b),
    libvlc_MediaPlayerPositionChanged(0x10c),
    libvlc_MediaPlayerSeekableChanged(0x10d),
    libvlc_MediaPlayerPausableChanged(0x10e),
    libvlc_MediaPlayerTitleChanged(0x10f),
    libvlc_MediaPlayerSnapshotTaken(0x110),
    libvlc_MediaPlayerLengthChanged(0x111),
    libvlc_MediaPlayerVout(0x112),
    libvlc_MediaPlayerScrambledChanged(0x113),
    libvlc_MediaPlayerESAdded(0x114),
    libvlc_MediaPlayerESDeleted(0x115),
    libvlc_MediaPlayerESSelected(0x116),
    libvlc_MediaPlayerCorked(0x117),
    libvlc_MediaPlayerUncorked(0x118),
    libvlc_MediaPlayerMuted(0x119),
    libvlc_MediaPlayerUnmuted(0x11a),
    libvlc_MediaPlayerAudioVolume(0x11b),
    libvlc_MediaPlayerAudioDevice(0x11c),
    libvlc_MediaPlayerChapterChanged(0x11d);

    private final int m_value;

    libvlc_event_e(int value)
    {
      m_value = value;
    }

    public int value()
    {
      return m_value;
    }
  }

  /**
   * The order matches C's int type, void* p_obj and union u; JNA adds the same alignment padding,
   * for example four bytes after type on 64-bit.
   */
  @Structure.FieldOrder({"type", "p_obj", "u"})
  public static class libvlc_event_t extends Structure
  {
    public int type;
    public Pointer p_obj;
    public NativeStructs.event_type_specific u;

    public libvlc_event_t() {}

    // read() copies the native struct into the Java fields at once, so type is already set when
    // construction ends.
    public libvlc_event_t(Pointer p)
    {
      super(p);
      read();
    }
  }

  /**
   * libvlc_media_get_stats writes into this struct, so its fields must match C in order and width:
   * fifteen 4-byte ints and floats, 60 bytes in all.
   */
  @Structure.FieldOrder({"i_read_bytes", "f_input_bitrate", "i_demux_read_bytes", "f_demux_bitrate",
    "i_demux_corrupted", "i_demux_discontinuity", "i_decoded_video", "i_decoded_audio",
    "i_displayed_pictures", "i_lost_pictures", "i_played_abuffers", "i_lost_abuffers",
    "i_sent_packets", "i_sent_bytes", "f_send_bitrate"})
  public static class libvlc_media_stats_t extends Structure
  {
    public int i_read_bytes;
    public float f_input_bitrate;
    public int i_demux_read_bytes;
    public float f_demux_bitrate;
    public int i_demux_corrupted;
    public int i_demux_discontinuity;
    public int i_decoded_video;
    public int i_decoded_audio;
    public int i_displayed_pictures;
    public int i_lost_pictures;
    public int i_played_abuffers;
    public int i_lost_abuffers;
    public int i_sent_packets;
    public int i_sent_bytes;
    public float f_send_bitrate;
  }
}
