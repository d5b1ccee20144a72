package belsatec.cloud;
import java.awt.image.BufferedImage;
import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.JOptionPane;
import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;
import sellemex.cloud.ICloudCaseView;
import sellemex.cloud.ICloudPackageInputHandler;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.CloudContent;
import sellemex.tools.CloudContent3D;
import sellemex.types.CCloudCase;
import sellemex.types.CDecodedImage;
import sellemex.types.TransferImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import romexis_lib_resource.iclient.IPatientModule;
import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.Person;
import romexis_lib_resource.typesg.PersonAttrib;

public class CloudPackageInputHandler implements ICloudPackageInputHandler {	
	private IRxApplication m_App;					
	private IResourceProxy m_ResourceProxy;
	private IImagingProxy m_ImagingProxy;
	
	private CloudServicesProxyFacade m_CloudServices;
	private ICloudCaseView m_cloudCaseView;


	/**
	 * Lookup order is cloud patient UUID, then name, then external ID. A single UUID hit is
	 * returned at once, without checking birth date or external ID.
	 */
	private Person findPatient(String firstName, String lastName, int dateOfBirth, String externalId, boolean dontAsk, String zipFilename, String cloudCaseId, String patientUUID) throws Exception {
		LinkedList<Person> list = null;
		
		LinkedList<Person> patientsWithUID = getPatientByPatientUUID(patientUUID);
		if(patientsWithUID != null && !patientsWithUID.isEmpty()) {
			if(patientsWithUID.size() == 1)
				return patientsWithUID.getFirst();
			else 
				list = patientsWithUID;
		}
				
		if(list == null || list.isEmpty()) {
			Person dbPatient = new Person();
			dbPatient.setFirstName(firstName != null ? firstName.trim() : "");
			dbPatient.setLastName(lastName != null ? lastName.trim() : "");
			
			list = m_ResourceProxy.selectPerson(dbPatient);
			
			// Find by external ID:			
			if(externalId != null && !externalId.isEmpty()) {					
				int cloudIdUsage = RxSettings.getGN(905, 1);
				
				String extId = externalId;			
				// Only when setting 905 is below 1 is a "pmc" prefix stripped before searching.
				// For example, "pmc12_ABC" has its first "_" at index 5 and becomes "ABC".
				if(cloudIdUsage < 1) {
					if(extId != null && !extId.isEmpty() && extId.startsWith("pmc")) {
						int i = extId.indexOf("_");
						if(i > 0) {
							extId = extId.substring(i+1, extId.length());
							if(extId != null)
								extId = extId.trim();
						}
					}				
				}
				
				if(extId != null && !extId.isEmpty()) {
					Person dbPatient2 = new Person();
					dbPatient2.setExternalID(extId);
				
					LinkedList<Person> list2 = m_ResourceProxy.selectPerson(dbPatient2);
					if(list2 != null && !list2.isEmpty()) {
						// Add persons, which are NOT already in the list (which was found by search-by-name):
						if(list != null && !list2.isEmpty()) {
			                // Persons found by external ID that were already found by name,
			                // compared by person ID, are dropped from list2, so the merged list
			                // holds each person once.
			                Iterator<Person> personIter = list2.iterator();

			                while (personIter.hasNext()) {
			                	Person personByExtId = personIter.next();
			                			                	
			                    for(Person personByName : list) {
			                    	if(personByName.getPersonID() == personByExtId.getPersonID()) {
			                    		personIter.remove();
			                    		break;
			                    	}			                    
			                    }	                    
			                }
			                
			                if(!list2.isEmpty())
			                	list.addAll(list2);
						}
						else
							list = list2;
					}
				}						
			}
		}
		
		// No candidates returns null without showing the selection dialog, even when asking is
		// allowed.
		if(list.size() == 0)
			return null;
		
		// Check dateOfBirth and externalID:
		// If relations are ok, we can continue on and not ask the user what to do...

		boolean userAdviceNeeded = false;
		
		// Without both a birth date and an external ID from the case, no automatic match is
		// possible and the user is always asked.
		if(dateOfBirth != 0 && externalId != null) {
			String extId = null;
			int bd = 0;
			// Konakart IDs of this user and of the sender:
			String konakartIdOfThisUser = m_CloudServices.getKonakartId();
			String konakartIdOfSender = m_CloudServices.getSendersKonakartId(zipFilename);

						
			// The first person in list order whose birth date matches is returned when its
			// external ID matches the case's ID either exactly or as "pmc" + this user's or the
			// sender's ID + "_" + stored ID. If no birth date matches, the user is not asked and
			// the cloud case ID search below is used.
			for(Person person : list) {
				extId = person.getExternalID();
				bd = person.getDateOfBirth();
					
				if(extId == null || bd == 0) {
					// bad:
					userAdviceNeeded = true;
					continue;				
				}
				
				if(bd == dateOfBirth) {						
					if(externalId.equalsIgnoreCase(extId)) {						
						return person;
					} 
					else if(konakartIdOfThisUser != null && externalId.equalsIgnoreCase("pmc" + konakartIdOfThisUser + "_" + extId)) {			
						return person;
					}
					else if(konakartIdOfSender != null && externalId.equalsIgnoreCase("pmc" + konakartIdOfSender + "_" + extId))
						return person;
					else {
						userAdviceNeeded = true;						
					}
				}
			}
		} 
		else {
			userAdviceNeeded = true;			
		}
		
		// Ask the user to select a patient unless asking is disabled.
		if(userAdviceNeeded && !dontAsk) {
			// Cancelling the selection dialog returns null.
			CPatient cpatient = m_cloudCaseView.selectExistingPatient(list);
			if(cpatient != null) {
				return cpatient.getPerson();
			} else {
				return null;
			}
		}
		else {
			// Try to find it by using cloud case ID on the existing image:
			if(cloudCaseId != null) {
				Person ip = findPatientByImageCloudCaseId(cloudCaseId, list, true);
				return ip;
			} else {
				RxLogWriter.writeLogMsg("Cloud error: Patient not found on re-open");
				return null;
			}
		}
	}
	
