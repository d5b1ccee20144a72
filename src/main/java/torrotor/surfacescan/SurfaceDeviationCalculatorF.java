package torrotor.surfacescan;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import sellemex.tools.KdTree;
import sellemex.tools.KdTreeImpl;
import sellemex.types.SurfaceModel;

/**
 * In-class calculates the deviation of two STL models.
 * 
 */
public class SurfaceDeviationCalculatorF {
    /**
     * K-D tree for source (before 3d morphing) surface points
     */
    private KdTree<Point3f> m_KDTreeB;
    /**
     * K-D tree for target (after 3d morphing) surface points m_DistanceArray iteration.
     */
    private KdTree<Point3f> m_KDTreeA;
    /**
     * Point array of target after 3d morphing model points
     */
    private Point3f [] m_After;
    /**
     * Point array of source before 3d morphing model points
     */
    private Point3f [] m_Before;
    /**
     * Point distance array for target points calculated left side right side
     */
    private DistanceWrapper [] m_DistanceArray;
    
    /**
     * White marks points with no valid distance (NaN) and distances outside the requested range in
     * both color arrays.
     */
    private static Color3f m_OutOfRange = new Color3f(Color.WHITE);
    
    /**
     * Pseudo color look up table for occlusion (distance) test color.
     */
    private static Color3f [] m_PseudoLUTOcclusion = null;
    
    /**
     * Pseudo color look up table for before/after comparison, from green through yellow to red
     */
    private static Color3f [] m_PseudoLUTBeforeAfter = null;

    private int m_CPUcount = 1;
    private NearestNeighbor [] m_Threads;
    private long m_Timer;
    
    static {
        // Both tables have 256 entries, and the color methods index them from 0 to 255. They are
        // built once, when the class loads.
        m_PseudoLUTOcclusion = new Color3f[256];
        m_PseudoLUTBeforeAfter = new Color3f[256];
        Color [] colorsOcclusion = { new Color(0, 0, 0.35F), new Color(0, 0, 1.0F),
        							new Color(0.2F, 1, 1), new Color(0, 1, 0.0F),
                                    new Color(1, 1, 0.4F), new Color(1, 0, 0), new Color(0.35F, 0, 0)
                                  };
        // Only the x fraction (0..1 across the 256 slots) is used. The y of 10 is ignored. The
        // seven stops sit at sixths.
        Point2D [] pointsOcclusion = { new Point2D.Double(0, 10), new Point2D.Double(0.1666, 10), new Point2D.Double(0.3333, 10), 
                                       new Point2D.Double(0.5, 10), new Point2D.Double(0.6666, 10), 
                                       new Point2D.Double(0.8333, 10), new Point2D.Double(1.0, 10) };
                
        Color [] colorsBeforeAfter = { new Color(0, 1, 0.0F),
                        			   new Color(1, 1, 0.4F), new Color(1, 0, 0), new Color(0.35F, 0, 0)
                           		 };
        // The first stop is at 0.1666, so slots 0..41 keep the prefill color (green), because
        // 0.1666 * 256 is about 42.6.
        Point2D [] pointsBeforeAfter = { new Point2D.Double(0.1666, 10), 
								new Point2D.Double(0.3333, 10), 
                                new Point2D.Double(0.6666, 10), 
								new Point2D.Double(1.0, 10) };
                
        calculatePseudoLUT(m_PseudoLUTOcclusion, pointsOcclusion, colorsOcclusion);
        calculatePseudoLUT(m_PseudoLUTBeforeAfter, pointsBeforeAfter, colorsBeforeAfter);
    }
 
    /**
     * Constructor
     * @param smA Target surface model
     * @param A Target 3d points
     * @param smB Source surface model
     * @param B Source 3d points
     */
    public SurfaceDeviationCalculatorF(SurfaceModel smA, Point3f [] A, SurfaceModel smB, Point3f [] B, long timer) {

        m_After = A;
        m_Before = B;
        // Each entry corresponds to the m_After point at the same index, so the two arrays must
        // stay the same length.
        m_DistanceArray = new DistanceWrapper[m_After.length];
        for (int i = 0; i < m_DistanceArray.length; i++)
            m_DistanceArray[i] = new DistanceWrapper();
        
		m_KDTreeB = createKDTree(B);
		if (m_KDTreeB == null) return;
		
        m_CPUcount = Runtime.getRuntime().availableProcessors();
        m_Threads = new NearestNeighbor[m_CPUcount];
        
        // Index ranges are inclusive. For 10 points and 4 CPUs, len = 2 and the ranges are 0-1,
        // 2-3, 4-5 and 6-9.
        int len = m_After.length / m_CPUcount, 
        first = 0,
        last = len - 1;
        for (int i = 0; i < m_CPUcount; i++) {//Nearest neighbor search and distance pre calculation. 
            // The last thread always runs to the final index, so it picks up any remainder.
            if (i == m_CPUcount - 1) last = m_After.length - 1;
            m_Threads[i] = new NearestNeighbor(first, last, i);
            m_Threads[i].start();
            first = last + 1;
            last = first + len - 1;
        }
        
      	// The joins make sure every distance entry is written before the constructor returns and
      	// the color methods read them.
      	try {
      		for (int i = 0; i < m_CPUcount; i++)
       			m_Threads[i].join();
      	}
      	catch (InterruptedException ie) {
      		
      	}
		
      	m_KDTreeA = createKDTree(A);
        
    }

