/*
 * Finds a video capture device through the JMF CaptureDeviceManager, opens a connected DataSource
 * on it and sets the device's capture format. getVideoDevices supplies the device list,
 * getDeviceNames turns it into display names, and getCaptureDS takes that same list plus a
 * preferred name, opens the chosen device via createVideoDataSource and wraps it in a MonitorCDS.
 * Both DataSource factories call setCaptureFormat after connect. Failures are printed and become a
 * null result rather than an exception.
 */
package renvitec.cam;

import java.awt.Dimension;
import java.util.Iterator;
import java.util.Vector;

import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.control.FormatControl;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;
import javax.media.format.YUVFormat;
import javax.media.protocol.CaptureDevice;
import javax.media.protocol.DataSource;

/**
 * A small utility class for video capture devices.
 *
 */
public class CaptureUtil {
    
    /**
     * The devices vector is expected to come from getVideoDevices; if opening fails,
     * createVideoDataSource returns null and that null is passed to MonitorCDS unchanged.
     */
    public static MonitorCDS getCaptureDS(Vector devices, String defaultDevice) {
        DataSource dsVideo = createVideoDataSource(devices, defaultDevice);
        return new MonitorCDS(dsVideo);
    }
    
    /**
     * Queries the device manager with RGB, YUV, a format with no encoding, IRGB and MPEG in turn,
     * stopping at the first non-empty list; a null list counts as empty. The result may still be
     * empty or null, so callers must check it before indexing.
     */
    public static Vector getVideoDevices() {
        // Find capturing devices for video
        VideoFormat vf = new VideoFormat(VideoFormat.RGB);
        Vector devices = CaptureDeviceManager.getDeviceList(vf);        
        if (devices == null || devices.isEmpty()) {
            System.out.println("No RGB devices found");
            vf = new VideoFormat(VideoFormat.YUV);
            devices = CaptureDeviceManager.getDeviceList(vf);
        } 
        if (devices == null || devices.isEmpty()) {
            System.out.println("No YUV devices found");    
            vf = new VideoFormat(null);
            devices = CaptureDeviceManager.getDeviceList(vf);
        } 
        if (devices == null || devices.isEmpty()) {
            System.out.println("No devices found");    
            vf = new VideoFormat(VideoFormat.IRGB);
            devices = CaptureDeviceManager.getDeviceList(vf);
        } 
        if (devices == null || devices.isEmpty()) {
            System.out.println("No IRGB devices found");    
            vf = new VideoFormat(VideoFormat.MPEG);
            devices = CaptureDeviceManager.getDeviceList(vf);
        }            
        if (devices == null || devices.isEmpty()) 
            System.out.println("No MPEG devices found");    
        return devices;
    }
    
    /**
     * Builds an array parallel to the vector, names[i] being the name of element i in iteration
     * order; an empty vector gives an empty array.
     */
    public static String[] getDeviceNames(Vector devices) {
        int n = 0;
        int size = devices.size();
        String names[] = new String[size];
        Iterator it = devices.iterator();
        while (it.hasNext()) {                                        
            CaptureDeviceInfo cdi = (CaptureDeviceInfo) it.next();
            names[n++] = cdi.getName();
         }
        return names;
    }
    
    /**
     * Create a DataSource for the video capturing device.  At most one
     * video capturing device is supported.
     */
    private static DataSource createVideoDataSource(Vector devices, String defaultDevice) {        
       
        CaptureDeviceInfo cdi = null;
        // Check whether the default device is available
        if (defaultDevice != null && defaultDevice.length() > 0) {
            // The loop has no break, so if several devices share the default name the last one in
            // the vector wins.
            Iterator it = devices.iterator();
            while (it.hasNext()) {
                CaptureDeviceInfo di = (CaptureDeviceInfo) it.next();
                if (di.getName().equals(defaultDevice))                
                    cdi = di;
            }
        }            
        // With no default name or no match, the first device is used; an empty vector makes
        // elementAt(0) throw outside the try below, so that exception reaches the caller.
        if (cdi == null) 
            cdi = (CaptureDeviceInfo) devices.elementAt(0);        
        MediaLocator ml = cdi.getLocator();

        // The source is connected before its format is set; any Throwable from creation,
        // connection or format setting is printed to stderr and the method returns null.
        try {
            // Create a data source for the media locator.
            DataSource ds = Manager.createDataSource(ml);
            //Set the capture format of this device.
            ds.connect();
            if (ds instanceof CaptureDevice) 
                setCaptureFormat((CaptureDevice) ds);
            
            return ds;
        } catch (Throwable e) {
            System.err.println(e);           
        }
        return null;
    }
    
