package belsatec.tools;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.LinkedList;
import java.util.Optional;
import java.util.UUID;

import belsatec.imodule.IRxApplication;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

import valroro.pmdicom.PMEncapsulatedSTLIOD;

import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.tools.RxVersionConverter;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.SurfaceModel;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageParam;
import sellemex.typesg.SurfaceOverlay;

import romexis_lib_resource.types.CPatient;

/**
 * A collection of import-related tools for use with the imaging system, such
 * as 3D model imports.
 */
public class ImportTools {

	/**
	 * Imports a 3D model loaded from the given file. Call this on the client
	 * and provide the File.
	 * 
	 * 
	 * @param app
	 *            application (required)
	 * @param patient
	 *            patient (required)
	 * @param file
	 *            File to load the 3D model data from (required)
	 * @param surfaceOverlayType
	 *            the surface overlay type constant for this object (required)
	 * @param linkedListImageParams
	 *            the LinkedList<ImageParam> of additional custom properties for
	 *            the image to be added (optional)
	 * @param linkedListImageAttrib
	 *            the LinkedList<ImageAttrib> of additional string-type custom
	 *            properties for the image to be added (optional)
	 * @param source
	 *            ID of the source for the import model (optional; only valid
	 *            IDs for 3D models are accepted)
	 * @return the CImage object that was added to the database and attached to
	 *         the patient, or null in case of error (the details of the
	 *         error are logged)
	 */
	public static CImage import3dModel(IRxApplication app, CPatient patient, File file, int surfaceOverlayType,
			LinkedList<ImageParam> linkedListImageParams,
			LinkedList<ImageAttrib> linkedListImageAttrib,
			Optional<Integer> source)
	{
		if (app == null) {
			RxLogWriter.writeLogMsg("ImportTools.import3dModel: app is null");
			return null;
		}
		
		// isFile() is false both for directories and for paths that do not exist.
		if (file == null || (! file.isFile())) {
			RxLogWriter.writeLogMsg("ImportTools.import3dModel: file is null or directory");
			return null;
		}

		if (patient == null) {
			RxLogWriter.writeLogMsg("ImportTools.import3dModel: patient is null");
			return null;
		}

		String filename = file.getName();
		String[] fileParts = filename.trim().toLowerCase().split("\\.");
		if (fileParts.length == 0)
			return null;

		byte[] fileBytes = null;
		try {
			fileBytes = FileTools.readAsBytes(file);
		} catch (IOException ioe) {
			RxLogWriter.writeLogMsg("import3dModel: Excpetion while reading the file:",ioe);
			ioe.printStackTrace(System.out);
			return null;
		}

		// The format is the lowercased text after the last dot, e.g. "/scans/Jaw.STL" gives "stl".
		String fileFormat = fileParts.length > 1 ? fileParts[fileParts.length-1] : null;
		// The File is passed as the origin so its name is stored on the image. No texture data
		// exists on this path.
		return import3dModel(
				app,
				patient,
				fileBytes,
				null, 
				fileFormat,
				file,
				surfaceOverlayType,
				linkedListImageParams,
				linkedListImageAttrib,
				source);
	}

	
	
