/*
 * Builds, caches and reshapes stacks of 3D splines, each point stored as an array of three
 * RxVector3: a corner, a width point and a height point, from which the code derives unit
 * directions by subtracting the corner. getVec3Spline3D fills its per-index cache slot on first
 * use through getVec3DSplines, which fetches base-class splines at slices around the index, scales
 * each corner by a vector built from its slice and trims all splines to one centred length with
 * adjustWidth. calculatePanoramicCurve3D fills the same cache slot directly from SmartPan slice
 * indexes. Every read from and write to the cache goes through deepCopy. Static helpers offset,
 * scale, trim or pad, flatten to a 2D outline and print such stacks, and the generateSplineIndexes
 * family produces slice index sets under several spacing schemes.
 */
package torrotor.panoramic;

import java.util.ArrayList;

import javax.vecmath.Point2d;

import torrotor.ui.CubeOrientation;
import torrotor.ui.VoxelCube;

import sellemex.math.RxVector3;

/**
 * 
 * PanoramicCurve3D keeps stacks of parallel splines as Vec3 points (corner, width and height vectors).
 * 
 */
public class PanoramicCurve3D extends PanoramicCurve {

    /**
     * Selects which generator generateSplineIndexes dispatches to; calculatePanoramicCurve3D uses
     * SMARTPAN.
     */
    enum SPLINE_INDEXES  {
        SIMPLE, 
        SIMPLE2,
        
        SMARTPAN
        ;
    };
    /**
     * Cache indexed by slice: each slot holds the spline stack built for that slice, or null until
     * getVec3Spline3D, setVec3Spline3D or calculatePanoramicCurve3D fills it. The middle list is
     * one spline, and each of its arrays is one point.
     */
    protected ArrayList<ArrayList<RxVector3[]>> [] m_Vec3DCurveStorage;
    /**
     * Supplies the pixel size used to convert the fixed thickness of 20 into pixels, and the Z
     * size used for slice values.
     */
    VoxelCube m_Cube;
    
    public PanoramicCurve3D(VoxelCube v, CubeOrientation orient) {
        super("Pano3Dtest", false, v.getPixelSizeMM(),  orient);
        
        setThickness(6.4);
        m_Cube = v;
       
        // Allocated after super() has run, so it uses the inherited curve count: one slot for each
        // index from 0 to m_ParallelCurveCnt inclusive, which is also the upper clamp in
        // getVec3DSplines. Java starts every slot as null.
        m_Vec3DCurveStorage = new ArrayList[m_ParallelCurveCnt+1];
    }
    
    /**
     * Returns a copy, so callers can add, remove or replace elements without touching the cache.
     * The RxVector3 objects inside are still the cached ones, so changing a vector's fields
     * changes the cached stack. An index outside the array yields an empty list and caches
     * nothing.
     */
    public ArrayList<ArrayList<RxVector3[]>> getVec3Spline3D(int index) {
        if(m_Vec3DCurveStorage != null && index >= 0 && index < m_Vec3DCurveStorage.length) {
            if(m_Vec3DCurveStorage[index] == null) {
                // 8 parallel curves around the requested slice
                m_Vec3DCurveStorage[index] = getVec3DSplines(index, 8);
            }
            return deepCopy(m_Vec3DCurveStorage[index]);
        }
        return new ArrayList<>();
    }
    
