package belsatec.cloud;
import java.awt.Desktop;
import java.awt.Frame;
import java.io.File;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;
import belsatec.res.app.ResApp;
import ralradex.tools.CloudTools;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import sellemex.cloud.ICloudPackageInputHandler;
import sellemex.iclient.ICadCamServices;
import sellemex.iclient.IImagingServices;
import sellemex.iclient.ISmileDesignServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.CImagePOJOLists;
import sellemex.tools.CloudContent;
import sellemex.types.CCloudCase;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.typesg.Person;
import romexis_lib_resource.typesg.PersonAttrib;

public class CloudPackageInputHandler implements ICloudPackageInputHandler
{

	private final Frame m_MainFrame;
	private IRxApplication		m_App;
	private IResourceProxy		m_ResourceProxy;
	private IImagingProxy		m_ImagingProxy;
	private CloudServicesProxyFacade		m_CloudServices;
	private IImagingServices		m_ImagingServices;
	private ICadCamServices m_CadCamServices;
	private ISmileDesignServices m_SmileDesignServices;

	/**
	 * Collects the models linked to the given CAD/CAM case image, keyed by their lower-cased child case name.
	 */
	private HashMap<String, CImage> fetchExistingModelsRelatedToCadCamCase(CImage existingCadcamCaseImage)
	{
		HashMap<String, CImage> originalModels = new HashMap<String, CImage>();
		LinkedList<ImageAttrib> parentCadCamCaseAttribs = getImageAttribsOfType(625, 0, "", existingCadcamCaseImage.getImageID(), true, true);
		LinkedList<ImageInfo> stlImageInfos = new LinkedList<ImageInfo>();
		if(parentCadCamCaseAttribs != null && !parentCadCamCaseAttribs.isEmpty())
		{
			for(ImageAttrib imAttr : parentCadCamCaseAttribs)
			{
				ImageInfo imageInfo = new ImageInfo();
				imageInfo.setImageType(8);
				imageInfo.setImageSubType(0);
				imageInfo.setImageID(imAttr.getImageID());
				try{
					stlImageInfos.addAll(m_App.getImagingProxy().getImageInfos(imageInfo));
				}catch(Exception e){
					RxLogWriter.writeLogMsg("Error while fetching CAD/CAM case related Models from DB: " + e.getMessage());
					RxLogWriter.writeStackTrace(e);
				}
			}
		}
		for(ImageInfo imInfo : stlImageInfos)
		{
			CImage stlIm = null;
			try
			{
				stlIm = m_App.getImagingProxy().getCImage(imInfo, false, false);
			}
			catch (RemoteException e)
			{
				RxLogWriter.writeStackTrace(e);
			}catch(Exception e){
				RxLogWriter.writeStackTrace(e);
			}
			if(stlIm != null)
			{
				String childCaseName = stlIm.getStringAttrib(2);
				if(childCaseName != null && !childCaseName.isEmpty())
				{
					childCaseName = childCaseName.toLowerCase();
					originalModels.put(childCaseName, stlIm);
				}
			}
		}
		return originalModels;
	}

	/**
	 * Recursively lists the files ending with the given suffix, descending into sub directories up to maxDepth.
	 */
	private ArrayList<File> lookForCadcamModels(File cadcamDir, int depth, int maxDepth, String suffix)
	{
		ArrayList<File> cadcamSTLs = new ArrayList<File>();
		File[] filesInDir = cadcamDir.listFiles();
		for(File fileOrDir : filesInDir)
		{
			if(fileOrDir.isDirectory() && depth <= maxDepth)
			{
				ArrayList<File> cadcamSTLsInDir = lookForCadcamModels(fileOrDir, depth + 1, maxDepth, suffix);
				cadcamSTLs.addAll(cadcamSTLsInDir);
			}
			else if(fileOrDir.isFile() && fileOrDir.getName().toLowerCase().endsWith(suffix))
			{
				cadcamSTLs.add(fileOrDir);
			}
		}
		return cadcamSTLs;
	}