    /**
     * Reports model points into an KD tree. Useful for Nearest neighbor
     * calculations.
     * @param X
     * @return K-D tree
     */
    private KdTree<Point3f> createKDTree(Point3f [] X) {
        
        // Three dimensions, keyed by x, y and z. A point that addPoint rejects is skipped and left
        // out of the tree.
        KdTree<Point3f> kdTree = (KdTree<Point3f>) new KdTreeImpl<Point3f>(3, new Integer(X.length * 3));
            for (int i = 0; i < X.length; i++) {
                double [] key = { X[i].x, X[i].y, X[i].z };
                try {
                    kdTree.addPoint(key, X[i]);
                } catch (Exception e) {
                    
                }
            }
        return kdTree;
    }
    
    /**
     * Each thread writes only the m_DistanceArray entries in its own range, so no two threads
     * write the same entry.
     */
    class NearestNeighbor extends Thread { //Nearest neighbor search and distance pre calculation. 
        private int first, last, threadNumber;
        
        public NearestNeighbor(int f, int l, int thrN) {
            first = f;
            last = l;
            threadNumber = thrN;
        }
        
        public void run() {
            
        // This key buffer is per thread and is reused for every point in the range.
        double [] key = new double[3];
        for (int i = first; i <= last; i++) {
            // A null target point gets NaN, which is later colored as out of range.
            if (m_After[i] == null) {
                m_DistanceArray[i].m_DistanceSquared = Double.NaN;
                m_DistanceArray[i].m_NearestInX = null;
                continue;
            }
            
            try {
                key[0] = m_After[i].x;
                key[1] = m_After[i].y;
                key[2] = m_After[i].z;
                List<KdTree.Entry<Point3f>> nearest = null; 
                // Tree lookups are serialized on the calculator's monitor. getClosestPoint and
                // findClosestDistance use the same lock, so the threads overlap only outside the
                // search.
                synchronized (SurfaceDeviationCalculatorF.this) {
                    nearest = m_KDTreeB.nearestNeighbor(key, 1, false);
                }
                Iterator<KdTree.Entry<Point3f>> it = nearest.iterator();
                // A query for one neighbor gives at most one entry. If the list is empty, the
                // entry keeps its initial 0 distance and null point.
                while (it.hasNext()) {
                    KdTree.Entry<Point3f> entry = it.next();
                    m_DistanceArray[i].m_DistanceSquared = entry.distance;
                    m_DistanceArray[i].m_NearestInX = entry.value;
                }
                
            }
        	catch (Exception kse) {
        		// On any exception this point is marked NaN, and the remaining points in the range
        		// are still processed.
        		m_DistanceArray[i].m_DistanceSquared = Double.NaN;
        		m_DistanceArray[i].m_NearestInX = null;
        		System.out.println("SurfaceDeviationCalculator:MapClosestPoints - KeySizeException occured");
        	}

        }
        
        }
    }
    
    /**
     * Clean up
     */
    public void cleanUp() {
        
        // m_DistanceArray is kept. After this, the color methods need a non-null resultColors,
        // because m_After is null. The closest-point queries then fall into their exception paths
        // and return null or 0.0.
        m_KDTreeB = null;
        m_KDTreeA = null;
        m_After = null;
        m_Before = null;
        m_Threads = null;
        
    }

