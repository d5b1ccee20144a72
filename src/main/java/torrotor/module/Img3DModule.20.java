/*
 * Imports and stores 3D imaging data for the current patient and hands finished models to the
 * viewer. The file-chooser handler sorts the picked files by extension and routes them to the
 * DICOM, ProFace, STL, PLY and OBJ import methods, which save through the imaging proxy and
 * ImportTools. insertImage is the storage path for volumes. For image type 5 it either writes the
 * DICOM file straight into a writable image folder after registering the metadata, or sends the
 * binary to the server, optionally compressed on the client first. All these calls share the
 * proxy, workstation, user and permission fields, and the import paths dereference them, so they
 * must be set before any import runs.
 */
package torrotor.module;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Optional;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.ResBase;
import belsatec.tools.IPermissionService;
import belsatec.tools.ImportTools;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import torrotor.res.ResImg3D;
import torrotor.ui.VoxelCubeUI;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.types.RxSettings;
import valroro.service.DcmImage;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IDicomServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.tools.IpFile;
import sellemex.tools.RxVersionConverter;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.RawImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageParam;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.Device;

public class Img3DModule extends RxPanel implements IRxImagingModule, IImageLoadListener, I3DImagingServices, ICloudSteward, IModuleLifeCycle
{
	public IImagingProxy m_ImagingProxy;
	public IDicomServices m_DicomServices;
	public IRxApplication m_App;
	public Device m_ClientWorkstation;

	/**
	 * Starting folder handed to the file chooser in onImport3DFiles.
	 */
	private File m_ImportFolder;

	private IPermissionService m_PermissionService;
	public VoxelCubeUI m_VoxelCubeUI;

	public CPatient m_CPatient;
	protected CUser m_CUser;

	private Module3dFeatureQueryHelper m_featureQueryHelper;

	/**
	 * Images gathered during one mixed import that contains exactly one DICOM; a fresh list
	 * replaces it at the start of each such import.
	 */
	ArrayList<CImage> m_ImportedProfaceOverlays;
	
	/**
	 * Turns ProFace bytes into a stored image. It builds a CImage with RxVersionConverter, stamps
	 * the user on the image and its overlays, then inserts it and saves the raw bytes as a "pro"
	 * file. If the built image has no active overlay, it is returned as built, without any insert
	 * or file save.
	 */
	private CImage createCImageFromProfaceData(byte[] profaceData, CPatient patient, CUser cuser, String fileNameBase) throws Exception {
		CImage savedProFaceCImage = RxVersionConverter.createCImageFrom(profaceData, 8);
		
		if (cuser != null) {
			savedProFaceCImage.getImageInfo().setUpdatedBy(cuser.getPersonID());
			
			for (CSurfaceOverlay cso : savedProFaceCImage.getCSurfaceOverlays())
				cso.getSurfaceOverlay().setUpdatedBy(cuser.getPersonID());
		}
		
		if (savedProFaceCImage.getActiveCSurfaceOverlays() == null || savedProFaceCImage.getActiveCSurfaceOverlays().isEmpty())
			return savedProFaceCImage;
		
		// Only this first active overlay receives the saved file path.
		CSurfaceOverlay profaceCSO = (CSurfaceOverlay) savedProFaceCImage.getActiveCSurfaceOverlays().get(0);
		
		// The overlays and thumbnail are detached before the insert so the image row goes in
		// without them; they are stored separately afterwards against the new image ID.
		LinkedList<CSurfaceOverlay> csos = savedProFaceCImage.getCSurfaceOverlays(); // backup and restore
		savedProFaceCImage.setCSurfaceOverlays(null);
		
		byte[] thumbBytes = savedProFaceCImage.getArrImage(); // backup and restore
		savedProFaceCImage.setArrImage(null);
		
		savedProFaceCImage = ImageTools.insertImage(m_ImagingProxy, patient, null, savedProFaceCImage, null, m_ClientWorkstation.getDeviceID(), false, true); // insert image
        // The returned path is recorded on the first active overlay as its original file.
        String filePath = m_ImagingProxy.saveBinaryFile(savedProFaceCImage, fileNameBase, profaceData, "pro"); // save imported file
        profaceCSO.getSurfaceOverlay().setOriginalFile(filePath);
        
		// Each overlay is re-pointed to the image ID assigned by the insert and upserted, and the
		// upserted copy is re-attached, so the returned image carries the stored overlays.
		for (CSurfaceOverlay cso : csos) {
			cso.setImageID(savedProFaceCImage.getImageID());
			cso = m_ImagingProxy.upsertCSurfaceOverlay(cso, true);
			
			savedProFaceCImage.addSurfaceOverlay(cso);
		}

		// The detached thumbnail is pushed as the stored thumbnail only if it decodes into a
		// BufferedImage, but its bytes are put back on the image either way.
		if (thumbBytes != null) {
			BufferedImage thumbImage = ImageTools.loadFromByteArr(thumbBytes, null);

			if (thumbImage != null)
				updateProFaceThumbnail(savedProFaceCImage, thumbImage);
			
			savedProFaceCImage.setArrImage(thumbBytes);
		}

		return savedProFaceCImage;
	}
	
