/*
 * Builds a Java 3D surface for a segmented region from the model's voxel blob, coloured either per
 * z slice or, for airways, per airway area. The constructor copies the colour, voxel size, rounded
 * dimensions, thresholds and filter options from the model, and changed and colorChanged compare
 * later values against that copy. createShape works out the colours, writes colours and voxel
 * lookups back into the stored model, runs marching cubes and wraps the geometry in a Shape3D
 * whose appearance comes from the current colour. getShape returns null and changeColor cannot
 * work until createShape has run, and the min/max areas are only set there.
 */
package torrotor.renderer;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;

import torrotor.implant.RotationMatrix;
import torrotor.panoramic.ROI3D;
import torrotor.panoramic.RegionGrowDlg;
import torrotor.panoramic.RegionModel;
import torrotor.tools.CoordinateSystemHelpers;

import sellemex.tools.Lut;

public class RegionShape
{	  
  private Shape3D m_Shape;
   
	private Color m_Color;
	
	private float m_PixelSize;
	private int m_SizeX;
	private int m_SizeY;
	private int m_SizeZ;
	
	private int m_RendererType; 
	private int m_GlobalThreshold;
	private int m_LocalThreshold;
	private int m_FilterOptions;

	/**
	 * Extreme slice voxel count (or airway area) times the pixel size squared, written by
	 * createShape and zero before it.
	 */
	private double m_MaxArea;
  private double m_MinArea;
	private RegionModel m_RegionModel;

	
	
	/**
	 * Sizes are rounded to the nearest int and kept for changed() and for marching cubes; colours
	 * and lookups are later written to this stored model, even when createShape is passed a
	 * different one.
	 */
	public RegionShape(int rendType, float pixelSize, RegionModel Model)
	{
	  	  
		m_Color = Model.getColor();
		m_PixelSize = pixelSize;
    m_SizeX = (int) Math.rint(Model.getSizeX());
    m_SizeY = (int) Math.rint(Model.getSizeY());
    m_SizeZ = (int) Math.rint(Model.getSizeZ());
    m_GlobalThreshold = Model.getGlobalThreshold();
    m_LocalThreshold = Model.getLocalThreshold();
    m_FilterOptions = Model.getFilterOptions();
    m_RendererType = rendType;
    m_RegionModel = Model;

	}


	public double getMaxArea()
	{
	  return m_MaxArea;
	}

	
  public double getMinArea()
  {
    return m_MinArea;
  }

  
  /**
   * Created on demand by calculateAirwaysColorLookupBlob, then shut down and set back to null at
   * its end, so it is non-null only while that call runs.
   */
  private ExecutorService threadPool = null;
  