    /**
     * Initializes the color look up table according to color list which forms
     * color transition.
     * @param points
     * @param colors
     * @return true if initialization was successful
     */
    public static boolean calculatePseudoLUT(Color3f [] lut, Point2D [] points, Color [] colors) {
        
        // On null input the table is left untouched.
        if (points == null || colors == null)
            return false;

        if (lut == null)
            lut = new Color3f[256];
        
        // The gradient is drawn into a 256 x 1 image and sampled per pixel, so the LUT index is
        // the pixel x.
        BufferedImage b = new BufferedImage(256, 1, BufferedImage.TYPE_INT_ARGB);
        
        Graphics2D bg2 = b.createGraphics();
        // Slots left of the first stop keep colors[0].
        bg2.setPaint(colors[0]);
        bg2.fillRect(0, 0, 256, 1);
        
        Point2D p1 = new Point2D.Double(0, 0);
        Point2D p2 = new Point2D.Double(0, 0);
        
        // points must have at least colors.length entries, because points[i + 1] is read.
        for (int i = 0; i < colors.length - 1; i++) {
            if (points[i] == null || colors[i] == null)
                return false;
            
            // Fractions become pixel x values. For example, 0.3333 maps to x = 85.3.
            p1.setLocation(points[i].getX() * 256.0, 0);
            p2.setLocation(points[i + 1].getX() * 256.0, 0);
            GradientPaint gp = new GradientPaint(p1, colors[i], p2, colors[i + 1]);
            
            int width = (int) p2.getX();
            // The last segment always extends to x = 256, so the right end of the table is filled.
            if (i == colors.length - 2)
                width = 256 - (int) p1.getX();
                
            bg2.setPaint(gp);
            bg2.fill(new Rectangle((int) p1.getX(), 0, width, 1));
            
        }
        
        
        for (int i = 0; i < 256; i++) {
            // getRGB returns ARGB, and this Color constructor drops the alpha.
            Color rgb = new Color(b.getRGB(i, 0));
            lut[i] = new Color3f(rgb);
        }
        
        bg2.dispose();
        
        return true;
    }
    
