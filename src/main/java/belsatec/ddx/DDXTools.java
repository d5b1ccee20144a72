/*
 * Static helpers that build file paths under per-user application data folders and read case data
 * out of XML responses. The path helpers pick a case, export or import folder by operating system,
 * create it on first use and append a file name. The XML readers pull single values through
 * evaluateFirstValue, which parses the source again on each call, while getFilesOfCase walks an
 * already parsed DOM for the list of files. getCase and parseNewCase turn a response into a CCase
 * with placeholders for missing fields, parseCasesBulkXMLFile maps a bulk list through Simple XML,
 * and setNotesData writes labelled lines into a text area.
 */
package belsatec.ddx;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JTextArea;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import ralradex.tools.FileTools;
import ralradex.tools.RxTimeTools;
import ralradex.tools.RxTools;

import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

public class DDXTools {   

	/**
	 * Joins createImageFileName with createExportCasePath, so the export folder is created if it
	 * is missing; no file extension is added.
	 */
	public static String createImageFileNameWithPath(ImageInfo imgInfo, LinkedList<ImageAttrib> attribs){
		String fullPathName = "";
		
		String fileName = createImageFileName(imgInfo, attribs);
		
		fullPathName = createExportCasePath(fileName);
		
		return fullPathName;
	}
	
	public static String createImageFileName(ImageInfo imgInfo, LinkedList<ImageAttrib> attribs){
		String fileName  = "";
		
		// Scans every attribute. When several have type 3 the last one wins, and all other types
		// leave the name unchanged.
		for(ImageAttrib att : attribs){
			int type = att.getAttribType();
			
		     if(type == 1 ||
		    		 type == 101 ||
		    		 type == 300 ||
		    		 type == 1400 ||
		    		 type == 1420 ||
		    		 type == 1440 ||
		    		 type == 1460 ||
		    		 type == 1480){
		    	 continue;
		     }else if(type == 3){
		    	 // A type 3 value of "scan" gives "2D_scan". An empty value still gives "2D_",
		    	 // which is not empty, so the fallback below is skipped.
		    	 fileName = "2D_" + att.getStringValue();
		     }
			
			
		}
		// Fallback when no type 3 attribute was found: patient 7 and image 15 give "2D_7_15".
		if(fileName.isEmpty()){
			int imgID = imgInfo.getImageID();
			int patID = imgInfo.getPatientID();
			
			fileName = "2D_" + patID + "_" + imgID;
		}
		
		
		return fileName;
	}
	
	/**
	 * Runs three XPath queries over the same file elements and zips the results by index into
	 * CaseFileXML objects. The i-th src is paired with the i-th created and originator, so every
	 * file element is expected to carry all three children. A document with no file elements gives
	 * an empty list.
	 */
	public static ArrayList<CaseFileXML> getFilesOfCase(Document docum)
	{
		ArrayList<CaseFileXML> caseFiles = new ArrayList<CaseFileXML>();
		
		XPath xPath =  XPathFactory.newInstance().newXPath();
				 
		String expression = "//response/files/file/src";
		NodeList nodeList = null;

		try {			
			// A failed compile or evaluation is swallowed and leaves nodeList null here, so no
			// sources are read and the result is empty.
			nodeList = (NodeList) xPath.compile(expression).evaluate(docum, XPathConstants.NODESET);			
		} catch (XPathExpressionException e) {		
		}
		
		ArrayList<String> sources = new ArrayList<String>();
				
        if (nodeList != null) 
        {
            for (int i = 0; i < nodeList.getLength(); i++) 
            {
                Node firstNode = nodeList.item(i);
                
                short child = firstNode.getNodeType();
                                
                // An element with no child node yields "" but keeps its slot, so the indexes of
                // the three lists stay aligned.
                String srcName = firstNode.getFirstChild() != null ? firstNode.getFirstChild().getNodeValue() : "";
                sources.add(srcName);
            }    
        }
        
        // Reuses the same XPath object. The created values come back in the same document order as
        // the src values.
        expression = "//response/files/file/created";
		try {			
			nodeList = (NodeList) xPath.compile(expression).evaluate(docum, XPathConstants.NODESET);			
		} catch (XPathExpressionException e) {			
		}
		
		ArrayList<String> createdL = new ArrayList<String>();
				
        if (nodeList != null) 
        {
            for (int i = 0; i < nodeList.getLength(); i++) 
            {
                Node firstNode = nodeList.item(i);
                
                short child = firstNode.getNodeType();
                                
                String value = firstNode.getFirstChild() != null ? firstNode.getFirstChild().getNodeValue() : "";
                createdL.add(value);
            }    
        }
        
        expression = "//response/files/file/originator";
		try {			
			nodeList = (NodeList) xPath.compile(expression).evaluate(docum, XPathConstants.NODESET);			
		} catch (XPathExpressionException e) {			
		}
		
		ArrayList<String> originators = new ArrayList<String>();
				
        if (nodeList != null) 
        {
            for (int i = 0; i < nodeList.getLength(); i++) 
            {
                Node firstNode = nodeList.item(i);
                
                short child = firstNode.getNodeType();
                                
                String value = firstNode.getFirstChild() != null ? firstNode.getFirstChild().getNodeValue() : "";
                originators.add(value);
            }    
        }
        
        // Sizes the loop by the src list alone and indexes the other two lists with the same i.
        if(sources.size() > 0)
		{
			for(int i = 0; i < sources.size(); i++)
			{
				CaseFileXML caseFile = new CaseFileXML();
				caseFile.setImage_name(sources.get(i));
				caseFile.setImage_created(createdL.get(i));
				caseFile.setImage_originator(originators.get(i));
				
				caseFiles.add(caseFile);				
			}
		}		
		return caseFiles;
	}
	
