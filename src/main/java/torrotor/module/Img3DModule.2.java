/*
 * Hosts a panel that switches among 3D sub-views (explorer, panoramic, section, TMJ, superimpose,
 * surface scan, jaw tracking, surgery) and passes them the current patient's images. setPatient
 * runs the current view's leave tasks, shows card "E", enables or disables the module buttons and
 * sends the patient's image infos and decoded images to setImageList. The two updateImageList
 * methods build filtered, newest-first lists, one from decoded images and the other from the
 * imaging proxy. setSubModule maps a name to a fixed card index, while getSelectedSubModule counts
 * only enabled features, so its positions follow the order of getSubModules.
 */
package torrotor.module;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import torrotor.compare.SuperimposeUI;
import torrotor.implant.SectionUI;
import torrotor.jawtracking.JawTrackingUI;
import torrotor.panoramic.PanoramicUI;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.surgery.SurgeryUI;
import torrotor.tmj.TMJUI;
import torrotor.ui.VoxelCubeUI;
import ralradex.res.RxText;
import valroro.types.CWorklistEntry;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.typesg.ImageInfo;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;

public class Img3DModule extends RxPanel implements 
	IRxImagingModule, IImageLoadListener, I3DImagingServices, ICloudSteward, IModuleLifeCycle {

	/**
	 * Source of the image infos that updateImageList(boolean) queries; each failed query shows an
	 * error dialog over the main frame.
	 */
	public IImagingProxy m_ImagingProxy;
	public IRxApplication m_App;
	
	/**
	 * setPatient always clears this, and setWorklistEntry sets it only after that call returns.
	 */
	public CWorklistEntry m_WorklistEntry;
	
	public VoxelCubeUI m_VoxelCubeUI;
	public PanoramicUI m_PanoramicUI;
	public SectionUI m_SectionUI;
	
	public TMJUI m_TMJUI;

	public SuperimposeUI m_CompareUI;
	public SurfaceScanUI m_SurfaceScanUI;
	public JawTrackingUI m_JawTrackingUI;
	public SurgeryUI m_SurgeryUI;

	private JPanel m_MainPanel;
	
	private JPanel m_ToolPanel;

	/**
	 * Shows card "E" in m_MainPanel on every patient change.
	 */
	private MyCardLayout m_MainCardLayout;

	public ImageController m_ImageController;
	public CPatient m_CPatient;
	protected CUser m_CUser;
	
	/**
	 * Enabled or disabled together by setPatient and searched by name in pressButton; both loops
	 * skip null entries.
	 */
	protected LinkedList<AbstractButton> m_Buttons = new LinkedList<AbstractButton>();

	/**
	 * Decides which sub-modules are listed and counted, and whether surface scans (image type 8)
	 * join the image lists.
	 */
	private Module3dFeatureQueryHelper m_featureQueryHelper;
	
	/**
	 * Fixed card indices used by setSubModule, whatever features are enabled; explorer uses the
	 * literal 1 instead of a field.
	 */
	protected int m_PanoramicIndex = 2;
	protected int m_SectionIndex = 3;
	protected int m_TMJIndex = 4;
	protected int m_CompareIndex = 5;
	protected int m_SurfaceScanIndex = 6;
	protected int m_JawTrackingIndex = 7;
	protected int m_SurgeryIndex = 8;

	@Override
	public void setPatient(CPatient cpatient) {
		// Before the main panel exists, a patient change is ignored completely, so m_CPatient also
		// stays unchanged.
		if (m_MainPanel == null)
			return;
		
		// Leave tasks run on the current UI before any patient state changes.
		runOnLeaveModuleTasks(getCurrentUI());
		
		if (m_GlobalStatusLabel != null)
			m_GlobalStatusLabel.setText(" ");
		
		m_MainCardLayout.show(m_MainPanel, "E");
		
		// The entry belonged to the previous selection; setWorklistEntry puts the new one back
		// after this method returns.
		m_WorklistEntry = null;
		
		boolean hadpatient = false;
		if (m_CPatient != null)
			hadpatient = true;
		
		m_CPatient = cpatient;
		
		// A null patient disables every button and then returns early below.
		boolean enabled = m_CPatient != null;
		for (AbstractButton button : m_Buttons)
			if (button != null)
				button.setEnabled(enabled);
		
		boolean resetCurrentImage = true;
		// With no patient, setImageList gets null and the patient's images are never read.
		if (!enabled) {
			System.out.println("Img3DModule:setPatient");
			setImageList(null, false, resetCurrentImage);
			return;
		}
		
		// The cast needs getImageList to return a LinkedList; any other list type throws
		// ClassCastException here.
		LinkedList<ImageInfo> infos = (LinkedList<ImageInfo>) cpatient.getImageList();
		// Only the values of the copied table are used, so the order of cdimages follows the
		// hashtable's iteration and not the image IDs.
		Hashtable<Integer, ?> cdimagehs = cpatient.getCDImageHashtableCopy();
		ArrayList<CDecodedImage> cdimages = new ArrayList<CDecodedImage>();
		for (Object obj : cdimagehs.values()) {
			CDecodedImage cdi = (CDecodedImage) obj;
			cdimages.add(cdi);
		}

		setImageList(infos, cdimages, false, resetCurrentImage);
		
		// One-shot flag: it is cleared before the reload, so a later patient change reloads again
		// only if the flag is set again.
		if (m_NeedToLoadImages) {
			m_NeedToLoadImages = false;
			updateImageList(resetCurrentImage);
		}
	}

	@Override
	public void setWorklistEntry(CWorklistEntry worklistEntry) {
		// worklistEntry must not be null, and setPatient has to run first because it clears
		// m_WorklistEntry.
		CPatient cpatient = worklistEntry.getCPatient();
		setPatient(cpatient);
		m_WorklistEntry = worklistEntry;
		return;
	}

	public boolean isModuleOrFeatureLicensed(int featureCode) {
		return m_App.isFeatureLicensed(featureCode);
	}
	
	public double getPixelSize() {
		return m_ImageController.getPixelSizeMM();
	}

	/**
	 * Keeps images of type 5 with subtype 1, plus type 8 when surface scan is enabled; the list is
	 * sorted only in that case, otherwise it keeps the input order.
	 */
	public void updateImageList(ArrayList<CDecodedImage> images) {

		LinkedList<ImageInfo> listImageInfo = new LinkedList<ImageInfo>();
		
		for (CDecodedImage cd : images) {
			ImageInfo ii = cd.getImageInfo();
			if (ii.getImageType() == 5
					&& ii.getImageSubType() == 1)
				listImageInfo.add(ii);
		}
		
		if(m_featureQueryHelper.isSurfaceScanEnabled()) {
			for (CDecodedImage cd : images) {
				ImageInfo ii = cd.getImageInfo();
				if (ii.getImageType() == 8)
					listImageInfo.add(ii);
			}

            // newest image (highest ID) first
            Comparator<ImageInfo> comparator = new Comparator<ImageInfo>() {
                // Returns 1 when o1 has the smaller ID, so higher IDs sort first: IDs 3, 7, 5
                // become 7, 5, 3. Equal IDs give 0, and Collections.sort is stable, so they keep
                // their order.
                @Override
                public int compare(ImageInfo o1, ImageInfo o2) {
                    ImageInfo i1 = o1;
                    ImageInfo i2 = o2;
                    int res = 0;
                    if (i1.getImageID() < i2.getImageID())
                        res = 1;
                    else if (i1.getImageID() > i2.getImageID())
                        res = -1;

                    return res;
                }
            };

            Collections.sort(listImageInfo, comparator);
            comparator = null;
		}
		
		// The full decoded list goes along with the filtered infos, not only the matching images.
		setImageList(listImageInfo, images, true, false);
	}

	@Override
	public void updateImageList(boolean resetCurrentImage) {
		// With no patient nothing is queried and setImageList is not called.
		if (m_CPatient == null) {
			return;
		}
			
		// Query template for the patient's type 5, subtype 1 images; it is reused below for type
		// 8, subtype 0, so the patient ID carries over.
		ImageInfo imageInfo = new ImageInfo();
		imageInfo.setPatientID(m_CPatient.getPersonID());
		imageInfo.setImageType(5);
		imageInfo.setImageSubType(1);
		
		LinkedList<ImageInfo> listImageInfo = null;
		
		try {
			listImageInfo = m_ImagingProxy.getImageInfos(imageInfo);
		}catch (Throwable e) {
			e.printStackTrace(System.out);
			System.out.println("Img3DModule:updateImageList:" + e);
			for (StackTraceElement ste : e.getStackTrace())
				System.out.println(ste);
			JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_FAILED_GET_IMAGES, 
					RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
		}
		
		if (m_featureQueryHelper.isSurfaceScanEnabled()) {
			try {
				imageInfo.setImageType(8);
				imageInfo.setImageSubType(0);
				LinkedList<ImageInfo> listFaceImageInfo = m_ImagingProxy.getImageInfos(imageInfo);
				// Scans are appended and the whole list is then sorted by ID across both types: a
				// volume with ID 12 and a scan with ID 15 come out as 15, 12.
				listImageInfo.addAll(listFaceImageInfo);

                // newest image (highest ID) first
                Comparator<ImageInfo> comparator = new Comparator<ImageInfo>() {
                    @Override
                    public int compare(ImageInfo o1, ImageInfo o2) {
                        ImageInfo i1 = o1;
                        ImageInfo i2 = o2;
                        int res = 0;
                        if (i1.getImageID() < i2.getImageID())
                            res = 1;
                        else if (i1.getImageID() > i2.getImageID())
                            res = -1;

                        return res;
                    }
                };

                Collections.sort(listImageInfo, comparator);
                comparator = null;
			}catch (Throwable e) {
				e.printStackTrace(System.out);
				System.out.println("Img3DModule:updateImageList:" + e);
				for (StackTraceElement ste : e.getStackTrace())
					System.out.println(ste);
				JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_FAILED_GET_IMAGES,
						RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			}
		}
		
		setImageList(listImageInfo, true, resetCurrentImage);
	}
	
		
	/**
	 * Returns a new list of the entries whose subtype is not 110 and, as a side effect, empties
	 * the list passed in.
	 */
	private LinkedList<ImageInfo> getOnlyProFaceImages(LinkedList<ImageInfo> list) {
		LinkedList<ImageInfo> profaceList = new LinkedList<ImageInfo>();
		for(ImageInfo ii : list)
			if(ii.getImageSubType() != 110) {
				profaceList.add(ii);
			}
		list.clear();
		return(profaceList);
	}
	
	@Override
	public void setUser(CUser cuser) {
		m_CUser = cuser;		
	}

	@Override
	public CUser getCUser() {
		return m_CUser;
	}
	
	public ImageController getImageController() {
		return m_ImageController;
	}
	
	/**
	 * Gives back the field as it is, null when it is unset.
	 */
	public VoxelCubeUI getVoxelCubeUI() {
		if (m_VoxelCubeUI != null)
			return m_VoxelCubeUI;
		return null;
	}

	public void selectJawTrackingModule() {
		selectSubModule(getIndex("J"));
	}
	
	public void selectSurgeryModule() {
		selectSubModule(getIndex("SU"));
	}

	@Override
	public void pressButton(String name) {
		// Only the first button whose name equals name is clicked; doClick fires its action
		// listeners. Buttons with null names never match, and when nothing matches the method only
		// logs.
		for (AbstractButton ab : m_Buttons) {
			if (ab != null && ab.getName() != null && ab.getName().equals(name)) {
				System.out.println("Img3DModule:pressButton:" + name + ":found:pressing...");
				ab.doClick();
				return;
			} else {
				System.out.println("Img3DModule:pressButton:" + (ab != null ? ab.getName() : "ab==null"));
			}
		}
		System.out.println("Img3DModule:pressButton:" + name + ":not found...");
	}

	@Override
	public String[] getSubModules() {
		// The order here defines the positions that getSelectedSubModule reports. The section
		// entry is labelled implants when that feature is enabled, otherwise cross section. The
		// literal labels must match those in setSubModule.
		LinkedList<String> subs = new LinkedList<String>();
		subs.add(new String(ResImg3D.L_EXPLORER));
		if (m_featureQueryHelper.isPanoramicEnabled())
			subs.add(new String(ResImg3D.L_PANORAMIC));
		if (m_featureQueryHelper.isSectionalEnabled() || m_featureQueryHelper.isImplantEnabled())
			subs.add(new String(m_featureQueryHelper.isImplantEnabled() ? ResImg3D.L_IMPLANTS : ResImg3D.L_CROSS_SECTION));
		if (m_featureQueryHelper.isTMJEnabled())
			subs.add(new String(ResImg3D.L_TMJ));
		if (m_featureQueryHelper.isCompareEnabled())
			subs.add(new String("Superimpose"));
		if (m_featureQueryHelper.isSurfaceScanEnabled())
			subs.add(new String(ResImg3D.L_SURFACE));
		if (m_featureQueryHelper.isJawTrackingEnabled())
			subs.add(new String("Jaw Motion"));
		if (m_featureQueryHelper.isSurgeryEnabled())
			subs.add(new String(ResImg3D.L_SURGERY));
		return subs.toArray(new String[subs.size()]);
	}

	@Override
	public boolean setSubModule(String name) {
		// Each test runs on its own and the last match wins; an unknown name returns false and
		// selects nothing.
		boolean ret = false;
		if (name.equals(ResImg3D.L_EXPLORER))
			ret = selectSubModule(1);
		if (name.equals(ResImg3D.L_PANORAMIC)) 
			ret = selectSubModule(m_PanoramicIndex);
		if (name.equals(ResImg3D.L_IMPLANTS) 
				|| name.equals(ResImg3D.L_CROSS_SECTION)) 
			ret = selectSubModule(m_SectionIndex);
		if (name.equals(ResImg3D.L_TMJ)) 
			ret = selectSubModule(m_TMJIndex);
		if (name.equals("Superimpose")) 
			ret = selectSubModule(m_CompareIndex);
		if (name.equals(ResImg3D.L_SURFACE))
			ret = selectSubModule(m_SurfaceScanIndex);
		if (name.equals("Jaw Motion"))
			ret = selectSubModule(m_JawTrackingIndex);
		if (name.equals(ResImg3D.L_SURGERY))
			ret = selectSubModule(m_SurgeryIndex);
		return ret;
	}

	@Override
	public int getSelectedSubModule() {
		// Counts only enabled features: with panoramic disabled and section enabled, the section
		// UI gives 1. A current UI whose feature is disabled gives -1.
		if (getCurrentUI() == null)
			return -1;
		int index = 0;
		if (getCurrentUI() == m_VoxelCubeUI)
			return index;
		if (m_featureQueryHelper.isPanoramicEnabled()) { 
			index++;
			if (getCurrentUI() == m_PanoramicUI) 
				return index;
		}
		if (m_featureQueryHelper.isSectionalEnabled() || m_featureQueryHelper.isImplantEnabled()) { 
			index++;
			if (getCurrentUI() == m_SectionUI) 
				return index;
		}
		if (m_featureQueryHelper.isTMJEnabled()) { 
			index++;
			if (getCurrentUI() == m_TMJUI) 
				return index;
		}
		if (m_featureQueryHelper.isCompareEnabled()) { 
			index++;
			if (getCurrentUI() == m_CompareUI) 
				return index;
		}
		if (m_featureQueryHelper.isSurfaceScanEnabled()) { 
			index++;
			if (getCurrentUI() == m_SurfaceScanUI) 
				return index;
		}
		if (m_featureQueryHelper.isJawTrackingEnabled()) { 
			index++;
			if (getCurrentUI() == m_JawTrackingUI) 
				return index;
		}
		if (m_featureQueryHelper.isSurgeryEnabled()) { 
			index++;
			if (getCurrentUI() == m_SurgeryUI) 
				return index;
		}
		return -1;
	}

	/**
	 * Each scroll pane is stored under its UI name and added to the tool panel with that name as
	 * its constraint.
	 */
	HashMap<String, JScrollPane> m_ControlPanels = new HashMap<String, JScrollPane>();
	public void setControlPanel(String ui, JPanel controlPanel) {
		JScrollPane scrollPane = PanelFactory.wrapInAScrollPane(controlPanel, true);
		// Sets the scroll step for one arrow click or wheel notch to 5.
		scrollPane.getVerticalScrollBar().setUnitIncrement(5);
		m_ControlPanels.put(ui, scrollPane);
		m_ToolPanel.add(scrollPane, ui);
		if (m_ToolPanel.getComponentCount() == 0)
			m_ToolPanel.add(scrollPane);
	}

		
	/**
	 * volatile, so a write from another thread is visible to the check in setPatient.
	 */
	public volatile boolean m_NeedToLoadImages = false;
	/**
	 * Blanked on each patient change when it is set.
	 */
	JLabel m_GlobalStatusLabel = null;
	
}