	/**
	 * Finds the patient of the list that has an image carrying the given cloud case ID.
	 * If none is found and findHarder is set, all persons are searched as well.
	 */
	private Person findPatientByImageCloudCaseId(String cloudCaseId, LinkedList<Person> personList, boolean findHarder) {
		Person person = null;
		
		try {
			if(cloudCaseId != null && !cloudCaseId.isEmpty()) {
				String caseIdShort = cloudCaseId + "%"; // match as prefix
				
				ImageAttrib searchAttrib = new ImageAttrib();
				searchAttrib.setStatus(0);
				searchAttrib.setAttribType(105);
				searchAttrib.setStringValue(caseIdShort);	
				 																
				LinkedList<ImageAttrib> cloudIdAttribs = m_ImagingProxy.selectImageAttrib(searchAttrib);				
				// The first person in list order owning any image with a matching attribute wins.
				// Each person and attribute pair costs one server call.
				l1:for(Person patient : personList) {				
					for(ImageAttrib cloudIdAttrib : cloudIdAttribs) {					
						// is it for this patient?
						ImageInfo imInfo = new ImageInfo();
						imInfo.setPatientID(patient.getPersonID());
						imInfo.setImageID(cloudIdAttrib.getImageID());
						LinkedList<ImageInfo> imageInfosOfPatient = m_ImagingProxy.getImageInfos(imInfo);
						if(imageInfosOfPatient != null  && imageInfosOfPatient.size() > 0) {
							person = patient;
							break l1;
						}						
					}
				}
			}
		} catch(Exception e) {
			
			RxLogWriter.writeLogMsg("Exception while trying to find patient: " + e.getMessage());			
			RxLogWriter.writeStackTrace(e);
		}
		
		if(person == null && findHarder) {
			// The nested call does not search harder, which ends the recursion.
			
				// Do the same for every other patient in db:
			Person findPerson = new Person();
			LinkedList<Person> findPersonList = null;
			try {
				findPersonList = m_ResourceProxy.selectPerson(findPerson);
			} catch(Exception e) {
				RxLogWriter.writeLogMsg("Exception 2 while trying to find patient deeper: " + e.getMessage());	
				RxLogWriter.writeStackTrace(e);
			}
			if(findPersonList != null) {
				person = findPatientByImageCloudCaseId(cloudCaseId, findPersonList, false);
			}
		}
		
		if(person == null) {
			RxLogWriter.writeLogMsg("Cloud: findPatientByImageCloudCaseId did not find patient");		
		} else {
			RxLogWriter.writeLogMsg("Cloud: findPatientByImageCloudCaseId found patient: " +  person.getPersonID());		
		}
		
		return person;
	}
	
