// Stands in for the DICOM toolkit's QueryResponseGeneratorFactory; PixelMed's interface.
package com.lansazo.query;

public interface QueryResponseGeneratorFactory extends com.pixelmed.query.QueryResponseGeneratorFactory {
}
