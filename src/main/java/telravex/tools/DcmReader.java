/*
 * Command-line tool that reads patient and image details from DICOM sources and writes them as
 * small UTF-8 text files named after each image into an info directory. The source can be one file
 * or every file in a directory. main filters the arguments and decides which names count as
 * images. It skips any image whose base name already has a .txt partner from an earlier run, then
 * reads either a DICOMDIR through readPatientInfoFromDICOMDIR or a regular image through DcmImage.
 * removeExtension supplies the base-name rule used both to match existing infos and to name new
 * ones, so the two stay consistent across runs.
 */
package telravex.tools;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.DicomInputStream;
import com.lansazo.dicom.SequenceAttribute;
import com.lansazo.dicom.SequenceItem;
import com.lansazo.dicom.TagFromName;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

import valroro.pmdicom.StorageMsgIn;
import valroro.service.DcmImage;

import sellemex.typesg.ImageInfo;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.typesg.Address;
import romexis_lib_resource.typesg.Person;
import romexis_lib_resource.typesg.PersonAttrib;

/**
 * Reads image info from all dcm header and writes it to txt files.
 */
public class DcmReader 
{
	/**
	 * Needs at least two remaining arguments: the source (file or directory) and the info
	 * directory. It exits with status 1 on bad usage, a missing source or an unreadable path.
	 */
	public static void main(String[] args) 
	{
		List<String> argsList = new LinkedList<String>();
		
		// Arguments equal to -dcmreader, or starting with -psn, in any case, are dropped.
		// Positions 0 and 1 then refer only to the source and info paths, even when launcher flags
		// are mixed in.
		for(String arg : args)
		{
			if ((!arg.toLowerCase().equals("-dcmreader")) && (!arg.toLowerCase().startsWith("-psn")))
			{
				argsList.add(arg);
			}
		}
		
		// Accepts only names ending in .txt, in any case; used below to list info files written by
		// earlier runs.
		FilenameFilter txtFilter = new FilenameFilter() 
	    {
	        public boolean accept(File dir, String name) 
	        {
	            if(name.toLowerCase().endsWith(".txt"))
	            {
	            	return true;
	            } else 
	            {
	                return false;
	            }
	        }
	    };		
		System.out.println("Starting");
		
		if( argsList.isEmpty() || argsList.size() < 2) 
		{
			System.out.println("Usage:");
			System.out.println("source_directory info_directory");
			System.out.println("source_file info_directory");			
			System.out.println("\n---Example---");
			System.out.println("../images %temp%/infos");
			System.exit(1);
		}
		
		// Init
		File sourceDir = null;
		File sourceFile = null;
		
		// Check whether we have a directory or a file as source
		File src = new File(argsList.get(0));
		// exists() and isDirectory() may throw SecurityException when access is denied; that case
		// exits like a missing source.
		try 
		{
			if(!src.exists())
			{
				System.out.println("Source file does not exist!");
				System.exit(1);
			}
			
			if(src.isDirectory())
			{
				sourceDir = src;
			} else
			{
				sourceFile = src;
			}
		} 
		catch (SecurityException e) 
		{
			System.out.println("Source cannot be read");
			System.exit(1);
		}

		String tempDir = ""; 
		
		// read second parameter
		tempDir = argsList.get(1);
		 			
		// The trailing '/' lets file names be appended directly to the path below, e.g.
		// '%temp%/infos' becomes '%temp%/infos/'.
		if(!tempDir.endsWith("/")) 
		{
			tempDir += "/";
		}
		
		System.out.println("Info path: " + tempDir);
		System.out.println("Image path: " + src);
		
		// Get the directory under which the files are located
		String[] fileList = null;
		// Starts as one empty name because the info directory is scanned only in directory mode.
		// In single-file mode the partner check then compares only against an empty base name.
		String[] txtList = {""};
		
		if (sourceDir != null)
		{
			// list() returns null if the directory cannot be read; that ends the run with status
			// 0.
			fileList = sourceDir.list();
			if(fileList == null) 
			{
				System.out.println("filesList == Null! SourceDir was: " + sourceDir.getPath());
				System.exit(0);
			}
		}
		if (sourceFile != null)
		{
			// In single-file mode the list holds only the bare name; reading uses sourceFile
			// itself.
			String[] tmp = {sourceFile.getName()};
			fileList = tmp ;
		}
		
		// Ensure that the output directory exists
		File outDir = new File(tempDir);
		outDir.mkdirs();
		// the info texts written by earlier runs
		if (sourceDir != null)
		{
			txtList = outDir.list(txtFilter);
		}
		
		for(int i = 0; i < fileList.length ; i++ ) 
		{		
			boolean processFile = true;
			boolean booCheck = false;

			// preset vars
			File sourceImage = null;
			boolean isSingleFrame = false;
			String dcmWithoutExtension = "";
			// Lower-cased so the extension and digit checks below ignore case; the original entry
			// is still used for paths and for the output name.
			String dcmName = fileList[i].toLowerCase();
 			
			// Only process DICOM files
			
			// 1) check for single frame by digits
			if (dcmName.matches(".*\\d{3}.*"))		// contains 3 digits
			{
				isSingleFrame = true;
			}
			
			// 2) exclude non dicom like extensions
			if (dcmName.endsWith(".txt"))
			{
				processFile = false;
			} else
			if (dcmName.endsWith(".xml"))
			{
				processFile = false;
			} else
			if (dcmName.endsWith(".pro"))
			{
				processFile = false;
			} else
			if (dcmName.endsWith(".stl"))
			{
				processFile = false;
			} else
			if (dcmName.endsWith(".jar"))
			{
				processFile = false;
			} else
			if (dcmName.endsWith(".bat"))
			{
				processFile = false;
			} else
			if (isSingleFrame)
			{
				// only the first frame (001) of a single frame series is processed
				if (dcmName.matches(".*001.*"))
				{
					if (	(dcmName.matches(".*_[1-9]001.*")) ||
							(dcmName.matches(".*dcm[1-9]001.*"))	)
					{
						processFile = false;
					}
				} else
				{
					processFile = false;
				}				
			}
			
			if (processFile)
			{
				// 3) Strip extension 
				// in case of single frames, ensure to not strip valid digits
				if (isSingleFrame)				// single frame
				{
					if (dcmName.endsWith(".dcm"))
					{
						dcmWithoutExtension = removeExtension(dcmName);			// image001.dcm to image001
					} else
					{
						dcmWithoutExtension = removeExtension(dcmName);		// same base name as the written info file
					}
				} else
				{
					dcmWithoutExtension = removeExtension(dcmName);	// process regularly
				}
				
				// 4) check for txt partner
				for (int j=0 ; j<txtList.length ; j++)
				{
					String dataFileName = removeExtension(txtList[j].toLowerCase());
					
					if (dataFileName.equals(dcmWithoutExtension))
					{
						booCheck = true;
						break;
					}
				}
				
				if (! booCheck)
				{		
					System.out.println("Reading file: " + fileList[i]);
					if (sourceDir != null)
					{
						// Attempt to retrieve a canonical path; fail otherwise
						try 
						{
							 // Built from the canonical directory path and the original-case name,
							 // since dcmName is lower-cased.
							 sourceImage = new File(sourceDir.getCanonicalPath()+ FileTools.getFileSeparator()+fileList[i]);
						} catch (IOException e1) 
						{
							System.out.println("Could not parse canonical path from sourcedir");
							System.exit(1);
						}
					} else
					if (sourceFile != null)
					{
						sourceImage = sourceFile;
					}
					
					CPatient patientInfo = null;
					ImageInfo imgInfo = null;
					
					// The name DICOMDIR, in any case, marks an index file; it is read only for its
					// patient records.
					if (fileList[i].toUpperCase(Locale.ROOT).equals("DICOMDIR"))
					{
						// special treatment for DICOMDIR
						patientInfo = readPatientInfoFromDICOMDIR(sourceImage);
						if (patientInfo == null)
						{
							// A read error, or a DICOMDIR without a named patient record, yields
							// null, and the file gets no info text.
							continue;						
						}
						
						// for DICOMDIR we assume date 0 and irrelevant format
						imgInfo = new ImageInfo();
						imgInfo.setImageDate(0);			/* unknown, we assume an epoch  */
						imgInfo.setImageType(7);
						imgInfo.setImageSubType(0);
						imgInfo.setImageFormat("DICOMDIR");
					} else				
					{
						// A load failure is only reported. The attribute list is still read, and
						// an image that did not load is stopped at the imgInfo check below.
						DcmImage infoImage = new DcmImage(true);  
						try 
						{
							infoImage.loadFile(sourceImage);
						} catch (Exception ex) 						
						{
							System.out.println("LoadFile error: " + fileList[i]);
						}
						
						patientInfo = StorageMsgIn.patientFromAttribList(infoImage.getAttributeList());	
						if(infoImage.getCDImage() != null) 
						{
							try 
							{
								imgInfo = infoImage.getCDImage().getImageInfo();
							} catch (Exception ex) 
							{
								System.out.println("Error getting image info: " + ex.toString());
								continue;
							}
						}
					}
					
					// A file that did not load as DICOM gets no info text.
					if (imgInfo == null)
					{
						continue;
					}
					// Uses the original-case base name, e.g. Image001.DCM becomes Image001.txt.
					// The partner check compares in lower case, so this file still matches on the
					// next run.
					File infoFile = new File(tempDir + removeExtension(fileList[i]) + ".txt");
					// Written as UTF-8 in two sections, [PATIENT] and [IMAGE], with one KEY=value
					// per line; single-frame series add IMAGE_IS_SINGLEFRAME=1.
					try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(infoFile),"UTF8")))
					{ 
						System.out.println(patientInfo.getFirstName());
						out.write("[PATIENT]\n");
						out.write("PATIENT_ID="+patientInfo.getPersonID()+"\n");
						out.write("FIRST_NAME="+patientInfo.getFirstName()+"\n");
						out.write("FAMILYNAME="+patientInfo.getLastName()+"\n");
						out.write("EXTERNAL_ID="+patientInfo.getExternalID()+"\n\n");
						out.write("[IMAGE]\n");
						out.write("DATE="+imgInfo.getImageDate()+"\n");
						out.write("IMAGE_TYPE="+imgInfo.getImageType()+"\n");
						out.write("IMAGE_SUBTYPE="+imgInfo.getImageSubType()+"\n");
						out.write("IMAGE_FORMAT="+imgInfo.getImageFormat()+"\n");
						if (isSingleFrame)
						{
							out.write("IMAGE_IS_SINGLEFRAME="+1+"\n");
						}
						out.close();
						
					} catch (Exception e) 
					{ 
						System.err.println("Error: " + e.getMessage()); 
						// The file is deleted after a failed write so a partial info does not
						// count as a .txt partner and skip the image on the next run.
						infoFile.delete();
					}
				}
			}
		}
	}
		
	/**
	 * Scans the directory record sequence for PATIENT records (trimmed, any case) that have a
	 * non-null patient name. The first such record supplies the patient through
	 * StorageMsgIn.patientFromAttribList. If a later record has a different name, the result
	 * becomes a placeholder person named Multiple Patients, with empty attribute and address
	 * lists. Returns null after logging when no record qualifies or any exception occurs.
	 */
	private static CPatient readPatientInfoFromDICOMDIR(File sourceFile)
	{
		// The nested streams close in reverse order, the DICOM stream first, even when reading
		// throws.
		try (FileInputStream fis = new FileInputStream(sourceFile))
		{
			try (BufferedInputStream bis = new BufferedInputStream(fis))
			{
				try (DicomInputStream dis = new DicomInputStream(bis))
				{
					AttributeList attrList = new AttributeList();
					attrList.read(dis, TagFromName.PixelData);

					CPatient result = null;
					String sCachedName = null;
								
					// attribute list is expected to follow the DICOMDIR specification
					Iterator<?> attrIt = attrList.values().iterator();
					while (attrIt.hasNext())
					{
						Attribute attr = (Attribute)attrIt.next();
						
						if (attr.getTag().equals(TagFromName.DirectoryRecordSequence))
						{
							// sequence
							SequenceAttribute seqAttr = (SequenceAttribute)attr;
							
							Iterator<?> seqItemIt = seqAttr.iterator();
							while (seqItemIt.hasNext())
							{
								// item
								SequenceItem seqItem = (SequenceItem)seqItemIt.next();
								
								AttributeList seqItemAttrList = seqItem.getAttributeList();
								
								// check if the item is a patient record type
								Attribute attrRecordType = seqItemAttrList.get(TagFromName.DirectoryRecordType);
								
								if (attrRecordType == null)		// skip item without type 
								{
									continue;
								}
								
								String type = attrRecordType.getSingleStringValueOrEmptyString();								
								if (!type.trim().toUpperCase(Locale.ROOT).equals("PATIENT"))
								{
									continue;
								}							
								
								Attribute attrPatientName = seqItemAttrList.get(TagFromName.PatientName);
								if (attrPatientName == null)	// skip record without name
								{
									continue;
								}
								
								String sName = attrPatientName.getSingleStringValueOrNull();								
								if (sName == null)		
								{
									continue;
								}
								
								// Records named A, A, B give A's patient and then the placeholder.
								// The cached name stays A, so a later A does not restore a single
								// patient.
								if (sCachedName == null)
								{
									sCachedName = sName;
									result = StorageMsgIn.patientFromAttribList(seqItemAttrList);
								} else
								if (!sName.equals(sCachedName))
								{
									Person person = new Person();
									person.setFirstName("Multiple");
									person.setLastName("Patients");
									result = new CPatient(person, new LinkedList<PersonAttrib>(), new LinkedList<Address>());
								}
							}
						}						
					}
					
					if (result == null)
					{
						// getCanonicalPath can throw IOException, which falls into the catch below
						// and also yields null.
						RxLogWriter.writeLogMsg("No patient info was read from file: " + sourceFile.getCanonicalPath());
					}
					
					return result;			
				} 
			} 
		} catch (Exception ioex)
	        {
			RxLogWriter.writeStackTrace(ioex);
			ioex.printStackTrace(System.err);
				
			return null;
	        }
	}
	
	/**
	 * Removes everything up to the last platform file separator, then everything from the last
	 * dot. With '/' as separator, 'a/b/scan.v2.dcm' gives 'scan.v2', 'notes' stays 'notes' and
	 * '.hidden' gives an empty string. A separator character of another platform is left in place.
	 */
	public static String removeExtension(String s) {

	    String separator = System.getProperty("file.separator");
	    String filename;

	    // Remove the path upto the filename.
	    int lastSeparatorIndex = s.lastIndexOf(separator);
	    if (lastSeparatorIndex == -1) 
	    {
	        filename = s;
	    } else 
	    {
	        filename = s.substring(lastSeparatorIndex + 1);
	    }

	    // Remove the extension.
	    int extensionIndex = filename.lastIndexOf('.');
	    if (extensionIndex == -1)
	        return filename;

	    return filename.substring(0, extensionIndex);
	}
}
