package sellemex.iclient;

public interface I3DImagingServices {
}