	/**
	 * Returns the result of ImageTools.updateThumbnail; when that is false, an error dialog is
	 * shown before returning.
	 */
	public boolean updateProFaceThumbnail(CImage cimage, BufferedImage image) {
		if (!ImageTools.updateThumbnail(m_ImagingProxy, cimage, image)) {
			JOptionPane.showMessageDialog(this, ResBase.T_FAILED_TO_UPDATE_THUMBNAIL_FOR_THE_IMAGE, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		return true;
	}

	@Override
	public CImage insertImage(CImage cimage) throws Exception {
		return insertImage(cimage, m_CPatient);
	}

	@Override
	public int getClientWsId() {
		// Gives 0 when no workstation is set, while the insert paths read the device ID directly
		// and need it to be non-null.
		return (m_ClientWorkstation != null ? m_ClientWorkstation.getDeviceID() : 0);
	}

	/**
	 * Stores cimage for cpatient and returns the saved image from the insert. Type 5 images go
	 * through the local-write or binary-send branches below; every other type is inserted with its
	 * arrImage bytes as they are.
	 */
	public CImage insertImage(CImage cimage, CPatient cpatient) throws Exception {
		CImage savedImage = null;

		if (cimage.getImageInfo().getImageType() == 5) {
			
			// Clamping runs only when setting 185 is 0; its default of 1 leaves the samples
			// untouched.
			int bitdepth = RxSettings.getGN(185, 1);
			if (bitdepth == 0) {
				System.out.println("Img3DModule:insertImage:12-bit check on");
				// clamp values to 12 bits
				RawImage ri = cimage.getRawImage();
				if (ri != null) {
					short[][] data = ri.getData16();
					int i, j, d;
					if (data != null) {
						for (i = data.length ; --i >= 0 ;) {
							for (j = data[i].length ; --j >= 0 ;) {
								// Masking with 0xFFFF reads the signed short as unsigned, so a
								// stored -1 becomes 65535 and is clamped to 4095, and 5000
								// likewise becomes 4095. The array is changed in place, so the
								// caller's RawImage is altered too.
								d = data[i][j] & 0xFFFF;
								if (d > 4095) {
									data[i][j] = 4095;
								}
							}
						}
					}
				}
			}
			
			//check if the image path is filled and that path directory is writable
			//if OK, then don't send the binary to server
			
			String path = null;
			// Any failure to get the path is swallowed and leaves path null, which falls through
			// to the binary send.
			try {
			  path = m_ImagingProxy.getImagePath(cimage.getImageInfo());
			} catch (Exception ex) {}
			
			boolean serverWrite = true;
			savedImage = null;
			
			if (path != null) {
				
				File p = new File(path);
				
				// The local write happens only when the folder already exists and is writable;
				// otherwise serverWrite stays true.
				if (p.exists() && p.canWrite()) {
				
					serverWrite = false;
					
					//insert image info and attribs without sending binary, we get image_id and filename as return value
					RawImage orig = cimage.getRawImage();
					// A zero-size placeholder replaces the raw volume during the insert so that
					// only image info and attributes are sent; the real data is put back right
					// after.
					RawImage dummy = new RawImage(0, 0, 0, (short[][])null, null);
					cimage.setRawImage(dummy);
					
					boolean bUseDelayedWrite = RxSettings.getGN(1401,0)==1;
					savedImage = ImageTools.insertImage(m_ImagingProxy, cpatient, null, cimage, cimage.getArrImage(),
							 m_ClientWorkstation.getDeviceID(), false, path, m_DicomServices);
					
					cimage.setRawImage(orig);
				
					// String attribute 1 of the saved image names the file the DICOM must be
					// written to. An empty name aborts with an exception after the image row
					// already exists.
					String fileName = savedImage.getStringAttrib(1);
					if (fileName == null || fileName.trim().length() < 1)
					  throw new Exception("Could Not Get FileName Attr From Server");
				
					//write DICOM file locally
					
					CDecodedImage cdimage = new CDecodedImage(cimage);

					String clientAeTitle = "ROMEXIS";
					boolean sendLUT;
					
					boolean sendAnnotations = false;
					sendLUT = false;
					
					String[] forcedSOPClasses = null;
					String[] forcedModalities = null;
					
					System.out.println("Img3DModule:insertImage:writing image to local file:" + fileName);
					
					// configurable compression
					int losslessCompress = RxSettings.getGN(195, 0);
					int lsCompress = RxSettings.getGN(196, 0);
					
					int nCompressMode = 0;
					if(losslessCompress > 0 || lsCompress > 0)
					{
						if(losslessCompress > 0)
						{	
					  		nCompressMode = 195;
					  		System.out.println("Compress DICOM image as using LOSSLESS mode");
						}
						else if(lsCompress > 0)
						{
						  nCompressMode = 196;
					  	  System.out.println("Compress all saved DICOM image as using LS mode");
					  }
					}
					
					DcmImage.saveImage(clientAeTitle, cpatient, cdimage, false, true, null, 
							fileName, null, sendAnnotations, sendLUT, forcedSOPClasses, forcedModalities, nCompressMode);
					
					// Called once the local file is written, with the new image ID.
					m_ImagingProxy.refreshNotFoundSyncFiles(savedImage.getImageID());
					
					// A JPG thumbnail is written only for compressed saves; uncompressed saves
					// skip it.
					if(nCompressMode > 0)
					{	
						String fileNameThumb = m_ImagingProxy.getThumbnailPath(savedImage.getImageInfo(), "jpg");
						RawImage rawImage = cdimage.getCImage().getRawImage();
						
						BufferedImage bImage = null;
						
						if (rawImage != null) {
							
							// The middle frame is chosen: 5 frames gives (5+1)/2 = 3, and 4 frames
							// gives (4+1)/2 = 2.
							int nFrame = (rawImage.getNumFrames()+1) / 2;
							
							bImage = rawImage.getFrameAsBufferedImage(nFrame, 8);
							bImage = ImageTools.scale16to8(bImage);
						}
						
						boolean setReadOnly = false;
						final float THUMBNAIL_QUALITY = 0.90f;
						IpFile.writeImage(bImage, fileNameThumb, 1, THUMBNAIL_QUALITY, setReadOnly, 96);
						ImageAttrib attrib = cimage.getAttrib(101);
						// Attribute 101, pointing at the thumbnail, is created only when cimage
						// does not already carry one; an existing one is left as it is.
						if (attrib == null) {
							attrib = new ImageAttrib();
							attrib.setAttribType(101);
							attrib.setStringValue(fileNameThumb);
							attrib.setImageID(savedImage.getImageInfo().getImageID());
							m_ImagingProxy.updateImageAttrib(null, attrib);
						}
					}
				}
			}
		  
			// Binary send: the volume bytes travel to the server with the insert call.
			if (serverWrite) { 
				// use binary send method
				RawImage ri = cimage.getRawImage();
				 
				byte[] arrImage = cimage.getArrImage();
				
				int useDICOMCompression = RxSettings.getGN(195, 0);
				// Client-side compression runs only when setting 195 is positive and setting 1400
				// is 0; the default of 1 leaves it off.
				boolean bCompressOnClient = RxSettings.getGN(1400, 1)==0;
				boolean bCompressTaskOK = false;
				
				boolean bUseDelayedWrite = RxSettings.getGN(1401,0)==1;
				if(useDICOMCompression > 0 && bCompressOnClient) {
					
					RawImage rawImage = cimage.getRawImage();
					
					BufferedImage bImage = null;
					
					if (rawImage != null) {
						
						int nFrame = (rawImage.getNumFrames()+1) / 2;
						
						bImage = rawImage.getFrameAsBufferedImage(nFrame, 8);
						bImage = ImageTools.scale16to8(bImage);
					}
					
					// The middle frame, scaled to 8 bits and encoded as TIFF, replaces arrImage.
					// With no raw image nothing changes and the task flag stays false.
					if(bImage != null) {
						bCompressTaskOK = true;
						
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						ImageIO.write(bImage, "tif", baos);
						baos.flush();
						byte[] imageInByte = baos.toByteArray();
						baos.close();
						cimage.setArrImage(imageInByte);
						
						// Unless setting 1401 is 1, the volume is also written as a compressed
						// DICOM to the temp folder, read back as the bytes to send, and the temp
						// file is deleted. The raw image is then cleared so that only those bytes
						// go with the insert.
						if(!bUseDelayedWrite) {
							String dicomFileName =  System.getProperty("java.io.tmpdir") + "converted.dcm";
							
							String clientAeTitle = "DUMMY";
							CDecodedImage temp = new CDecodedImage(cimage);
							int nCompressionMode = 195;
							DcmImage.saveImage(clientAeTitle, m_CPatient, temp, false, true, null, dicomFileName, null, false, false, 1, false, null, null, nCompressionMode);
							arrImage = FileTools.readAsBytes(dicomFileName);
							
							File fileToDelete = new File(dicomFileName);
							if(fileToDelete.exists())
								fileToDelete.delete();
							
							if(arrImage  != null) {
								cimage.setRawImage(null);
							}
							else
								bCompressTaskOK = false;
						}
					}
				}
				savedImage = ImageTools.insertImage(m_ImagingProxy, cpatient, null, cimage, arrImage,
						m_ClientWorkstation.getDeviceID(), false, m_DicomServices);
				
				// The raw volume saved in ri is restored on cimage after the insert, since the
				// compressed branch may have cleared it.
				if(useDICOMCompression > 0 && bCompressOnClient && ri != null && bCompressTaskOK)
					cimage.setRawImage(ri);
			}
		}
		else {
			savedImage = ImageTools.insertImage(m_ImagingProxy, cpatient, null, cimage, cimage.getArrImage(),
					m_ClientWorkstation.getDeviceID(), false, false);
		}

		return savedImage;
	}

	/**
	 * Handles the import action: it checks permission and the viewer's busy state, lets the user
	 * pick files, then dispatches by extension. A single file goes to its importer and, for
	 * surface formats, switches the view to the surface sub-module; any file that isn't .pro,
	 * .stl, .ply or .obj is treated as DICOM.
	 */
	private void onImport3DFiles() {
		if (!m_PermissionService.authorizedForImport()) {
			return;
		}
		
		if (m_VoxelCubeUI.isBusy()) {
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROMEXIS_BUSY);
			return;
		}

		File lastf = m_ImportFolder;
		RxFileFilter filter = new RxFileFilter();
		filter.addExtension("DCM");
		filter.addExtension("PRO");
		filter.addExtension("STL");
		filter.addExtension("PLY");
		filter.addExtension("OBJ");
		filter.addExtension("PLY");
		filter.addExtension("DICOM");
		filter.setDescription("DICOM, ProFace, Surface Models");

		File[] selectedFiles = UITools.openFileChooser(this, filter, lastf, null, null, true, true, false, false, true);

		if(selectedFiles != null && selectedFiles.length > 0) {
			if(selectedFiles.length  <= 1)
			{
				System.out.println("FILE:" + selectedFiles[0].getName());
				if (selectedFiles[0].getName().toLowerCase().endsWith(".pro")) {
					onImportProFaceImage(selectedFiles[0], true);
					setSubModule(ResImg3D.L_SURFACE);
				}
				else if (selectedFiles[0].getName().toLowerCase().endsWith(".stl")) {
					onImportSTLFile(selectedFiles[0], null, null, true);
					setSubModule(ResImg3D.L_SURFACE);
				} else if (selectedFiles[0].getName().toLowerCase().endsWith(".ply")) {
					importPLYFile(selectedFiles[0], null, true);
					setSubModule(ResImg3D.L_SURFACE);
				} else if (selectedFiles[0].getName().toLowerCase().endsWith(".obj")) {
					onImportOBJFile(selectedFiles[0], null, null, true, m_App.getCurrentPatient());
					setSubModule(ResImg3D.L_SURFACE);
				}
				else {
					onImportDicomImageMF(selectedFiles[0], true);
				}
			}
			else if (selectedFiles.length > 1) {
				// The first pass counts DICOMs, where files with no dot in their name count as
				// DICOM too, and also counts the entries that get a slot in the import order.
				boolean selectionContainDICOM  = false;
				int numOfDcms = 0, importOrderCnt = 0;
				
				//First: check if the selection contains DICOMs
				for(int i = 0; i < selectedFiles.length; i++) {
					if(selectedFiles[i].getName().toLowerCase().endsWith(".dcm")){
						selectionContainDICOM = true;
						importOrderCnt++;
						numOfDcms++;
					}
					else if(selectedFiles[i].getName().toLowerCase().indexOf(".") < 0){ // files without extension count as DICOM
						selectionContainDICOM = true;
						importOrderCnt++;
						numOfDcms++;
					}
					else if (selectedFiles[i].getName().toLowerCase().endsWith(".pro")) {
						importOrderCnt++;
					}
					else if (selectedFiles[i].getName().toLowerCase().endsWith(".stl")) {
						importOrderCnt++;
					} else if (selectedFiles[i].getName().toLowerCase().endsWith(".ply")) {
						importOrderCnt++;
					} else if (selectedFiles[i].getName().toLowerCase().endsWith(".obj")) {
						importOrderCnt++;
					}
				}
				
				// With exactly one DICOM, files are imported in the fixed order ProFace, STL, PLY,
				// OBJ, then .dcm, so the DICOM comes last. For example, a.dcm, b.pro, c.obj gives
				// the order [1, 2, 0].
				if(selectionContainDICOM && numOfDcms == 1) {
					int importOrder[] = new int[importOrderCnt];
					int index = 0;
					
					//Second: create import order
					for(int i=0; i < selectedFiles.length; i++) {
						if (selectedFiles[i].getName().toLowerCase().endsWith(".pro")) {
							importOrder[index] = i;
							index++;
						}
					}
					
					for(int i=0; i < selectedFiles.length; i++) {
						if (selectedFiles[i].getName().toLowerCase().endsWith(".stl")) {
							importOrder[index] = i;
							index++;
						}
					}

					for(int i=0; i < selectedFiles.length; i++) {
						if (selectedFiles[i].getName().toLowerCase().endsWith(".ply")) {
							importOrder[index] = i;
							index++;
						}
					}

					for(int i=0; i < selectedFiles.length; i++) {
						if (selectedFiles[i].getName().toLowerCase().endsWith(".obj")) {
							importOrder[index] = i;
							index++;
						}
					}

					for(int i=0; i < selectedFiles.length; i++) {
						if(selectedFiles[i].getName().toLowerCase().endsWith(".dcm")){
							importOrder[index] = i;
							index++;
						}
					}
					
					//Third: start import for selected items with order
					Vector<CImage> addedImages = new Vector<CImage>();
					int stlNumber = 0;
					String filename = null;
					
					m_ImportedProfaceOverlays = new ArrayList<>();
					
					// The loop acts on .pro, .dcm and .obj entries. ProFace results and OBJ
					// models, the latter marked through ImportTools as mapped to the CBCT, are
					// collected in m_ImportedProfaceOverlays.
					for(int i = 0; i < importOrder.length; i++) {
						filename = selectedFiles[importOrder[i]].getName();
						if (filename.toLowerCase().endsWith(".pro")) {
							
							CImage profaceOverlay = onImportProFaceImage(selectedFiles[importOrder[i]], false);
							if(profaceOverlay != null && m_ImportedProfaceOverlays != null) {
								m_ImportedProfaceOverlays.add(profaceOverlay);
							}
						} else if (filename.toLowerCase().endsWith(".dcm")) {
							onImportDicomImageMF(selectedFiles[importOrder[i]], true);
						}
						else if (filename.toLowerCase().endsWith(".obj")){
							CImage objImage = onImportOBJFile(selectedFiles[importOrder[i]], null, null, false, m_App.getCurrentPatient());
							if(objImage != null && m_ImportedProfaceOverlays != null) {
								ImportTools.markProfaceModelMappedToCBCT(objImage, m_ImagingProxy);
								m_ImportedProfaceOverlays.add(objImage);
							}
						}
					}
				}
				else if(!selectionContainDICOM || numOfDcms <= 1){
					for (File f : selectedFiles) {
						System.out.println("FILE:" + f.getName());
						if (f.getName().toLowerCase().endsWith(".pro")) {
							onImportProFaceImage(f, true);
						}
						else if (f.getName().toLowerCase().endsWith(".stl")) {
							onImportSTLFile(f, null, null, true);
							return;
						}
						else if(f.getName().toLowerCase().endsWith(".dcm")) {
							onImportDicomImageMF(selectedFiles[0], true);
						}
					}
				}
				else {
					File[] dcmSFSet = parseDicomSFSet(selectedFiles);
					onImportDicomImageSF(dcmSFSet);
				}
			}
		}
	}
	
	
	
	/**
	 * Copies the selection and, when the last file's name contains an underscore, appends a
	 * companion XML from the same folder if it exists. For example, "scan_012.dcm" gives the
	 * prefix "scan" and looks for "scan_view.xml". An empty selection returns an empty array.
	 */
	private File[] parseDicomSFSet(File[] selectedFiles) {
		String name = null, prefix = null;
        File file = null;
        Vector<File> setVec = new Vector<File>(); 
        
        for(int i = 0; i < selectedFiles.length; i++) { 
        	file = selectedFiles[i];
            setVec.add(file); 
        }

        if (file != null) { 
        	name = file.getName(); 

        	if (name.contains("_")) { 
        		prefix = name.substring(0, name.lastIndexOf("_"));
        		File xmlFile = new File(file.getParent() + FileTools.getFileSeparator() + prefix + "_view.xml");
        		if (xmlFile.exists() && !setVec.isEmpty()) 
        			setVec.add(xmlFile); 
        		} 
        	} 
        
        File[] dcmSFSet = new File[setVec.size()]; 
        int i = 0; 
        
        for(File f : setVec) { 
        	dcmSFSet[i] = f; 
        	i++; 
        } 
        
        return dcmSFSet; 
    }		
	
	@Override
	public void importSTLToViewer(final File stlFile, final CImage parentCImage, int stlNumber) {
		byte[] STLData = null;
		try {
			STLData = FileTools.readAsBytes(stlFile);
		} catch (Exception e) {
			System.out.println("Img3DModule:onImportProFaceImage() - Reading STL image failed.");
		}

		int userID = m_CUser.getPersonID();
		try {
			int stlType = 1400 + (20 * stlNumber);
			m_ImagingProxy.saveImageSpecificBinaryFile(userID, parentCImage, stlType, STLData);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public CImage onImportOBJFile(File file, byte[] stlBytes, CImage params, boolean launchAfterImport, CPatient patient) {
		CImage savedObjModel = ImportTools.import3dModel(m_App, patient, file, 4,
				getParamsFrom(params), getAttribsFrom(params), Optional.of(3));
		
		if (savedObjModel == null) {
			System.out.println("ERROR: Exception while importing OBJ file:");
			JOptionPane.showMessageDialog(this, ResImg3D.L_NONSUPPORTED_OBJ_FILE, ResImg3D.L_NONSUPPORTED_OBJ_FILE_TITLE, JOptionPane.INFORMATION_MESSAGE);
		} else {
			onModelImportFinished(savedObjModel, launchAfterImport);
		}
		return savedObjModel;
	}
	
	
	
	@Override
	public void onImportSTLFile(File file, byte[] stlBytes, CImage params, boolean launchAfterImport) {
		
		if (! m_featureQueryHelper.isSurfaceScanEnabled()) {
			JOptionPane.showMessageDialog(this, ResImg3D.L_NO_SURFACE_MODULE);
			return;
		}

		try {
			
			if(file == null && stlBytes == null){
				return;
			}
			CImage savedStlCImage;
			
			if(stlBytes != null)
				savedStlCImage = ImportTools.import3dModel(m_App, m_App.getCurrentPatient(), stlBytes, 4,
						getParamsFrom(params), getAttribsFrom(params), Optional.of(3));
			else
				savedStlCImage = ImportTools.import3dModel(m_App, m_App.getCurrentPatient(), file, 4,
						getParamsFrom(params), getAttribsFrom(params), Optional.of(3));

			if (savedStlCImage != null) {
				onModelImportFinished(savedStlCImage, launchAfterImport);
			} else {
				System.out.println("ERROR: Exception while importing STL file:");
				JOptionPane.showMessageDialog(this, "Non supported STL file", "Non supported STL file", JOptionPane.INFORMATION_MESSAGE);
			}
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}


	/**
	 * Null-safe accessors, so callers can pass a null params image and ImportTools then receives
	 * null lists.
	 */
	private LinkedList<ImageParam> getParamsFrom(CImage image) {
		return image == null ? null : image.getImageParams();
	}
	
	private LinkedList<ImageAttrib> getAttribsFrom(CImage image) {
		return image == null ? null : image.getAttributes();
	}

	/**
	 * Follows the same flow as the STL import from a file, for the current patient, but without
	 * the feature check.
	 */
	public void importPLYFile(File file, CImage params, boolean addToViewAfterInit) {
		CImage savedPlyModelImage = ImportTools.import3dModel(m_App, m_App.getCurrentPatient(),
				file,
				4,
				getParamsFrom(params), getAttribsFrom(params), Optional.of(3));
		
		if (savedPlyModelImage != null) {
			onModelImportFinished(savedPlyModelImage, addToViewAfterInit);
		} else {
			System.out.println("ERROR: Exception while importing PLY file:");
			JOptionPane.showMessageDialog(this, "Non supported PLY file", "Non supported PLY file", JOptionPane.INFORMATION_MESSAGE);
		}
	}

}