	/**
	 * Imports a 3D model provided as data in a byte Array. Call this on the client and provide the file as
	 * byte array. The file format is determined from the data.
	 *
	 * @param app application (required)
	 * @param patient patient (required)
	 * @param fileBytes file to import (required)
	 * @param textureBytes array containing texture data for OBJ files
	 * @param surfaceOverlayType the surface overlay type constant for this object (required)
	 * @param linkedListImageParams the LinkedList<ImageParam> of additional custom properties for the image to be added (optional)
	 * @param linkedListImageAttrib the LinkedList<ImageAttrib> of additional string-type custom properties for the image to be added (optional)
	 * @param source ID of the source for the import model (optional; only valid IDs for 3D models are accepted)
	 * @return the CImage object that was added to the database and attached to the patient,
	 * or null in case of error (the details of the error are logged)
	 */
	public static CImage import3dModel(IRxApplication app, CPatient patient, byte[] fileBytes, byte[] textureBytes, int surfaceOverlayType,
			LinkedList<ImageParam> linkedListImageParams,
			LinkedList<ImageAttrib> linkedListImageAttrib,
			Optional<Integer> source)
	{
		
		if (app == null) {
			RxLogWriter.writeLogMsg("ImportTools.import3dModel: app is null");
			return null;
		}
		
		if (fileBytes == null) {
			RxLogWriter.writeLogMsg("ImportTools.import3dModel: file is null or directory");
			return null;
		}

		if (patient == null) {
			RxLogWriter.writeLogMsg("ImportTools.import3dModel: patient is null");
			return null;
		}

		// A null format makes the converter detect the format from the data itself.
		return import3dModel(
				app,
				patient,
				fileBytes,
				textureBytes,
				null,
				null,
				surfaceOverlayType, 
				linkedListImageParams,
				linkedListImageAttrib,
				source);
	}
	
	
	/**
	 * Imports a 3D model provided as data in a byte Array. Call this on the client and provide the file as
	 * byte array. The file format is determined from the data.
	 *
	 * @param app application (required)
	 * @param patient patient (required)
	 * @param fileBytes file to import (required)
	 * @param surfaceOverlayType the surface overlay type constant for this object (required)
	 * @param linkedListImageParams the LinkedList<ImageParam> of additional custom properties for the image to be added (optional)
	 * @param linkedListImageAttrib the LinkedList<ImageAttrib> of additional string-type custom properties for the image to be added (optional)
	 * @param source ID of the source for the import model (optional; only valid IDs for 3D models are accepted)
	 * @return the CImage object that was added to the database and attached to the patient,
	 * or null in case of error (the details of the error are logged)
	 */
	public static CImage import3dModel(IRxApplication app, CPatient patient, byte[] fileBytes, int surfaceOverlayType,
			LinkedList<ImageParam> linkedListImageParams,
			LinkedList<ImageAttrib> linkedListImageAttrib,
			Optional<Integer> source) {
		// This is the same import with no texture data.
		return import3dModel(app, patient, fileBytes, null, surfaceOverlayType, linkedListImageParams, linkedListImageAttrib, source);
	}

	/**
	 * Adds a 3D model provided as a CImage (that must be of valid type!).
	 *
	 * @param app
	 *            application (required)
	 * @param patient
	 *            patient (required)
	 * @param image
	 *            the image object to import from (required) - must contain
	 *            valid data of a supported 3D object (such as an STL or OBJ
	 *            file)
	 * @param surfaceOverlayType
	 *            the surface overlay type constant for this object (required)
	 * @param linkedListImageParams
	 *            the LinkedList<ImageParam> of additional custom properties for
	 *            the image to be added (optional)
	 * @param linkedListImageAttrib
	 *            the LinkedList<ImageAttrib> of additional string-type custom
	 *            properties for the image to be added (optional)
	 * @return the CImage object that was added to the database and attached to
	 *         the patient, or null in case of error (the details of the
	 *         error are logged)
	 */
	public static CImage import3dModel(IRxApplication app, CPatient patient, CImage image, int surfaceOverlayType,
			LinkedList<ImageParam> linkedListImageParams,
			LinkedList<ImageAttrib> linkedListImageAttrib) {

		if (app == null || image == null) {
			RxLogWriter.writeLogMsg("ImportTools.import3dModel: app is null or image is null or patient is n");
			return null;
		}

		if (patient == null) {
			RxLogWriter.writeLogMsg("ImportTools.import3dModel: patient is null");
			return null;
		}

		// An already decoded image has no original bytes, format or origin file. Its stored format
		// therefore ends up empty.
		return import3dModel(
				app,
				patient,
				image,
				null,
				null,
				null,
				surfaceOverlayType, 
				linkedListImageParams,
				linkedListImageAttrib);
	}
	

