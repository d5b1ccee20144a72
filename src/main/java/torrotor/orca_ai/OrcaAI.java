/*
 * Wraps a native library, loaded through JNA, around one native instance handle that the
 * constructor creates and every later call passes back. Callers hand over a volume with setImage,
 * start a 3D or CT run, poll its progress and can cancel it. They then pull the results. Each
 * reader first asks the native side for a count, allocates three floats per point, lets the native
 * side fill that array, and turns the data into surface overlays, nerve splines or a panoramic
 * curve on the given controllers. release destroys the native instance.
 */
package torrotor.orca_ai;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.awt.Color;
import java.awt.Point;
import java.io.File;
import java.rmi.server.UID;
import java.util.LinkedList;

import javax.vecmath.Point3d;

import belsatec.res.img.ResImg;

import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.PanoramicCurve;
import torrotor.panoramic.SplineModel;

import ralradex.tools.RxTools;

import sellemex.types.CSurfaceOverlay;
import sellemex.typesg.SurfaceOverlay;

public class OrcaAI {
	
	public enum Type {
		BONES,
		TEETH,
		NERVES;
	}
	
	/**
	 * // This is the only JNA library interface, everything will go through it
	 */
	public interface OrcaAIIntegrationJNALibrary extends Library {
		
		/**
		 * Initialised on the first access to this interface, not when OrcaAI loads, so the search
		 * path set in the constructor is already in place when the library is looked up by
		 * platformSpecificLibraryName.
		 */
		OrcaAIIntegrationJNALibrary INSTANCE =
            Native.loadLibrary(platformSpecificLibraryName, OrcaAIIntegrationJNALibrary.class);

		Pointer create_orca_ai_instance();		
		void destroy_orca_ai_instance(Pointer instance);
		
		int set_image(Pointer instance, short[] buffer, int xs, int ys, int zs, float xres, float yres, float zres);
		
		void start_algo3d_teeth(Pointer instance);
		void start_algo3d_bones(Pointer instance);
		void start_algoct(Pointer instance);
		int get_progress_algo3d(Pointer instance);
		int get_progress_algoct(Pointer instance);
				
		int get_n_nerve_points_mandible_left(Pointer instance);
		int get_n_nerve_points_mandible_right(Pointer instance);
		int get_n_panoramic_curve_points(Pointer instance);
		void get_panoramic_curve(Pointer instance, float[] points);
		void get_nerve_points_mandible_left(Pointer instance, float[] points);
		void get_nerve_points_mandible_right(Pointer instance, float[] points);
		
		int get_n_vertices_maxilla(Pointer instance);
		int get_n_vertices_mandible(Pointer instance);
		void get_vertices_maxilla(Pointer instance, float[] vertices);
		void get_vertices_mandible(Pointer instance, float[] vertices);
		
		int get_n_teeth(Pointer instance);
		int get_tooth_number(Pointer instance, int toothIndex);
		int get_n_vertices_tooth(Pointer instance, int toothIndex);		
		void get_vertices_tooth(Pointer instance, int toothIndex, float[] vertices);
		
		void cancel_algo3d(Pointer instance);
		void cancel_algoct(Pointer instance);
		
    }
	
	/**
	 * Read once, when INSTANCE is initialised, so changing it after the first native call has no
	 * effect.
	 */
	public static String platformSpecificLibraryName = "orca_ai_jna_integration.dll";
	
	/**
	 * Native handle shared by every method; it stays null unless the constructor completes.
	 */
	Pointer m_orcaAIInstance = null;	
	
	public OrcaAI() throws Exception {
		
		// The check runs before any native code is touched, so a 32-bit process fails with a plain
		// exception instead of a library load error.
		if (RxTools.is64bitProcess() == false) throw new Exception("OrcaAI only runs on 64 bit Romexis");
		
		File workingFolderFile = new File("C:\\programdata\\planmeca\\orca");
		String workingFolder = workingFolderFile.getAbsolutePath();
		
		// This must come before the first use of INSTANCE below, because that first use is what
		// triggers the library lookup on this path.
		System.setProperty("jna.library.path", workingFolder);
		
		m_orcaAIInstance = OrcaAIIntegrationJNALibrary.INSTANCE.create_orca_ai_instance();
		// A null handle means the native side could not create an instance, so construction fails
		// instead of leaving an unusable object.
		if (m_orcaAIInstance == null) throw new Exception("Could not initialize orca ai library");		
	}
	
