package belsatec.tools;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.CloudTools;
import ralradex.tools.FileTools;
import ralradex.tools.RxTools;
import ralradex.tools.StrTools;

import romexis_lib_resource.typesg.Device;

/**
 * A collection of miscellaneous tools.
 */
public class MRomexisTools {

    /**
     * Starts a thread that replicates the currently locally loaded
     * DIDAPI configurations to the server, if the configs are changed from
     * what has been replicated last. 
     * A checksum will be calculated from the current files 
     * and compared to the checksum known by the server.
     * If they differ, the files are zipped and sent to the server,
     * which is then asked to extract them.
     * @param baseProxy proxy used to communicate with the server
     * @param dev the workstation device
     */
    public static void replicateDIDAPIConfigsToServer(IBaseProxy baseProxy, Device dev) {
    	
    	Thread replicator = new Thread(new Runnable() {
			
			@Override
			public void run() {
				//just log any exception info here and be done with it
				try {
					int workstationId = dev.getDeviceID();
					
			    	File sourceFolder1 = null; //e.g. /Library/Preferences/DIDAPI/Config
					File sourceFolder2 = null; //e.g. /Library/Preferences/DIDAPI/CalibrationFiles
					
					File sourceFolder3 = null; //custom config folder from didapi.ini
					File sourceFolder4 = null; //custom calibration folder from didapi.ini
					
			    	if (RxTools.isMacOS()) {
			    		sourceFolder1 = new File(File.separator+"Library"+File.separator+"Preferences"+File.separator+"DIDAPI"+File.separator+"Config");
			    		sourceFolder2 = new File(File.separator+"Library"+File.separator+"Preferences"+File.separator+"DIDAPI"+File.separator+"CalibrationFiles");
					} else {
			    		sourceFolder1 = new File(File.separator+"ProgramData"+File.separator+"Taltalor"+File.separator+"didapi"+File.separator+"Config");
			    		sourceFolder2 = new File(File.separator+"ProgramData"+File.separator+"Taltalor"+File.separator+"didapi"+File.separator+"CalibrationFiles");
					}
					
			    	//calculate the checksum and compare it to the one on the server
					//if they differ - do the update

					File iniFile = new File(sourceFolder1.getCanonicalPath() + File.separator + "didapi.ini");
					
					String[] folders = new String[] { null, null };
					FileTools.lookForCustomFoldersInDidapiIniFile(iniFile, folders);
					
					if (folders[0] != null) {
						sourceFolder3 = new File(folders[0]);
					}
					
					if (folders[1] != null) {
						sourceFolder4 = new File(folders[1]);
					}
					
					// Folder order is fixed, and a missing custom folder contributes an empty
					// string. Reordering these calls changes every checksum and forces a new
					// upload.
					String clientChecksum = 
							calculateFilesChecksumForFolder(sourceFolder1)+	
							calculateFilesChecksumForFolder(sourceFolder2) +
							calculateFilesChecksumForFolder(sourceFolder3) +
							calculateFilesChecksumForFolder(sourceFolder4);
					
					String serverChecksum = baseProxy.getDIDAPIConfigFilesChecksum(workstationId);
					
					// A null server checksum means nothing has been replicated yet, so the upload
					// happens.
					if (serverChecksum == null || !serverChecksum.equals(clientChecksum)) {
						
						//if checksums differ, the server doesn't have the current config files
						
						
						//first create the corresponding folders
						File workFolder = new File("DIDAPIReplication");
						// A leftover work folder is removed first, so zips from an earlier run
						// cannot end up in the composite zip.
						if (workFolder.exists()) {
							deleteFolder(workFolder);
						}
						
						// mkdir creates only one level, so the parent folder must be created
						// before its subfolders. Its result is ignored.
						ensureFolderExists("DIDAPIReplication");
						ensureFolderExists("DIDAPIReplication"+File.separator+"work");
						ensureFolderExists("DIDAPIReplication"+File.separator+"final");
						
						//the destination zip file is
						//DIDAPIReplication/final/workstation_<workstation-id>_DIDAPIConfigs.zip
						//first create uncrypted zips of respective folders 
						File compositeFolder = new File("DIDAPIReplication"+File.separator+"work");
						boolean hasFiles = false;
						if (sourceFolder1.isDirectory() && sourceFolder1.list().length > 0) {
							CloudTools.createUncryptedZip2("DIDAPIReplication"+File.separator+"work"+File.separator+"Config.zip", sourceFolder1);
							hasFiles = true;
						}
						if (sourceFolder2.isDirectory() && sourceFolder2.list().length > 0) {
							CloudTools.createUncryptedZip2("DIDAPIReplication"+File.separator+"work"+File.separator+"CalibrationFiles.zip", sourceFolder2);
							hasFiles = true;
						}
						if (sourceFolder3 != null && sourceFolder3.isDirectory() && sourceFolder3.list().length > 0) {
							// Naming the zip by the MD5 of the canonical path gives each custom
							// folder a stable name that is distinct from other folders.
							final String fn = "config_" + StrTools.getMD5HashForString(sourceFolder3.getCanonicalPath()) + ".zip";
							CloudTools.createUncryptedZip2("DIDAPIReplication"+File.separator+"work"+File.separator + fn, sourceFolder3);
							hasFiles = true;
						}
						if (sourceFolder4 != null && sourceFolder4.isDirectory() && sourceFolder4.list().length > 0) {
							final String fn = "calib_" + StrTools.getMD5HashForString(sourceFolder4.getCanonicalPath()) + ".zip";
							CloudTools.createUncryptedZip2("DIDAPIReplication"+File.separator+"work"+File.separator + fn, sourceFolder4);
							hasFiles = true;
						}
						if (hasFiles) {
							// The composite zip packs the per-folder zips from the work folder.
							// The server gets the client checksum with the extract request, so it
							// can compare against it on the next run.
							CloudTools.createUncryptedZip2("DIDAPIReplication"+File.separator+"final"+File.separator+"workstation_"+workstationId+"_DIDAPIConfigs.zip", compositeFolder);
							//now read that and send it to the server
							String fn = "workstation_"+workstationId+"_DIDAPIConfigs.zip";
							Path path = Paths.get("DIDAPIReplication"+File.separator+"final"+File.separator+fn);
							byte[] data = Files.readAllBytes(path);
							baseProxy.saveSysFile(fn, data);
							
							//now inform the server to extract and update the respective folders
							baseProxy.extractDIDAPIConfigFiles(workstationId, clientChecksum);
						}
					}
					
				} catch(Exception ex) {
					System.out.println("Exception while replicating DIDAPI configs to server: "+ex.getLocalizedMessage());
				}
				
			}
		});
    	// The method returns at once. Replication runs in this low-priority thread, and its
    	// failures are only printed.
    	replicator.setPriority(Thread.MIN_PRIORITY);
    	replicator.start();

    }

