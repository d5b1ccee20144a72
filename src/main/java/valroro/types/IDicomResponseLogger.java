package valroro.types;

/** Takes the responses of a DICOM exchange for logging; the exchange runs the same without one. */
public interface IDicomResponseLogger {
}