	/**
	 * 
	 * @param app
	 *            application (required)
	 * @param patient
	 *            patient (required)
	 * @param fileBytes
	 *            file to import (required)
	 * @param textureBytes
	 *            array containing texture data for OBJ files
	 * @param fileFormat
	 *            file format as string - may be null to let the converter determine it from the data
	 * @param fileBytesOrigin
	 *            original File if this method is called indirectly from importing a File (may be null)
	 * @param surfaceOverlayType
	 *            the surface overlay type constant for this object (required)
	 * @param linkedListImageParams
	 *            the LinkedList<ImageParam> of additional custom properties for
	 *            the image to be added (optional)
	 * @param linkedListImageAttrib
	 *            the LinkedList<ImageAttrib> of additional string-type custom
	 *            properties for the image to be added (optional)
	 * @param source
	 *            ID of the source for the import model (optional only valid
	 *            IDs for 3D models are accepted)
	 * @return the CImage object that was added to the database and attached to
	 *         the patient, or null in case of error (the details of the
	 *         error are logged)
	 */
	private static CImage import3dModel(IRxApplication app, CPatient patient, byte[] fileBytes, byte[] textureBytes, String fileFormat,
			File fileBytesOrigin, int surfaceOverlayType, LinkedList<ImageParam> linkedListImageParams,
			LinkedList<ImageAttrib> linkedListImageAttrib, Optional<Integer> source) {

		
		//Purpose of this method is to derive a CImage object from
		//the file data
		
		//then, this is forwarded to the import3dModel(..., CImage, ...)
        // method, which does the actual importing
		
		CImage ci = null;
		// The overload that takes a format returns the CImage directly. The detecting overload
		// returns {CImage, format string}, so the detected format is used from here on.
		if (fileFormat != null) {
			 ci = RxVersionConverter.loadCImageFromOrigFile(fileBytes, textureBytes, fileFormat, surfaceOverlayType, fileBytesOrigin);
		} else {
			Object[] pImgAndFormat = RxVersionConverter.loadCImageFromOrigFile(fileBytes, textureBytes, surfaceOverlayType, fileBytesOrigin);
			if (pImgAndFormat != null) {
				ci = (CImage) pImgAndFormat[0];
				fileFormat = (String) pImgAndFormat[1];
			}
		}
		

		// A null result means the converter could not build an image from the data.
		if (ci == null)
			return null;
		
		
		
		//use the given source if it is valid for 3D models, else the default source 3
		ci.getImageInfo().setImageSource(
				source
				.filter(s -> CImage.getValid3dModelSources().contains(s))
				.orElse(3));
		
		// The raw bytes are passed on so they can be saved as the original file.
		return import3dModel(app, 
				patient, 
				ci, 
				fileBytes, 
				fileFormat, 
				fileBytesOrigin, 
				surfaceOverlayType, 
				linkedListImageParams, 
				linkedListImageAttrib);
		
	}
	

