/*
 * Exports a 3D image case to disk: the volume as DICOM, enabled ProFace overlays as .pro and/or
 * .obj surface files, the image's values, and an info file that lists what was written.
 * exportVolumeAndMetadata drives the whole run. It calls exportDcmImageToFile for the volume and
 * the ProFace helpers for surfaces, collecting every written surface path into the export case's
 * path list. The imaging proxy and the two controllers are shared by all helpers. For cloud cases,
 * surface-overlay export coordinates must be prepared before exportCImageValues and cleared after
 * it.
 */
package torrotor.module;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRxImagingModule;
import belsatec.uikit.RxPanel;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.panoramic.ActionController;
import torrotor.surfacescan.SurfaceController;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import valroro.service.DcmImage;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iserver.IImagingProxy;
import sellemex.model_3d_export.ObjFileWriter;
import sellemex.tools.ExportCase;
import sellemex.tools.MeshObject;
import sellemex.tools.TransferTools;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.SurfaceModel;
import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.Overlay;
import romexis_lib_resource.typesg.Device;

/**
 * Holds the imaging proxy, workstation and controllers that the export methods below consult for
 * overlays, surface models and DICOM settings.
 */
public class Img3DModule extends RxPanel implements IRxImagingModule,
		IImageLoadListener, I3DImagingServices, ICloudSteward, IModuleLifeCycle {

	/**
	 * Source of overlays and binary surface data; when null, no ProFace .pro or .obj export
	 * happens.
	 */
	public IImagingProxy m_ImagingProxy;
	/**
	 * Dereferenced unguarded in exportDcmImageToFile, so it must be set whenever the volume is
	 * exported.
	 */
	public Device m_ClientWorkstation;
	ActionController m_ActionController;
	/**
	 * Supplies already loaded surface models, which take precedence over models rebuilt from
	 * ProFace images.
	 */
	private SurfaceController m_SurfaceController;
	LinkedList<String> alternativeImagePathList;

/**
 * Exports the volume as DICOM together with ProFace surfaces and metadata of the export case.
 */
	public void exportVolumeAndMetadata(boolean skip_volume, boolean anonymize,
			boolean anonymizeNameOnly, boolean includeproface, boolean includeprofaceObj, ExportCase exportCase, int nCompressMode, boolean enhancedCT,
			CStudy cstudy, String imageFolder, String imageStem, boolean exportCImageData, boolean bDDXCloud, boolean convertProToObj) throws Exception
	{
		exportCase.setImagingServices3D(this); 
		LinkedList<String> exportedNames = new LinkedList<String>();
		// The volume is skipped only when incremental update is on and a cloud case exists that
		// updates an existing case in its chain; a null cloud case keeps the volume.
		if(exportCase.isIncrementialUpdateEnabled())
		{
			boolean isUpdateToExistingCase = (exportCase.getCloudCase() != null && (exportCase.getCloudCase().isUpdateToExistingCaseInChain()));
			if(isUpdateToExistingCase && exportCase.isIncrementialUpdateEnabled())//i.e. the volume is already uploaded and does not need to be again
			{
				skip_volume = true;
			}
		}
		if (!skip_volume) {
			// Images of type 12 never get DICOM output, so exportedNames stays empty and the info
			// file falls back to the case path name.
			if(!(exportCase.getCImage().getImageType() == 12) ){
				/**
				 * Generate dicom on the fly. Only for volume data
				 */
				CDecodedImage volumeImage = exportCase.getCDecodedImage();
				exportedNames = exportDcmImageToFile(anonymize,
						anonymizeNameOnly, exportCase, nCompressMode, enhancedCT,
						cstudy, exportCase.getPathName(), volumeImage);
			}
		}

		// Paths of .pro and .obj files appended below go into this list, which is later handed to
		// the info file.
		LinkedList<String> alternativeImagePathList = exportCase.getPathList(); 
		if (includeproface) {
			// A missing CImage yields id 0, which skips the overlay fetch entirely.
			int cImageID = exportCase.getCImage() != null ? exportCase.getCImage().getImageID() : 0;
			try {
				if (m_ImagingProxy != null && cImageID > 0) {

					LinkedList<Overlay> overlays = m_ImagingProxy.getOverlays(cImageID); 
					if (overlays != null) {
						// Counts only grid-based ProFaces that are attempted, so with stem "scan"
						// and folder "/out/" the names run "/out/scan_1.pro", "/out/scan_2.pro";
						// the folder is concatenated directly and needs its trailing separator.
						int i = 1;
						for (Overlay o : overlays) {
							RxLogWriter.writeLogMsg("Overlay: "
									+ o.getPfImageID() + " type: " + o.getType());

							if (o.getType() == 1
									&& o.getEnabled() == 1) {
								// Prefers the model held by the surface controller and falls back
								// to one built from the ProFace image.
								SurfaceModel sm = getSurfaceModelFromController(o);
								if(sm == null){
									sm = getSurfaceModelFromProfaceImage(o);
								}
								if (sm != null && sm.isGridBasedProface()) {
									String proFilename = imageStem + "_" + Integer.toString(i) + ".pro";
									String profaceFilePath = imageFolder + proFilename;
									RxLogWriter.writeLogMsg("Exporting ProFaces.");

									// Only a non-null result records the path and its annotations;
									// annotations are keyed by the bare file name, not the full
									// path.
									CImage profaceCImage = TransferTools.exportProFace(m_ImagingProxy, profaceFilePath, o, exportCase);
									if (profaceCImage != null) {
										alternativeImagePathList.add(profaceFilePath);
										LinkedList<CAnnotation> annotations = profaceCImage.getActiveCAnnotations();
										Hashtable<Annotation, LinkedList<AnnotationVertex>> annoHash = TransferTools.exportAnnotationsAndChildAnnos(null, annotations);
										exportCase.addCloudSMsAnnotation(proFilename, annoHash);
									}
									i++;
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// One failing overlay aborts the remaining .pro exports, but the rest of the
				// export still runs.
				RxLogWriter.writeStackTrace(e);
			}
		}
		if(includeprofaceObj){
			 // Fetches the overlays again on its own, independent of whether .pro export ran.
			 exportProFaceObj(exportCase, imageFolder, imageStem, alternativeImagePathList, convertProToObj);

		}
		String infofileImgPath = exportCase.getPathName();
		// Without enhanced CT, the info file points at the lexicographically first DICOM file
		// written, e.g. of "img_002.dcm" and "img_001.dcm" it picks "img_001.dcm".
		if (!enhancedCT && exportedNames != null && exportedNames.size() > 0) {
			java.util.Collections.sort(exportedNames);
			infofileImgPath = exportedNames.getFirst();
		}
		if(exportCImageData)
		{
			if(exportCase.isCloudCase() && exportCase.getCImage().getImageType() != 12 ){
				// Export coordinates come from the ActionController when it has surface overlay
				// models, otherwise they are computed directly from the image's CSurfaceOverlays.
				if(m_ActionController != null && m_ActionController.getSurfaceOverlayModels() != null && !m_ActionController.getSurfaceOverlayModels().isEmpty() ){
					m_ActionController.onExport(false);
				} else {
					prepareExportCoordinatesForSurfaceOverlays(exportCase.getCImage(), false );
				}
			}
			TransferTools.exportCImageValues(exportCase);
			// Cleanup failures are only printed, so a successful value export is never undone by
			// them.
			try {
				if(m_ActionController != null){
					m_ActionController.onExportDone();
				}
				else{
					clearExportCoordinatesFromSurfaceOverlays(exportCase.getCImage());
				}
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
		// The info file is not written when bDDXCloud is true.
		if(!bDDXCloud){ 
			writeImageInfoFile(infofileImgPath, exportCase.getCDecodedImage(),
				anonymize, anonymizeNameOnly, enhancedCT,
				alternativeImagePathList, exportCase.getDescription());
		}
	}

	// Writes enabled ProFace overlays as .obj files into the given folder
	private void exportProFaceObj(ExportCase exportCase, String path,
								  String infoFileWithoutSuffix, LinkedList<String> alternativeImagePathList,
								  boolean convertProToObj) {
		int cImageID =  exportCase.getCImage() != null ? exportCase.getCImage().getImageID() : 0;
		LinkedList<Overlay> overlays = null;
		if (m_ImagingProxy != null && cImageID > 0) {
			try {
				// A fetch failure leaves overlays null, so no .obj is written.
				overlays = m_ImagingProxy.getOverlays(cImageID);
			} catch (RemoteException | SQLException e) {
				RxLogWriter.writeStackTrace(e);
			}
			if (overlays != null) {
				// A mutable counter is needed inside the lambda; unlike the .pro numbering, it
				// advances for every enabled type-1 overlay even when no file results.
				AtomicInteger i = new AtomicInteger(1);
				overlays.stream().filter(o -> (o.getType() == 1 && o.getEnabled() == 1 )).forEach( o -> {
					String nameObj = infoFileWithoutSuffix + "_" + i.getAndIncrement();
					RxLogWriter.writeLogMsg("Exporting ProFaces as .obj.");
					SurfaceModel sm = getSurfaceModelFromController(o);
					if(sm == null){
						sm = getSurfaceModelFromProfaceImage(o);
					}
					// Non-grid models are always written; grid-based ones are written only when
					// convertProToObj asks for conversion.
					if (sm != null && (!sm.isGridBasedProface() || convertProToObj)){
						// Places the ProFace surface in the CBCT volume's coordinate space before
						// writing.
						Transform3D tfx = ImageController.getProfaceToCbctTransform(sm, exportCase.getCImage());
						ObjFileWriter objConverter = new ObjFileWriter();
						String[] filenames = objConverter.writeSurfaceModelAsOBJ(sm, tfx, path, nameObj, false);
						if(filenames != null) {
							alternativeImagePathList.add(path + nameObj + "." + "obj");
							if(exportCase.isCloudCase()){
								// For cloud cases, the local cloud attributes of the surface's
								// owning image are updated after a successful write.
								TransferTools.updateLocalCloudAttribForCImage(m_ImagingProxy, sm.getOwnerCImage(), exportCase.getCloudCase());
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Returns null when no ProFace image can be obtained for the overlay; the returned model is
	 * linked back to the overlay.
	 */
	private SurfaceModel getSurfaceModelFromProfaceImage(Overlay o){
		CImage profaceImage = TransferTools.getProFaceCImage(m_ImagingProxy, o); 
		if(profaceImage != null){
			SurfaceModel sm = new SurfaceModel(profaceImage);
			sm.setOverlay(o);
			return sm;
		}
		return null;
	}

	/**
	 * Matches by overlay id; if several models match, findAny may return any of them.
	 */
	private SurfaceModel getSurfaceModelFromController(Overlay overlay){
		if(m_SurfaceController != null && m_SurfaceController.hasSurfaceModels()){
			return m_SurfaceController.getSurfaceModels()
					.stream()
					.filter(sm -> (sm.getOverlay() != null && sm.getOverlay().getOverlayID() == overlay.getOverlayID()))
					.findAny()
					.orElse(null);
		}
		return null;
	}


	@Override
	public LinkedList<String> exportDcmImageToFile(boolean anonymize,
			boolean anonymizeNameOnly, ExportCase exportCase,
			int nCompressMode, boolean enhancedCT, CStudy cstudy, String pathName, CDecodedImage volumeImage) throws Exception{
		// Fixed options for this export: processed image, no VOI LUT and no forced SOP classes or
		// modalities.
		boolean useProcessedImage = true;
		boolean sendVOI_LUT = false;
		String[] forcedSOPClasses = null;
		String[] forcedModalities = null;
		// AE title is looked up by this workstation's device id.
		String clientAeTitle = CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());
		LinkedList<String>exportedNames = DcmImage.saveImage(clientAeTitle, exportCase.getCpatient(), volumeImage, useProcessedImage, enhancedCT, cstudy, pathName, null, false, false, anonymize, 1, anonymizeNameOnly, sendVOI_LUT, forcedSOPClasses, forcedModalities , null, nCompressMode, null);
		return exportedNames;
	}

	/**
	 * For each qualifying overlay, builds a positioned model in the volume's dimensions and stores
	 * its export coordinates; uniteTeeth is passed straight through.
	 */
	private void prepareExportCoordinatesForSurfaceOverlays(CImage cimage, boolean uniteTeeth) {
		LinkedList<CSurfaceOverlay> csurfs = cimage.getCSurfaceOverlays();
		SurfaceOverlayModel surfModel = null;

		if(cimage.getRawImage() != null){

			int sizeX = cimage.getRawImage().getWidth();
			int sizeY = cimage.getRawImage().getHeight();
			int sizeZ = cimage.getRawImage().getNumFrames();
			if(csurfs != null) // if csurfs is null no surface model exists for this image
				for (CSurfaceOverlay csurf : csurfs)
				{
					// Only overlays with status 1 that are dental models, segmented teeth,
					// surgical guides or imported crowns are processed.
					if(csurf.getSurfaceOverlay().getStatus() != 1 ||!(csurf.isDentalModel() || csurf.isSegmentedTooth() || csurf.isSurgiGuide() || csurf.isImportedCrown() ))
						continue;
					if (csurf.getVerticesF() == null) {// only if not already loaded
						try {
							// If loading fails, the error is logged and the overlay is processed
							// with whatever data it already had.
							csurf = m_ImagingProxy.loadBinaryData(csurf);
						} catch (Exception e) {
							RxLogWriter.writeStackTrace(e);
						}
					}
					Integer itemid = new Integer(csurf.getSurfaceOverlay().getSurfaceOverlayID());
					surfModel = new SurfaceOverlayModel(csurf, cimage.getPixelSize_mm());
					surfModel.setDataDimensions(sizeX, sizeY, sizeZ);

					double pixelSize = cimage.getPixelSize_mm();

					// sizeZ-1 is the last frame index, e.g. 400 frames give 399.
					MeshObject meshobj = new MeshObject(pixelSize, sizeZ-1, surfModel.getMovementMatrix());
					surfModel.convertVerticesToFittingPosition(sizeZ-1, pixelSize, meshobj, true, true);
					Shape3D shape = surfModel.createShape3D();
					surfModel.setInitValues(shape, meshobj);
					surfModel.set3DShape(shape);
					surfModel.updateExportCoordinates(uniteTeeth);
				}
		}
		else{
			// Without raw image data the dimensions are unknown, so no export coordinates are
			// prepared.
			RxLogWriter.writeLogMsg("CLOUD expection: raw image data was null, cannot determ model dimensions");
		}

	}

	/**
	 * Nulls the export coordinates of every surface overlay on the image, including those that
	 * were never prepared.
	 */
	private void clearExportCoordinatesFromSurfaceOverlays(CImage cimage) {

		LinkedList<CSurfaceOverlay> csurfs = cimage.getCSurfaceOverlays();
		for (CSurfaceOverlay csurf : csurfs)
		{
			csurf.setExportCoords(null);
		}
	}
	
}