    /**
     * Stores a copy, so later edits to the caller's lists do not reach the cache, though the
     * vectors stay shared. An out-of-range index is ignored silently, and a null vec throws
     * NullPointerException inside deepCopy.
     */
    public void setVec3Spline3D(int index, ArrayList<ArrayList<RxVector3[]>> vec) {
        if(m_Vec3DCurveStorage != null && index >= 0 && index < m_Vec3DCurveStorage.length) {
             m_Vec3DCurveStorage[index] = deepCopy(vec);
        }
    }
   
    
    /**
     * Returns ten copies of one spline, each shifted sideways along its own width direction,
     * spread evenly across a band of total width 2 * halfDepth. The input arrays are not modified.
     */
    public ArrayList<ArrayList<RxVector3[]>> calculateContourPoints2(ArrayList<RxVector3[]>  spline) {
        System.out.println("PanoramicCurve3D::calculateContourPoints2()");
        int contourCount = 10;
        
        int k = 0;
        int thickness = 20;
        // Half of a thickness of 20, in pixels. For example, a pixel size of 2 gives halfDepth 5.
        double halfDepth = thickness/(2 * m_Cube.getPixelSizeMM());
        ArrayList<ArrayList<RxVector3[]>> contourPnts = new ArrayList<>();
        for(int i = 0; i < contourCount; i++) 
        {
            ArrayList<RxVector3[]>  contour = new ArrayList<>();
            
            // Runs linearly from -halfDepth at i = 0 to +halfDepth at i = 9. With halfDepth 5 this
            // gives -5, about -3.89, and so on up to 5, in steps of 10/9.
            double scaleFactorW =  halfDepth * (2.0 * i / (contourCount - 1) - 1);
            double scaleFactorH =  halfDepth * 0.1;
            System.out.println("Countour: " + i + " scaleFactorW: " + scaleFactorW + " scaleFactorH: " + scaleFactorH);
            boolean dump = true;
            for(RxVector3[] p : spline)
            {
                // The clone shares p's vectors. Only the corner is read from it, and a fresh array
                // is built below.
                RxVector3[] pntNew = p.clone();
                
                
                RxVector3 corner = pntNew[0];
                
                RxVector3 uw = pntNew[1];
                RxVector3 uh = pntNew[2];
                // normalized uw
                uw = uw.sub(corner);
                // The width point must differ from the corner, because its distance from the
                // corner is the divisor here.
                uw = uw.scale(1 / uw.len());
                
                // Shifts the corner by this contour's offset along the unit width direction, evenly
                // from -halfDepth for the first contour to +halfDepth for the last. The width and
                // height points of the new array stay those of p.
                corner = corner.add(uw.scale(scaleFactorW));
                
                // Reuses p's own width and height vectors, so every contour shares them with the
                // input spline.
                RxVector3[] vecNew = {corner, p[1], p[2]};
                
                // Prints only the first point of each contour, because dump is reset to true for
                // each contour.
                if(dump) {
                    System.out.format("OLD (C: %s, W:%s, H: %s) \n ", p[0].toStringShort(), p[1].toStringShort(), p[2].toStringShort());
                    System.out.format("NEW  (C: %s, W:%s, H: %s) \n\n ", corner.toStringShort(), p[1].toStringShort(), p[2].toStringShort());
                    dump = false;
                }
                contour.add(vecNew);
            }
            System.out.println();
            contourPnts.add(contour);
        }
        return contourPnts;
    }
    /**
     * Flattens a spline into a closed 2D outline. Each point contributes its corner shifted by
     * -halfDepth and by +halfDepth along the unit width direction, and z is dropped. For three
     * points the minus side fills slots 0, 1, 2 and the plus side fills slots 5, 4, 3, so walking
     * the array runs up one edge and back down the other.
     */
    public Point2d[] Vec3To2D(ArrayList<RxVector3[]>  spline) {
        int k = 0;
        int thickness = 20;
        double halfDepth = thickness/(2 * m_Cube.getPixelSizeMM());
        // Allocates two outline points per spline point, filled from both ends toward the middle.
        Point2d[] contourPnts = new Point2d[spline.size() * 2];
        for(RxVector3[] p : spline)
        {
            RxVector3 corner = p[0];
            RxVector3 uw = p[1];
            uw = uw.sub(corner);
            uw = uw.scale(1 / uw.len());
            
            RxVector3 tmp = corner.add(uw.scale(-halfDepth));
            Point2d pnt = new Point2d(tmp.x, tmp.y);
            contourPnts[k] = pnt;
            
            tmp = corner.add(uw.scale(halfDepth));
            pnt = new Point2d(tmp.x, tmp.y);
            contourPnts[contourPnts.length - k - 1] = pnt;
            k++;
        }
        return contourPnts;
    }
    /**
     * Returns a new list of cloned arrays. A cloned array still refers to the same corner object,
     * so writing z here also sets z on the input spline's corners.
     */
    public ArrayList<RxVector3[]>  adjustSpline(ArrayList<RxVector3[]>  spline, double slice) {
        ArrayList<RxVector3[]> newSpline = new ArrayList<  >();
        
        for(RxVector3[] p : spline) {
            RxVector3[] p2 = p.clone();
            p2[0].z = slice;
            newSpline.add(p2);
        }
        return newSpline;
    }
    
