/*
 * Copies a bundled Windows native library from the classpath into the JVM temp directory and loads
 * it with Runtime.load, trying a 32-bit and then a 64-bit build until one loads.
 */
package renvitec.cam;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ClassPathLibraryLoader {

    /**
     * Order matters: the first entry that copies and loads is kept, so a build of the wrong
     * bitness fails with UnsatisfiedLinkError and the next entry is tried.
     */
    private static final String[] LIB_NAMES = {
        "/renvitec/cam/native/win/IntraCamJ.dll",
        "/renvitec/cam/native/win/IntraCamJ_64.dll"
    };

    public static boolean loadNativeLibrary() {
        boolean isLibLoaded = false;
        String tempPath = System.getProperty("java.io.tmpdir");
        
        // Each attempt overwrites any same-named file in the temp directory; a missing resource,
        // I/O error or link error is swallowed, and false is returned only when no entry loads.
        for (String path : LIB_NAMES) {
            String libName = path.substring(path.lastIndexOf('/') + 1);
            String libPathName = new File(tempPath, libName).getPath();
            File fileOut = new File(libPathName);
            try {
                InputStream in = ClassPathLibraryLoader.class.getResourceAsStream(path);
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
        
        return isLibLoaded;
    }
}
