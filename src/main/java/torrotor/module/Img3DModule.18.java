/*
 * Prepares a 3D volume for export by clamping its voxel values and burning nerve, implant,
 * abutment and segmented-tooth overlays into the voxels as label values at the top of the value
 * range. It also offers a file chooser for import, temp-folder cleanup and ProModel dialogs.
 * burnOverlayModels picks an orientation, clamps voxels into a new RawImage, draws nerves as
 * spheres along their splines, and passes implants and teeth to burnOverlayModel, which rasterises
 * each slice into a shared ARGB image. m_ImageController, m_ActionController and the orientation
 * arrays must be set before burning, and m_ImportFolder carries the last import folder between
 * chooser calls.
 */
package torrotor.module;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.util.HashMap;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.vecmath.Point3d;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import torrotor.implant.Implant2D;
import torrotor.implant.ImplantModel;
import torrotor.implant.OverlayModel;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.SplineModel;
import torrotor.res.ResImg3D;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;
import torrotor.ui.ProModel;
import torrotor.ui.ProModelOrderForm;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.types.CImage;
import sellemex.types.RawImage;

/** ImagePanel for 3D.
*
*/
public class Img3DModule extends RxPanel implements IRxImagingModule, IImageLoadListener, I3DImagingServices, ICloudSteward, IModuleLifeCycle
{

  public IRxApplication m_App;

  /**
   * Null until the first approved file chooser; after that, the chooser opens in this folder.
   */
  private File m_ImportFolder;

  public ImageController m_ImageController;

  /**
   * Only element 0 is read here: its Z-direction orientation is copied when exporting from the UI
   * keyed "E".
   */
  protected CrossCubeOrientation[] m_ExplorerOrientations;
  protected CubeOrientation[] m_PanoramicOrientations;

  ActionController m_ActionController;