    /**
     * Prints one line per spline, listing the corner and height point of every point; width points
     * are not printed.
     */
    public static void dumpPoints(ArrayList<ArrayList<RxVector3[]>>  points) {
        for(int j =0; j < points.size(); j++)
        {
           ArrayList<RxVector3[]> splinePoints = points.get(j);
           for(RxVector3[] vec : splinePoints) {
               System.out.format("C (%s)H (%s),  ", vec[0].toStringShort(), vec[2].toStringShort());
           }
           System.out.println();
        }
    }
    
    public static void dumpPoints2(ArrayList<RxVector3[]>  points) {
        for(RxVector3[] vec : points) {
           System.out.format("C (%s)H (%s),  ", vec[0].toStringShort(), vec[2].toStringShort());
        }
        System.out.println();
     
    }
    
    /**
     * For each spline, prints its first, middle (index size / 2, so index 2 for four points) and
     * last point. Empty splines produce no line.
     */
    public static void dumpPointsShort(ArrayList<ArrayList<RxVector3[]>>  points) {
        for(int j =0; j < points.size(); j++)
        {
           ArrayList<RxVector3[]> splinePoints = points.get(j);
           
           if(!splinePoints.isEmpty()) {
               RxVector3[] vec = splinePoints.get(0);
               System.out.format("F: C (%s), W (%s), H (%s),  ", vec[0].toStringShort(), vec[1].toStringShort(), vec[2].toStringShort());
               vec = splinePoints.get(splinePoints.size()/2);
               System.out.format("M: C (%s),W (%s), H (%s),  ", vec[0].toStringShort(), vec[1].toStringShort(), vec[2].toStringShort());
               vec = splinePoints.get(splinePoints.size()-1);
               System.out.format("L: C (%s), W (%s), H (%s),  ", vec[0].toStringShort(), vec[1].toStringShort(), vec[2].toStringShort());
               System.out.println();
           }
        }
    }

    /**
     * Prints the same first, middle and last points for a single spline; an empty list prints
     * nothing.
     */
    public static void dumpPoints2Short(ArrayList<RxVector3[]>  splinePoints) {
        if(splinePoints.isEmpty()) {
            return;
        }
        RxVector3[] vec = splinePoints.get(0);
        System.out.format("F: C (%s) W (%s),  H (%s),  ", vec[0].toStringShort(), vec[1].toStringShort(),   vec[2].toStringShort());
        vec = splinePoints.get(splinePoints.size()/2);
        System.out.format("M: C (%s) W (%s), H (%s),  ", vec[0].toStringShort(), vec[1].toStringShort(),   vec[2].toStringShort());
        vec = splinePoints.get(splinePoints.size()-1);
        System.out.format("L: C (%s) W (%s), H (%s),  ", vec[0].toStringShort(), vec[1].toStringShort(),   vec[2].toStringShort());
        System.out.println();
    }
    /**
     * 
     * scaleVec3Spline3D_OLD scales the corner (Vec0) of every point in place by scaleVal.
     * minScale and maxScale are only logged.
     * 
     * @param minScale
     * @param maxScale
     * @param scaleVal
     * @param splinePoints
     */
    public static void scaleVec3Spline3D_OLD(double minScale, double maxScale, double scaleVal, ArrayList<ArrayList<RxVector3[]>>  splinePoints) {
        System.out.println("PanoramicCurve3D::scaleVec3Spline3D() size: " + splinePoints.size());
        int on=0;
        RxVector3 bot1 = null;
        RxVector3 bot2 = null;
        RxVector3 top1 = null;
        RxVector3 top2 = null;
        
        // Walks adjacent pairs (j-1, j). The lower spline of a pair is scaled only when j is 1, so
        // each spline is scaled once. With fewer than two splines the body never runs and nothing
        // changes.
        for(int j =1; j < splinePoints.size(); j++)
        {
           // The per-pair scales feed only the log line. For example, min 0, max 1 and three
           // splines give a step of 0.5, so pair j = 1 logs a bottom scale of 0 and a top scale of
           // 0.5.
           double k = Math.abs(maxScale - minScale) / (splinePoints.size()-1);
           double botScale = minScale + (j-1) * k;
           double topScale = minScale + (j) * k;
           
           System.out.format("Scale: j=%d, topScale=%f,    botScale=%f \n", j, topScale,  botScale);
           ArrayList<RxVector3[]> splinePointsBottom =  splinePoints.get(j-1);
           ArrayList<RxVector3[]> splinePointsTop =  splinePoints.get(j);
           
           // Only indexes below the shorter neighbour's length are scaled, so trailing points of a
           // longer spline keep their old corners.
           int splineLen =  Math.min(splinePointsBottom.size(), splinePointsTop.size() );
           for(int i = 0; i < splineLen; i++) 
           {  
               if(j==1) 
               {
                   RxVector3[] pntVec = splinePointsBottom.get(i);
                   RxVector3 corner = pntVec[0];
                   
                   RxVector3 uh = pntVec[2]; 
                   // normalized uh
                   uh = uh.sub(corner); uh = uh.scale(1/uh.len());
                   corner = corner.scale(scaleVal);
                   System.out.format("%s to %s, ",  pntVec[0].toStringShort(), corner.toStringShort());
                   // Writes the components into the existing corner object instead of replacing
                   // the array element. Every list holding that vector, including deepCopy
                   // results, therefore sees the new value.
                   pntVec[0].x = corner.x;
                   pntVec[0].y = corner.y;
                   pntVec[0].z = corner.z;
               }
               
               RxVector3[] pntVec = splinePointsTop.get(i);
               RxVector3 corner = pntVec[0];
               
               RxVector3 uh = pntVec[2]; 
               // normalized uh
               uh = uh.sub(corner); uh = uh.scale(1/uh.len());
               corner = corner.scale(scaleVal);
               
               System.out.format("%s to %s, ",  pntVec[0].toStringShort(), corner.toStringShort());
               pntVec[0].x = corner.x;
               pntVec[0].y = corner.y;
               pntVec[0].z = corner.z;
           }
           System.out.println();
        }
        System.out.println("end");

    }
    
