/*
 * Drives a native jaw-tracking library through JNA and, when a Pm3DAPI is supplied, feeds it
 * camera image pairs taken from that device. The constructor picks the library name for the
 * platform and rejects 32-bit processes. startCapture creates the native instance; until it
 * exists, the other calls return false, null or status 5. getResultsBlocking pushes a fresh image
 * pair, asks for the two 16-value transformations and copies the 240 by 376 gray preview images
 * into new BufferedImages. stopCapture shuts down the device and destroys the native instance,
 * which connectionClosed then reports.
 */
package torrotor.jawtracking;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.ArrayList;

import javax.vecmath.Point3d;

import pm3dapi.Pm3DAPI;

import ralradex.tools.RxTools;

public class JawTrackingJNAWrapper implements IJawTrackingAlgorithm{

	/**
	 * Read when JawTrackingJNALibrary is first initialized and INSTANCE is loaded, so the value
	 * set by the constructor counts only if no earlier code has touched INSTANCE.
	 */
	public static String platformSpecificLibraryName = "JawTracking";
    private Pm3DAPI m_pm3dapi = null;
    
	public interface JawTrackingJNALibrary extends Library {
        /**
         * Loaded at interface initialization from the current value of platformSpecificLibraryName
         * and shared by every wrapper in the process.
         */
        public static JawTrackingJNALibrary INSTANCE = Native.loadLibrary(platformSpecificLibraryName, JawTrackingJNALibrary.class);

        Pointer get_jaw_tracking_instance(String calibrationXml,int kalman_seem, String path_to_visualization,int[] status);
        Pointer get_jaw_tracking_instance2(String calibrationXml,int[] status);	
        void set_marker_positions (Pointer ptr, double[] upper_jaw_markers, double[] lower_jaw_markers);
        int get_transformations(Pointer ptr, double[] upper_jaw_transformation, double[] lower_jaw_transformation);
        int get_transformations2(Pointer ptr, double[] upper_jaw_transformation, double[] lower_jaw_transformation, byte[] camera0Preview, byte[] camera1Preview);
        void destroy_jaw_tracking_instance(Pointer ptr);
        int update_cameras(Pointer ptr);
        void get_camera_preview_images(Pointer ptr,byte[] camera0Preview, byte[] camera1Preview);
        void get_camera_preview_image_size(Pointer ptr,int[] size); // int [width, height]
        int set_kalman_filter_parameters(Pointer ptr,double p0, double p1, double p2, double p3);
        void set_camera_images(Pointer ptr,byte[] camera0Preview, byte[] camera1Preview);
    }
	
	/**
	 * Handle of the native tracker. It is null before startCapture, after a failed start and after
	 * stopCapture, and most methods check it first and return a failure value.
	 */
	Pointer m_jawTrackingJNAInstance = null;
	private String cameraCalibrationXML_;
	
	/**
	 * Only stores the calibration XML and the device; the native instance is created later in
	 * startCapture. Throws when the process is not 64-bit.
	 */
	public JawTrackingJNAWrapper(String cameraCalibrationXML,Pm3DAPI pm3dapi) throws Exception {
		m_pm3dapi = pm3dapi;
		
        // macOS keeps the bare name, Windows adds .dll, and any other system uses JT.
        if (RxTools.isMacOS())
        {
            platformSpecificLibraryName = "JawTracking";
        }
        else
        {
            if (RxTools.isWindowsOS()) {
                platformSpecificLibraryName = "JawTracking.dll";
            } else {
                platformSpecificLibraryName = "JT";
            }
        }

		System.err.println("platformSpecificLibraryName:  " + platformSpecificLibraryName);
		
		if(!RxTools.is64bitProcess()){
			throw new Exception("Jaw tracking suppots only 64 bits process");
		}
		
		cameraCalibrationXML_ = cameraCalibrationXML;
    }

