/*
 * Loads a bundled HID wrapper native library, choosing the macOS dylib or the Windows DLL through
 * RxTools.isMacOS. On Windows the two MFC runtime DLLs are first copied to the temp directory and
 * loaded by extractAndSaveResourceFile, then the wrapper is copied there the same way and loaded
 * with Runtime.load. The result tells only whether the wrapper loaded.
 */
package renvitec.cam;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import ralradex.tools.RxTools;

public class ClassPathLibraryLoaderHID {

    private static final String[] LIB_NAME_WIN = {
        "/renvitec/cam/native/win/HIDWrapperJ.dll"
    };

    private static final String[] LIB_NAME_OSX = {
        "/renvitec/cam/native/mac/libHIDWrapperOSXJ.dylib"
    };
    
    private static final String[] LIB_NAMES_VS2015 = {
        "/renvitec/cam/native/win/mfc140.dll",
        "/renvitec/cam/native/win/mfc140enu.dll"
    };

    public static boolean loadNativeLibrary() {
        boolean isLibLoaded = false;
        String tempPath = System.getProperty("java.io.tmpdir");
        
        String lib_name[] = LIB_NAME_WIN;
        if (RxTools.isMacOS()) {
            lib_name = LIB_NAME_OSX;
        }
        
        // Extract VS2015 dlls to temp folder before loading the HID library
        if (!RxTools.isMacOS()) {
            String[] lib_names_vs2015 = LIB_NAMES_VS2015;
            extractAndSaveResourceFile(lib_names_vs2015);
        }
        
        for (String path : lib_name) {
            String libName = path.substring(path.lastIndexOf('/') + 1);
            String libPathName = new File(tempPath, libName).getPath();
            File fileOut = new File(libPathName);
            try {
                // The lookup goes through ClassPathLibraryLoader.class; with a leading slash the
                // path is absolute, so that class only supplies the class loader.
                InputStream in = ClassPathLibraryLoader.class.getResourceAsStream(path);
                //If the input stream is not NULL, copy contents to the temp path. 
                if (in != null) {
                    try {
                        // The inner finally closes the output before Runtime.load, so the file is
                        // fully written when loaded; the outer finally closes the input even if
                        // the copy or load throws.
                        OutputStream out = new FileOutputStream(fileOut);
                        
                        try {
                            byte[] buf = new byte[1024];
                            int len;
                            while ((len = in.read(buf)) > 0) {
                                out.write(buf, 0, len);
                            }
                        } finally {
                            out.close();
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
        
        return isLibLoaded;
    }
    
    /**
     * Copies and loads every listed resource with no early exit and no result; a failure on one
     * file is swallowed and the loop moves on, so callers cannot tell which files loaded.
     */
    public static void extractAndSaveResourceFile(String[] resourceFiles) {
        String tempPath = System.getProperty("java.io.tmpdir");
        for (String path : resourceFiles) {
            String libName = path.substring(path.lastIndexOf('/') + 1);
            String libPathName = new File(tempPath, libName).getPath();
            File fileOut = new File(libPathName);
            try {
                InputStream in = ClassPathLibraryLoader.class.getResourceAsStream(path);
                //If the input stream is not NULL, copy contents to the temp path. 
                if (in != null) {
                    try {
                        OutputStream out = new FileOutputStream(fileOut);

                        try {
                            byte[] buf = new byte[1024];
                            int len;
                            while ((len = in.read(buf)) > 0) {
                                out.write(buf, 0, len);
                            }
                        } finally {
                            out.close();
                        }
                        //Load the library from the temp path.
                        Runtime.getRuntime().load(libPathName);
                    } finally {
                        in.close();
                    }
                }
            } catch (Exception | UnsatisfiedLinkError e) {
            }
        }
    }
}