    /**
     * Returns a new stack in which each corner is first multiplied by scaleVal and then moved
     * along its unit height direction by an offset that grows linearly with the spline's position
     * in the stack.
     */
    public static ArrayList<ArrayList<RxVector3[]>>  scaleVec3Spline3D(double minScale, double maxScale, double scaleVal, ArrayList<ArrayList<RxVector3[]>>  splinePoints) {
        System.out.println("PanoramicCurve3D::scaleVec3Spline3D() size: " + splinePoints.size());
        
        ArrayList<ArrayList<RxVector3[]>>  scaledPoints = new ArrayList<>(splinePoints.size());
        for(int j =0; j < splinePoints.size(); j++)
        {
           // Offset step per spline. For example, min 0, max 10 and three splines give k = 5, so
           // the offsets are 0, 5 and 10. Because of abs, min 10 and max 0 give 10, 15 and 20.
           double k = Math.abs(maxScale - minScale) / (splinePoints.size()-1);
           double scale = minScale + (j) * k;
           System.out.format("Scale: j=%d, scale=%f \n", j, scale);
           ArrayList<RxVector3[]> spline =  splinePoints.get(j);
           ArrayList<RxVector3[]> splineScaled =  new ArrayList<>(spline.size());
           int splineLen =  spline.size();
           for(int i = 0; i < splineLen; i++) 
           {   
               // Cloning keeps the input arrays' elements unreplaced; the assignments below affect
               // only the new array.
               RxVector3[] pntVec = spline.get(i).clone();
               RxVector3 corner = pntVec[0];
               
               RxVector3 uw = pntVec[1]; 
               // normalized uw
               uw = uw.sub(corner); uw = uw.scale(1/uw.len());
               
               RxVector3 uh = pntVec[2]; 
               // normalized uh
               uh = uh.sub(corner); uh = uh.scale(1/uh.len());
               corner = corner.scale(scaleVal);
               corner = corner.add(uh.scale(scale));
               
               // Logs only the first point of each spline.
               if(i == 0 ) System.out.format("%s to %s, ",  pntVec[0].toStringShort(), corner.toStringShort());
               // From here on, slots 1 and 2 hold unit width and height directions rather than
               // points. A later pass that subtracts the corner from them, such as this method,
               // Vec3To2D or calculateContourPoints2, derives different directions than it would
               // from the input.
               pntVec[0] = corner;
               pntVec[1] = uw;
               pntVec[2] = uh;
               splineScaled.add(pntVec);
           }
           System.out.println();
           scaledPoints.add(splineScaled);
        }
        System.out.println("end");
        return scaledPoints;
    }
    