	/**
	 * Only checks that the folder and library file exist and loads no native code, so it can be
	 * called before deciding to construct an OrcaAI; macOS always yields false.
	 */
	public static boolean orcaAIInstalled() {
		
		if (RxTools.isMacOS()) {
			return false;
		}
		
		File workingFolderFile = new File("C:\\programdata\\planmeca\\orca");
		if (workingFolderFile.exists() == false) {
			return false;
		}
		
		File jnaDLLFile = new File("C:\\programdata\\planmeca\\orca\\orca_ai_jna_integration.dll");
		if (jnaDLLFile.exists() == false) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns the native value unchanged; its range is whatever the library reports.
	 */
	public int getAlgo3DProgress() {
		return OrcaAIIntegrationJNALibrary.INSTANCE.get_progress_algo3d(m_orcaAIInstance);
	}
	
	public int getAlgoCTProgress() {
		return OrcaAIIntegrationJNALibrary.INSTANCE.get_progress_algoct(m_orcaAIInstance);
	}
	
	public void release() {
		OrcaAIIntegrationJNALibrary.INSTANCE.destroy_orca_ai_instance(m_orcaAIInstance);
	}
	
	public void setImage(OrcaAIImage image) {
		OrcaAIIntegrationJNALibrary.INSTANCE.set_image(m_orcaAIInstance, 
				image.volume_, image.xs_, image.ys_, image.zs_, 
				image.xres_, image.yres_, image.zres_);
	}
	
	public void startAlgo3DTeeth() {
		OrcaAIIntegrationJNALibrary.INSTANCE.start_algo3d_teeth(m_orcaAIInstance);			
	}
	
	public void startAlgo3DBones() {
		OrcaAIIntegrationJNALibrary.INSTANCE.start_algo3d_bones(m_orcaAIInstance);
	}		
	
	/**
	 * Walks tooth indexes 0 to nTeeth-1. Each tooth with vertices has its flat coordinates and its
	 * tooth number read, then is passed to addTooth. A count of zero returns at once, and a
	 * negative count also adds nothing because the loop never runs.
	 */
	public void addToothSegmentations(ActionController actionController) {
		int nTeeth = OrcaAIIntegrationJNALibrary.INSTANCE.get_n_teeth(m_orcaAIInstance);
		System.out.println("Orca3D Tooth Segmentation found " + nTeeth + " teeth");
		
		if (nTeeth == 0) return;
		
		for (int i=0;i<nTeeth;++i) {									
			int nVertices = OrcaAIIntegrationJNALibrary.INSTANCE.get_n_vertices_tooth(m_orcaAIInstance, i);
			// A tooth without vertices is logged and skipped, so one empty result does not stop
			// the remaining teeth.
			if (nVertices <= 0) {
				System.out.println("Tooth number " + i + " has zero vertices!");
				continue;
			}
			// Three floats per vertex (x, y, z): 1200 vertices need 3600 floats, and the native
			// call writes into this array, so it must be at least that large.
			float[] verticesFlat = new float[3 * nVertices];
			OrcaAIIntegrationJNALibrary.INSTANCE.get_vertices_tooth(m_orcaAIInstance, i, verticesFlat);
			int toothNumber = OrcaAIIntegrationJNALibrary.INSTANCE.get_tooth_number(m_orcaAIInstance, i);
			System.out.println("Adding tooth at index " + i + " with tooth number " + toothNumber + ", it has " + nVertices + "vertices.");
			addTooth(actionController, toothNumber, verticesFlat);			
		}		
	}
	
	/**
	 * Builds one overlay from a flat x, y, z array whose index list names every vertex once, in
	 * order. For example, 3600 floats give 1200 vertices and indices 0 to 1199.
	 */
	private void addTooth(ActionController actionController, int toothNumber, float[] vertices) {
		int nVerticesFlat = vertices.length / 3;
		
		Color color = new Color(153, 0, 153);
		CSurfaceOverlay surfaceOverlay = new CSurfaceOverlay(new SurfaceOverlay());
		surfaceOverlay.setVerticesF(vertices);
		
		int[] straightIndices = new int[nVerticesFlat];
		for (int i=0;i<straightIndices.length;++i) {
			straightIndices[i] = i;
		}
		surfaceOverlay.setAllIndices(straightIndices);
		
		surfaceOverlay.setColor(color);
		surfaceOverlay.getSurfaceOverlay().setOverlayType(4);
		surfaceOverlay.getSurfaceOverlay().setModel(ResImg.L_DENTAL_MODEL);
		
		// Tooth numbers below 30 get data position 1, the value used for the maxilla overlay, and
		// the rest get 2, as for the mandible: tooth 14 gives 1 and tooth 36 gives 2.
		surfaceOverlay.getSurfaceOverlay().setDataPosition(toothNumber < 30 ? 1 : 2);
		surfaceOverlay.getSurfaceOverlay().setCommentText("AI Tooth #" + toothNumber);
		
		actionController.addSurfaceOverlay(surfaceOverlay);
	}	
	
	/**
	 * Same steps as addTooth with a fixed label and data position 1. A count of zero or less only
	 * logs and adds nothing.
	 */
	public void addMaxillaSegmentation(ActionController actionController) {
		int nMaxillaVertices = OrcaAIIntegrationJNALibrary.INSTANCE.get_n_vertices_maxilla(m_orcaAIInstance);
		if (nMaxillaVertices <= 0) {
			System.out.println("No maxillary segmentation points found!");			
			return;
		}
		// Sized at three floats per vertex before the native call fills it.
		float[] verticesFlat =  new float [3 * nMaxillaVertices];
		System.out.println("Adding maxilla mesh, " + nMaxillaVertices + "vertices!");
		OrcaAIIntegrationJNALibrary.INSTANCE.get_vertices_maxilla(m_orcaAIInstance, verticesFlat);				
		Color color = new Color(153, 0, 153);
		CSurfaceOverlay surfaceOverlay = new CSurfaceOverlay(new SurfaceOverlay());
		surfaceOverlay.setVerticesF(verticesFlat);
		
		int[] straightIndices = new int[nMaxillaVertices];
		for (int i=0;i<straightIndices.length;++i) {
			straightIndices[i] = i;
		}
		surfaceOverlay.setAllIndices(straightIndices);
		
		surfaceOverlay.setColor(color);
		surfaceOverlay.getSurfaceOverlay().setOverlayType(4);
		surfaceOverlay.getSurfaceOverlay().setModel(ResImg.L_DENTAL_MODEL);
		surfaceOverlay.getSurfaceOverlay().setDataPosition(1);
		surfaceOverlay.getSurfaceOverlay().setCommentText("OrcaAI Maxilla");

		actionController.addSurfaceOverlay(surfaceOverlay);
	}
	
	/**
	 * Same steps as the maxilla method, but it reads the mandible vertices and uses data position
	 * 2.
	 */
	public void addMandibleSegmentation(ActionController actionController) {
		int nMandibleVertices = OrcaAIIntegrationJNALibrary.INSTANCE.get_n_vertices_mandible(m_orcaAIInstance);
		if (nMandibleVertices <= 0) {
			System.out.println("No mandible segmentation points found!");			
			return;
		}
		float[] verticesFlat =  new float [3 * nMandibleVertices];
		System.out.println("Adding mandible mesh, " + nMandibleVertices + "vertices!");
		OrcaAIIntegrationJNALibrary.INSTANCE.get_vertices_mandible(m_orcaAIInstance, verticesFlat);
		Color color = new Color(153, 0, 153);
		CSurfaceOverlay surfaceOverlay = new CSurfaceOverlay(new SurfaceOverlay());
		surfaceOverlay.setVerticesF(verticesFlat);
		
		int[] straightIndices = new int[nMandibleVertices];
		for (int i=0;i<straightIndices.length;++i) {
			straightIndices[i] = i;
		}
		surfaceOverlay.setAllIndices(straightIndices);
		
		surfaceOverlay.setColor(color);
		surfaceOverlay.getSurfaceOverlay().setOverlayType(4);
		surfaceOverlay.getSurfaceOverlay().setModel(ResImg.L_DENTAL_MODEL);
		surfaceOverlay.getSurfaceOverlay().setDataPosition(2);
		surfaceOverlay.getSurfaceOverlay().setCommentText("OrcaAI Mandible");
		
		actionController.addSurfaceOverlay(surfaceOverlay);				
	}	
	
	public void startAlgoCT() {
		OrcaAIIntegrationJNALibrary.INSTANCE.start_algoct(m_orcaAIInstance);
	}
	
	/**
	 * Nerve drawing "C" is switched on so that getCurrentNerve returns a spline to fill. The left
	 * side is read first; if it has no points, the method returns without reading the right side.
	 * Drawing is always switched off on every exit path.
	 */
	public void addMandibularNerves(ActionController actionController, ImageController imageController) {
		actionController.setNerveDrawing("C", true);
		
		int nNervePoints = OrcaAIIntegrationJNALibrary.INSTANCE.get_n_nerve_points_mandible_left(m_orcaAIInstance);
		if (nNervePoints <= 0) {
			actionController.setNerveDrawing("C", false);
			return;
		}
		
		float[] pointsFlat = new float[3 * nNervePoints];
		
		System.out.println("Adding mandibular nerve with " + nNervePoints + " points!!");
		
		OrcaAIIntegrationJNALibrary.INSTANCE.get_nerve_points_mandible_left(m_orcaAIInstance, pointsFlat);
		
		SplineModel nerve = actionController.getCurrentNerve();
		// The spline receives the volume dimensions before any point is added to it.
		nerve.setDataDimensions(imageController.getSizeX(), imageController.getSizeY(),
				imageController.getSizeZ());
		for (int i=0;i<nNervePoints;++i) {
			// Point i takes floats 3i, 3i+1 and 3i+2, so point 2 uses indexes 6, 7 and 8.
			Point3d p = new Point3d(pointsFlat[i * 3], pointsFlat[i * 3 + 1], pointsFlat[i * 3 + 2]);
			System.out.println(p);
			// A rejected point is only logged; the loop goes on with the next point.
			if (nerve.add(p) == false) System.out.println("POS!");
		}
		
		// Run once after all points are in, so the coordinates and length cover the whole nerve.
		nerve.calculateCoordinates();
		nerve.calculateLength();
		
		actionController.setNerveDrawing("C", false);
		// Switched off and back on, so the right side is requested from the same freshly enabled
		// state the left side started from.
		actionController.setNerveDrawing("C", true);
		
		nNervePoints = OrcaAIIntegrationJNALibrary.INSTANCE.get_n_nerve_points_mandible_right(m_orcaAIInstance);
		if (nNervePoints <= 0) {
			actionController.setNerveDrawing("C", false);
			return;
		}
		
		pointsFlat = new float[3 * nNervePoints];
		
		System.out.println("Adding mandibular nerve with " + nNervePoints + " points!!");
		
		OrcaAIIntegrationJNALibrary.INSTANCE.get_nerve_points_mandible_right(m_orcaAIInstance, pointsFlat);
		
		nerve = actionController.getCurrentNerve();
		nerve.setDataDimensions(imageController.getSizeX(), imageController.getSizeY(),
				imageController.getSizeZ());
		for (int i=0;i<nNervePoints;++i) {
			Point3d p = new Point3d(pointsFlat[i * 3], pointsFlat[i * 3 + 1], pointsFlat[i * 3 + 2]);
			System.out.println(p);
			if (nerve.add(p) == false) System.out.println("POS!");
		}	
		
		nerve.calculateCoordinates();
		nerve.calculateLength();
				
		actionController.setNerveDrawing("C", false);		
	}
	
	/**
	 * Reads the native curve points and keeps only x and y, cut down to ints. It wraps them in a
	 * new curve with a fresh UID, appends the curve to the image's list and makes it current.
	 * Nothing is added when the count is zero or less.
	 */
	public void addPanoramicCurve(ActionController controller, ImageController imageController) {		
		
		int nPanoramaCurvePoints = OrcaAIIntegrationJNALibrary.INSTANCE.get_n_panoramic_curve_points(m_orcaAIInstance);
		if (nPanoramaCurvePoints <= 0) return;
		
		float[] pointsFlat = new float[3 * nPanoramaCurvePoints];
		
		OrcaAIIntegrationJNALibrary.INSTANCE.get_panoramic_curve(m_orcaAIInstance, pointsFlat);		
		
		LinkedList<PanoramicCurve> curves = imageController.getPanoramicCurves();
		
		String uniqueID = new UID().toString();
		// The curve takes the pixel size and the first of the image's panoramic orientations.
		PanoramicCurve curve = new PanoramicCurve(uniqueID, false, imageController.getPixelSizeMM(), 
				imageController.getPanoramicOrientations()[0]);
		// Thickness is a tenth of the default "PP" value: a default of 50 gives 5.0.
		double panThickness = 0.1 * imageController.getDefaultThicknessValue("PP");
		curve.setThickness(panThickness);
		
		System.out.println("Panorama curve points:");
		LinkedList<Point> panCtrlPoints = new LinkedList<Point>();
		for (int i=0;i<nPanoramaCurvePoints;++i) {
			// The cast drops the fraction and z is ignored, so (123.7, 45.2, 80.0) becomes
			// Point(123, 45).
			Point p = new Point((int)pointsFlat[i * 3], (int)pointsFlat[i * 3 + 1]);
			panCtrlPoints.add(p);
			System.out.println(p);
		}		
		
		curve.createPanoramicCurve(panCtrlPoints);
		curves.add(curve);
		imageController.setPanoramicCurves(curves);
		// The new curve is last in the list, so size minus one selects it.
		imageController.setCurrentPanoramic(curves.size() - 1);
		
		// Called last, after the list and the current index are both set, so listeners see the
		// finished state.
		controller.fireModelChanges();		
	}
	
	/**
	 * Only asks the native side to cancel; it does not wait for the run to stop, so progress
	 * should still be polled.
	 */
	public void cancelAlgo3D() {
		System.out.println("Canceling algo3D");
		OrcaAIIntegrationJNALibrary.INSTANCE.cancel_algo3d(m_orcaAIInstance);
	}
	
	public void cancelAlgoCT() {
		System.out.println("Canceling algoCT");
		OrcaAIIntegrationJNALibrary.INSTANCE.cancel_algoct(m_orcaAIInstance);
	}
}
