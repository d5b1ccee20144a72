/*
 * Adapts the PMII capture wrapper to IJawTrackingAlgorithm by turning its asynchronous jaw-motion
 * callbacks into a queue of results. The constructor builds one CaptureOptions with fixed model,
 * feature and patient fields. setMarkerPositions adds the sphere centres to it, and startCapture
 * passes it to captureForJawMotion with receiveJawMotionData as the callback. Each callback
 * decodes both camera frames, draws reprojection-error bars on one image, maps the frame status to
 * a numeric code, parses the two 4x4 transformations and queues the result. getResultsBlocking
 * takes results from that queue with a timeout, while stopCapture and connectionClosed work on the
 * capture future.
 */
package torrotor.jawtracking;

import com.taltalor.pmiiwrapper.CaptureOptions;
import com.taltalor.pmiiwrapper.EnabledFeature;
import com.taltalor.pmiiwrapper.PersonInfo;
import com.taltalor.pmiiwrapper.PmiiDevice;
import com.taltalor.pmiiwrapper.PmiiWrapper;
import com.taltalor.pmiiwrapper.exceptions.PmiiApiLoadingException;
import com.taltalor.pmiiwrapper.exceptions.PmiiCaptureException;
import com.taltalor.pmiiwrapper.image.PmiiJawMotionData;
import com.taltalor.pmiiwrapper.xml.options.Coordinate;
import com.taltalor.pmiiwrapper.xml.options.JawMotionTrackingPiece;
import com.taltalor.pmiiwrapper.xml.options.Sphere;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.vecmath.Point3d;

import ralradex.tools.RxLogWriter;

public class JawTrackingPMIIAlgorithmAdapter implements IJawTrackingAlgorithm {

    /**
     * Null when loading the PMII API fails; startCapture and stopCapture then return false.
     */
    PmiiWrapper pmiiWrapper_;
    CaptureOptions captureOptions_;
    CompletableFuture<Void> captureFuture_;
    /**
     * Filled by the capture callback and drained by getResultsBlocking. It is cleared at each
     * startCapture so that results from a former session are not returned.
     */
    LinkedBlockingQueue<JawTrackingAlgorithmResult> resultQueue_ = new LinkedBlockingQueue<>();
    /**
     * Frame count and start time for the FPS log line, used only inside receiveJawMotionData.
     */
    private int m_fpsCounter;
    private long m_fpsTimer;

    public JawTrackingPMIIAlgorithmAdapter()
    {      
        try {
            pmiiWrapper_ = PmiiWrapper.getInstance();
        } catch (PmiiApiLoadingException e) {
            RxLogWriter.writeLogMsg(e.toString());
        }
        if (pmiiWrapper_ == null)
        {
            RxLogWriter.writeLogMsg("PMII Wrappper is null! This indicates broken VISO imaging package installation");
        }        
        // One options object serves the adapter's whole life and is reused by every startCapture;
        // setMarkerPositions replaces only its sphere lists.
        captureOptions_ = new CaptureOptions();
        captureOptions_.device = PmiiDevice.VISO;
        captureOptions_.enabledFeatures.add(EnabledFeature.FEATURE_JAW_MOTION);
        captureOptions_.jawMotionTrackingPieceLower = new JawMotionTrackingPiece();
        captureOptions_.jawMotionTrackingPieceUpper = new JawMotionTrackingPiece();
        captureOptions_.jawMotionTrackingPieceLower.model = "basic_five_sphere_model";
        captureOptions_.jawMotionTrackingPieceUpper.model = "basic_five_sphere_model";
        captureOptions_.patientInfo = new PersonInfo();
        captureOptions_.patientInfo.databaseId = "databaseId";
        captureOptions_.patientInfo.familyName = "last";
        captureOptions_.patientInfo.firstName = "first";
        captureOptions_.patientInfo.dateOfBirth = new PersonInfo.PmiiDate();
        captureOptions_.patientInfo.dateOfBirth.day = 13;
        captureOptions_.patientInfo.dateOfBirth.month = 12;
        captureOptions_.patientInfo.dateOfBirth.year = 2013;
        m_fpsCounter = 0;
        m_fpsTimer = 0;
        RxLogWriter.writeLogMsg("Jaw Tracking PMII Algorithm Adapter: initialized");
    }    
    @Override
    public boolean startCapture() {
        RxLogWriter.writeLogMsg("Jaw Tracking PMII Algorithm Adapter: startCapture");
        if (pmiiWrapper_ == null)
        {
            return false;
        }
        resultQueue_.clear();
        // Returns at once; frames arrive later through receiveJawMotionData, and the future is
        // kept for stopCapture and connectionClosed.
        captureFuture_ = pmiiWrapper_.captureForJawMotion(this::receiveJawMotionData, captureOptions_);
        return true;
    }