	/**
	 * Parses the source afresh with DOCTYPE declarations refused and returns the string value of
	 * the first node matching match, in document order. No match and any parse, I/O or XPath
	 * failure all return "", so callers cannot tell a missing element from an unreadable file.
	 */
	public static String evaluateFirstValue(String match, InputSource source){
		String value = "";
		
		XPath xpath = XPathFactory.newInstance().newXPath();
		
		try {			
			// parse without DOCTYPE support to keep external entities out
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			value = xpath.evaluate(match, factory.newDocumentBuilder().parse(source));			
		} catch (XPathExpressionException | ParserConfigurationException | SAXException | IOException e) {			
		}
			
		return value;
	}
	/**
	 * Get cases XML file for DDXApp
	 * @return	complete path for XML filename
	 */
	public static String getCasesXMLName(){		
		String XMLFileName = null;

		// Goes through createCasePath, so the case folder is created on the first call.
		XMLFileName = createCasePath("DDXCases.xml");

		return XMLFileName;
	}

	/**
	 * Create path in the DDX export folder
	 * - Creates needed folders, if folders don't exist 
	 * @param name	requested file name
	 * @return
	 */
	public static String createExportCasePath(String name){
		String exportFilePath = null;

		String folderName = getDDXExportFolder();		

		File caseFolder = new File(folderName);

		if(!caseFolder.exists()){
			// A failed mkdirs is only printed, and the path is returned either way.
			if(caseFolder.mkdirs() == false){
				System.out.println("FAILED TO CREATE export folder " + caseFolder.getAbsolutePath());
			} else {
				// ownerOnly false grants execute (search) permission on the folder to every user,
				// not only the owner.
				caseFolder.setExecutable(true, false);
			}
		}
		// Plain concatenation works because getDDXExportFolder always ends with a separator.
		exportFilePath = folderName + name;		

		return exportFilePath;
	}
	/**
	 * Create path in the DDX import folder (per case subfolder if caseID is given)
	 * - Creates needed folders, if folders don't exist 
	 * @param name	requested file name
	 * @return
	 */
	public static String createImportFilePath(String caseID, String name){
		String exportFilePath = null;

		String folderName = getDDXImportFolder();
		
		// caseID must not be null. An empty ID puts the file straight into the import folder; a
		// caseID of "A1" adds an A1 subfolder, which is created here.
		if(!caseID.isEmpty()){
			folderName = folderName + caseID + FileTools.getFileSeparator();
		}
		
		File importFolder = new File(folderName);

		if(!importFolder.exists()){
			if(importFolder.mkdirs() == false){
				System.out.println("FAILED TO CREATE import folder " + importFolder.getAbsolutePath());
			} else {
				importFolder.setExecutable(true, false);
			}
		}
		exportFilePath = folderName + name;		

		return exportFilePath;
	}

