package com.taltalor.romexis.solanna.stream.client.vlc;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.Union;

/**
 * The event-specific parts of libvlc_event_t.
 */
public class NativeStructs
{
  @Structure.FieldOrder({"new_scrambled"})
  public static class media_player_scrambled_changed extends Structure
  {
    public int new_scrambled;
  }

  /** The largest member, two strings, gives the union its native size. */
  @Structure.FieldOrder({"psz_media_name", "psz_instance_name"})
  public static class vlm_media_event extends Structure
  {
    public Pointer psz_media_name;
    public Pointer psz_instance_name;
  }

  public static class event_type_specific extends Union
  {
    public media_player_scrambled_changed media_player_scrambled_changed;
    public vlm_media_event vlm_media_event;
  }
}