    /**
     * Copies both list levels and each array, but not the RxVector3 objects, so arrays in the copy
     * and in the source refer to the same vectors. A null argument throws NullPointerException.
     */
    public static ArrayList<ArrayList<RxVector3[]>>  deepCopy(ArrayList<ArrayList<RxVector3[]>>  splinePoints) {
        ArrayList<ArrayList<RxVector3[]>> splinePointsCopy = new ArrayList<>(splinePoints.size());
        for(ArrayList<RxVector3[]>  spline : splinePoints) 
        {
            ArrayList<RxVector3[]>  splineCopy = new ArrayList<>(spline.size());
            for(RxVector3[] vec : spline)
            {
                splineCopy.add(vec.clone());
            }
            splinePointsCopy.add(splineCopy);
        }
        return splinePointsCopy;
    }
    
    /**
     * 
     * adjustWidth - cut or pad splines to fit single width
     * 
     * @param points
     * @param bToMinWidth - false cuts to the shortest spline, true pads to the longest one
     * @return
     */
    public static ArrayList<ArrayList<RxVector3[]>>  adjustWidth(ArrayList<ArrayList<RxVector3[]>>  points, boolean bToMinWidth)
    {
        ArrayList<ArrayList<RxVector3[]>>  pointsAdjusted = new ArrayList<>();
        int widthToCut = 0;
        
        // find width to cut/pad
        if(!bToMinWidth) {
            // With an empty points list the target stays at MAX_VALUE, but the loop below does not
            // run and the result is empty.
            widthToCut = Integer.MAX_VALUE;
            for(int i = 0; i < points.size(); i++)
            {
                if(points.get(i).size() < widthToCut) {
                    widthToCut = points.get(i).size();
                }
            }
        } else {
            widthToCut = 0;
            for(int i = 0; i < points.size(); i++)
            {
                if(points.get(i).size() > widthToCut) {
                    widthToCut = points.get(i).size();
                }
            }
        }
        
        
        for(int i = 0; i < points.size(); i++)
        {
            // fill first and last half (use start/end value)
            ArrayList<RxVector3[]>  spline = points.get(i);
            // Splits the length difference with the extra element at the end. For example, cutting
            // a spline of 8 to a target of 5 gives a surplus of 3, so padFirst is 1, padLast is 2
            // and the kept range is subList(1, 6). Padding 5 up to 8 adds 1 clone of the first
            // point before and 2 clones of the last point after.
            int surplus = bToMinWidth ? widthToCut - spline.size() : spline.size() - widthToCut;
            int padFirst = (int) Math.floor(surplus / 2.0);
            int padLast = (int) Math.ceil(surplus / 2.0);
            
            System.out.format("size: %d, padFirst: %d padLast: %d ,  subList: [%d-%d]\n" , spline.size(), padFirst, padLast, padFirst, spline.size()-padLast);
            if(!bToMinWidth) {
                // The subList view is copied into a new list, so the result does not follow later
                // changes to the input lists; the arrays themselves are shared.
                pointsAdjusted.add(new ArrayList(spline.subList(padFirst, spline.size()-padLast)));
            } else {
                    // Every spline must be non-empty here, since get(0) on an empty spline throws
                    // IndexOutOfBoundsException. The pads are clones of the edge arrays and share
                    // their vectors.
                    RxVector3[] pad = spline.get(0);
                    ArrayList<RxVector3[]> padded = new ArrayList<>();
                    for(int p=0; p < padFirst; p++)
                    {
                        padded.add(pad.clone());
                    }
                    padded.addAll(spline);
                    
                    pad = spline.get(spline.size()-1);
                    for(int p=0; p < padLast; p++)
                    {
                        padded.add(pad.clone());
                    }
                    pointsAdjusted.add(padded);
            }
        }
        return pointsAdjusted;
    }
    