	/**
	 * The Windows path uses backslashes and one more parent folder level than the forward-slash
	 * path used elsewhere. Both end with a separator so that callers can append a file name.
	 */
	public static String getDDXCaseFolder()
	{
		String folderPath = null;
		if(RxTools.isWindowsOS())
		{
			folderPath = FileTools.getAppDataFolder() + "\\Planmeca\\Romexis\\DDXCases\\";
		}
		else
		{
			folderPath = FileTools.getAppDataFolder() +"/Romexis/DDXCases/";
		}
		return folderPath;
	}

	/**
	 * Returns "Case_token_" plus fileName plus the current date and time strings, joined by
	 * underscores, inside the export folder. It has no extension, and the export folder is created
	 * if it is missing.
	 */
	public static String createTokenFilePath(String fileName){
		String tokenFilePath = null;

		String folderName = getDDXExportFolder();		

		File caseFolder = new File(folderName);

		if(!caseFolder.exists()){
			if(caseFolder.mkdirs() == false){
				System.out.println("FAILED TO CREATE export folder " + caseFolder.getAbsolutePath());
			} else {
				caseFolder.setExecutable(true, false);
			}
		}
		tokenFilePath = folderName + "Case_token_" + fileName + "_" + RxTimeTools.getDateString() + "_" + RxTimeTools.getTimeString();		

		return tokenFilePath;
	}
	
	/**
	 * Works like createTokenFilePath but uses the "Case_images_" prefix.
	 */
	public static String createNamesOfImagesFilePath(String fileName){
		String tokenFilePath = null;

		String folderName = getDDXExportFolder();		

		File caseFolder = new File(folderName);

		if(!caseFolder.exists()){
			if(caseFolder.mkdirs() == false){
				System.out.println("FAILED TO CREATE export folder " + caseFolder.getAbsolutePath());
			} else {
				caseFolder.setExecutable(true, false);
			}
		}
		tokenFilePath = folderName + "Case_images_" + fileName + "_" + RxTimeTools.getDateString() + "_" + RxTimeTools.getTimeString();		

		return tokenFilePath;
	}

	/**
	 * Same layout as getDDXCaseFolder, ending in the export subfolder.
	 */
	public static String getDDXExportFolder()
	{
		String folderPath = null;
		if(RxTools.isWindowsOS())
		{
			folderPath = FileTools.getAppDataFolder() + "\\Planmeca\\Romexis\\DDXExport\\";
		}
		else
		{
			folderPath = FileTools.getAppDataFolder() +"/Romexis/DDXExport/";
		}
		return folderPath;
	}

