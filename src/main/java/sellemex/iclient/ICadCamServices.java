package sellemex.iclient;

public interface ICadCamServices {
}