    /**
     * Builds nine splines from SmartPan slice indexes around index, assigns each one a z value,
     * trims all of them to the shortest length, centred, and stores the result in the cache slot
     * for index.
     */
    public void calculatePanoramicCurve3D(int index) {
        System.out.println("calculatePanoramicCurve() index=" + index);
        int contourCount = 9;
        ArrayList<ArrayList<RxVector3[]>>  points = new ArrayList<>();
        double distanceSlice = 1.0;
        // SMARTPAN ignores distanceSlice and contourCount, so this always yields nine indexes.
        int sliceIndexes[] = generateSplineIndexes(index, distanceSlice, contourCount, SPLINE_INDEXES.SMARTPAN);
        
        for(int i = 0 ; i < sliceIndexes.length; i++) 
        {
            int idx =  sliceIndexes[i];
            
            ArrayList<RxVector3[]> spline = getVec3Spline(idx);
            System.out.println( "getVec3Spline3D_5 - getVec3Spline (" +  idx + ") got:");
            
            double splineDist = getSplineDistance() / m_Cube.getPixelSizeMM();
           
            // add z value to array
            double slice = m_Cube.getSizeZ() / 2 + (i-index) * ( distanceSlice);
            if(slice < 0) slice = 0;
            System.out.format(" idx=%d, slice=%f\n" ,idx, slice);
            ArrayList<RxVector3[]>  newSpline = new ArrayList<  >();
            for(RxVector3[] p : spline) {
                // The clone shares its vectors, so these z writes land on the vectors that
                // getVec3Spline returned.
                RxVector3[] p2 = p.clone();
                p2[0].z = slice;
                
                p2[1].z = slice;
                // Sets the height point's z one unit above the slice, while the corner and width
                // point stay at the slice.
                p2[2].z = slice + 1.0;
                newSpline.add(p2);
            }
            points.add(newSpline);
        }
        
        ArrayList<ArrayList<RxVector3[]>>  points2 = new ArrayList<>();
        
        // find min width
        int minSize = Integer.MAX_VALUE;
        for(int i = 0; i < points.size(); i++)
        {
            if(points.get(i).size() < minSize) {
                minSize = points.get(i).size();
            }
        }
        // find width to cut/pad
        boolean bAppend = false;
        
        for(int i = 0; i < points.size(); i++)
        {
            // fill first and last half
            ArrayList<RxVector3[]>  spline = points.get(i);
            ArrayList<RxVector3[]>  padding = new ArrayList<>();
            
            // Centred cut to minSize. For example, size 7 with minSize 4 gives padFirst 1 and
            // padLast 2, so subList(1, 5) is kept.
            int padFirst = (int) Math.floor((spline.size() - minSize) / 2.0);
            int padLast = (int) Math.ceil((spline.size() - minSize) / 2.0);
            if(!bAppend) {
                points2.add(new ArrayList(spline.subList(padFirst, spline.size()-padLast)));
            } else {
                    
                    for(i=0; i < padFirst; i++)
                    {
                         padding.add(new RxVector3[]  {new RxVector3(), new RxVector3(), new RxVector3()  });
                    }
                    padding.addAll(spline);
                    
                    for(i=0; i < padLast; i++)
                    {
                        padding.add(new RxVector3[]  {new RxVector3(), new RxVector3(), new RxVector3()  });
                    }
                    points2.add(padding);
            }
        }
                 
        // index must lie between 0 and m_ParallelCurveCnt, or this throws
        // ArrayIndexOutOfBoundsException. It replaces any stack already cached for that index.
        m_Vec3DCurveStorage[index] = points2;
        
    }
    
    /**
     * 
     * @param focusSlice - current slice index
     * @param distance - separation space for selecting 
     * @param count - number of indexes to generate
     * @param type - index generation method
     * @return
     */
    public static int[]  generateSplineIndexes(int focusSlice, double distance, int count, SPLINE_INDEXES type) {
        // A null type throws NullPointerException from the enum switch.
        switch(type) {
            case SIMPLE: return generateSplineIndexesSimple(focusSlice, distance, count);
            case SIMPLE2: return generateSplineIndexesSimple2(focusSlice, distance, count);
            case SMARTPAN: return generateSplineIndexesSmartPan(focusSlice, distance, count);
        }
        return generateSplineIndexesSimple(focusSlice, distance, count);
    }
    