	/**
	 * Same layout as getDDXCaseFolder, ending in the import subfolder.
	 */
	public static String getDDXImportFolder()
	{
		String folderPath = null;
		if(RxTools.isWindowsOS())
		{
			folderPath = FileTools.getAppDataFolder() + "\\Planmeca\\Romexis\\DDXImport\\";
		}
		else
		{
			folderPath = FileTools.getAppDataFolder() +"/Romexis/DDXImport/";
		}
		return folderPath;
	}
	/**
	 * Create case XML file path in the DDX case folder
	 * - Creates needed folders, if folders don't exist 
	 * @param name	xml file name
	 * @return
	 */
	public static String createCasePath(String name){
		String caseFilePath = null;

		String folderName = getDDXCaseFolder();		

		File caseFolder = new File(folderName);

		if(!caseFolder.exists()){
			if(caseFolder.mkdirs() == false){
				System.out.println("FAILED TO CREATE export folder " + caseFolder.getAbsolutePath());
			} else {
				caseFolder.setExecutable(true, false);
			}
		}
		caseFilePath = folderName + name;		

		return caseFilePath;
	}
	/**
	 * Parse a case response XML file and set its files to ddxcases.
	 * - On error appends a message to errMsg and returns null
	 */
	public static CCase getCase(String fileName, Cases ddxcases, String labID, String strPID, StringBuffer errMsg){
		
		// The same source is handed to every evaluateFirstValue call below, and each call parses
		// the file again.
		InputSource source = new InputSource(fileName);
		if(source == null){
			errMsg.append("(Error) Could not attach to XML file: " + fileName + "Cancel getCase()\r\n");
			return null;
		}
		
		// A non-empty error element stops the method before any DOM is built, with the text of
		// error_message appended to errMsg.
		String error = evaluateFirstValue("//response/error", source);
		if(!error.isEmpty()){
			String error_message = evaluateFirstValue("//response/error_message", source);
			errMsg.append("Error_messagenum: " + error_message +" Cancel getCase()");
			return null;
		}
		
		// The DOM is built only for getFilesOfCase. The single-value fields below are read through
		// evaluateFirstValue.
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = null;
		try {
			builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			builder = builderFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			errMsg.append("Could not create XML DocumentBuilder instance. Cancel getCase()");
			return null;
		}

		InputSource inpS = new InputSource(fileName);

		Document document = null;
		try {
			document = builder.parse(source);
		} catch (SAXException e) {
			e.printStackTrace();
			errMsg.append("(ERROR) SAXException in XML file. Cancel getCase().");
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			errMsg.append("(ERROR) IOException in XML file. Cancel getCase().");
			return null;
		}
		
		String caseIDSelected = evaluateFirstValue("//response/id", source);
		// The case ID is the only required field here. When it is empty the method returns null
		// before ddxcases is touched.
		if(caseIDSelected.isEmpty()){
			errMsg.append("(ERROR on getCase()) Case ID is empty!  \r\n");
			return null;
		}
		
		// Missing names become "...", so a response with only the last name Doe gives the patient
		// name "Doe,...".
		String last_name = evaluateFirstValue("//response/patient/last_name", source);
		if(last_name.isEmpty()){
			last_name = "...";
		}
		String first_name = evaluateFirstValue("//response/patient/first_name", source);
		if(first_name.isEmpty()){
			first_name = "...";
		}
		String patName = last_name + "," + first_name;
		
		ArrayList<CaseFileXML> caseFiles = DDXTools.getFilesOfCase(document);
		
		// Side effect on the caller's Cases object: its file list is replaced with this case's
		// files.
		ddxcases.setCaseFiles(caseFiles);		
		
		// The remaining fields are optional and default to the "..." placeholder.
		String addDate = evaluateFirstValue("//response/add_date", source);
		if(addDate.isEmpty()){
			addDate = "...";
		}
		String practiceIDSelected = evaluateFirstValue("//response/practice_id", source);
		if(practiceIDSelected.isEmpty()){
			practiceIDSelected = "...";
		}
		String updateDate = evaluateFirstValue("//response/update_date", source);
		if(updateDate.isEmpty()){
			updateDate = "...";
		}
		String cancelDate = evaluateFirstValue("//response/cancelled_date", source);
		if(cancelDate.isEmpty()){
			cancelDate = "...";
		}
		String respose = evaluateFirstValue("//response/status", source);
		if(respose.isEmpty()){
			respose = "...";
		}
		// When it is empty, the caller's PID follows the placeholder, e.g. "42" gives "...42".
		String externalID = DDXTools.evaluateFirstValue("//response/patient/external_id", source);
		if(externalID.isEmpty()){
			externalID = "..." + strPID;
		}
			
		CCase cc = new CCase();		
		// labID comes from the caller, not from the response.
		cc.setLab_id(labID);
		cc.setCase_id(caseIDSelected);
		cc.setPractice_id(practiceIDSelected);
		cc.setAdd_date(addDate);
		cc.setUpdate_date(updateDate);
		cc.setCancelled_date(cancelDate);
		cc.setStatus(respose);
		cc.setPatient_external_id(externalID);
		cc.setPatient_name(patName);
		
		return cc;
	}
	
