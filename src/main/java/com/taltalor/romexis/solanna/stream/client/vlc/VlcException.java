package com.taltalor.romexis.solanna.stream.client.vlc;

/**
 * libvlc could not be set up.
 */
public class VlcException extends Exception
{
  private static final long serialVersionUID = 1L;

  public VlcException(String message)
  {
    super(message);
  }
}
