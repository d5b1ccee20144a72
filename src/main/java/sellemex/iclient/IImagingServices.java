package sellemex.iclient;

public interface IImagingServices {
}