    //makes sure that given folder exists (else it's created)
    private static void ensureFolderExists(String relativePath) {
    	File f = new File(relativePath);
    	f.mkdir();
	}

	//deletes the given folder (recursively)
	private static void deleteFolder(File folder) {
		File[] files = folder.listFiles();
	    if(files!=null) { //listFiles returns null if the folder can't be listed
	        for(File f: files) {
	            if(f.isDirectory()) {
	                deleteFolder(f);
	            } else {
	                f.delete();
	            }
	        }
	    }
	    // The folder is deleted last, because delete fails on a directory that still has entries.
	    folder.delete();
	}

	/**
     * Calculates a checksum for all config files found in the passed directory
     * @param folder folder to calculate the checksum for (may be null)
     * @return the checksum, or an empty string if folder is null
     * @throws NoSuchAlgorithmException when no checksum can be made; nothing is replicated then
     */
	private static String calculateFilesChecksumForFolder(File folder) throws NoSuchAlgorithmException {
		
		if (folder == null)
			return "";
		
		StringBuilder sb = new StringBuilder();
		sb.append("didapichecksum:"); //so that checksum for same byte data is unique in scope
		getRecursiveFileInformation(folder, sb);
		return StrTools.getMD5HashForString(sb.toString());
	}

	//add path, last modification time and size to given string builder recursively for all subfiles of folder
	private static void getRecursiveFileInformation(File folder, StringBuilder sb) {
		try {
			
			// If the folder cannot be listed, the exception is swallowed and the folder
			// contributes nothing.
			File[] files = folder.listFiles();
			for (File f: files) {
				if (f.isDirectory()) {
					getRecursiveFileInformation(f, sb);
				} else if (f.isFile()) {
					//append for the file
					sb.append(f.getCanonicalPath());
					sb.append(f.lastModified());
					sb.append(f.length());
				}
			}
		} catch(Exception ex) {
			//ignore
		}
	}
}
