package sellemex.iclient;

public interface IDicomServices {
}