  // Airways colour.
  // For every voxel of the blob, stores the index of the closest position on the airways spline.
  // The work is split along z over the available processors.
  protected void calculateAirwaysColorLookupBlob(final RegionModel regionModel, final short colorLookups[][], final int xSize, final int ySize, final int zSize, final float pixelSize, final Point3d vMin, final Point3d spline[])
  {
    // The pool is built for this call, sized by the processor count, and shut down once every range
    // has finished.
    int CPUcount = Runtime.getRuntime().availableProcessors();

    if (threadPool == null) {
      threadPool = Executors.newFixedThreadPool(CPUcount);
    }

    // One future per z range, kept so the caller can wait for every range before reading
    // colorLookups.
    Future futures[] = new Future[CPUcount];
    double counts[] = new double[CPUcount];

    // Each processor handles one range of z slices
    final int zStep = zSize / CPUcount;

    // Rotates blob-local voxel coordinates into image orientation; every task only reads it.
    final Matrix3d mtx = regionModel.getROI3D().getRotationMatrixFromROIToImage();

    for (int t=0; t<CPUcount; t++)
    {
      final int zstart = t*zStep;
      // The last range also takes the remainder: zSize 10 on 4 processors gives zStep 2 and ranges
      // 0-2, 2-4, 4-6 and 6-10; with zSize below the processor count, zStep is 0 and the last task
      // does every slice.
      final int zstop = (t==CPUcount-1) ? zSize : (t+1)*zStep;

      Runnable exec = new Thread(new Runnable()
              {

                @Override
                public void run() 
                { 
                  for (int z=zstart; z<zstop; z++)
                  {
                    for (int y=0; y<ySize; y++)
                    {
                      for (int x=0; x<xSize; x++)
                      {
                        Point3d pnt = new Point3d(x, y, z);
                        // The point is rotated first and only then shifted by vMin, the first
                        // control point of the ROI, so the spline search runs in image space.
                        mtx.transform(pnt);
                        pnt.x += vMin.x;
                        pnt.y += vMin.y;
                        pnt.z += vMin.z;

                        // Index reversed along the spline so that each blob end gets the end colour
                        int closest = spline.length - 1 - CoordinateSystemHelpers.closestPositionOnPath(spline, pnt);
                        // Each task writes only the rows of its own z range, so no locking is
                        // needed; the index is narrowed to short, so it holds only for splines of
                        // up to 32768 points.
                        colorLookups[z][y*xSize+x] = (short) closest;
                      }
                    }
                  }
                }
              });

      futures[t] = threadPool.submit(exec);
    }

    RuntimeException failure = null;
    // Every future is waited on even after one fails, so no task is still writing when the method
    // returns; the first failure is rethrown wrapped after the pool is shut down, and an interrupt
    // restores the thread's interrupt status.
    for (int t=0; t<CPUcount; t++)
    {
      try {
        futures[t].get();
      }
      catch (Exception e) {
        if (e instanceof InterruptedException)
          Thread.currentThread().interrupt();
        if (failure == null)
          failure = new RuntimeException(e);
      }
    }
    threadPool.shutdown();
    threadPool = null;
    if (failure != null)
      throw failure;
  }

