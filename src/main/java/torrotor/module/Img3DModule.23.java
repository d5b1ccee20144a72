/*
 * Hosts the 3D imaging module as a Swing panel whose active sub-module UI is held in an observable
 * property, with the selected sub-module index kept in step by the change listener. Keyboard or
 * menu commands are mapped onto the module's toolbar buttons, and leave-module work comes from the
 * current sub-module when it provides any. addProfaceOverlay builds a default overlay for a saved
 * image and stores it through the imaging proxy. Nested helpers keep the current sub-module sized
 * on resize, mirror card switches onto a second layout, and sort decoded images by a series
 * attribute or by Z coordinate.
 */
package torrotor.module;

import java.awt.CardLayout;
import java.awt.Container;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Comparator;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javax.swing.AbstractButton;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRxImagingModule;
import belsatec.imodule.RxCommandExecutor;
import belsatec.imodule.RxCommandKey;
import belsatec.imodule.RxSwingCommand;
import belsatec.uikit.RxPanel;

import torrotor.capture.CBCTCaptureDlg;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.ui.AbstractUI;
import torrotor.ui.SubModuleChangeWorker;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iserver.IImagingProxy;
import sellemex.math.RxMatrixUtils;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.SurfaceModel;
import sellemex.typesg.Overlay;
import romexis_lib_resource.types.CUser;

public class Img3DModule extends RxPanel implements IRxImagingModule, IImageLoadListener, I3DImagingServices, ICloudSteward, IModuleLifeCycle {

  /**
   * Proxy that addProfaceOverlay writes new overlays through; it must be set before that method is
   * called.
   */
  public IImagingProxy m_ImagingProxy;
  /**
   * Index of the selected sub-module, starting at 0 and rewritten from the current UI's key
   * whenever the current UI changes.
   */
  private final SimpleIntegerProperty m_selectedSubmoduleProperty = new SimpleIntegerProperty(0);
  private final SimpleObjectProperty<AbstractUI> m_currentUIProperty = new SimpleObjectProperty<>();

  protected CUser m_CUser;
  private AbstractButton m_ButtonImport;
  private AbstractButton m_ButtonCaptureCBCT;
  private AbstractButton m_ButtonCaptureImpression;
  private AbstractButton m_ButtonEliminateArtifacts;
  protected AbstractButton m_ButtonStitch;
  @Override
  public void addProfaceOverlay(CImage savedProFaceCImage, int cbctId) throws Exception {
    
    int imageIdOfProFaceImage = savedProFaceCImage.getImageID();
    // Without a logged-in user the overlay is attributed to person id 0.
    int userId = m_CUser != null ? m_CUser.getPersonID() : 0;
    
    SurfaceModel pfi = new SurfaceModel(savedProFaceCImage);

    Matrix4d offset = pfi.getOverlayOffset();
    // rotZ overwrites the whole matrix with a rotation of pi radians about Z, so the Euler angles
    // read next describe that half-turn rather than the stored offset.
    offset.rotZ(Math.PI);
    Vector3d eulerAngles = new Vector3d();
    if (offset != null) {
      RxMatrixUtils.getEulerAngles(offset, eulerAngles);
    }

    Overlay overlay = CBCTCaptureDlg.createDefaultProfaceOverlay(cbctId, imageIdOfProFaceImage, userId, offset, eulerAngles);
    m_ImagingProxy.insertOverlay(overlay);
  }
  
  @Override
  public Task<Void> getOnLeaveModuleTask() {
    // Only a SurfaceScanUI supplies a leave task; any other sub-module, or none, yields null,
    // which callers treat as nothing to run.
    if(m_currentUIProperty.get() instanceof SurfaceScanUI) {
      return ((SurfaceScanUI)m_currentUIProperty.get()).getOnLeaveModuleTask();
    }
    return null;
  }
  
  /**
   * Runs the given sub-module's leave task, if it has one, on a SubModuleChangeWorker tied to the
   * application frame; null sub-modules and ones without a task are ignored.
   */
  private void runOnLeaveModuleTasks(AbstractUI subModule) {
    if (subModule != null) {
      if (subModule instanceof IModuleLifeCycle) {
        Task<Void> task = ((IModuleLifeCycle) subModule).getOnLeaveModuleTask();
        if (task != null) {
          SubModuleChangeWorker worker = new SubModuleChangeWorker(getAppFrame(), getAppFrame(), task, null);
          worker.start();
        }
      }
    }
  }
  
  
  /**
   * Each command clicks its button only when the button exists and is enabled, so a shortcut
   * behaves exactly like pressing the button and cannot act while the button is disabled.
   */
  public void registerCommands() {
    RxCommandExecutor.register(RxCommandKey.Module3D.IMPORT, new RxSwingCommand(() -> {
      if (m_ButtonImport != null && m_ButtonImport.isEnabled())
        m_ButtonImport.doClick();
    }));
    RxCommandExecutor.register(RxCommandKey.Module3D.CAPTURE_3D, new RxSwingCommand(() -> {
      if (m_ButtonCaptureCBCT != null && m_ButtonCaptureCBCT.isEnabled())
        m_ButtonCaptureCBCT.doClick();
    }));
    RxCommandExecutor.register(RxCommandKey.Module3D.CAPTURE_IMPRESSION, new RxSwingCommand(() -> {
      if (m_ButtonCaptureImpression != null && m_ButtonCaptureImpression.isEnabled())
        m_ButtonCaptureImpression.doClick();
    }));
    RxCommandExecutor.register(RxCommandKey.Module3D.ARTEFACT_REMOVAL, new RxSwingCommand(() -> {
      if (m_ButtonEliminateArtifacts != null && m_ButtonEliminateArtifacts.isEnabled())
        m_ButtonEliminateArtifacts.doClick();
    }));
    RxCommandExecutor.register(RxCommandKey.Module3D.STICH_3D, new RxSwingCommand(() -> {
      if (m_ButtonStitch != null && m_ButtonStitch.isEnabled())
        m_ButtonStitch.doClick();
    }));
  }
  
  
  /**
   * Listener for the current UI property; the old UI is passed to showSubModuleOnSwingEDT with
   * false only on a real change, and the index update reads getCurrentUI(), so the property must
   * hold a non-null UI when this fires.
   */
  private void onCurrentUIChanged(ObservableValue<? extends AbstractUI> observable, AbstractUI oldUI, AbstractUI newUI) {
    if(oldUI != newUI) {
      showSubModuleOnSwingEDT(oldUI, false);
    }
    m_selectedSubmoduleProperty.set(getIndex(getCurrentUI().getUIKey()));
  }
  