    private void receiveJawMotionData(PmiiJawMotionData jawMotionData)
    {
        // The timer starts on the first frame of each window and the rate is logged on the 21st,
        // which covers 20 frame intervals: 20 intervals in 0.5 s give 0.025 s per frame, logged as
        // 40 FPS.
        if (m_fpsCounter == 0)
        {
            m_fpsTimer = System.nanoTime();
        }
        ++m_fpsCounter;
        if (m_fpsCounter == 21)
        {
            long stopTime = System.nanoTime();
            double elapsedTime = (stopTime - m_fpsTimer)*1e-9/20;  // time per frame
            RxLogWriter.writeLogMsg("Jaw Tracking FPS: " + (1.0/elapsedTime));
            m_fpsCounter = 0;
        }
        // The upper frame becomes cam0 and the lower frame becomes cam1.
        byte[] lowerFrameData = jawMotionData.getFrame(jawMotionData.getFrameset().frameLower.itemIndex);
        byte[] upperFrameData = jawMotionData.getFrame(jawMotionData.getFrameset().frameUpper.itemIndex);
        BufferedImage cam0, cam1;
        try {
            cam0 = ImageIO.read(new ByteArrayInputStream(upperFrameData));
            cam1 = ImageIO.read(new ByteArrayInputStream(lowerFrameData));
            // The error is scaled by half of cam1's width minus 4 and clamped to the range 0
            // through width minus 4. With a width of 240, an error of 0.5 gives 0.5 × 236 / 2 = 59
            // pixels, and an error of 3 clamps to 236.
            int upperErrorInPixels = (int)Math.max(0, Math.min(jawMotionData.getFrameset().trackingUpper.reprojectionError*(cam1.getWidth()-4)/2.0, cam1.getWidth()-4));
            int lowerErrorInPixels = (int)Math.max(0, Math.min(jawMotionData.getFrameset().trackingLower.reprojectionError*(cam1.getWidth()-4)/2.0, cam1.getWidth()-4));
            // one Graphics for all calls, so the color applies to the bars
            Graphics graphics = cam1.getGraphics();
            graphics.setColor(Color.RED);
            // The upper error bar sits at y 3 and the lower at y 9; each is 3 pixels high and both
            // are drawn on cam1.
            graphics.fillRect(3, 3, upperErrorInPixels, 3);
            graphics.fillRect(3, 9, lowerErrorInPixels, 3);
        } catch (IOException ex) {
            RxLogWriter.writeLogMsg("Jaw Tracking PMII Algorithm Adapter error in receiveJawMotionData: " + ex.toString());
            // A frame that cannot be decoded is skipped, and nothing is queued for it.
            return;
        }
        JawTrackingAlgorithmResult res = new JawTrackingAlgorithmResult();
        res.timeStamp = jawMotionData.getFrameset().timestampMs;
        res.cam0 = cam0;
        res.cam1 = cam1;
        // A missing status counts as success. The other codes are 4 for markers not found, 102 for
        // calibrations missing, 7 for an unsolved pose, and 5 for initialization failure or any
        // other status.
        if (jawMotionData.getFrameset().getStatus() == null)
        {
            res.status = 0;
        }
        else{
            switch(jawMotionData.getFrameset().getStatus())
            {
                case SUCCESS:
                    res.status = 0;
                    break;
                case ERROR_MARKERS_NOT_FOUND:
                    res.status = 4;
                    break;
                case ERROR_CALIBRATIONS_MISSING:
                    res.status = 102;
                    break;
                case ERROR_POSE_NOT_SOLVED:
                    res.status = 7;
                    break;
                case ERROR_INITIALIZATION_FAILED:
                    res.status = 5;
                    break;
                default:
                    res.status = 5;
                break;
            }
        }
        if (res.status == 0)
        {
            String upperTransformationStr = jawMotionData.getFrameset().trackingUpper.transformation4x4;
            String lowerTransformationStr = jawMotionData.getFrameset().trackingLower.transformation4x4;
            List<Double> transformationUpper = new ArrayList<>();
            List<Double> transformationLower = new ArrayList<>();
            // If either transformation string is missing, the status becomes 7, as for an unsolved
            // pose, and the result is queued without matrices.
            if ((upperTransformationStr != null) && (lowerTransformationStr != null))
            {
                String[] tokens = upperTransformationStr.split(",");
                // Fewer than 16 comma-separated tokens drop the whole frame without queuing a
                // result; empty tokens, such as those from a trailing comma, are skipped below.
                if (tokens.length < 16)
                {
                    return;
                }
                for(String s: tokens)
                {
                    if (!s.isEmpty())
                        transformationUpper.add(Double.parseDouble(s));
                }
                tokens = lowerTransformationStr.split(",");
                if (tokens.length < 16)
                {
                    return;
                }
                for(String s: tokens)
                {
                    if (!s.isEmpty())
                        transformationLower.add(Double.parseDouble(s));
                }
                // The combined error is the sum of both reprojection errors; only the first 16
                // parsed values of each list are copied.
                res.error = jawMotionData.getFrameset().trackingUpper.reprojectionError + jawMotionData.getFrameset().trackingLower.reprojectionError;
                res.upperJawTransformation = new double[16];
                res.lowerJawTransformation = new double[16];
                for(int i = 0; i < 16; ++i)
                {
                    res.upperJawTransformation[i] = transformationUpper.get(i);
                    res.lowerJawTransformation[i] = transformationLower.get(i);
                }                
            }
            else
            {
                res.status = 7;
            }
        }
        else
        {
            // Failed frames are still queued with their images and status code but without
            // matrices.
            RxLogWriter.writeLogMsg("Non success status encountered during tracking: " + jawMotionData.getFrameset().getStatus().toString());
        }
        resultQueue_.add(res);
    }