	private CPatient processPatient(CCloudCase caseObj) throws Exception {
		Person patient = caseObj.getPatient();
		boolean newPatient = false;
		if(patient == null) {
			// ============================================
			//            create patient
			// ============================================	
			
			newPatient = true;
			CloudContent cCont2D = caseObj.getContent();
			CloudContent3D cCont3D = caseObj.getContent3D();					
																
			if(cCont2D != null)
				patient = cCont2D.getPatient();
			
			if(patient == null && cCont3D != null)
				patient = cCont3D.getPatient();
		}
	
		if(patient == null)
			return null;
		
		CPatient cpatient = null;
		
		// ============================================
		//            create patient if necessary
		// ============================================
			
		if(newPatient) {		
			int cloudIdUsage = RxSettings.getGN(905, 1);
			
			String extId = patient.getExternalID();			
			if(cloudIdUsage < 1) {
				if(extId != null && !extId.isEmpty() && extId.startsWith("pmc")) {
					int i = extId.indexOf("_");
					if(i > 0) {
						extId = extId.substring(i+1, extId.length());
						patient.setExternalID(extId);
					}
				}				
			}	
																		
			// check EXT ID:
			boolean uniqueId = false;
			Person extIdPerson = new Person();
			boolean extOk = false;
	       
	        int pidUsage = RxSettings.getGN(52, 0); // 0 = patient id, otherwise external id
						
			// Repeats until an external ID is unused. The user is prompted when the ID is missing
			// or already taken.
			do {
				// if valid extId, check if it exists:
				if(extId != null) {							
					extIdPerson.setExternalID(extId);
					LinkedList<Person> list = m_ResourceProxy.selectPerson(extIdPerson);
					if(list.size() == 0) {
						// ok
						extOk = true;
						patient.setExternalID(extId);
					}
				}
				
										
				if(!extOk) {
					String title = null;
					if(extId == null)
						title = ((pidUsage == 0) ? ResBase.MSG_PATIENT_ID_MISSING : ResBase.MSG_EXTERNAL_ID_MISSING);
					else
						title = ((pidUsage == 0) ? (ResBase.MSG_PATIENT_WITH_IDENTICAL_ID + ": " + extId) :
							(ResBase.MSG_IDENTICAL_EXTERNAL_ID + ": " + extId));
										
					extId = JOptionPane.showInputDialog(null, ResBase.MSG_ENTER_UNIQUE_ID + ":", title, JOptionPane.PLAIN_MESSAGE);

					// Cancelling the dialog aborts the import before any patient is inserted.
					if (extId == null) {
						return null;
					}					
					
					// A blank entry counts as missing, so the loop prompts again.
					if(extId.trim().isEmpty())
						extId = null;
				}
			} while (!extOk);
						
			cpatient = new CPatient(patient, null);
						
			// The inserted patient replaces the local one so that the person ID assigned on insert
			// is used from here on.
			cpatient = m_ResourceProxy.insertCPatient(cpatient);
			patient = cpatient.getPerson();
			
			IPatientModule patientModule = (IPatientModule)m_App.getServiceProvider(IPatientModule.class);
			patientModule.updatePatient(cpatient);
			
			// associate the new patient with the case
			m_CloudServices.updateCasePatient(caseObj, patient);
			
		} else {
			RxLogWriter.writeLogMsg("Cloud: Patient already exists");
			
			ArrayList<CPatient> cpatients = m_ResourceProxy.selectCPatient(patient, false, null);
			if(cpatients != null && !cpatients.isEmpty()) {
				cpatient = cpatients.get(0);
			} else if(cpatients == null || cpatients.isEmpty()) {
				// Check if this is a patient which was deleted before, and resurrect it.
				cpatients = m_ResourceProxy.getDeletedPatients(true);								
				if(cpatients != null && !cpatients.isEmpty()) {
					// Try to figure out correct deleted patient by identical data. Take last one if more than one fit.					
					String firstName = patient.getFirstName();					
	    			String lastname = patient.getLastName();
	
	    			String extId = patient.getExternalID();
	
	    			int bd = patient.getDateOfBirth();
	    			
					for(CPatient cpat : cpatients) {
						
						// A person ID match is exact and stops the search. Otherwise the later
						// name, external ID and birth date comparison can still pick another
						// deleted patient.
						if(patient.getPersonID() > 0 ) {
							if(patient.getPersonID() == cpat.getPersonID()) {
								cpatient = cpat; //exit condition
								break;
							}
						}
						
						// Compare some data to make sure we resurrect the right patient:					
						Person deletedPerson = cpat.getPerson();
						// The data comparison runs only when all four fields are present and the
						// birth date is above 0, so a patient with partial data can only be
						// matched by person ID.
						if(deletedPerson != null &&
							firstName != null && !firstName.isEmpty() &&
							lastname != null && !lastname.isEmpty() &&
							extId != null && !extId.isEmpty() &&							
								bd > 0) {
														
							String firstNameDeletedPat = deletedPerson.getFirstName();					
			    			String lastnameDeletedPat = deletedPerson.getLastName();
			
			    			String extIdDeletedPat = deletedPerson.getExternalID();
			
			    			int bdDeletedPat = deletedPerson.getDateOfBirth();
			    			
			    			if(firstName.equalsIgnoreCase(firstNameDeletedPat) && lastname.equalsIgnoreCase(lastnameDeletedPat) &&				    				
				    				extId.equalsIgnoreCase(extIdDeletedPat) && bd == bdDeletedPat) {				    		    				
				    				cpatient = cpat;
				    			}							
						}
												
					}					
				} 
							
				CUser cuser = caseObj.getCaseCreator();
				// Runs with the case's person ID whether or not a deleted CPatient was matched. A
				// case without a creator is recorded with user ID 0.
				reactivatePatient(m_ResourceProxy, patient.getPersonID(), (cuser != null) ? cuser.getPersonID() : 0);				
				
				if(cpatient != null) {
					// Reload (or overwrite) patient in session cache of current user
					IPatientModule patientModule = 
							(IPatientModule)m_App.getServiceProvider(IPatientModule.class);
					
					patientModule.updatePatient(cpatient);
				
				} 
				
			}
			
			// Make sure the IS_PATIENT attribute exists
			PersonAttrib isPatientAttrib = new PersonAttrib();
			isPatientAttrib.setPersonID(patient.getPersonID());
			isPatientAttrib.setAttribType(1);				
			LinkedList<PersonAttrib> attribs = m_ResourceProxy.selectPersonAttrib(isPatientAttrib);

			// The IS_PATIENT attribute with value 1 and status 1 is inserted only when none of any
			// status exists.
			if(attribs.size() == 0) {				
				isPatientAttrib.setIntValue(1);						
				isPatientAttrib.setStatus(1);
				isPatientAttrib = m_ResourceProxy.insertPersonAttrib(isPatientAttrib);										
			}
			
			if(cpatient != null) {
				// The cached CPatient gets the attribute too, so the session copy matches the
				// database.
				cpatient.replaceAttrib(isPatientAttrib);
				IPatientModule patientModule = (IPatientModule)m_App.getServiceProvider(IPatientModule.class);				
				patientModule.updatePatient(cpatient);
			}
			
			// Associate the patient with the case if it has none yet.
			if(caseObj.getPatient() == null) {				
				m_CloudServices.updateCasePatient(caseObj, patient);
			}
		}
		
		// Insert or Update Cloud UUID
		
		insertOrUpdateCloudPatientUUID(caseObj, cpatient);
				
		return cpatient;			
	}
	