	/**
	 * Needs a non-null model with an ROI; the blob is read slice by slice, with one short array of
	 * y*x voxels per z.
	 */
	public void createShape(RegionModel regionModel, float rendScale, RotationMatrix matrix)
	{
    // isAirways holds only when the ROI type is TYPE_AIRWAYS; the null checks stop it throwing, but line 150
    // still reads the ROI and needs a non-null model with an ROI.
    boolean isAirways = (regionModel != null) && (regionModel.getROI3D() != null) && (regionModel.getROI3D().getType() == ROI3D.TYPE_AIRWAYS);
    // Area colours
    boolean areacolors = (m_FilterOptions & RegionModel.AREA_COLORS) == RegionModel.AREA_COLORS;

    // corners[0] is the offset for the voxel lookup; for airways, corners[0] and corners[5] also
    // go to getShape3D.
    Point3d corners[] = regionModel.getROI3D().getCtrlPoints();
    short regionBlob[][] = regionModel.getRendRegionBlob(); // Marching cubes expects slicing along z (x,y slices) 
    
    System.out.println("DEBUG: blob size (" + m_RegionModel.getSizeX() + ", " + m_RegionModel.getSizeY() + ", " + m_RegionModel.getSizeZ() + ")");

    // For airways, an array tells which colour lookup is assigned to each voxel of the blob.

    int xSize = (int) Math.rint(regionModel.getSizeX());
    int ySize = (int) Math.rint(regionModel.getSizeY());
    int zSize = (int) Math.rint(regionModel.getSizeZ());

    short colorLookups[][] = null;
    float colors[][];

    if (isAirways)
    {
      // Airways get one colour per airway area instead of one per slice, and colorLookups is sized
      // from the model's rounded dimensions.
      int len = regionModel.getROI3D().getAirwaysAreas().length;

      colors = new float[len][3];

      ROI3D roi = regionModel.getROI3D();
      colorLookups = new short[zSize][ySize*xSize];
      calculateAirwaysColorLookupBlob(regionModel, colorLookups, xSize, ySize, zSize, m_PixelSize, corners[0], roi.getAirwaysHiResSpline3D());
    }
    else
		  colors = new float[regionBlob.length][3]; // rr, gg, bb
	
		/*////////////////////////////////////////////////////////////////////////
		 *                                                                      //
		 * Calculating ranges for the area                                      //
		 * Slices with no voxels inside the region are left out of the minimum. //
		 *                                                                      //
		 ////////////////////////////////////////////////////////////////////////*/
		
		float maxcount = -Float.MAX_VALUE;
		// Starts at the largest float so the first slice with any voxels replaces it; if every
		// slice is empty it stays there, the range turns negative and every slice clamps to the
		// first LUT entry.
		float mincount = Float.MAX_VALUE;
		int counts[] = new int[regionBlob.length];
		float areaDynamicRange = 0.0F;
		if(areacolors)
		{
      if (isAirways)
      {
        float areas[] = regionModel.getROI3D().getAirwaysAreas();

        for (int i=0; i<areas.length; i++)
        {
          // Each extreme is cast to int, so the airway range bounds are whole numbers.
          mincount = (int) Math.min(areas[i], mincount);
          maxcount = (int) Math.max(areas[i], maxcount);
        }
      }
      else
      {
  			for(int z = 0; z < regionBlob.length; z++)
  			{
  				int count = 0;
          for (int i=0; i<regionBlob[z].length; i++)
          {
            // 8000 is the same iso-level passed to marching cubes, so the counted area matches the
            // drawn surface; change both together.
            if(regionBlob[z][i] > 8000)
              count++;
          }
  
  				if(count > maxcount)
  					maxcount = count;
  				
  				if(count < mincount && count > 0)
  					mincount = count;
  
          counts[z] = count;
  			}
  			
      }
			
			areaDynamicRange = maxcount - mincount;
		}
		
		/*/////////////////////////////////////
		 *                                   //
		 * The Pseudocolouring information   // 
		 *                                   //
		 *////////////////////////////////////
		Point2D m_Points[] = RegionGrowDlg.m_Points;
		Color m_Colors[] = RegionGrowDlg.m_Colors; 
		int lut[] = new int[256];
		// Fills a 256-entry colour table from the point and colour pairs held in static fields of
		// RegionGrowDlg.
		Lut.calculatePseudoLUT(lut, m_Points, m_Colors);

		float oneperAreaDynamicRange = 1.0F;
		// A zero or negative range keeps the factor at 1, so no division by zero occurs.
		if (areaDynamicRange > 0)
		{
		  oneperAreaDynamicRange = 1.0F / (areaDynamicRange);
		}

		if(areacolors)
		{
	    if (isAirways)
	    {
        float areas[] = regionModel.getROI3D().getAirwaysAreas();

        for (int i=0; i<areas.length; i++)
        {
          // Example: areas 100 to 500 give a factor of 1/400; an area of 300 maps to 0.5 and LUT
          // entry 127.
          float cc = (areas[i]-mincount)*oneperAreaDynamicRange;

          if(cc < 0) cc = 0.0F;
          if(cc > 1) cc = 1.0F;
  		 
          colors[i] = new float[3];
	
          int lutp = (int)(cc*255);
          if(lutp < 0) lutp = 0;
          if(lutp > 255) lutp = 255;
          
          float rgb[] = new float[4];
          new Color(lut[lutp]).getRGBComponents(rgb);
          colors[i][0] = rgb[0];
          colors[i][1] = rgb[1];
          colors[i][2] = rgb[2];
        }
	    }
	    else
	    {
  			for(int z = 0; z < regionBlob.length; z++)
  			{
  				float cc = (counts[z]-mincount)*oneperAreaDynamicRange;

  				if(cc < 0) cc = 0.0F;
  				if(cc > 1) cc = 1.0F;
  		 	 
  				// Slices are written in reverse, so slice 0 takes the last colour entry.
  				colors[regionBlob.length-1-z] = new float[3];
	
  				int lutp = (int)(cc*255);
  				if(lutp < 0) lutp = 0;
  				if(lutp > 255) lutp = 255;
  		 	 
          float rgb[] = new float[4];

 	       new Color(lut[lutp]).getRGBComponents(rgb);
  		 	 
  				colors[regionBlob.length-1-z][0] = rgb[0];
  				colors[regionBlob.length-1-z][1] = rgb[1];
  				colors[regionBlob.length-1-z][2] = rgb[2];	
  			}	    
	    }
		}
		else
		{
			// Without area colouring every entry gets the region colour, so the reversed index
			// changes nothing here.
			for(int z = 0; z < colors.length; z++)
			{
        float rgb[] = new float[4];
        m_Color.getRGBComponents(rgb);
        colors[colors.length-1-z][0] = rgb[0];
        colors[colors.length-1-z][1] = rgb[1];
        colors[colors.length-1-z][2] = rgb[2];
			}	
		}

		// When area colouring is off, maxcount and mincount still hold their starting extremes at
		// this point.
		m_MaxArea = maxcount * m_PixelSize * m_PixelSize; // apply the pixel area so that
		m_MinArea = mincount * m_PixelSize * m_PixelSize; // the unit is correct
		
		m_RegionModel.setColors(colors);
    // Lookups stay null unless the ROI is airways.
    m_RegionModel.setColorLookups(colorLookups);
    
		MarchingCubes mc = new MarchingCubes(false, matrix);
		
		long start = System.nanoTime();
		// Uses the sizes captured by the constructor and the same voxel size on all three axes.
		mc.GenerateSurface2(regionBlob, (short) 8000, m_SizeX, m_SizeY, m_SizeZ, m_PixelSize, m_PixelSize, m_PixelSize);
    double ind = (System.nanoTime() - start) * 1.0e-9;
 
		long CurrentTime = System.nanoTime();
		// create shape 3d
		Geometry geometry = mc.getShape3D(rendScale, colors, matrix, isAirways ? regionModel.getROI3D().getAirwaysHiResSpline3D() : null, isAirways ? corners[0] : null, isAirways ? corners[5] : null, regionModel);
		m_Shape = new Shape3D(geometry, createAppearance());
		m_Shape.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
    m_Shape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
    m_Shape.setCapability(19);

      double time = (System.nanoTime() - CurrentTime) * 1.0e-9;
	}
	
	