    /**
     * Creates color map image for occlusion test. 
     * @return color map of occlusion test colors, 128 * 16 size
     */
    public static BufferedImage getDeviationColorMapOcclusion() {
        BufferedImage image = new BufferedImage(128, 16, BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g2d = (Graphics2D)image.getGraphics();
        float [] colorArray = { 0, 0, 0 };
        for (int i = 0; i < 128; i++) {
            // 128 columns sample every second entry (0, 2, ..., 254). Drawn reversed, LUT[0] is at
            // the right edge. This matches getOcclusionColorArray, where a larger distance maps to
            // a lower index, so distance increases from left to right.
            m_PseudoLUTOcclusion[2 * i].get(colorArray);
            Color color = new Color(colorArray[0], colorArray[1], colorArray[2]);
            g2d.setColor(color);
            g2d.drawLine(127 - i, 0, 127 - i, image.getHeight());
        }
        
        return image;
    }
    
    /**
     * Creates color map image for compare models mode.
     * @return color map of compare colors, 128 * 16 size
     */
    public static BufferedImage getDeviationColorMapBeforeAfter() {
        BufferedImage image = new BufferedImage(128, 16, BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g2d = (Graphics2D)image.getGraphics();
        float [] colorArray = { 0, 0, 0 };
        for (int i = 0; i < 128; i++) {
            m_PseudoLUTBeforeAfter[2 * i].get(colorArray);
            Color color = new Color(colorArray[0], colorArray[1], colorArray[2]);
            g2d.setColor(color);
            // Unlike the occlusion map, the index and the distance both increase from left to
            // right.
            g2d.drawLine(i, 0, i, image.getHeight());
        }
        
        return image;
    }
    
    /**
     * Creates vertical color map image for compare models mode.
     * @return color map of compare colors, 16 * 128 size
     */
    public static BufferedImage getVerticalDeviationColorMapBeforeAfter() {
        BufferedImage image = new BufferedImage(16, 128, BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g2d = (Graphics2D)image.getGraphics();
        float [] colorArray = { 0, 0, 0 };
        for (int i = 0; i < 128; i++) {
            m_PseudoLUTBeforeAfter[2 * i].get(colorArray);
            Color color = new Color(colorArray[0], colorArray[1], colorArray[2]);
            g2d.setColor(color);
            // Index and distance increase from top to bottom.
            g2d.drawLine(0, i, image.getWidth(), i);
        }
        
        return image;
    }
    
    /**
     * Returns occlusion test color for every target point
     * @param resultColors result color array, it may be null in which case new
     *                     array is created
     * @param spectrumWidth
     * @return occlusion array
     */
    public Color3f [] getOcclusionColorArray(double spectrumWidth, Color3f [] resultColors) {
        if (resultColors == null)
            resultColors = new Color3f[m_After.length];
        
        // The loop runs over resultColors, so a supplied array must not be longer than
        // m_DistanceArray.
        for (int i = 0; i < resultColors.length; i++) {
            
            if (resultColors[i] == null)
                resultColors[i] = new Color3f();
            
            // spectrumWidth is compared with the squared distance, so it is in squared units.
            if (Double.isNaN(m_DistanceArray[i].m_DistanceSquared) || 
                m_DistanceArray[i].m_DistanceSquared > spectrumWidth) {
                resultColors[i].set(m_OutOfRange);
            } else {
                // For example, with spectrumWidth 4 and a squared distance of 1, (1 / 4) * 255 =
                // 63.75, giving pos 63 and LUT[192]. A squared distance equal to the width maps to
                // LUT[0].
                int pos = (int) ((m_DistanceArray[i].m_DistanceSquared / spectrumWidth) * 255);
                resultColors[i].set(m_PseudoLUTOcclusion[255 - pos]);
            }
        }
            
        return resultColors;
    }
    
    /**
     * Returns color map before after color for each point
     * @param resultColors It may be null. Should be allocated by size of number of points
     * @return resultColors color array
     */
    public Color3f [] getBeforeAfterColorArray(double minValue, double maxValue, Color3f [] resultColors) {
        double spectrumWidth = maxValue - minValue;
        
        if (resultColors == null)
            resultColors = new Color3f[m_After.length];
        
        for (int i = 0; i < resultColors.length; i++) {
            if (resultColors[i] == null)
                resultColors[i] = new Color3f();
            
            // minValue and maxValue are also in squared units. Values below the minimum are white,
            // and values at or above the maximum take the last color.
            if (Double.isNaN(m_DistanceArray[i].m_DistanceSquared) || m_DistanceArray[i].m_DistanceSquared < minValue) {
                resultColors[i].set(m_OutOfRange);
            } else if (m_DistanceArray[i].m_DistanceSquared >= maxValue) {
                resultColors[i].set(m_PseudoLUTBeforeAfter[m_PseudoLUTBeforeAfter.length - 1]);
            } else {
                
                double dist = m_DistanceArray[i].m_DistanceSquared - minValue;
                // Here dist < spectrumWidth, so pos stays within 0..254. For example, with min 1,
                // max 5 and a squared distance of 3, (2 / 4) * 255 = 127.5, giving pos 127.
                int pos = (int) ((dist / spectrumWidth) * 255);
                resultColors[i].set(m_PseudoLUTBeforeAfter[pos]);

            }
                
        }
        return resultColors;
    }
    
    /**
     * Calculates closest point to before model surface
     * @param hitPoint hit point in some other model surface
     * @return closest point
     */
    public Point3f getClosestPoint(Point3f hitPoint) {
        
        double [] key = new double[3];
            try {
                key[0] = hitPoint.x;
                key[1] = hitPoint.y;
                key[2] = hitPoint.z;
                List<KdTree.Entry<Point3f>> nearest = null; 
                synchronized (this) {
                    nearest = m_KDTreeB.nearestNeighbor(key, 1, false);
                }
                Iterator<KdTree.Entry<Point3f>> it = nearest.iterator();
                DistanceWrapper distanceWrapper = new DistanceWrapper();
                while (it.hasNext()) {
                    KdTree.Entry<Point3f> entry = it.next();
                    distanceWrapper.m_DistanceSquared = entry.distance;
                    distanceWrapper.m_NearestInX = entry.value;
                }
                
                // Null if the search gives no entry.
                return distanceWrapper.m_NearestInX;    
            }
            catch (Exception kse) {
                System.out.println("SurfaceDeviationCalculator:MapClosestPoints - KeySizeException occured");
            }
            
        return null;
    }

    /**
     * Calculates distance to the closest point of before model surface
     * @param hitPoint hit point in some other model surface
     * @return closest distance
     */
    public double findClosestDistance(Point3d hitPoint) {
        
        double [] key = new double[3];
            try {
                key[0] = hitPoint.x;
                key[1] = hitPoint.y;
                key[2] = hitPoint.z;
                List<KdTree.Entry<Point3f>> nearest = null; 
                synchronized (this) {
                    nearest = m_KDTreeB.nearestNeighbor(key, 1, false);
                }
                Iterator<KdTree.Entry<Point3f>> it = nearest.iterator();
                DistanceWrapper distanceWrapper = new DistanceWrapper();
                while (it.hasNext()) {
                    KdTree.Entry<Point3f> entry = it.next();
                    distanceWrapper.m_DistanceSquared = entry.distance;
                    distanceWrapper.m_NearestInX = entry.value;
                }
                
                // The tree's distance is squared, so the root gives the true distance.
                return Math.sqrt(distanceWrapper.m_DistanceSquared);
                
            }
            catch (Exception kse) {
                System.out.println("SurfaceDeviationCalculator:MapClosestPoints - KeySizeException occured");
            }
            
        // A failed search returns 0.0, which looks the same as an exact hit.
        return 0.0;
    }

    
    /**
     * Holds the squared distance to and the nearest point of the source model
     */
    private class DistanceWrapper implements Comparable {
        public double m_DistanceSquared;
        Point3f m_NearestInX;
        
        public int compareTo(Object object) {
            int res = 0;
            DistanceWrapper dwOther = (DistanceWrapper) object;
            // Ascending by squared distance. NaN compares equal to every value.
            if (m_DistanceSquared < dwOther.m_DistanceSquared)
                return -1;
            else if (m_DistanceSquared > dwOther.m_DistanceSquared)
                return 1;
            else
                return res;
            
        }
        
    }

}