	/**
	 * Inserts the given CImage for the patient, generates its thumbnail, saves
	 * the original file and stores the surface overlay data.
	 *
	 * 
	 * @param app
	 *            application (required)
	 * @param patient
	 *            patient (required)
	 * @param image
	 *            the image object to import from (required)
	 * @param fileBytes
	 *            file to import as byte array, saved as the original file (optional)
	 * @param fileFormat
	 *            file format as a string (optional)
	 * @param fileBytesOrigin
	 *            original File if this method is called indirectly from importing a File (may be null)
	 * @param surfaceOverlayType
	 *            the surface overlay type constant for this object (required)
	 * @param linkedListImageParams
	 *            the LinkedList<ImageParam> of additional custom properties for
	 *            the image to be added (optional)
	 * @param linkedListImageAttrib
	 *            the LinkedList<ImageAttrib> of additional string-type custom
	 *            properties for the image to be added (optional)
	 * @return the CImage object that was added to the database and attached to
	 *         the patient, or null in case of error (the details of the
	 *         error are logged)
	 */
	private static CImage import3dModel(
			IRxApplication app, 
			CPatient patient, 
			CImage image,
			byte[] fileBytes,
			String fileFormat,
			File fileBytesOrigin,
			int surfaceOverlayType,
			LinkedList<ImageParam> linkedListImageParams,
	        LinkedList<ImageAttrib> linkedListImageAttrib) {
		
		
		// An empty string instead of null is what setImageFormat and saveBinaryFile receive when
		// no format is known.
		if (fileFormat == null) {
			fileFormat = "";
		}
		
		if (image.getImageParams() == null) {
			image.setImageParams(new LinkedList<>());
		}

		if (image.getAttributes() == null) {
			image.setAttributes(new LinkedList<>());
		}

		// update options
		if (linkedListImageParams != null) {
			// Params are added, while attributes go through replaceAttribute. Both lists were made
			// non-null just above.
			for (ImageParam ip : linkedListImageParams) {
				image.addImageParam(ip);
			}
		}
		
		if (linkedListImageAttrib != null) {
			for (ImageAttrib ia : linkedListImageAttrib) {
				image.replaceAttribute(ia);
			}
		}

		image.getImageInfo().setPatientID(patient.getPersonID());
		// Without a current user, the updatedBy and operator fields are left as the image already
		// had them.
		if (app.getCurrentUser() != null) {
			image.getImageInfo().setUpdatedBy(app.getCurrentUser().getPersonID());
			image.getImageInfo().setOperatorID(app.getCurrentUser().getPersonID());
		}
		image.getImageInfo().setImageFormat(fileFormat);
		// A source of 0 counts as unset. It gets the same default 3 that the byte-array path uses.
		if (image.getImageInfo().getImageSource() == 0) {
			image.getImageInfo().setImageSource(3);
		}
		image.getImageInfo().setBitDepth(8); //obsolete
		
		// Attribute 1000 stores only the file name, not the path, and only for imports that
		// started from a File.
		if (fileBytesOrigin != null) {
			image.replaceAttribute(
					1000, 
					fileBytesOrigin.getName());
		}
		
		// add default name/manufacturer, if they were missing
		// to ensure the objects can again be found in given situations
		PMEncapsulatedSTLIOD.populateNecessaryUIDs(image);

		try {
			// insertImage returns the stored image. All later steps need its ID and info, so a
			// failed insert stops the import.
			image = ImageTools.insertImage(
					app.getImagingProxy(),
					patient,
					null, //space
					image,
					null, //astudy
					getClientWorkstationDeviceId(app),
					false,
					false);
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("import3dModel: Excpetion while inserting image:",e);
			e.printStackTrace();
			return null;
		}

		try {
			// A failed refresh is only printed. The import continues with the image that
			// insertImage returned.
			CImage ciUpdated = app.getImagingProxy().updateImage(image); // update to make sure that all output parameters are in place
			image.updateContents(ciUpdated);
		} catch (RemoteException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// The first overlay is taken after the update, because that update may have replaced the
		// contents. The steps below set its original file path and image ID and then upsert it.
		CSurfaceOverlay cso = image.getCSurfaceOverlays().getFirst();

		//generate thumbnail
		generateAndUpdateThumbnailForSurfaceScan(image, app.getImagingProxy());

		// fetch thumbnail and store its arrImage in the current object instance
		try {
			CImage ciThumb = app.getImagingProxy().getCImage(image.getImageInfo(), false, true);
			image.setArrImage(ciThumb.getArrImage());
		} catch (RemoteException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// save custom source file to be able to extract it again for potential
		// future changes
		try {
			// The temporary CImage carries only the image info. A random UUID name keeps repeated
			// imports from overwriting each other's original files.
			CImage ciTemp = new CImage(image.getImageInfo(), null, null);
			String filePath = app.getImagingProxy().saveBinaryFile(ciTemp, UUID.randomUUID().toString(), fileBytes, fileFormat);
			cso.getSurfaceOverlay().setOriginalFile(filePath);
		} catch (Exception ex) {
			// On failure the overlay keeps no original file path, but the import still continues.
			RxLogWriter.writeLogMsg("import3dModel: Failed saving original file :",ex);
			ex.printStackTrace();
		}

		// The overlay must carry the inserted image's ID before the upsert, so that it is stored
		// against this image.
		cso.setImageID(image.getImageID());

		
		// Failing here returns null even though the image row has already been inserted above.
		try {
			// upsert CSurfaceOverlay with this
			cso = app.getImagingProxy().upsertCSurfaceOverlay(cso, true);

		} catch (Exception ex) {
			RxLogWriter.writeLogMsg("import3dModel: Failed saving model data:",ex);
			ex.printStackTrace();
			return null;
		}

		// Listeners are notified only after the overlay has been saved successfully.
		notifyImageImportListeners(app, patient, image);

		return image;
	}

	/**
	 * Images are handed to the imaging services only when the patient is the application's current
	 * patient. Otherwise nothing happens, null entries are skipped, and errors are only logged.
	 */
	public static void notifyImageImportListeners(IRxApplication app, CPatient patient, CImage... images) {
		if (app == null || images == null)
			return;

		if (app.getCurrentPatient() != null) {
			if (app.getCurrentPatient().getPersonID() != patient.getPersonID())
				return;
		} else
			return;

		try {
			IImagingServices ims = (IImagingServices) app.getServiceProvider(IImagingServices.class);
			if (ims == null)
				return;

			for (CImage image : images) {
				if (image != null) {
					ims.addImage(new CDecodedImage(image));
				}
			}
		} catch (Exception ex) {
			RxLogWriter.writeLogMsg("ImportTools.notifyImageImportListeners: error ocurred",ex);
		}
	}
	

    /**
     * This only handles image type 8, using its first active overlay. It returns true once the
     * thumbnail has been updated, and false for other types or on any exception.
     */
    public static boolean generateAndUpdateThumbnailForSurfaceScan(CImage ci, IImagingProxy pr) {
		try {
			if (ci.getImageType() != 8)
				return false;
			
			SurfaceModelThumbnailCreator tc = new SurfaceModelThumbnailCreator();
			SurfaceModel sm = new SurfaceModel(ci.getActiveCSurfaceOverlays().get(0));
			BufferedImage biThumb = tc.createThumbnail(null, sm.getShape3D(), null);
			
			//set the thumbnail here
			ImageTools.updateThumbnail(pr, ci, biThumb);
			
			return true;
		} catch(Exception ex) {
			RxLogWriter.writeLogMsg("import3dModel: Exception while generating thumbnail:",ex);
			ex.printStackTrace();
			return false;
		}
    }

    
	/**
	 * -1 is passed when no client workstation is known.
	 */
	private static int getClientWorkstationDeviceId(IRxApplication app) {
		if (app.getClientWorkstation() == null)
			return -1;
		
		return app.getClientWorkstation().getDeviceID();
	}

	
	/**
	 * Marks a ProFace model as being mapped to a CBCT by saving the
	 * AT_PF_MAPPED_TO_CBCT attribute and makes sure that the surface overlay
	 * type is updated accordingly.
	 * 
	 * @param profaceImage
	 *            the profaceImage to mark
	 * @param imagingProxy
	 *            the imagingProxy used to update the image in the database
	 */
	public static void markProfaceModelMappedToCBCT(CImage profaceImage, IImagingProxy imagingProxy) {
		
		//mark the image as having transformation attribute
		//return attrib for CImage object
		ImageAttrib attribIncludesTransform = new ImageAttrib();
		// Attribute type 307 is saved with no value, only the image ID.
		attribIncludesTransform.setAttribType(307);
		attribIncludesTransform.setImageID(profaceImage.getImageID());
		
		//model is mapped to CBCT, also update the surface overlay
		//so that it reflects this in type
		
		LinkedList<CSurfaceOverlay>csos = profaceImage.getCSurfaceOverlays();
		if (csos != null && !csos.isEmpty()) {
			CSurfaceOverlay cso = csos.get(0);
			SurfaceOverlay so = cso.getSurfaceOverlay();
			// The overlay type is set to 8 before saving, so the stored overlay reflects the
			// mapping.
			so.setOverlayType(8);
			//update in database
			CSurfaceOverlay.SurfaceOverlayDataHolder sodh = cso.detachBinaryData();
			try {
				imagingProxy.upsertCSurfaceOverlay(cso, false);
			} catch (Exception ex) {
				RxLogWriter.writeLogMsg(
						"ImportTools.markProfaceModelMappedToCBCT: failed updating database object");
			} finally {
				cso.attachBinaryData(sodh);
			}
		}
		//update in database
		try {
			// If this save fails, the in-memory image still receives the attribute below.
			attribIncludesTransform = imagingProxy.updateImageAttrib(
					null, attribIncludesTransform);
		} catch (Exception e) {
			RxLogWriter.writeLogMsg(
					"Failed saving CImage.AT_PF_MAPPED_TO_CBCT attribute");
		}
		
		//update in object
		profaceImage.replaceAttribute(attribIncludesTransform);
		
	}
	
	
}