  /**
   * Replaces the raw image of cimage with a clamped copy and, on request, labels overlay voxels
   * with values above the clamp limit. factor is the ratio between overlay coordinates and voxel
   * indices of cimage. Any Throwable is logged and shown in an error dialog; if it occurs after
   * setRawImage, cimage keeps the partly burned volume.
   */
  public void burnOverlayModels(CImage cimage,
                                final int bitdepth,
                                final boolean burnNervesAndImplants,
                                final boolean burnTooth,
                                final boolean exportOriginal,
                                final int factor,
                                final boolean newalloc)
  {
    try
    {
      // With no burning and a bit depth other than 12, the voxels are left untouched and only the
      // maximum is declared as 0x7FFF.
      if (bitdepth != 12 && !burnNervesAndImplants && !burnTooth)
        cimage.getRawImage().setMaxValue(0x7FFF);     // just set max value to true
      else
      {
        RawImage original = cimage.getRawImage();
        short[][] newdata = null;
        // When newalloc is true, the clamped values are written back into the original's own
        // arrays; otherwise fresh arrays of the same frame count and slice size are filled.
        if (newalloc)
          newdata = original.getData16();
        else
          newdata = new short[original.getNumFrames()][original.getWidth()*original.getHeight()];
        RawImage temp = new RawImage(original.getWidth(), original.getHeight(), original.getNumFrames(), newdata, null);
        short[][] odata = original.getData16();
        int max = 0x7FFF;
        if (bitdepth == 12) max = 0xFFF;

        // Nerves and overlays are projected in this orientation: a reset view for exportOriginal,
        // a reset view set to the explorer's Z axis for UI "E", and the first panoramic
        // orientation otherwise.
        CubeOrientation orientation;
        if (exportOriginal)
        {
          orientation = this.m_ImageController.getNewCubeOrientation(0, false);
          orientation.resetView(true);
        } else
          if (this.getCurrentUI().getUIKey().equals("E"))
          {
            orientation = this.m_ImageController.getNewCubeOrientation(0, false);
            orientation.resetView(true);
            CubeOrientation.Orientation orient = this.m_ExplorerOrientations[0].getOrientation(CubeOrientation.DIR_Z);
            orientation.setOrientation(orient.m_BaseX, orient.m_BaseY, orient.m_BaseZ, orient.getCenter(), true);
          }
          else
            orientation = this.m_PanoramicOrientations[0];


        // One value per nerve, implant and surface overlay is reserved below the limit. Example:
        // bitdepth 12 gives 4095; two nerves and three implants give max 4090, so tissue is
        // clamped to 4090 and labels start at 4091.
        HashMap<Integer,SplineModel> nerves = this.m_ImageController.getNerves();
        if (burnNervesAndImplants && nerves != null && !nerves.isEmpty())
          max -= nerves.size();

        HashMap<Integer,ImplantModel> implants = this.m_ImageController.getImplants();
        if (burnNervesAndImplants && implants != null && !implants.isEmpty())
          max -= implants.size();

        HashMap<Integer,SurfaceOverlayModel> stls = this.m_ImageController.getSurfaceOverlays();
        if (burnTooth && stls != null && !stls.isEmpty())
          max -= stls.size();

        // Every voxel is clamped to max, so no tissue value can equal a later label.
        for (int i=0; i<newdata.length; i++)
          for (int j=0; j < newdata[i].length; j++)
          {
            int v = odata[i][j];
            if (v > max)
              v = max;
            newdata[i][j] = (short)v;
          }
        if (bitdepth == 12)
          temp.setMaxValue(0xFFF);     // just set max value to true
        else
          temp.setMaxValue(0x7FFF);    // just set max value to true
        cimage.setRawImage(temp);

        double factord = factor;
        if (burnNervesAndImplants || burnTooth)
        {
          // cval advances once per burned model, so each nerve, implant and abutment gets its own
          // label. Abutments use values beyond the count reserved above.
          int cval = max + 1;

          int xOrig = original.getWidth();
          int yOrig = original.getHeight();
          int zOrig = original.getNumFrames();
          if (nerves != null && burnNervesAndImplants)
          {
            for (int key : nerves.keySet())
            {
              SplineModel nerve = nerves.get(key);
              // The nerve radius is converted from millimetres to voxels. Example: diameter 2.4 mm
              // with 0.2 mm pixels gives hdiam 6 and ir 6.
              double hdiam = nerve.getDiameter_mm()/2d/cimage.getPixelSize_mm();
              int ir = (int)(hdiam+0.5);

              // With exportOriginal the spline is taken without an orientation; otherwise it is
              // taken in the chosen orientation.
              Point3d[] coords = nerve.getSplineAsPoints(exportOriginal ? null : orientation);
              for (Point3d p: coords)
              {
                // Spline points are divided by factor and rounded. Example: x = 101 with factor 2
                // gives 51. Points outside the volume are skipped rather than clipped.
                final int x = (int)(p.x/factord+0.5);
                final int y = (int)(p.y/factord+0.5);
                final int z = (int)(p.z/factord+0.5);
                if (x < 0 || x >= xOrig || y < 0 || y >= yOrig || z < 0 || z >= zOrig)
                  continue;
                newdata[z][y*xOrig+x] = (short)cval;
                // For radii above one voxel, the box from centre-ir up to centre+ir-1 is scanned,
                // and voxels within hdiam of the centre are labelled, forming a ball around each
                // spline point.
                if (ir > 1)
                {
                  for (int nz=z-ir; nz < z+ir; nz++)
                    for (int ny=y-ir; ny < y+ir; ny++)
                      for (int nx=x-ir; nx < x+ir; nx++)
                      {
                        double d = Math.sqrt((nz-z)*(nz-z)+(ny-y)*(ny-y)+(nx-x)*(nx-x));
                        if (d <= hdiam)
                          if (nx >= 0 && nx < xOrig && ny >= 0 && ny < yOrig && nz >= 0 && nz < zOrig)
                            newdata[nz][ny*xOrig+nx] = (short)cval;
                      }
                }
              }
              cval++;
            }
          }

          // One ARGB image of slice size is shared by all implant and tooth burns;
          // burnOverlayModel clears it before drawing each slice.
          BufferedImage implant_draw = new BufferedImage(xOrig,yOrig, BufferedImage.TYPE_INT_ARGB);

          if (implants != null && burnNervesAndImplants)
          {
            for (int key : implants.keySet())
            {
              ImplantModel implant = implants.get(key);
              burnOverlayModel(implant, orientation, xOrig, yOrig, zOrig,
                               factor, cval, newdata, implant_draw);
              cval++;
              if (implant.hasAbutment())
              {
                burnOverlayModel(implant.getAbutmentModel(), orientation, xOrig, yOrig, zOrig,
                                 factor, cval, newdata, implant_draw);
                cval++;
              }
            }
          }

          if (stls != null && burnTooth)
          {
            for (int key : stls.keySet())
            {
              SurfaceOverlayModel stl = stls.get(key);
              if (stl.isSegmentedTooth())
              {
                // Segmented teeth are written with the fixed value 8, not with cval, although cval
                // still advances.
                burnOverlayModel(stl, orientation,
                                 xOrig, yOrig, zOrig,
                                 factor, 8, newdata, implant_draw);
                cval++;
              }
            }
          }


        }
      }


    }
    catch (Throwable e)
    {
      String msg = ResImg3D.MSG_EXPORT_FAILED_TO_PREPROCESS;
      RxLogWriter.writeLogMsg(msg, e);
      msg += "\n";
      msg += e;
      JOptionPane.showMessageDialog(this, msg, ResImg3D.L_EXPORT, JOptionPane.ERROR_MESSAGE);
    }

  }

