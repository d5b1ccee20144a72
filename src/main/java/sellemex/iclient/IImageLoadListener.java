package sellemex.iclient;

public interface IImageLoadListener {
}