    /**
     * Create a media DataSource for the given Format.
     */
    static DataSource createDataSource(Format format) {

        // Find devices that can handle this format
        Vector devices = CaptureDeviceManager.getDeviceList(format);
        // Unlike createVideoDataSource, this takes no preferred name and checks for an empty list
        // before picking the first device; its errors go to stdout.
        if (devices.size() < 1) {
            System.out.println("! No Devices for " + format);
            return null;
        }
        System.out.println("devices.size() " + devices.size());
        // Pick the first device
        CaptureDeviceInfo cdi = (CaptureDeviceInfo) devices.elementAt(0);
        MediaLocator ml = cdi.getLocator();

        try {
            // Create a data source for the media locator.
            DataSource ds = Manager.createDataSource(ml);
            // Set the capture format of this device.
            ds.connect();
            if (ds instanceof CaptureDevice) {
                setCaptureFormat((CaptureDevice) ds);
            }
            return ds;
        } catch (Throwable e) {
            System.out.println(e);
        }
        return null;
    }
    
    /**
     * Sets the capture format of a capture device.  The capture format
     * is set to the largest size with the highest frame rate of the supported
     * video formats of the device.  In addition, RGB is favored over YUV.
     */
    static void setCaptureFormat(CaptureDevice cdev) {      
        // fcs [0] === first video stream
        FormatControl[] fcs = cdev.getFormatControls();
        // Only the first format control is used; a device that reports none keeps its current
        // format.
        if (fcs.length < 1) {
            System.out.println("fcs == null");
            return;
        }
        FormatControl fc = fcs[0];
        Format[] formats = fc.getSupportedFormats();
        // Find the overall largest size and the frame rate.
        int maxW = 640;
        int maxH = 400;
        double maxRate = 0.0;
        RGBFormat rgbf = null;
        YUVFormat yuvf = null;
        Dimension fsize = null;
        boolean maxIsRGB = false;
        boolean isRGB = false;
        Format format = null;
        for (int i = 0; i < formats.length; i++) {  
            isRGB = false;
            if (!(formats[i] instanceof VideoFormat)) {
                System.out.println("audioFormat..");
                continue;
            }
            double rate = ((VideoFormat) formats[i]).getFrameRate();
            // An unknown (negative) rate is replaced by the current best rate, so it ties and
            // passes the rate >= maxRate test below.
            if (rate < 0) {
                System.out.println("rate not available");  
                rate = maxRate;
            }
            fsize = ((VideoFormat) formats[i]).getSize();
            System.out.println("fsize " + fsize);  
            if (formats[i] instanceof RGBFormat) {
                rgbf = (RGBFormat) formats[i];
                int bitsPerPixel = rgbf.getBitsPerPixel();
                System.out.println("bitsPerPixel " + bitsPerPixel); 
                // RGB formats under 24 bits per pixel are skipped; YUV formats are kept at any
                // depth.
                if (bitsPerPixel < 24) {
                    continue;
                }
                isRGB = true;
            } else {
                if (!(formats[i] instanceof YUVFormat)) {
                    System.out.println("not RGB or YUV"); 
                    continue;
                }     
            } 
            System.out.println("width/height " + fsize.width + "  " + fsize.height);
            if ((fsize.width >= maxW) && (fsize.height >= maxH)) {
                // Example: with best RGB 640x480 at 30 fps, a YUV 640x480 at 30 fps is skipped
                // here, while a YUV 800x600 at 30 fps passes because its size differs.
                if (!isRGB && 
                        maxIsRGB && 
                        (fsize.width == maxW) && 
                        (fsize.height == maxH) && 
                        rate <= maxRate ) {
                    // RGB has higher priority ...
                    System.out.println("RGB has higher priority ...");
                    continue;
                }
                System.out.println("rate/maxRate " + rate + " " + maxRate); 
                // Rate decides even when size grows: with best 640x480 at 30 fps, an RGB 800x600
                // at 15 fps is rejected, but an RGB 800x600 at 30 fps replaces it.
                if (rate >= maxRate) {                    
                    maxRate = rate;
                    format = formats[i];
                    maxW = fsize.width;
                    maxH = fsize.height;
                    maxIsRGB = isRGB;
                }
            }
        }
        if (format != null) {               
            fc.setFormat(format);
        } else {
            System.out.println("format == null");
        }
    }
}
