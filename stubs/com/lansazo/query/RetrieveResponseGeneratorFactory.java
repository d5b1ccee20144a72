// Stands in for the DICOM toolkit's RetrieveResponseGeneratorFactory; PixelMed's interface.
package com.lansazo.query;

public interface RetrieveResponseGeneratorFactory extends com.pixelmed.query.RetrieveResponseGeneratorFactory {
}
