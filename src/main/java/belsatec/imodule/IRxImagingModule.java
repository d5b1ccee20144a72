package belsatec.imodule;

public interface IRxImagingModule {
}