	/**
	 * Deserializes the bulk file with Simple XML's Persister and adds one CaseXML per entry to
	 * both lists, the same object in each. A null list appends to errMsg and returns false. A read
	 * or mapping exception returns false without touching errMsg, and entries added before it stay
	 * in the lists.
	 */
	public static boolean parseCasesBulkXMLFile(String fileName, ArrayList<CaseXML> casesToShow, List<CaseXML> listCaseXML, StringBuffer errMsg){
		boolean bResult = true;
		if(casesToShow == null){
			errMsg.append("ERROR: casesToShow =null in parseCasesBulkXMLfile()!");
			return false;
		}
		if(listCaseXML == null){
			errMsg.append("ERROR: list of case XML = null (parseCasesBulkXMLfile) !");
			return false;
		}
		// Declared outside the try so that the catch can delete the file.
		File source = null;
		try{			
			Serializer serializer = new Persister();
            source = new File(fileName);
            // read throws for a missing file or malformed content, and the catch below handles
            // both.
            CaseListXMLBulk casesHolder = serializer.read(CaseListXMLBulk.class, source);      
            if(casesHolder != null){
            	List<CaseXMLBulk> caseList = casesHolder.getCaseList();
            	// A null case list throws here inside the try and is handled like a parse error.
            	for(CaseXMLBulk caseBulk: caseList){
            		CaseXML caseddx = new CaseXML();            		
            		caseddx.setCase_id(caseBulk.getId());
            		caseddx.setLab_id(caseBulk.getLab_id());
            		caseddx.setPatient_external_id(caseBulk.getPatient_external_id());
            		caseddx.setPatient_name(caseBulk.getPatientName());
            		// The bulk provider ID is stored as the practice ID.
            		caseddx.setPractice_id(caseBulk.getProvider_id());
            		caseddx.setStatus(caseBulk.getStatus());
            		caseddx.setAdd_date(caseBulk.getAdd_date());
            		caseddx.setUpdate_date(caseBulk.getUpdate_date());
            		casesToShow.add(caseddx);
					listCaseXML.add(caseddx);
            	}
            }		
		} catch(Exception eXML){
			eXML.printStackTrace();
			// On any failure the input file is deleted. A failed delete is only printed.
			if(source != null && !source.delete()){
				System.out.println("Failed to delete file: " + fileName);
			}
			bResult = false;
		} 
		
		return bResult;
	}
	
	/**
	 * Unlike getCase, empty case or lab IDs are only reported in errMsg and a CCase is still
	 * returned, so callers must check errMsg. An empty practice ID stays empty instead of becoming
	 * "...", and no file list is read.
	 */
	public static CCase parseNewCase(String xmlFileName, StringBuffer errMsg){
		
		InputSource source = new InputSource(xmlFileName);
		if(source == null){
			errMsg.append("(Error) Could not attach to XML file: " + xmlFileName + ".\r\n");
			return null;
		}
		String caseIDSelected = evaluateFirstValue("//response/id", source);
		if(caseIDSelected.isEmpty()){
			errMsg.append("(Error) case ID is empty!  Can not send file(s).\r\n");
		}		
		
		String labIDSelected = evaluateFirstValue("//response/lab_id", source);
		if(labIDSelected.isEmpty()){
			errMsg.append("(Error) labId is empty! Can not send file(s).\r\n");
		}
		
		String practiceIDSelected = evaluateFirstValue("//response/practice_id", source);
		if(practiceIDSelected.isEmpty()){
			errMsg.append("(NOTE) practice ID is empty! \r\n");
		}
		
		String addDate = evaluateFirstValue("//response/add_date", source);
		if(addDate.isEmpty()){
			addDate = "...";
		}
		String updateDate = evaluateFirstValue("//response/update_date", source);
		if(updateDate.isEmpty()){
			updateDate = "...";
		}
		String cancelledDate = evaluateFirstValue("//response/cancelled_date", source);
		if(cancelledDate.isEmpty()){
			cancelledDate = "...";
		}
		String response = evaluateFirstValue("//response/status", source);
		if(response.isEmpty()){
			response = "...";
		}
		String externalID = evaluateFirstValue("//response/patient/external_id", source);
		// The placeholder here has no PID suffix, unlike in getCase.
		if(externalID.isEmpty()){
			externalID = "...";
		}
		String last_name = evaluateFirstValue("//response/patient/last_name", source);
		if(last_name.isEmpty()){
			last_name = "...";
		}
		String first_name = evaluateFirstValue("//response/patient/first_name", source);
		if(first_name.isEmpty()){
			first_name = "...";
		}
		// Same "last,first" format as getCase.
		String patName = last_name + "," + first_name;
		
		CCase cc = new CCase();
		cc.setLab_id(labIDSelected);
		cc.setCase_id(caseIDSelected);
		cc.setPractice_id(practiceIDSelected);
		cc.setAdd_date(addDate);
		cc.setUpdate_date(updateDate);
		cc.setCancelled_date(cancelledDate);
		cc.setStatus(response);
		cc.setPatient_external_id(externalID);
		cc.setPatient_name(patName);
		
		return cc;
	}
	