	/*
	 *  Recycle bin support 
	 * */
	
	public static boolean reactivatePatient(IResourceProxy resourceProxy, int patientPersonID, int userPersonID) {
		try {
							
			PersonAttrib pa = new PersonAttrib();
			pa.setPersonID(patientPersonID);
			pa.setAttribType(1);						
			pa.setStatus(5);
		
			LinkedList<PersonAttrib> attribs = resourceProxy.selectPersonAttrib(pa);	
			
			if(attribs == null || attribs.size() == 0) {								
				// otherwise try status 3								
				pa.setStatus(3);				
				attribs = resourceProxy.selectPersonAttrib(pa);							
			}
			
			if(attribs != null && attribs.size() > 0) {								
				PersonAttrib attrib = attribs.getFirst();
				if(attrib == null)
					return false;			
				
				PersonAttrib newattrib = new PersonAttrib(attrib);				
				newattrib.setAttribType(1);								
				newattrib.setStatus(1);
				newattrib.setIntValue(1);
			
				attrib.setUpdatedBy(userPersonID);
				
				resourceProxy.updatePersonAttrib(attrib, newattrib);		
				
				return true;
			}
			
		} catch(Exception e) {
		}
		
		return false;
	}
	
	public void insertOrUpdateCloudPatientUUID(CCloudCase caseObj, CPatient cpatient)
			throws RemoteException, Exception {
		// Nothing is written unless both objects exist and the case carries a patient UUID.
		if (cpatient != null && caseObj != null
				&& caseObj.getPatientUUID() != null) {

			PersonAttrib oldCluodUUIDPersonAttrib = null;
			String newCloudPatientUUID = caseObj.getPatientUUID();
			oldCluodUUIDPersonAttrib = cpatient
					.getAttrib(127);

			PersonAttrib newCloudUUIDPersonAttrib = new PersonAttrib();
			newCloudUUIDPersonAttrib.setPersonID(cpatient.getPersonID());
			newCloudUUIDPersonAttrib
					.setAttribType(127);
			newCloudUUIDPersonAttrib.setStringValue(newCloudPatientUUID);

			// inserted as a new attrib into db if there is no old value
			newCloudUUIDPersonAttrib.setStatus(1);

			boolean oldAttribUpdated = false;
			if (oldCluodUUIDPersonAttrib != null) {
				String oldPatientCluodUUID = oldCluodUUIDPersonAttrib
						.getStringValue();

				if (oldPatientCluodUUID != null
						&& !oldPatientCluodUUID.isEmpty()) {
					// an empty old value falls through to the insert below
					if (oldPatientCluodUUID
							.equalsIgnoreCase(newCloudPatientUUID)) {
						newCloudUUIDPersonAttrib = oldCluodUUIDPersonAttrib;
						oldAttribUpdated = true;
						// same old and new value: keep the existing
						// attribute with its attribID in cpatient
					} else {
						// The old attribute ID is copied over so the update targets the existing
						// row instead of creating another.
						newCloudUUIDPersonAttrib
								.setAttribID(oldCluodUUIDPersonAttrib
										.getAttribID());
						newCloudUUIDPersonAttrib = m_ResourceProxy
								.updatePersonAttrib(oldCluodUUIDPersonAttrib,
										newCloudUUIDPersonAttrib);
						oldAttribUpdated = true;

						// different value: the old attribute is updated
						// in db and replaced in cpatient
					}
				}
			}

			if (!oldAttribUpdated) {
				newCloudUUIDPersonAttrib = m_ResourceProxy
						.insertPersonAttrib(newCloudUUIDPersonAttrib);
			}

			if (cpatient != null) {
			
				cpatient.replaceAttrib(newCloudUUIDPersonAttrib);
			}

		} 
	}
	