    /**
     * Any number of points is accepted, and earlier spheres are replaced. Sphere ids continue
     * across both jaws: with five points each, upper spheres get ids 0 to 4 and lower ones 5 to 9.
     */
    @Override    public boolean setMarkerPositions(ArrayList<Point3d> upperJawSphereCenterPointsInMM, ArrayList<Point3d> lowerJawSphereCenterPointsInMM) {
        RxLogWriter.writeLogMsg("Jaw Tracking PMII Algorithm Adapter setMarkerPositions");
        captureOptions_.jawMotionTrackingPieceLower.spheres = new ArrayList<>();
        captureOptions_.jawMotionTrackingPieceUpper.spheres = new ArrayList<>();
        int id = 0;
        for(Point3d p : upperJawSphereCenterPointsInMM)
        {
            captureOptions_.jawMotionTrackingPieceUpper.spheres.add(new Sphere("" + id, new Coordinate(p.x,p.y,p.z)));
            id++;
        }
        for(Point3d p : lowerJawSphereCenterPointsInMM)
        {
            captureOptions_.jawMotionTrackingPieceLower.spheres.add(new Sphere("" + id, new Coordinate(p.x,p.y,p.z)));
            id++;
        }
        return true;
    }
    @Override
    public boolean stopCapture() {
        RxLogWriter.writeLogMsg("Jaw Tracking PMII Algorithm Adapter stopCapture called");
        // The future is cancelled before the wrapper is asked to stop, even when the wrapper is
        // null.
        if (captureFuture_ != null)
        {
            captureFuture_.cancel(true);
        }
        if (pmiiWrapper_ == null)
        {
            return false;
        }
        try
        {
            pmiiWrapper_.stopCapture();            
            return true;
        }
        catch(PmiiCaptureException e)
        {
            RxLogWriter.writeLogMsg("Jaw Tracking PMII Algorithm Adapter, pmiiWrapper threw exception " + e.toString());
            return false;
        }
    }

    @Override
    public JawTrackingAlgorithmResult getResultsBlocking() {
        JawTrackingAlgorithmResult res;
        try {
            // Waits at most 250 ms; null means no result arrived in time or the wait was
            // interrupted.
            res = resultQueue_.poll(250, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            return null;
        }
        return res;
    }
    @Override
    public int setKalmanFilterParameters(double kalmanParam0, double kalmanParam1, double kalmanParam2, double kalmanParam3) {
        // Kalman parameters are ignored here and success is always reported.
        return 0;
    }
    @Override
    public boolean connectionClosed() {
        // False before any capture has started; true once the capture future has finished, whether
        // normally, exceptionally or by cancellation.
        final boolean retval = (captureFuture_ != null) && (captureFuture_.isDone()||captureFuture_.isCompletedExceptionally());
        if (retval)
        {
            RxLogWriter.writeLogMsg("Jaw Tracking PMII Algorithm Adapter, PMII Wrapper Capture is complete.");
        }
        return retval;
    }
}