	/**
	 * Needs a started instance and exactly five points per jaw; otherwise it returns false and
	 * sends nothing. Points are flattened as x, y, z triples, so point 2 lands at indices 6, 7 and
	 * 8 of the 15-element array.
	 */
	@Override
	public boolean setMarkerPositions(ArrayList<Point3d> upperJawSphereCenterPointsInMM,ArrayList<Point3d> lowerJawSphereCenterPointsInMM) {
        if(m_jawTrackingJNAInstance == null){
        	return false;
        }
        
        if(upperJawSphereCenterPointsInMM.size() != 5 || lowerJawSphereCenterPointsInMM.size()!=5){
        	return false;
        }
        
        double[] upperMarkers = new double[5*3];
        double[] lowerMarkers = new double[5*3];  
        
        int i =0;
        for(Point3d p : upperJawSphereCenterPointsInMM){
        	upperMarkers[i*3] = (float)p.x;
        	upperMarkers[i*3+1] = (float)p.y;
        	upperMarkers[i*3+2]= (float)p.z;
        	i++;
        }
        i=0;
        for(Point3d p : lowerJawSphereCenterPointsInMM){
        	lowerMarkers[i*3] = p.x;
        	lowerMarkers[i*3+1] = p.y;
        	lowerMarkers[i*3+2]= p.z;
        	i++;
        }
        
        JawTrackingJNALibrary.INSTANCE.set_marker_positions(m_jawTrackingJNAInstance, upperMarkers, lowerMarkers);        
		return true;
	}

	/**
	 * Gives fixed dimensions without asking the native library; they match the 240 by 376 images
	 * that getResultsBlocking creates.
	 */
	public boolean getCameraPreviewImageSize(int[] size) {        
        size[0] = 240;
        size[1] = 376;        
        return true;
	}

	@Override
	public boolean stopCapture() {
		
		// The device is stopped and disconnected before the native instance is destroyed;
		// afterwards the null handle makes connectionClosed true.
		if(m_pm3dapi != null){
			m_pm3dapi.stopJawTracking();
			m_pm3dapi.disconnect();
		}
		
		JawTrackingJNALibrary.INSTANCE.destroy_jaw_tracking_instance(m_jawTrackingJNAInstance);
		m_jawTrackingJNAInstance = null;	
		return true;
	}

	/**
	 * Status 5 means there is no instance or no device, 1 means the device returned no pair, and 0
	 * means both images were handed to the native tracker.
	 */
	public int updateCameraImages() {
		if(m_jawTrackingJNAInstance == null || m_pm3dapi == null){
			return 5;
		}
		
		byte[][] pair = m_pm3dapi.getJawTrackingPair();
		
		if(pair == null)
		{
			return 1;
		}		
		
		JawTrackingJNALibrary.INSTANCE.set_camera_images(m_jawTrackingJNAInstance, pair[0], pair[1]);

		return 0;
	}
	
	public boolean getCameraPreviewImages(BufferedImage cam0,BufferedImage cam1) {

		if(m_jawTrackingJNAInstance == null){
			return false;
		}
		
		byte[] pixelsCam0 = ((DataBufferByte) cam0.getRaster().getDataBuffer()).getData();
		byte[] pixelsCam1 = ((DataBufferByte) cam1.getRaster().getDataBuffer()).getData();

		JawTrackingJNALibrary.INSTANCE.get_camera_preview_images(m_jawTrackingJNAInstance, pixelsCam0,pixelsCam1);
		
		return true;
	}
	
	/**
	 * Synchronized so concurrent callers do not interleave on the shared native handle. Without a
	 * device the library is asked directly; with a device, a newly fetched image pair goes along
	 * with the request.
	 */
	public synchronized int getTransformations(double[] upperJawTransformation ,double[] lowerJawTransformation) {
		if(m_jawTrackingJNAInstance == null){
			 return 5;
		}
		int retval = 0;
		
		if(m_pm3dapi == null){
			retval = JawTrackingJNALibrary.INSTANCE.get_transformations(m_jawTrackingJNAInstance, upperJawTransformation, lowerJawTransformation);
		}
		else {
			byte[][] pair = null;
			int timeout =3;
			// Tries the device at most three times: the post-decrement test passes for 3, 2 and 1,
			// then fails at 0.
			while(pair == null && (timeout-- > 0) ){
				pair = m_pm3dapi.getJawTrackingPair();
			}
			if(pair == null)
			{
				// No pair after three tries ends the session: stopCapture disconnects and destroys
				// the instance, so later calls return 5.
				stopCapture();
				return 1;
			}		
			
			retval = JawTrackingJNALibrary.INSTANCE.get_transformations2(m_jawTrackingJNAInstance, upperJawTransformation, lowerJawTransformation, pair[0],pair[1]);			
		}
		
		return retval;
	}