	/**
	 * Searches the patient's images for one whose UUID attribute matches; the last match wins.
	 */
	private CImage findExistingImageByUUID(String imageUUID, CPatient cpatient)
	{
		CImage existingCadcamCaseImage = null;
		ImageInfo imInfoStub = new ImageInfo();
		imInfoStub.setPatientID(cpatient.getPersonID());
		try
		{
			LinkedList<ImageInfo> imInfos = m_ImagingProxy.getImageInfos(imInfoStub);
			for(ImageInfo imInfo : imInfos)
			{
				CImage cimageCandidate = m_ImagingProxy.getCImage(imInfo, false, false);
				String sUUID = cimageCandidate.getStringAttrib(3);
				if(sUUID != null && imageUUID != null && sUUID.trim().equalsIgnoreCase(imageUUID.trim()))
					existingCadcamCaseImage = cimageCandidate;
			}
		}
		catch (RemoteException e)
		{
			RxLogWriter.writeStackTrace(e);
		}catch(Exception e){
			RxLogWriter.writeStackTrace(e);
		}
		return existingCadcamCaseImage;
	}

	public boolean openImportedCloudCase(CCloudCase caseObj, boolean askToOpen)
	{
		if(CloudTools.isCloudPackage3D(caseObj.getFileType()) && caseObj.has3dData())
			return openCloudCase3dContent(caseObj, askToOpen);
		else
		return openCloudCase2dContent(caseObj, askToOpen);
	}

	private boolean openCloudCase2dContent(CCloudCase caseObj, boolean askToOpen)
	{
		//Check if we need to reset the 2d case data from xml?
		if(caseObj.getPatient() == null || !caseObj.has2dData())
		{
			caseObj = resetCloudCaseContents(caseObj);
		}
		
		if(caseObj.getPatient() == null)
		{
			RxLogWriter.writeLogMsg("Cloud open 2D error, failed to retrieve patient");
			return false;
		}

		CPatient casePatient = caseObj.getCPatient();
		if(askToOpen)
		{
			if (!askToOpenCase(casePatient.getFirstName()+" "+casePatient.getLastName(), caseObj.getSenderEmail()))
				return false;
		}

		//If there are CAD/CAM cases, then open CA/CAM module first
		final ArrayList<Integer> cadcamCases = caseObj.getImageIDsCADCAMcase();
		final ArrayList<Integer> smiledesignCases = caseObj.getImageIDsSmileDesignCase();
		final ArrayList<Integer> image2dCases = caseObj.getImageIDs2d();
		final ArrayList<Integer> imBinaryIDs = caseObj.getImageIDsBinary();
		if(cadcamCases.size() > 0)
		{
			openCadCamCase(casePatient);
		}
		else if(smiledesignCases.size() > 0)
		{
			openSmileDesignCase(casePatient, caseObj.getImageIDsSmileDesignCase());
		}
		else if(image2dCases.size() > 0)
		{
			open2dImages(caseObj.getCPatient(), caseObj.getImageIDs2d());
		}
		else if (imBinaryIDs.size() > 0){
			for(Integer id: imBinaryIDs){
				try{
					ImageInfo info = new ImageInfo();
					info.setImageID(id);
					LinkedList<ImageInfo> imageInDb = m_ImagingProxy.selectImageInfo(info);
					if(imageInDb != null && imageInDb.size() > 0){
						CImage cim = m_ImagingProxy.getCImage(imageInDb.get(0), false, false);
						if(cim!=null){
							openAttachment(cim);	
						}
					}
				}catch(Exception e){
					RxLogWriter.writeStackTrace(e);
				}
			}
			
		}


		return true;
	}