	/**
	 * Returns the first non-empty attribute value of type 3, or null when there is none.
	 */
	private String findImageInstanceUID(LinkedList<ImageAttrib> imageAttribs) {		
		ArrayList<String> uids = findImageInstanceUIDs(imageAttribs);
		if(uids != null && !uids.isEmpty())
			return uids.get(0);
		else
			return null;		
	}
	
	/**
	 * Null entries and empty values are skipped. The result is never null.
	 */
	private ArrayList<String> findImageInstanceUIDs(LinkedList<ImageAttrib> imageAttribs) {
		ListIterator attribIterator = imageAttribs.listIterator();
				
		ArrayList<String> uids = new ArrayList<String>();		
		while(attribIterator.hasNext()) {
			ImageAttrib imageAttrib = (ImageAttrib)attribIterator.next();
			if(imageAttrib != null) {
				if(imageAttrib.getAttribType() == 3) {
					String uid = imageAttrib.getStringValue();
					if(uid != null && !uid.isEmpty())
						uids.add(uid);
				}					
			}
		}
		
		return uids;
	}
	
	/**
	 * Removes every attribute of the given type from the list in place.
	 */
	private void removeAttribute(LinkedList<ImageAttrib> imageAttribs, int attribType) {
		ListIterator attribIterator = imageAttribs.listIterator();
		
		while(attribIterator.hasNext()) {
			ImageAttrib imageAttrib = (ImageAttrib)attribIterator.next();
			if(imageAttrib != null && imageAttrib.getAttribType() == attribType) {
				attribIterator.remove();
			}
		}
	}
	