  /**
   * Burns one overlay into newdata slice by slice. For output slice z it projects the overlay at
   * z*factor, draws the projection scaled by 1/factor into implant_draw, and labels the voxels
   * under non-black pixels with cval.
   */
  private void burnOverlayModel(final OverlayModel overlay, final CubeOrientation orient,
                                final int xOrig, final int yOrig, final int zOrig,
                                final int factor, final int cval, final short[][] newdata,
                                final BufferedImage implant_draw)
  {
    // The overlay gets the current implant plan and the controller's data size before any
    // projection is asked for.
    overlay.setImplantPlanModel(this.m_ActionController.getImplantPlanModel());
    overlay.setDataDimensions(this.m_ImageController.getSizeX(),
                           this.m_ImageController.getSizeY(),
                           this.m_ImageController.getSizeZ());
    Graphics2D g2=null;
    // 15: segmented tooth (filled), 1: implant outline
    final int type = overlay.isSegmentedTooth() ? 15 : 1;
    for (int z=0; z < zOrig; z++)
    {
      Implant2D imp2;
      // A realistic projection is used when one is available, and the cylinder projection is used
      // otherwise. Slices where the overlay yields nothing are skipped.
      if (overlay.isRealistic())
      {
        imp2 = overlay.get2DPlaneRealisticProjection(orient, "CA", z*factor, null, type);
        if (!imp2.hasRealisticShape())
          imp2 = overlay.get2DPlaneCylinderProjection("CA", orient, z*factor, type);
      }
      else
        imp2 = overlay.get2DPlaneCylinderProjection("CA", orient, z*factor, type);
      if (imp2 == null)
        continue;
      // The shared image is filled black before each draw, so pixels drawn for an earlier slice or
      // model never leak into this one.
      g2 = implant_draw.createGraphics();
      g2.setColor(Color.BLACK);
      g2.fillRect(0, 0, xOrig, yOrig);
      g2.dispose();
      imp2.drawOnImage(implant_draw, true, false, 1.0/factor, 0,0, false);
      // The cast holds because implant_draw is created as TYPE_INT_ARGB, so its pixels can be
      // compared directly with the packed RGB value of black.
      int[] datab = ((DataBufferInt)implant_draw.getRaster().getDataBuffer()).getData();
      final int black = Color.BLACK.getRGB();
      for (int by = 0; by < yOrig; by++)
        for (int bx = 0; bx < xOrig; bx++)
        {
          if (datab[by*xOrig+bx] != black)
          {
            if (type == 15)
              newdata[z][by*xOrig+bx] = (short)cval;
            else
            {
              // For outlines, a drawn pixel is labelled only if its 3x3 neighbourhood holds at
              // least one black pixel. Interior pixels are skipped, so the outline alone is
              // burned.
              int count = 0;
              // must be at least one black in neighbourhood
              for (int bby=by-1; bby <= by+1; bby++)
              {
                for (int bbx=bx-1; bbx <= bx+1; bbx++)
                  if (bby >=0 && bby < yOrig && bbx >= 0 && bbx < xOrig && datab[bby*xOrig+bbx] == black)
                  {
                    count++;
                  }
              }
              if (count >= 1)
                newdata[z][by*xOrig+bx] = (short)cval;
            }
          }
        }
    }
  }

  /**
   * Removes the "viewer" folder under the temp directory and then its "jre" subfolder. Failures
   * are only logged.
   */
  private void deleteExportTempFiles()
  {
    try
    {
      String viewerFolder = System.getProperty("java.io.tmpdir") + "viewer" + File.separator;

      File fViewerFolder = new File(viewerFolder);
      if (fViewerFolder.exists())
      {
        FileTools.deleteAllFiles(fViewerFolder);
      }

      File fJre = new File(viewerFolder + "jre/");
      if (fJre.exists())
      {
        FileTools.deleteAllFiles(fJre);
      }
    }
    catch (Exception e)
    {
      RxLogWriter.writeLogMsg("Img3DModule: deleteExportTempFiles: ", e);
    }
  }

  /**
   * Returns the chosen files, a one-element array in single-selection mode, or null when the
   * dialog is not approved.
   */
  private File[] chooseDicomFiles(boolean multiSelectionEnabled)
  {
    Frame parentFrame = m_App.getMainFrame();
    // show a file chooser for source directory
    UITools.setSystemLookAndFeel();
    JFileChooser chooser = null;
    if (m_ImportFolder != null)
      chooser = new JFileChooser(m_ImportFolder); // start in the last import folder
    else
      chooser = new JFileChooser();

    chooser.setMultiSelectionEnabled(multiSelectionEnabled);

    boolean isDicom = true;
    int returnVal = chooser.showOpenDialog(parentFrame);
    UITools.setRomexisLookAndFeel();

    if (returnVal == JFileChooser.APPROVE_OPTION)
    {
      // remember the folder for the next import
      m_ImportFolder = chooser.getCurrentDirectory();

      if (multiSelectionEnabled)
      {
        File[] selFiles = chooser.getSelectedFiles();
        return selFiles;
      }
      else
      {
        // get only a single selected file
        File file = chooser.getSelectedFile();
        return new File[]{file};
      }
    }
    else
    {
      return null; // user canceled the file chooser
    }

  }

  /**
   * Opens a ProModel dialog bound to this module and the image controller.
   */
  public void onSendProModel()
  {
    ProModel pm = new ProModel(this, m_ImageController);
    pm.setVisible(true);
  }

  /**
   * Opens an order form for parentCimage, bound to this module and the image controller.
   */
  public void onCreateProModelOrder(CImage parentCimage)
  {
    ProModelOrderForm pm = new ProModelOrderForm(this, m_ImageController, parentCimage);
    pm.setVisible(true);
  }

}