	@Override
	public void openAttachment(CImage cimage){
		if(cimage != null){
			byte[] data = null;
			try{
				data = m_ImagingProxy.getOrigImageData(cimage);
			}catch(Exception ex){
				RxLogWriter.writeStackTrace(ex);
			}
			if(data != null){
				String type =  cimage.getStringAttrib(623);
				String sep =  FileTools.getFileSeparator();
				int ind = Math.max(type.lastIndexOf(sep), Math.max(type.lastIndexOf('/'), type.lastIndexOf('\\')));
				if(ind >= 0){
					type = type.substring(ind+1, type.length());
				}

				String filename = System.getProperty("java.io.tmpdir")+"rx_temp_"+System.currentTimeMillis()+"_"+type;
				try{
					FileTools.writeByteArr(filename, data, false);
					RxLogWriter.writeLogMsg("ImgOverviewPanel:attachment:calling desktop:"+filename);
					if(new File(filename).exists())
						Desktop.getDesktop().open(new File(filename));
					RxLogWriter.writeLogMsg("ImgOverviewPanel:attachment:return from desktop");
				}catch(Exception ex1){
					RxLogWriter.writeStackTrace(ex1);
					try{
						String cmd = "cmd /c start \"view\" \"" + filename + "\"";
						RxLogWriter.writeLogMsg("Failed to run: "+cmd);
						//A quote in the file name would end the quoted argument and let the rest run as shell commands
						if(filename.indexOf('"') < 0)
							Runtime.getRuntime().exec(cmd);	
					}catch(Exception exx1){
						RxLogWriter.writeStackTrace(exx1);
					}
				}

			}else{
				RxLogWriter.writeLogMsg("ImgOverviewPanel:attachment:no transferimage data from server");
			}		
		}

	}

	@Override
	public void openSmileDesignCase(CPatient casePatient, final ArrayList<Integer> imagesIDsToOpen)
	{
		if(m_SmileDesignServices == null)
		{//Fallback, do normal 2D view
			open2dImages(casePatient, imagesIDsToOpen);
		}
		else
		{
			if(!isSamePatientOpen(casePatient))
			{
				boolean canChangeModule = loadPatientWithImages(casePatient, true);
				if(!canChangeModule)
				{
					JOptionPane.showMessageDialog(m_MainFrame, ResApp.MSG_MODULE_BUSY, ResApp.T_CANT_CHANGE_MODULE, JOptionPane.WARNING_MESSAGE);
					return;
				}
			}

			final boolean bFinalRefresh = false;
			SwingUtilities.invokeLater( new Runnable() {
				public void run() {
					final ImgContext ctx = m_ImagingServices.getImageContext();
					int imageIdToOpen = 0;
					for (int imageId : imagesIDsToOpen)
					{
						if (imageId > 0)
						{
							imageIdToOpen = imageId;
							break;
						}
					}
					if (imageIdToOpen > 0)
					{
						CDecodedImage cd = ctx.findImage(imageIdToOpen);
						Object[] params = new Object[] { cd , "SmileDesign"};
						m_App.openImage(params);
					}
				}
			});
		}

	}

	@Override
	public void openCadCamCase(CPatient casePatient)
	{
		final CPatient fCasePatient = casePatient;
		if(!isSamePatientOpen(fCasePatient))
		{
			boolean canChangeModule = loadPatientWithImages(fCasePatient, true);
			if(!canChangeModule)
			{
				JOptionPane.showMessageDialog(m_MainFrame, ResApp.MSG_MODULE_BUSY, ResApp.T_CANT_CHANGE_MODULE, JOptionPane.WARNING_MESSAGE);
				return;
			}
		}

		SwingUtilities.invokeLater( new Runnable() {
			public void run() {
				m_App.selectModule((IRxModule) m_CadCamServices, true);
				m_CadCamServices.setSelected();
			}
		});
	}