	@Override
	public int setKalmanFilterParameters(double kalmanParam0, double kalmanParam1, double kalmanParam2, double kalmanParam3) {
			
		System.err.println("JawTrackingJNAWrapper:setKalmanFilterParameters: p0: " + kalmanParam0 + " p1: " + kalmanParam1 + " p2: " + kalmanParam2 + " p3: " + kalmanParam3);
		
		if(m_jawTrackingJNAInstance == null){
			 return 5;
		}
		return JawTrackingJNALibrary.INSTANCE.set_kalman_filter_parameters(m_jawTrackingJNAInstance,kalmanParam0,kalmanParam1,kalmanParam2,kalmanParam3);
    }

	@Override
	public boolean startCapture() {
		
		// status[0] is filled by the native call. Any nonzero value counts as failure even when a
		// handle came back, and that handle is then destroyed.
		int[] status = new int[1];
		m_jawTrackingJNAInstance = JawTrackingJNALibrary.INSTANCE.get_jaw_tracking_instance2(cameraCalibrationXML_,status);
		if(m_jawTrackingJNAInstance == null || status[0] != 0)
		{
			if(m_jawTrackingJNAInstance != null){
				JawTrackingJNALibrary.INSTANCE.destroy_jaw_tracking_instance(m_jawTrackingJNAInstance);
				m_jawTrackingJNAInstance = null;
			}
			return false;
		}
		else{
			 if(m_pm3dapi == null){
				 return true;
			 }
			 int[] params = new int[1];
			 // The only parameter passed to initJawTracking; a negative result destroys the native
			 // instance and startCapture reports failure.
			 params[0] = 120;
			 int retval =  m_pm3dapi.initJawTracking(params);
			 if(retval <0){
				 JawTrackingJNALibrary.INSTANCE.destroy_jaw_tracking_instance(m_jawTrackingJNAInstance);
				 m_jawTrackingJNAInstance = null;
				 return false;	
			 }
			 else{
				 return true;
			 }
			
		}		
	}

	@Override
	public JawTrackingAlgorithmResult getResultsBlocking() {
		if(m_jawTrackingJNAInstance == null){
			return null;
		}
		JawTrackingAlgorithmResult res = new JawTrackingAlgorithmResult();
		res.upperJawTransformation = new double[16];
		res.lowerJawTransformation = new double[16];
		
		// updateCameraImages fetches one pair and, with a device, getTransformations fetches
		// another, so each call requests two pairs from the device.
		if(updateCameraImages() != 0)
		{
			return null;
		}
		
		res.status = getTransformations(res.upperJawTransformation, res.lowerJawTransformation);		
		
		// On a nonzero status the transformation arrays are dropped but the preview images are
		// still returned, so callers must check status before reading the matrices.
		if(res.status != 0)
		{
			res.upperJawTransformation = null;
			res.lowerJawTransformation = null;
		}
		
		// TYPE_BYTE_GRAY keeps one byte per pixel in a DataBufferByte, which
		// getCameraPreviewImages fills in place: 240 times 376 gives 90,240 bytes per camera.
		res.cam0 = new BufferedImage(240, 376, BufferedImage.TYPE_BYTE_GRAY);
		res.cam1 = new BufferedImage(240, 376, BufferedImage.TYPE_BYTE_GRAY);
		getCameraPreviewImages(res.cam0,res.cam1);		
		return res;
		
	}

	@Override
	public boolean connectionClosed() {
		// True exactly when no native instance exists, including before the first start.
		return m_jawTrackingJNAInstance == null;
	}
}