	/**
	 * Appends one "Label: value" line to the text area for each non-empty field, in the fixed
	 * order below, and parses the file once per field. For procedures, attributes and notes only
	 * the first match in document order is shown, because evaluateFirstValue returns the first
	 * match.
	 */
	public static void setNotesData(String xmlFileName, JTextArea notes){
			InputSource source = new InputSource(xmlFileName);
			String value = evaluateFirstValue("//response/online", source);
			if(!value.isEmpty()){
				notes.append("Online: " + value + "\r\n");
			}
			value = evaluateFirstValue("//response/provider_id", source);
			if(!value.isEmpty()){
				notes.append("Provider id: " + value + "\r\n");
			}
			value = evaluateFirstValue("//response/provider", source);
			if(!value.isEmpty()){
				notes.append("Provider: " + value + "\r\n");
			}
			value = evaluateFirstValue("//response/patient_appointment_day", source);
			if(!value.isEmpty()){
				notes.append("Patient Appointment Day: " + value + "\r\n");
			}
			value = evaluateFirstValue("//response/practice_confirmed", source);
			if(!value.isEmpty()){
				notes.append("Practice Confirmed: " + value + "\r\n");
			}
			value = evaluateFirstValue("//response/send_to_lab_date", source);
			if(!value.isEmpty()){
				notes.append("Send to Lab Date: " + value + "\r\n");
			}
			value = evaluateFirstValue("//response/arrival_date", source);
			if(!value.isEmpty()){
				notes.append("Arrival Date: " + value + "\r\n");
			}
			value = evaluateFirstValue("//response/delivery_date", source);
			if(!value.isEmpty()){
				notes.append("Delivery Date: " + value + "\r\n");
			}
			value = evaluateFirstValue("//response/shipping_type", source);
			if(!value.isEmpty()){
				notes.append("Shipping Type: " + value + "\r\n");
			}
			value = evaluateFirstValue("//response/ship_tracking_code", source);
			if(!value.isEmpty()){
				notes.append("Ship Tracking Code: " + value + "\r\n");
			}
			value = evaluateFirstValue("//response/emergency", source);
			if(!value.isEmpty()){
				notes.append("Emergency: " + value + "\r\n");
			}
			value = evaluateFirstValue("//response/try_in", source);
			if(!value.isEmpty()){
				notes.append("Try In: " + value + "\r\n");
			}
			value = evaluateFirstValue("//response/shade_comments", source);
			if(!value.isEmpty()){
				notes.append("Shade Comments: " + value + "\r\n");
			}
			value = evaluateFirstValue("//response/on_hold", source);
			if(!value.isEmpty()){
				notes.append("On Hold: " + value + "\r\n");
			}
			value = evaluateFirstValue("//response/patient/external_id", source);
			if(!value.isEmpty()){
				notes.append("Patient External ID: " + value + "\r\n");
			}
			
			value = evaluateFirstValue("//response/patient/first_name", source);
			if(!value.isEmpty()){
				
				// The text area is made visible only when a first name is present; otherwise its
				// visibility is left as it was.
				notes.setVisible(true);
				notes.append("Patient First Name: " + value + "\r\n");
			}
			value = evaluateFirstValue("//response/patient/last_name", source);
			if(!value.isEmpty()){
				notes.append("Patient Last Name: " + value + "\r\n");
			}
			value = evaluateFirstValue("//response/patient/dob", source);
			if(!value.isEmpty()){
				notes.append("Patient DoB: " + value + "\r\n");
			}
			value = evaluateFirstValue("//response/patient/gender", source);
			if(!value.isEmpty()){
				notes.append("Patient Gender: " + value + "\r\n");
			}
			value = evaluateFirstValue("//response/patient/pm_id", source);
			if(!value.isEmpty()){
				notes.append("Patient PM_ID: " + value + "\r\n");
			}
			value = evaluateFirstValue("//response/procedures/procedure/code", source);
			if(!value.isEmpty()){
				notes.append("Procedure Code: " + value + "\r\n");
			}
			value = evaluateFirstValue("//response/procedures/procedure/name", source);
			if(!value.isEmpty()){
				notes.append("Procedure Name: " + value + "\r\n");
			}
			value = evaluateFirstValue("//response/procedures/procedure/attributes/attribute/type", source);
			if(!value.isEmpty()){
				notes.append("Procedure Type: " + value + "\r\n");
			}
			value = evaluateFirstValue("//response/procedures/procedure/attributes/attribute/value", source);
			if(!value.isEmpty()){
				notes.append("Procedure Type Value: " + value + "\r\n");
			}
			
			value = evaluateFirstValue("//response/notes/note/note", source);
			if(!value.isEmpty()){
				notes.append("Note:" + value + "\r\n");
			}
	}
		
}