    public static int[]  generateSplineIndexesSimple(int focusSlice, double distance, int count) {
        // Indexes end one step below focusSlice and exclude it, with no clamping. For example,
        // focus 20, distance 2 and count 3 give a start of 14 and indexes 14, 16, 18. A small
        // focus can produce negative indexes.
        int startIndex = (int) (focusSlice - count * distance);
        int endIndex = focusSlice;
        
        int[] indexes = new  int[count];
        for(int i = 0; i < count; i++) {
            int idx = (int) (startIndex + i * distance);
            indexes[i] = idx;
        }
        return indexes;
    }
    
    /**
     * 
     * Alternates below and above focusSlice, clamped to 0..100.
     * 
     * @param focusSlice
     * @param distance - not used, always 3
     * @param count - not used, always 9
     * @return
     * Offsets from focusSlice:
     * 0: -3
     * 1: +3
     * 2: -6
     * 3: +6
     * 4: -9
     * 5: +9
     * ...
     */
    public static int[]  generateSplineIndexesSmartPan(int focusSlice, double distance, int count) {
        count = 9;
        distance = 3;
        int startIndex = (int) (focusSlice - count * distance);
        int endIndex = focusSlice;
        
        int[] indexes = new  int[count];
        double negLayer = 0, posLayer =0;
        int images = 1;
        boolean neg = true;
        int negIndex = 0;
        int posIndex = 1;
        int layer = count/2;
        // Even i steps the negative layer and odd i steps the positive layer, so the nine offsets
        // end with -12, +12 and -15, and focusSlice itself is never included. For focus 10 the
        // result is 7, 13, 4, 16, 1, 19, 0, 22, 0, because clamping makes both -2 and -5 become 0
        // and creates duplicates.
        for(int i = 0; i < count; i++) 
        {
            if(neg) {
                neg = false;
                negLayer -=  distance;
                // add negatives
                int idx = (int) (focusSlice + negLayer);
                indexes[i] = idx < 0 ? 0 : idx;
            } else {
                neg = true;
                posLayer += distance;
                
                // add positives
                int idx = (int) (focusSlice + posLayer);
                indexes[i] = idx > 100 ? 100 : idx ;
            }
        }
        return indexes;
    }
    
    /**
     * 
     * @param focusSlice - current slice index
     * @param distance - separation space for selecting 
     * @param count - number of indexes to generate
     * @return
     */
    public static int[]  generateSplineIndexesSimple2(int focusSlice, double distance, int count) {
        int[] indexes = new int[count];
        
        // Centres the run on focusSlice for odd counts. For example, focus 20, distance 2 and
        // count 5 give a start of 16 and indexes 16 to 24. Count 4 gives 16, 18, 20, 22, with one
        // more index below the focus than above it.
        int sliceStart  = (int) (focusSlice - distance * (count/2));
        
        for(int i = 0; i < count; i++)
        {
            indexes[i] = (int) (sliceStart + (distance * i));
        }
        
        return indexes;
    }