	public void openModelAnalyzerModule(CPatient casePatient, final ArrayList<Integer> orthoCases)
	{
		if(!isSamePatientOpen(casePatient))
		{
			boolean canChangeModule = loadPatientWithImages(casePatient, true);
			if(!canChangeModule)
			{
				JOptionPane.showMessageDialog(m_MainFrame, ResApp.MSG_MODULE_BUSY, ResApp.T_CANT_CHANGE_MODULE, JOptionPane.WARNING_MESSAGE);
				return;
			}
		}

		SwingUtilities.invokeLater( new Runnable() {
			public void run() {
				try{
					if(orthoCases == null || orthoCases.isEmpty())
					{
						RxLogWriter.writeLogMsg("Could not determine Model Analyzer case ID to open");
					}
					else
					{
						ImageInfo imInfo = new ImageInfo();
						imInfo.setImageID(orthoCases.get(0));

						CImage cimage = m_ImagingProxy.getCImage(imInfo, true, false);
						CDecodedImage cdi = new CDecodedImage(cimage);
						m_App.openImage(cdi);
					}
				}catch(Exception e){
					RxLogWriter.writeStackTrace(e);
				}
			}
		});
	}

	
	/**
	 * Fetches the case content from server, if missing, for re-populating the case object and
	 * in particular, maps case contents with existing Romexis images, so that
	 * the images can be opened.
	 */
	private CCloudCase resetCloudCaseContents(CCloudCase caseObj)
	{

		try{
			RxLogWriter.writeLogMsg("Re-fetching case content data to open images...");
			CPatient casePatient = getCPatient(caseObj);
			if(caseObj.getContent() == null){
				InputStream encCaseXMLStream = m_CloudServices.getContentXMLAsStream(caseObj.getFileName());
				caseObj.setEncryptedContentXML(encCaseXMLStream);
			}
			CloudContent cCont = caseObj.getContent();
			
			if(casePatient != null && cCont != null)
			{
				LinkedList<ImageInfo> imInfosXml = cCont.getImageInfos();
				LinkedList<CImagePOJOLists> pojoLists = cCont.getImagePOJOLists();
				
				//Let's add patient images from Romexis DB by checking also the imageUID,  and then we add the image ID of that item image to the ImageInfo
				ImageInfo info = new ImageInfo();
				int patientId = casePatient.getPersonID();
				info.setPatientID(patientId);
				LinkedList<ImageInfo> patientsImageInfosDb = m_ImagingProxy.selectImageInfo(info);;
				for(int i = 0; i < pojoLists.size(); i++)
				{
					CImagePOJOLists cimagePOJO = pojoLists.get(i);
					LinkedList<ImageAttrib> iattr = cimagePOJO.getImageAttribs();
					String fileXmlUID = findImageInstanceUID(iattr);
					ImageAttrib attrib = new ImageAttrib();
					attrib.setAttribType(3);
					attrib.setStringValue(fileXmlUID);
					LinkedList<ImageAttrib> imageUIDsDb = m_ImagingProxy.selectImageAttrib(attrib);
					if(fileXmlUID != null)
					{
						//The first UID match that belongs to this patient wins
						uidMatch:
						for (ImageAttrib imgAttrib : imageUIDsDb)
						{
							int imageIdDb = imgAttrib.getImageID();
							for (ImageInfo inf : patientsImageInfosDb){
								if(inf.getImageID() == imageIdDb){
									imInfosXml.get(i).setImageID(imageIdDb);
									break uidMatch;
								}
							}
						}
					}
					else
					{
						RxLogWriter.writeLogMsg("DEBUG: No UID found in case content for c case im: "+cimagePOJO.getImageID());
					}
				}				
				
				int i=0;
				//Now we have mapped the Romexis IDs for each case content
				for(ImageInfo imInfo : imInfosXml)
				{
					boolean isCadCamCasefile = false;
					boolean isSmileDesignCasefile = false;
					if(imInfo.getImageType() == 9 
							&& imInfo.getImageSubType() == 130)
						isCadCamCasefile = true;
					try
					{
						// Check to see if this binary file is Smile Design
						CImagePOJOLists cimagePOJO = pojoLists.get(i);
						LinkedList<ImageAttrib> attributes = cimagePOJO.getImageAttribs();
						if(attributes != null)
						{
							CImage tempCimage = new CImage(imInfo, null);
							tempCimage.setAttributes(attributes);
							if(tempCimage.isSmileDesignSmilePhotoImage())
								isSmileDesignCasefile = true;
						}

					}
					catch(Exception e)
					{
						RxLogWriter.writeLogMsg("Failed to parse is case Smile design.");
					}
					
					if(isCadCamCasefile)
							caseObj.addCADCAMFile(imInfo);
					else if(isSmileDesignCasefile)
							caseObj.addSmileDesignFile(imInfo);
					else if(imInfo.getImageType() == 9){
						caseObj.addBinaryFile(imInfo);
					}
					else if(imInfo.getImageType() == 12) 
						caseObj.addOrthoFile(imInfo);
					else
						caseObj.add2dImage(imInfo);	
					i++;
				}
			}
			else
			{
				RxLogWriter.writeLogMsg("Cloud: (re-)populating 2d/file content failed, patient or content could not be mapped");
			}
		}catch(Exception ex){
			RxLogWriter.writeStackTrace(ex);
			RxLogWriter.writeLogMsg("Cloud: open 2d/file error: "+ex.getMessage());
		}
		//After adding all data, we return the cloud object
		return caseObj;
		
	}
	
