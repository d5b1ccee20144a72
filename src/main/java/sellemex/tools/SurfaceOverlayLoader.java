package sellemex.tools;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import ralradex.tools.RxLogWriter;
import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;

/** Loads the mesh of a surface overlay from its original model file (STL, PLY or OBJ) where that file can be read. */
public class SurfaceOverlayLoader {

	/** Loads the mesh (only when missing, with onlyIfMissing); returns whether the overlay has one then. */
	public static boolean loadCSurfaceOverlayBinaryData(CSurfaceOverlay cso, boolean onlyIfMissing) {
		if (onlyIfMissing && cso.getVerticesF() != null)
			return true;
		String name = cso.getSurfaceOverlay().getOriginalFile();
		File file = name != null ? new File(name) : null;
		if (file == null || !file.isFile())
			return cso.getVerticesF() != null;
		try {
			CImage model = RxVersionConverter.loadCImageFromOrigFile(Files.readAllBytes(file.toPath()), null,
					name.substring(name.lastIndexOf('.') + 1), cso.getOverlayType(), file);
			if (model == null || model.getCSurfaceOverlays().isEmpty())
				return cso.getVerticesF() != null;
			CSurfaceOverlay loaded = model.getCSurfaceOverlays().getFirst();
			cso.setVerticesF(loaded.getVerticesF());
			cso.setAllIndices(loaded.getAllIndices());
			cso.setSurfaceColorsF(loaded.getSurfaceColorsF());
			return true;
		} catch (IOException e) {
			RxLogWriter.writeLogMsg("SurfaceOverlayLoader: " + name + " not read", e);
			return cso.getVerticesF() != null;
		}
	}
}