    /**
     * 
     * @param width
     * @param height
     * @param layerValues
     * @param points - First level Z parallel spline, second level is Z value, all points have same Z value, last is same RxVector3[] 3 vectors
     * @return points, unchanged
     */
    public static ArrayList<ArrayList<RxVector3[]>> calcNewPoints(int width, int height, double layerValues[], ArrayList<ArrayList<RxVector3[]>>  points) {
        ArrayList<ArrayList<RxVector3[]>> newPoints = new ArrayList<>();
        
        int numOfLayers = points.size();
        
        int roiSize = 60;
        
        for(int r = 0; r < height / roiSize; r+=roiSize) {
            for(int c = 0; c < width/roiSize; c+=roiSize) {
                int i = r * (width /roiSize) + c;
                int idx  =  (int)  Math.floor( layerValues[i] );
                int idx2 = idx + 1; 
                
                // get layers
                int lowerLayer = (int)Math.floor(layerValues[i]);
                // Clamps both layers into 0 to numOfLayers - 1. At the top of the stack both refer
                // to the same layer; for example, a value of 2.4 with three layers gives a lower
                // layer of 2 and a higher layer of 2.
                if(lowerLayer < 0 ) lowerLayer = 0;
                int higherLayer = lowerLayer + 1;
                if(lowerLayer > numOfLayers -1) lowerLayer = numOfLayers -1;
                if(higherLayer > numOfLayers -1) higherLayer = numOfLayers -1;
                
                double alpha = layerValues[i] - lowerLayer;
                double alpha1 =  1-alpha;
                double alpha2 =  alpha;
                        
                RxVector3[] vecLower = points.get(lowerLayer).get(i);
                RxVector3[] vecHigher = points.get(higherLayer).get(i); 
                RxVector3[] vecMiddle = new RxVector3[3];
                
                // midpoint between lower and higher layer
                vecMiddle[0] = vecLower[0].add(vecHigher[0]);  vecMiddle[0] = vecMiddle[0].scale(0.5);
                vecMiddle[1] = vecLower[1].add(vecHigher[1]);  vecMiddle[1] = vecMiddle[1].scale(0.5);
                vecMiddle[2] = vecLower[2].add(vecHigher[2]);  vecMiddle[2] = vecMiddle[2].scale(0.5);
            }
        }

        return points;
        
    }
    
    /**
     * Returns count / 2 * 2 + 1 splines, so 9 for the count of 8 passed by getVec3Spline3D. They
     * are ordered as current, then descending slices below it, then ascending slices above it, and
     * are trimmed to a common centred length.
     */
    public ArrayList<ArrayList<RxVector3[]>> getVec3DSplines(int current, int count) {
        // The slice step in slice units, derived from the inherited spline distance and pixel
        // size.
        double distance = m_SplineDistance/ m_PixelSize;
        System.out.format("PanoramicCurve3D.getVec3DSplines BEGIN: count:%d current: %d distance: %f, splineDistance: %f pixel: %f \n", 
                count, current, distance, m_SplineDistance, m_PixelSize);
        ArrayList<ArrayList<RxVector3[]>> splines = new ArrayList<>();
        
        // splines at and below the current slice
        for(int i = 0; i < count / 2 + 1; i++) {
            // Adding 0.5 before truncation rounds each non-negative offset to the nearest slice.
            // For example, with distance 2.5 and current 20, the slices are 20, 17, 15, 12, 10,
            // then 23, 25, 28, 30 from the second loop.
            int slice =  current  - (int)  (i * distance + 0.5);
            if(slice < 0) { 
                System.out.println("PanoramicCurve3D.getVec3DSplines - slice " + slice + " out of bounds, set to 0");
                slice = 0;
            }
            ArrayList<RxVector3[]> s = getVec3Spline(slice);
            // Scales each corner of s in place by a vector built from the slice number; see
            // adjustSpline(ArrayList, RxVector3).
            adjustSpline(s, new RxVector3 (1, 1, slice));
            splines.add(s);
        }
        // splines above the current slice
        for(int i = 1; i < count / 2 + 1; i++) {
            int slice =  current  + (int)  (i * distance + 0.5);
            // Caps the slice at m_ParallelCurveCnt, the last valid cache index.
            slice = slice < m_ParallelCurveCnt ? slice : m_ParallelCurveCnt;
            if(slice > m_ParallelCurveCnt) {
                System.out.println("PanoramicCurve3D.getVec3DSplines - slice " + slice + " out of bounds, set to " + m_ParallelCurveCnt);
                slice  = m_ParallelCurveCnt;
            }
            ArrayList<RxVector3[]> s = getVec3Spline(slice);
            adjustSpline(s, new RxVector3 (1, 1, slice));
            splines.add(s);
        }
        // Cuts every spline to the shortest one, dropping points evenly from both ends.
        splines = adjustWidth(splines, false);
        
        System.out.println("PanoramicCurve3D.getVec3DSplines END ret: " + splines.size() );
        return splines;
    }
    
    /**
     * Changes the caller's arrays in place, replacing each corner with the result of its
     * three-argument scale by v's components. Width and height points are left as they are.
     */
    public void adjustSpline(ArrayList<RxVector3[]> spline, RxVector3 v) {
        for(RxVector3[] p : spline) {
            p[0] = p[0].scale(v.x, v.y, v.z);
        }
    }
    
    
}
