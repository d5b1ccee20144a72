package romexis_lib_sync.tools;

import java.util.ArrayList;

import ralradex.types.SyncObject;
import sellemex.types.CImage;

/** The stored rows of an object as database synchronisation handles them. */
public class SynchronizationMarshallingTools {

	/** The rows of the image (its image row, attributes and parameters) that synchronisation keeps. */
	public static ArrayList<SyncObject> marshallObject(CImage cimage) {
		ArrayList<SyncObject> rows = new ArrayList<SyncObject>();
		ArrayList<Object> candidates = new ArrayList<Object>();
		candidates.add(cimage.getImageInfo());
		candidates.addAll(cimage.getAttributes());
		candidates.addAll(cimage.getImageParams());
		for (Object row : candidates) {
			if (row instanceof SyncObject)
				rows.add((SyncObject) row);
		}
		return rows;
	}
}