	/**
	 * Returns copies of all non-null attributes and leaves the input list unchanged. For type 623
	 * only the last path segment is kept, for example "dir/sub\file.jpg" becomes "file.jpg" after
	 * both splits.
	 */
	private LinkedList<ImageAttrib> removeAttachmentPath(LinkedList<ImageAttrib> imageAttribs) {
		LinkedList<ImageAttrib> attribsCopy = new LinkedList<ImageAttrib>();
		ListIterator attribIterator = imageAttribs.listIterator();
		ImageAttrib attribCopy = null;
		while(attribIterator.hasNext()) {
			ImageAttrib imageAttrib = (ImageAttrib)attribIterator.next();		
			if(imageAttrib != null) {
				attribCopy = new ImageAttrib(imageAttrib);
				if(attribCopy.getAttribType() == 623) {					
					String origName = attribCopy.getStringValue();
					if(origName.contains("/")) {						
						origName = origName.split("/")[origName.split("/").length -1];
					}
					if(origName.contains("\\")) {
						origName = origName.split("\\\\")[origName.split("\\\\").length -1];			
					}				
					attribCopy.setStringValue(origName);
					
					attribsCopy.add(attribCopy);
					
				} else {
					attribsCopy.add(attribCopy);
				}
			}
		}
		
		return attribsCopy;
	}
	
	/**
	 * Returns null when the file is missing or cannot be read. Otherwise it returns the image
	 * object even when decoding failed.
	 */
	private CDecodedImage load2DImageFromFile(String imagePath, ImageInfo imageInfoXML) {
		RxLogWriter.writeLogMsg("Loading incoming image/file data from file");

		byte[] arrImage = null;

		File file = new File(imagePath);
		try {
			if (file.exists()) {
				arrImage = FileTools.readAsBytes(file);
			} 
		} catch (Throwable ex) {
			RxLogWriter.writeLogMsg("Exception while reading bytes from file: " + ex.getMessage());				
			RxLogWriter.writeStackTrace(ex);
		}

		if (arrImage != null) {
			/* Decode on client: */
			CDecodedImage cdimage = new CDecodedImage(imageInfoXML, arrImage);

			// Image type 9 is not decoded.
			if (imageInfoXML.getImageType () != 9) {							
				try {
					// A false result from client decoding falls back to decoding on the server. A
					// server failure is only logged and leaves the image undecoded.
					if(cdimage.decode(false)) {
						RxLogWriter.writeLogMsg("Decoded by client()");
					} else {
					
					RxLogWriter.writeLogMsg("Decoding by server");
					
					try {
						TransferImage timage = m_ImagingProxy.readAsTransferImage(
								arrImage, imageInfoXML.getImageFormat());
	
						BufferedImage bimage = timage.getAsBufferedImage();
						cdimage.setImage(bimage);
	
						RxLogWriter.writeLogMsg("Decoded by server");
					} catch (Throwable ex) {
						RxLogWriter.writeLogMsg("Exception while decoding image data on server: " + ex.getMessage());
						RxLogWriter.writeStackTrace(ex);
					}
				}
				
			} catch (Throwable ex) {
				RxLogWriter.writeLogMsg("Exception 2 while decoding image data: " + ex.getMessage());
				RxLogWriter.writeStackTrace(ex);
			}
		}

			return cdimage;
		}

		return null;
	}
}