  /**
   * Creates the appearance of the region shape
   * 
   * @return Appearance
   */
  private Appearance createAppearance()
  {
    Appearance regApp = new Appearance();

    PolygonAttributes polygonAtt = new PolygonAttributes();
    // No culling plus flipped back-face normals lights both sides of the surface.
    polygonAtt.setCullFace(PolygonAttributes.CULL_NONE);
    polygonAtt.setBackFaceNormalFlip(true);
    polygonAtt.setPolygonMode(PolygonAttributes.POLYGON_FILL);
    regApp.setPolygonAttributes(polygonAtt);

    Material material = new Material();
    // Ambient and diffuse are darker versions of the current colour, and specular is white.
    Color3f ambient = new Color3f(m_Color.darker().darker().getRed() / 255f, m_Color.darker().getGreen() / 255f,
        m_Color.darker().getBlue() / 255f);
    Color3f diffuse = new Color3f(m_Color.darker().getRed() / 255f, m_Color.darker().getGreen() / 255f, m_Color
        .darker().getBlue()
        / 255f);
    Color3f specular = new Color3f(1.0f, 1.0f, 1.0f);
    material.setAmbientColor(ambient);
    material.setDiffuseColor(diffuse);
    material.setSpecularColor(specular);
    material.setShininess(20.5f);
    material.setCapability(Material.ALLOW_COMPONENT_READ);
    material.setCapability(Material.ALLOW_COMPONENT_WRITE);

    regApp.setMaterial(material);
    // The colour is kept on the appearance as user data.
    regApp.setUserData(m_Color);

    return regApp;
  }



  public Shape3D getShape()
	{
		return m_Shape;
	}

	/**
	 * True when thresholds, filter options or any dimension differ from the values copied in the
	 * constructor, which marks the shape as stale.
	 */
	public boolean changed(RegionModel Model)
	{

		if(Model.getGlobalThreshold() != m_GlobalThreshold || Model.getLocalThreshold() != m_LocalThreshold || Model.getFilterOptions() != m_FilterOptions
		||	(m_SizeX != Model.getSizeX() 	|| 	m_SizeY != Model.getSizeY() || m_SizeZ != Model.getSizeZ()))
		{
			return true;
		}else
		{
			return false;
		}
	}

	public boolean colorChanged(Color color)
	{
		boolean changed = false;
		if (!m_Color.equals(color))
		{
			changed = true;
		}

		return changed;
	}
	
	/**
	 * Needs createShape to have run, since it replaces the appearance on m_Shape.
	 */
	public void changeColor(Color color)
	{
		m_Color = color;
		m_Shape.setAppearance(createAppearance());	
	}

}