  protected class ModuleAdapter extends ComponentAdapter {
    @Override
    public void componentHidden(ComponentEvent e) {
    }

    @Override
    public void componentMoved(ComponentEvent e) {}

    @Override
    public void componentResized(ComponentEvent e) {
      // Resizes arriving before any sub-module is current are ignored.
      if (getCurrentUI() != null) {
          getCurrentUI().setSizes();
      }
    }

    @Override
    public void componentShown(ComponentEvent e) {
    }
  }
  
  /**
   * Remembers the last card shown and repeats each show on an optional slave layout with the same
   * card name, so two containers switch together; getCurrentCard returns null until the first
   * show.
   */
  class MyCardLayout extends CardLayout {
    String card;
    CardLayout m_Slave = null;
    Container m_SlaveParent = null;

    public MyCardLayout() {
    }

    @Override
    public void show(Container parent, String name) {

      super.show(parent, name);
      card = new String(name);
      if (m_Slave != null) {
        m_Slave.show(m_SlaveParent, name);
      }
    }

    /**
     * Both the slave layout and its parent must be set for mirroring, since show passes the parent
     * straight to the slave.
     */
    public void setSlaveCard(CardLayout slave, Container parent) {
      m_Slave = slave;
      m_SlaveParent = parent;
    }

    public String getCurrentCard() {
      return card;
    }
  }
  
  /**
   * Orders decoded images by string attribute 16 of their CImage; if either value is null, or
   * either object is not a CDecodedImage, the pair counts as equal.
   */
  protected class CDecodedImageSeriesComparator implements Comparator {
    protected boolean m_bSortAsc;

    public CDecodedImageSeriesComparator(boolean bSortAsc) {
      m_bSortAsc = bSortAsc;
    }

    @Override
    public int compare(Object o1, Object o2) {
      if ((o1 instanceof CDecodedImage) && (o2 instanceof CDecodedImage)) {
        CDecodedImage cdimage1 = (CDecodedImage) o1;
        CDecodedImage cdimage2 = (CDecodedImage) o2;
        String seriesUID_1 = cdimage1.getCImage().getStringAttrib(16);
        String seriesUID_2 = cdimage2.getCImage().getStringAttrib(16);
        int result = 0;
        if (seriesUID_1 != null && seriesUID_2 != null) {
          result = seriesUID_1.compareTo(seriesUID_2);
        }
        // Descending order just negates the result, e.g. "A" against "B" gives a negative value
        // ascending and a positive one descending.
        if (!m_bSortAsc) {
          result = -result;
        }
        return result;
      }
      return 0;
    }
  }

  /**
   * Orders decoded images by Z coordinate, printing both coordinates and attributes 15 to 17 to
   * standard output on every comparison.
   */
  protected class CDecodedImageZComparator implements Comparator {
    protected boolean m_bSortAsc;

    public CDecodedImageZComparator(boolean bSortAsc) {
      m_bSortAsc = bSortAsc;
    }

    @Override
    public int compare(Object o1, Object o2) {
      if ((o1 instanceof CDecodedImage) && (o2 instanceof CDecodedImage)) {
        CDecodedImage cdimage1 = (CDecodedImage) o1;
        CDecodedImage cdimage2 = (CDecodedImage) o2;
        
        java.lang.System.out.println("Z1 " + cdimage1.getZCoord() + " Z2 " + cdimage2.getZCoord() + "  Thickness " + cdimage1.getCImage().getDoubleAttrib(15));
        
        CImage cimage1 = cdimage1.getCImage();
        CImage cimage2 = cdimage2.getCImage();

        java.lang.System.out.println("I1 "+ cimage1.getStringAttrib(16) + " " + cimage1.getStringAttrib(17) + "I2 " +  cimage2.getStringAttrib(16)+ " " +  cimage2.getStringAttrib(17));
        double z1 = cdimage1.getZCoord();
        double z2 = cdimage2.getZCoord();
        int result = 0;
        // Explicit comparisons are used instead of casting the difference to int, which would turn
        // z1 1.2 and z2 1.7 (difference -0.5) into 0 and wrongly call them equal; a NaN coordinate
        // fails both tests and compares as equal.
        if (z1 < z2) {
          result = -1;
        } else if (z1 > z2) {
          result = 1;
        }
        if (!m_bSortAsc) {
          result = -result;
        }
        return result;
      }
      return 0;
    }
  }  
}
