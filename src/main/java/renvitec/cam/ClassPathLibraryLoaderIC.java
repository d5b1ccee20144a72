/*
 * Prepares Intracam native support files in the JVM temp directory: it copies and loads the first
 * of two intracam DLL builds that loads, copies Intracam.ini there only when no copy exists yet,
 * and rewrites DLLVersionJ.dll on each call without loading it. loadIniFile separately copies
 * Intracam.ini into the current working directory under the same keep-existing rule. All copy and
 * load failures are swallowed.
 */
package renvitec.cam;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ClassPathLibraryLoaderIC {

    private static final String[] LIB_NAMES = {
        "/renvitec/cam/native/win/intracam.dll",
        "/renvitec/cam/native/win/intracam_64.dll"
    };
    private static final String INI_FILE = "/renvitec/cam/native/win/Intracam.ini";
    private static final String DLL_FILE = "/renvitec/cam/native/win/DLLVersionJ.dll";

    public static boolean loadNativeLibrary() {
        boolean isLibLoaded = false;
        String tempPath = System.getProperty("java.io.tmpdir");

        // Same first-success pattern as the other loaders: the 32-bit build is tried first, and a
        // link or I/O error moves on to the 64-bit one.
        for (String path : LIB_NAMES) {
            String libName = path.substring(path.lastIndexOf('/') + 1);
            String libPathName = new File(tempPath, libName).getPath();
            File fileOut = new File(libPathName);
            
            try {
                InputStream in = ClassPathLibraryLoaderIC.class.getResourceAsStream(path);
                //If the input stream is not NULL, copy contents to the temp path. 
                if (in != null) {
                    try {
                        try (OutputStream out = new FileOutputStream(fileOut)) {
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                        }

                        //Load the library from the temp path.
                        Runtime.getRuntime().load(libPathName);
                        //Set isLibLoaded to true as the lib has now been loaded.
                        isLibLoaded = true;
                    } finally {
                        in.close();
                    }
                }
            } catch (Exception | UnsatisfiedLinkError e) {
            }
            if (isLibLoaded) {
                break;
            }
        }

        // Copy Intracam.ini...
        String iniName = INI_FILE.substring(INI_FILE.lastIndexOf('/') + 1);
        String iniPathName = new File(tempPath, iniName).getPath();

        // An existing ini in the temp directory is kept as is, so changes made to it survive later
        // calls; only when it is absent is the bundled copy written.
        boolean exists = (new File(iniPathName)).exists();

        // Copy only if it does not exist!!!
        if (!exists) {
            try {
                InputStream in = ClassPathLibraryLoaderIC.class.getResourceAsStream(INI_FILE);
                //If the input stream is not NULL, copy contents to the temp path. 
                if (in != null) {
                    File fileOut = new File(iniPathName);
                    try {
                        try (OutputStream out = new FileOutputStream(fileOut)) {
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                        }
                    } finally {
                        in.close();
                    }
                }
            } catch (Exception | UnsatisfiedLinkError e) {
            }
        }

        // Copy DLLVersionJ.dll..
        String versionDllName = DLL_FILE.substring(DLL_FILE.lastIndexOf('/') + 1);
        // The version DLL is written on every call, overwriting any earlier copy, and is only
        // placed on disk here, not loaded.
        String versionPathName = new File(tempPath, versionDllName).getPath();

        try {
            InputStream in = ClassPathLibraryLoaderIC.class.getResourceAsStream(DLL_FILE);
            //If the input stream is not NULL, copy contents to the temp path. 
            if (in != null) {
                File fileOut = new File(versionPathName);

                try {
                    try (OutputStream out = new FileOutputStream(fileOut)) {
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    }
                } finally {
                    in.close();
                }
            }
        } catch (Exception | UnsatisfiedLinkError e) {
        }

        // The result reflects only the intracam library load; failures copying the ini or the
        // version DLL do not change it.
        return isLibLoaded;
    }
    
    /**
     * new File(iniName) is a relative path, so both the existence check and the copy target the
     * process working directory rather than the temp directory.
     */
    public static boolean loadIniFile(int nMajor, int nMinor) {
        boolean isOverWritten = false;
        String curpath = ".\\";
        
        try {
                // If the canonical path cannot be resolved, curpath keeps its initial value of
                // ".\\".
                curpath=new File(".").getCanonicalPath();
        } catch (IOException ex) {
                System.out.println("Could not find current path");
        }

        // Copy Intracam.ini...
        String iniName = INI_FILE.substring(INI_FILE.lastIndexOf('/') + 1);
        
        // As with the temp copy, an existing ini file here is never overwritten.
        boolean exists = (new File(iniName)).exists();

        // Copy only if it does not exist!!!
        if (!exists) {
            try {
                InputStream in = ClassPathLibraryLoaderIC.class.getResourceAsStream(INI_FILE);
                //If the input stream is not NULL, copy contents to the current directory. 
                if (in != null) {
                    File fileOut = new File(iniName);
                    try {
                        String libIniName = curpath + System.getProperty( "file.separator" ) + iniName;
                        try (OutputStream out = new FileOutputStream(fileOut)) {
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                        }
                    } finally {
                        in.close();
                    }
                }
            } catch (Exception | UnsatisfiedLinkError e) {
            }
        }
        return isOverWritten;
    }
}
