package vallanix.tools;

import java.util.LinkedList;

import sellemex.cadcam.CadCamCaseObj;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

/** Makes the CAD/CAM case objects that cloud cases carry. */
public class CadCamCaseFactory {

	/** A model-analyzer case of the ortho case image, with the patient's surface models that refer to it (attribute 625). */
	public static CadCamCaseObj generateFromOrthoCase(CImage orthoCase, IImagingProxy imagingProxy) throws Exception {
		LinkedList<CImage> models = new LinkedList<CImage>();
		ImageInfo query = new ImageInfo();
		query.setPatientID(orthoCase.getImageInfo().getPatientID());
		query.setImageType(8);
		LinkedList<ImageInfo> infos = imagingProxy.getImageInfos(query);
		if (infos != null) {
			for (ImageInfo info : infos) {
				CImage model = imagingProxy.getCImage(info, false, false);
				ImageAttrib parentRef = model != null ? model.getAttrib(625) : null;
				if (parentRef != null && parentRef.getIntValue() == orthoCase.getImageID())
					models.add(model);
			}
		}
		return new CadCamCaseObj(orthoCase, models, null, true);
	}
}