	/**
	 * Retrieves the patient object (and creates the Romexis resource object) for use and frontend
	 */
	private CPatient getCPatient(CCloudCase caseObj)
	{
		CPatient cpatient = null;
		Person patient = null;
		if(caseObj.getCPatient() != null)
			cpatient = caseObj.getCPatient();
		else if(caseObj.getPatient() != null)
			patient = caseObj.getPatient();
		//by patient id
		
		if(patient == null)
		{
			patient = getPatientById(caseObj.getPatientId());
			caseObj.setPatient(patient);
		}
		//By possibly recycled UUID
		if(patient == null && caseObj.getPatientUUID() != null)
		{
			LinkedList<Person> patientWithUID = getPatientByPatientUUID(caseObj.getPatientUUID());
			if(patientWithUID != null && !patientWithUID.isEmpty())
			{
				patient = patientWithUID.getFirst();
				if(patient != null)
					caseObj.setPatient(patient);
			}
		}

		if (cpatient == null && patient != null)
		{
			cpatient = new CPatient(patient, null);
			caseObj.setCPatient(cpatient);
		}
		
		return cpatient;
		
	}
	
	private Person getPatientById(int patientId)
	{
		Person patient = null;
		
		
		if (patientId > 0)
		{
			Person patient2 = new Person();
			patient2.setPersonID(patientId);
			LinkedList<Person> list = null;				
			try
			{
				list = m_ResourceProxy.selectPerson(patient2);
			}
			catch (RemoteException e)
			{
				RxLogWriter.writeStackTrace(e);
			}catch(Exception e){
				RxLogWriter.writeStackTrace(e);
			}
			if (list != null && list.size() > 0)
			{
				if (list.size() > 1)
					RxLogWriter.writeLogMsg("WARN: multiple patients found with id: " + patientId);
				patient = list.getFirst();
			}
		}
		else
		{
			RxLogWriter.writeLogMsg("WARN: Patient not found with id: " + patientId);
		}
		
		return patient;
	}
	
	private LinkedList<Person> getPatientByPatientUUID(String patientUUID)
	{
		if(patientUUID == null || patientUUID.isEmpty())
		{
			return null;
		}
		LinkedList<Person> patientsWithUID = new LinkedList<Person>();
		PersonAttrib attrib = new PersonAttrib();
		attrib.setAttribType(127);
		attrib.setStringValue(patientUUID);
		
		LinkedList<PersonAttrib> attribs = null;
		try {
			attribs = getPersonAttribsOfType(attrib, true, false);
			if(attribs != null && attribs.size() > 1)
				RxLogWriter.writeLogMsg("WARN: multiple potential patients found with cloud UUID: " + patientUUID);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		if(attribs != null && !attribs.isEmpty())
		{
			for (PersonAttrib personAttrib : attribs) {
				int patientId = 0;
				if(attribs != null && !attribs.isEmpty())
				{
					patientId = personAttrib.getPersonID();
				
				}
				Person patient = null;
				if (patientId > 0)
				{
					Person patient2 = new Person();
					patient2.setPersonID(patientId);
					LinkedList<Person> list = null;				
					try
					{
						list = m_ResourceProxy.selectPerson(patient2);
					}
					catch (RemoteException e)
					{
						RxLogWriter.writeStackTrace(e);
					} catch (Exception e1) {
						RxLogWriter.writeStackTrace(e1);
					}
					if (list != null && list.size() > 0)
					{
						if (list.size() > 1)
							RxLogWriter.writeLogMsg("WARN: multiple patients found with id: " + patientId);
						patient = list.getFirst();
						patientsWithUID.add(patient);
					}
				}
				else
				{
					RxLogWriter.writeLogMsg("WARN: Patient not found with id: " + patientId);
				}
			}
						
		}
		return patientsWithUID;
	}

	
}
