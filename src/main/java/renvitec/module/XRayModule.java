/*
 * Runs the 2D imaging workspace of the current patient and serves it to other modules as their
 * imaging services. setPatient clears the frame and the list, then starts an ImgLoader on a
 * SwingWorker. When that loader finishes and is still the current one, fillList filters and sorts
 * its images into the list, and the registered load listeners are told. Images are opened in the
 * frame only by showImages, run from the list's selection listener, so setSelectedWithImage,
 * insertCDImages and openImage work by changing the selection. Adding, deleting and inactivating
 * images keep the loader's lists, the patient's cache and image list, and the list control in
 * step.
 */
package renvitec.module;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Comparator;
import java.io.File;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import romexisdidapiw.DidapiWrapper;
import sellemex.types.CDicomAe;
import sellemex.typesg.DicomAe;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.imodule.IRxModule;
import belsatec.types.IImgLoaderListener;
import belsatec.types.ImgLoader;
import belsatec.ui.ImageList;
import belsatec.ui.ImageControl;
import belsatec.cloud.ICloudSteward;
import belsatec.cloud.CloudCaseManager;
import belsatec.cloud.CloudPackageOutputHandler;
import belsatec.cloud.CloudServicesProxyFacade;
import ralradex.cloud.CloudResponseCarrier;
import ralradex.tools.CloudTools;
import ralradex.tools.HttpClientTools;
import sellemex.cloud.CloudAccountInfo;
import vallanix.cloud.CloudCaseView;
import vallanix.cloud.CloudSenderDlg;
import ralradex.tools.FileTools;
import sellemex.types.CCloudCase;
import belsatec.res.img.ResImg;
import belsatec.uikit.ButtonFactory;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import renvitec.cam.IntraCamDlg;
import renvitec.capture.DidapiCaptureIntraDlg;
import sellemex.types.CStudy;
import sellemex.typesg.Study;
import renvitec.ui.ImageAdjustment;
import renvitec.ui.MainImageFrame;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageInfo;
import vallanix.tools.LoginDialog;

/**
 * The 2D imaging module: the current patient's images in a list (loaded from the server by the
 * image loader), the chosen ones in the image frame with the adjustment panel beside it. It is
 * the imaging services provider of the other modules.
 */
public class XRayModule implements IRxModule, IRxImagingModule, IImagingServices, IImgLoaderListener, ICloudSteward {

	private IRxApplication m_App;
	private IImagingProxy m_ImagingProxy;
	private JPanel m_Panel;
	private MainImageFrame m_ImageFrame;
	private ImageAdjustment m_ImageAdjustment;
	private final ImageList m_ImageList = new ImageList();
	private final JLabel m_Status = new JLabel(" ");
	/**
	 * Null when no patient is set; the capture buttons and the refresh methods then return early.
	 */
	private CPatient m_Patient;
	/**
	 * The loader of the current patient, replaced on each load; a background load whose loader is
	 * no longer this one is ignored when it ends. It is also the image context handed to other
	 * modules.
	 */
	private ImgLoader m_ImgLoader;
	/**
	 * The total the loader reports; it caps the progress count.
	 */
	private int m_NumImages;
	/**
	 * Told after each completed load; a copy is iterated when notifying, so a listener may
	 * register meanwhile.
	 */
	private final List<IImageLoadListener> m_LoadListeners = new LinkedList<IImageLoadListener>();

	@Override
	public void initModule(IRxApplication app) throws Exception {
		m_App = app;
		m_ImagingProxy = app.getImagingProxy();
		app.registerService(IImagingServices.class, this);
	}

	@Override
	public void loadServices() {
	}

	@Override
	public void createUI() {
		m_Panel = new JPanel(new BorderLayout());
		// The adjustment panel below is built on this frame, so the frame must exist first.
		m_ImageFrame = new MainImageFrame(m_App.getMainFrame(), m_ImagingProxy, m_App.getBaseProxy(), null, m_App, null);
		m_ImageAdjustment = new ImageAdjustment(m_App.getMainFrame(), m_Panel, m_App, m_ImageFrame);
		// ViewportWidthPanel keeps the adjustment panel at the width of the viewport, so with the
		// horizontal bar turned off it scrolls only up and down.
		JScrollPane sp = new JScrollPane(new ViewportWidthPanel(m_ImageAdjustment.getInnerPanel()), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		sp.getVerticalScrollBar().setUnitIncrement(16);
		m_ImageAdjustment.setParentScrollPanel(sp);
		JPanel controlPanel = new JPanel(new BorderLayout());
		controlPanel.add(sp, BorderLayout.CENTER);
		controlPanel.setPreferredSize(new Dimension(m_ImageAdjustment.m_PanelWidth + 32, 600));
		JPanel controlParent = new JPanel(new BorderLayout());
		controlParent.add(controlPanel);
		// The frame is given the adjustment control together with both of its containers.
		m_ImageFrame.setAdjustmentControl(m_ImageAdjustment, controlPanel, controlParent, 0);

		m_ImageList.setName("images");
		// Several rows can be chosen so that several images show side by side.
		m_ImageList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		m_ImageList.addListSelectionListener(e -> {
			// Only settled selections open images, so a mouse drag, or the batched rebuild in
			// fillList, opens them once instead of at every step.
			if (!e.getValueIsAdjusting())
				showImages(m_ImageList.getSelectedValuesList());
		});
		JPanel listPanel = new JPanel(new BorderLayout());
		// Capture buttons go above the list, and the image count or load progress below it.
		listPanel.add(createCapturePanel(), BorderLayout.NORTH);
		listPanel.add(new JScrollPane(m_ImageList), BorderLayout.CENTER);
		listPanel.add(m_Status, BorderLayout.SOUTH);
		listPanel.setPreferredSize(new Dimension(200, 600));

		m_Panel.add(listPanel, BorderLayout.WEST);
		m_Panel.add(m_ImageFrame.getMainPanel(), BorderLayout.CENTER);
		m_Panel.add(controlParent, BorderLayout.EAST);
	}

	/** The capture actions for the current patient; the new images show in the list afterwards. */
	private JPanel createCapturePanel() {
		JButton camera = new JButton(ResImg.L_CAPTURE_CAM);
		camera.setName("intracam");
		camera.addActionListener(e -> {
			if (m_Patient == null)
				return;
			// The list is reloaded as soon as setVisible returns, so the images the dialog saved
			// show up.
			new IntraCamDlg(m_App.getMainFrame(), ResImg.L_CAPTURE_CAM, m_ImagingProxy, m_Patient, m_App.getCurrentUser(),
					m_App.getClientWorkstation().getDeviceID()).setVisible(true);
			refreshImageList(false);
		});
		JButton xray = new JButton("Capture x-ray");
		xray.setName("didapi");
		xray.addActionListener(e -> {
			if (m_Patient == null)
				return;
			// findCaptureStudy runs before the dialog opens and may give null when no study
			// qualifies.
			new DidapiCaptureIntraDlg(m_App.getMainFrame(), "Capture x-ray", m_ImagingProxy, m_Patient, false, 0, null, m_App.getCurrentUser(),
					m_App.getClientWorkstation().getDeviceID(), findCaptureStudy(), null, new DidapiWrapper(), (short) 0, false, false).setVisible(true);
			refreshImageList(false);
		});
		// One column with as many rows as there are buttons.
		JPanel panel = new JPanel(new GridLayout(0, 1));
		panel.add(camera);
		panel.add(xray);
		return panel;
	}

	/** The patient's newest study whose template has a free intraoral slot, or null. */
	private CStudy findCaptureStudy() {
		Study query = new Study();
		query.setPatientID(m_Patient.getPersonID());
		CStudy found = null;
		try {
			// Each qualifying study replaces the one found before, so the last match in the order
			// the server returns wins.
			for (CStudy cstudy : m_ImagingProxy.selectCStudies(query)) {
				if (cstudy.getCTemplate() != null && cstudy.getCTemplate().getNextFree(3, 0, null) != null)
					found = cstudy;
			}
		} catch (Exception e) {
			// A failed query is logged and gives null, as when nothing matches.
			RxLogWriter.writeLogMsg("Failed to load the studies of patient " + m_Patient.getPersonID() + "\n" + e, true);
		}
		return found;
	}

	@Override
	public boolean createUIDone() {
		return m_Panel != null;
	}

	@Override
	public void exitModule() {
		// exitModule can come before createUI, when the frame does not exist yet.
		if (m_ImageFrame != null)
			m_ImageFrame.closeAll();
	}

	@Override
	public String getName() {
		return "2D";
	}

	@Override
	public int getHelpCode() {
		return 0;
	}

	@Override
	public void setSelected() {
		// Relays out the panel once the tab is shown.
		m_Panel.revalidate();
	}

	@Override
	public JComponent getMainPanel() {
		return m_Panel;
	}

	@Override
	public IAdminModule getAdminModule() {
		return null;
	}

	@Override
	public boolean hasAdminModule() {
		return false;
	}

	/** The changes of the shown images are saved first; false if that failed. */
	@Override
	public boolean canClose() {
		// &= does not short-circuit, so every shown image gets its save even after one fails; the
		// result is false if any save failed.
		boolean saved = true;
		for (ImageControl ic : m_ImageFrame.getImageControls())
			saved &= m_ImageFrame.saveImage(ic.getImageView().getViewImage());
		return saved;
	}

	/** Closes the former patient's images and loads the new one's in the background. */
	@Override
	public void setPatient(CPatient cpatient) {
		// The former patient's images are closed and the list emptied before the patient changes.
		m_ImageFrame.closeAll();
		m_ImageList.setImages(new ArrayList<CDecodedImage>());
		m_Patient = cpatient;
		// Clearing the loader makes a background load still running for the former patient stale,
		// so it will not fill the list.
		m_ImgLoader = null;
		m_Status.setText(" ");
		// With no patient, the list stays empty and nothing loads.
		if (cpatient != null)
			loadImages(new ImgLoader(cpatient));
	}

	private void loadImages(ImgLoader loader) {
		// Made current before the worker starts, so the check in done can tell whether this load
		// is still wanted.
		m_ImgLoader = loader;
		loader.initLoading();
		new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				// Runs off the event thread; this module is passed as the loader's listener, whose
				// setNumImages and setNumImagesLoaded update the status.
				loader.loadImages(m_ImagingProxy, XRayModule.this, false);
				return null;
			}

			@Override
			protected void done() {
				// get rethrows a failure of the background load; it is logged, and the list is
				// still filled from whatever was loaded.
				try {
					get();
				} catch (Exception e) {
					RxLogWriter.writeLogMsg("XRayModule: loading the images of patient " + m_Patient.getPersonID() + " failed", e);
				}
				// A loader replaced by a newer load or a patient change leaves the list alone.
				if (loader == m_ImgLoader) {
					fillList();
					notifyImageLoadListeners();
				}
			}
		}.execute();
	}

	/** Lists the loaded 2D images (those with pixels), oldest first; the chosen ones stay chosen. */
	private void fillList() {
		ArrayList<CDecodedImage> images = m_ImgLoader.getImages();
		// Drops images without pixels and those of image type 9999.
		images.removeIf(cdi -> cdi.getImage() == null || cdi.getImageType() == 9999);
		// Sorted by date, then time, then ID; two images with the same date and time and IDs 7 and
		// 4 are listed as 4, 7.
		images.sort(Comparator.comparingInt((CDecodedImage cdi) -> cdi.getImageInfo().getImageDate())
				.thenComparingInt(cdi -> cdi.getImageInfo().getImageTime()).thenComparingInt(CDecodedImage::getImageID));
		// The selection is saved before the list is replaced and then restored wherever indexOf
		// finds the images in the new list.
		List<CDecodedImage> selected = m_ImageList.getSelectedValuesList();
		// The adjusting flag brackets the rebuild, so the selection listener acts once, when it is
		// cleared below, and opens the restored selection in one go.
		m_ImageList.getSelectionModel().setValueIsAdjusting(true);
		m_ImageList.setImages(images);
		for (CDecodedImage cdi : selected) {
			int index = m_ImageList.indexOf(cdi);
			if (index >= 0)
				m_ImageList.addSelectionInterval(index, index);
		}
		m_ImageList.getSelectionModel().setValueIsAdjusting(false);
		// The count is taken after filtering, so it matches the rows.
		m_Status.setText(images.size() + " images");
	}

	/** Shows the images side by side, each at full size, the first one active. */
	private void showImages(List<CDecodedImage> images) {
		// The frame is rebuilt from scratch on each change of selection.
		m_ImageFrame.closeAll();
		ImageControl first = null;
		for (CDecodedImage cdi : images) {
			// An image whose full-size version cannot be fetched is skipped, and the rest still
			// open.
			if (!ImgLoader.getFullSizedImage(cdi, m_ImagingProxy, m_Panel))
				continue;
			ImageControl ic = m_ImageFrame.addImageToFrame(cdi);
			if (first == null)
				first = ic;
		}
		// When no image opened, no control is made active.
		if (first != null)
			m_ImageFrame.setActiveControl(first);
		m_ImageList.repaint();
	}

	@Override
	public void setUser(CUser cuser) {
	}

	@Override
	public boolean needsPatient() {
		return true;
	}

	@Override
	public String isBusyOnBackground() {
		// Non-null text marks the module as busy, and only while the current loader is loading.
		return m_ImgLoader != null && m_ImgLoader.isLoading() ? "Loading images" : null;
	}

	@Override
	public void setNumImages(int numImages) {
		m_NumImages = numImages;
	}

	@Override
	public void setNumImagesLoaded(int numImagesLoaded) {
		// Capped at the total, so 12 loaded of 10 shows "Loading 10 / 10"; the label is set on the
		// event thread because this can be called during the background load.
		int n = Math.min(numImagesLoaded, m_NumImages);
		SwingUtilities.invokeLater(() -> m_Status.setText("Loading " + n + " / " + m_NumImages));
	}

	public MainImageFrame getImageFrame() {
		return m_ImageFrame;
	}

	public ImageAdjustment getImageAdjustment() {
		return m_ImageAdjustment;
	}

	@Override
	public ImgContext getImageContext() {
		// Null while no patient is set.
		return m_ImgLoader;
	}

	@Override
	public void addImage(CDecodedImage cdimage) {
		// Nothing happens without a loader or when an image with the same ID is already loaded, so
		// no image is listed twice.
		if (m_ImgLoader == null || m_ImgLoader.findImage(cdimage.getImageID()) != null)
			return;
		m_ImgLoader.getImages(cdimage.getImageType()).add(cdimage);
		// A loader exists only while a patient is set, so m_Patient is not null here.
		m_Patient.addCDecodedImage(cdimage.getImageID(), cdimage);
		// The list is rebuilt at once, with the selection kept.
		fillList();
	}

	@Override
	public void refreshImageList(boolean flushOldImageList) {
		if (m_Patient == null)
			return;
		// The shown images are closed and the patient's image list is reset before the new load.
		m_ImageFrame.closeAll();
		m_Patient.setImageList(new LinkedList<ImageInfo>());
		// Flushing also drops the patient's decoded images by their IDs, so they are loaded again.
		if (flushOldImageList) {
			for (Integer id : m_Patient.getCDImageHashtableCopy().keySet())
				m_Patient.removeCDecodedImage(id);
		}
		// The load runs in the background; the list fills when it ends.
		loadImages(new ImgLoader(m_Patient));
	}

	@Override
	public void refreshImageListInCurrentThread(boolean flushOldImageList, boolean reselect) {
		if (m_Patient == null)
			return;
		// The shown images' infos are gathered before the frame closes, for reselecting them
		// afterwards.
		LinkedList<ImageInfo> shown = new LinkedList<ImageInfo>();
		for (ImageControl ic : m_ImageFrame.getImageControls())
			shown.add(ic.getImageView().getViewImage().getImageInfo());
		m_ImageFrame.closeAll();
		m_Patient.setImageList(new LinkedList<ImageInfo>());
		if (flushOldImageList) {
			for (Integer id : m_Patient.getCDImageHashtableCopy().keySet())
				m_Patient.removeCDecodedImage(id);
		}
		m_ImgLoader = new ImgLoader(m_Patient);
		try {
			// Blocks the caller's thread; a failure is logged, and the list is still filled from
			// whatever was loaded.
			m_ImgLoader.loadImages(m_ImagingProxy, this, false);
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("XRayModule: loading the images of patient " + m_Patient.getPersonID() + " failed", e);
		}
		fillList();
		notifyImageLoadListeners();
		// Reselection goes by image ID in the new loader, and images no longer there are skipped.
		if (reselect)
			setSelectedWithImages(shown);
	}

	@Override
	public void registerImageLoadListener(IImageLoadListener listener) {
		m_LoadListeners.add(listener);
	}

	@Override
	public void notifyImageLoadListeners() {
		// Iterating a copy lets a listener register or change the list while being notified.
		for (IImageLoadListener l : new LinkedList<IImageLoadListener>(m_LoadListeners))
			l.imagesLoaded(m_ImgLoader);
	}

	@Override
	public void setSelectedWithCDImages(LinkedList<CDecodedImage> cdimages) {
		insertCDImages(cdimages, true);
	}

	@Override
	public void setSelectedWithImages(LinkedList<ImageInfo> imageInfos) {
		LinkedList<CDecodedImage> images = new LinkedList<CDecodedImage>();
		for (ImageInfo info : imageInfos) {
			// Looks each ID up among the loaded images; IDs not loaded are dropped.
			CDecodedImage cdi = m_ImgLoader != null ? m_ImgLoader.findImage(info.getImageID()) : null;
			if (cdi != null)
				images.add(cdi);
		}
		insertCDImages(images, true);
	}

	/** Shows the images of a stack (e.g. the slices saved of a volume) side by side. */
	public void setSelectedWithCDImageStack(LinkedList<CDecodedImage> cdimages) {
		insertCDImages(cdimages, true);
	}

	/**
	 * Adds the images to the patient's images and shows them, after the shown ones or, with
	 * closePrevious, instead of them.
	 */
	public void insertCDImages(LinkedList<CDecodedImage> cdimages, boolean closePrevious) {
		// A null list only clears the selection (when closePrevious is set), and the listener then
		// closes the shown images.
		if (cdimages == null) {
			if (closePrevious)
				m_ImageList.clearSelection();
			return;
		}
		// addImage skips IDs that are already loaded.
		for (CDecodedImage cdi : cdimages)
			addImage(cdi);
		if (closePrevious)
			m_ImageList.clearSelection();
		for (CDecodedImage cdi : cdimages) {
			// Rows are looked up through the loaded instance with the same ID, so a different
			// object for the same image still finds its row.
			int index = m_ImgLoader != null ? m_ImageList.indexOf(m_ImgLoader.findImage(cdi.getImageID())) : -1;
			if (index >= 0)
				m_ImageList.addSelectionInterval(index, index);
		}
	}

	public boolean deleteImage(Component source, ArrayList<CDecodedImage> images) {
		return deleteImage(source, images, true);
	}

	/**
	 * Removes the images from the server and from the patient's images.
	 *
	 * @param confirm ask the user first
	 * @return false if the user said no or the server failed
	 */
	public boolean deleteImage(Component source, ArrayList<CDecodedImage> images, boolean confirm) {
		// Without confirm, no dialog is shown.
		if (confirm && JOptionPane.showConfirmDialog(source, RxText.L_DELETE + "?", RxText.L_DELETE,
				JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
			return false;
		try {
			// A server failure stops the loop: the images handled before it stay deleted and
			// forgotten, the list is not rebuilt, and the result is false.
			for (CDecodedImage cdi : images) {
				m_ImagingProxy.deleteImage(cdi.getCImage());
				forgetImage(cdi);
			}
		} catch (Exception e) {
			RxLogWriter.writeLogMsg(ResImg.E_DELETE_IMAGE, e);
			JOptionPane.showMessageDialog(source, ResImg.E_DELETE_IMAGE + "\n" + e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// The list is rebuilt once, after all images are gone.
		fillList();
		return true;
	}

	public boolean inactivateImage(Component source, ArrayList<CDecodedImage> images) {
		return inactivateImage(source, images, true, false);
	}

	/**
	 * Inactivates the images (status 5): the server keeps them, the patient's images leave them out.
	 *
	 * @param confirm ask the user first
	 * @param showError tell the user when the server fails (it is logged anyway)
	 */
	public boolean inactivateImage(Component source, ArrayList<CDecodedImage> images, boolean confirm, boolean showError) {
		if (confirm && JOptionPane.showConfirmDialog(source, RxText.L_INACTIVATE + "?", RxText.L_INACTIVATE,
				JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
			return false;
		try {
			for (CDecodedImage cdi : images) {
				// Two copies give the update the state before and after; the image's own info is
				// not touched until the server answers.
				ImageInfo old = new ImageInfo(cdi.getImageInfo());
				ImageInfo info = new ImageInfo(old);
				info.setStatus(5);
				if (m_App.getCurrentUser() != null)
					info.setUpdatedBy(m_App.getCurrentUser().getCPerson().getPersonID());
				// The info the server returns replaces the image's info.
				cdi.getCImage().setImageInfo(m_ImagingProxy.updateImageInfo(old, info));
				forgetImage(cdi);
			}
		} catch (Exception e) {
			RxLogWriter.writeLogMsg(ResImg.E_UPDATE_IMAGE, e);
			// The failure is always logged; the dialog shows only with showError.
			if (showError)
				JOptionPane.showMessageDialog(source, ResImg.E_UPDATE_IMAGE + "\n" + e.getMessage(), RxText.L_INACTIVATE, JOptionPane.ERROR_MESSAGE);
			return false;
		}
		fillList();
		return true;
	}

	/** Takes the image out of the frame, the loaded images and the patient's cache. */
	private void forgetImage(CDecodedImage cdi) {
		// If the image is open in the frame, its row is deselected, and the selection listener
		// then reopens the remaining selection without it.
		ImageControl ic = m_ImageFrame.findControlByImageId(cdi.getImageID());
		if (ic != null)
			m_ImageList.removeSelectionInterval(m_ImageList.indexOf(ic.getImageView().getViewImage()), m_ImageList.indexOf(ic.getImageView().getViewImage()));
		if (m_ImgLoader != null) {
			CDecodedImage loaded = m_ImgLoader.findImage(cdi.getImageID());
			// Removed from the loader's list for its image type.
			if (loaded != null)
				m_ImgLoader.getImages(loaded.getImageType()).remove(loaded);
		}
		if (m_Patient != null) {
			m_Patient.removeCDecodedImage(cdi.getImageID());
			// The patient's image list is replaced by a copy without this ID.
			LinkedList<ImageInfo> infos = new LinkedList<ImageInfo>(m_Patient.getImageList());
			infos.removeIf(i -> i.getImageID() == cdi.getImageID());
			m_Patient.setImageList(infos);
		}
	}

	/** Shows the image alone and selects it in the list. */
	public void setSelectedWithImage(CDecodedImage cdimage) {
		int index = m_ImageList.indexOf(cdimage);
		// When this object is not in the list, the loaded instance with its ID is tried.
		if (index < 0 && m_ImgLoader != null) {
			CDecodedImage loaded = m_ImgLoader.findImage(cdimage.getImageID());
			index = m_ImageList.indexOf(loaded);
		}
		if (index >= 0) {
			// A single selection replaces any other, so the image shows alone once the listener
			// opens it.
			m_ImageList.setSelectedIndex(index);
			m_ImageList.ensureIndexIsVisible(index);
		}
	}

	/** Shows the image with the ID among the patient's loaded images. */
	public void openImage(ImageInfo imageInfo) {
		// Only images already loaded can be opened this way; any other ID is only logged.
		CDecodedImage cdimage = m_ImgLoader != null ? m_ImgLoader.findImage(imageInfo.getImageID()) : null;
		if (cdimage == null)
			RxLogWriter.writeLogMsg("XRayModule: image " + imageInfo.getImageID() + " is not among the patient's images");
		else
			setSelectedWithImage(cdimage);
	}

	/** Adds the image to the patient's images, then shows it. */
	public void openImage(CDecodedImage cdimage) {
		addImage(cdimage);
		setSelectedWithImage(cdimage);
	}

	/**
	 * A tool button with its text under the icon.
	 *
	 * @param bToggle a toggle button
	 * @param bPlain a flat button
	 */
	public static AbstractButton createButton(Action action, Icon icon, Icon rolloverIcon, Icon pressedIcon, String tooltip, boolean bToggle,
			boolean bPlain, String text, String trackingName) {
		// The text goes below the icon, centered.
		AbstractButton button = ButtonFactory.createButton(action, icon, rolloverIcon, pressedIcon, tooltip, bToggle, trackingName, bPlain);
		button.setText(text);
		button.setVerticalTextPosition(SwingConstants.BOTTOM);
		button.setHorizontalTextPosition(SwingConstants.CENTER);
		return button;
	}

	/** Holds the adjustment panel in its scroll pane at the width of the view, scrolling only up and down. */
	/** Asks a user with the export permission to approve sending the images. */
	@Override
	public CUser getCUserApprovalForExport(boolean pwdRequired) {
		LoginDialog approveDlg = new LoginDialog(m_App.getMainFrame(), m_App.getResourceProxy(), true, pwdRequired, ResImg.L_APPROVAL_FOR_EXPORT,
				RxText.T_ERR_APPROVAL, true, false);
		// The dialog is centered on the module's panel; its approving user is the result.
		return approveDlg.getApproval(m_Panel);
	}

	/**
	 * Opens the cloud send window with a new 2D case of the images (a smile design case when
	 * smileDesign), after the cloud login and the user's extra authentication.
	 */
	public void onCloudExport(LinkedList<CDecodedImage> images, boolean smileDesign) {
		// Without the export permission, nothing happens and nothing is shown.
		if (!m_App.getPermissionService().authorizedForExport())
			return;
		CloudServicesProxyFacade cloud = m_App.getCloudServices();
		// No cloud service or a failed connection is logged and ends the export.
		if (cloud == null || !cloud.initCloudConnections(true)) {
			RxLogWriter.writeLogMsg("XRayModule.onCloudExport: no cloud connection");
			return;
		}
		CloudAccountInfo accInfo = cloud.getCloudAccountInformation(null);
		CloudResponseCarrier response = cloud.getAuthenticationResponse();
		// Without account information, an error is shown only when the authentication answered
		// with a status other than 200.
		if (accInfo == null) {
			if (response != null && response.getHttpStatusCode() != 200)
				CloudCaseView.showCloudErrorSt(response.getHttpStatusCode());
			return;
		}
		// The authentication response must carry a true Actions_Enabled header.
		if (response == null || !HttpClientTools.getBooleanHeader(response.getHttpHeaders(), "Actions_Enabled")) {
			CloudCaseView.showCloudActionsNotEnabled();
			return;
		}
		// The user can stop here by failing or cancelling the extra authentication.
		if (!CloudCaseManager.checkExtraAuthentication(m_App, m_App.getCurrentUser()))
			return;
		CloudSenderDlg dlg = new CloudSenderDlg(m_App.getCurrentUser(), m_App, m_App.getMainFrame(), accInfo, false);
		// The case manager must exist before the patient and images are set on it.
		dlg.initCloudCaseManager();
		dlg.getCloudCaseManager().setPatient(m_Patient);
		dlg.getCloudCaseManager().init2DCloudPackage(images, smileDesign);
		dlg.updateContactList();
		dlg.setVisible(true);
	}

	/**
	 * Writes the images (their files, annotations and operations; with sendAsProcessed the
	 * processed pictures instead) as an unencrypted case package zip, as the cloud import reads it.
	 */
	public void onSmileDesignZipExport(LinkedList<CDecodedImage> images, String fileName, boolean sendAsProcessed) {
		File zip = new File(fileName);
		// The case ID is the zip's file name as reduced by getFilenameBase.
		String caseId = FileTools.getFilenameBase(zip.getName());
		CCloudCase cCase = new CCloudCase(null, false, CloudServicesProxyFacade.STATUS_LABELS_MAP);
		cCase.setCaseId(caseId);
		cCase.setCPatient(m_Patient);
		cCase.setImageList(images);
		String folder = CloudTools.getZipAssemblyFolder(caseId);
		// The assembly folder is emptied before and after, so files left by an earlier export are
		// not zipped with this one.
		FileTools.deleteAllFiles(new File(folder));
		CloudPackageOutputHandler out = new CloudPackageOutputHandler(cCase, m_App, this, null, folder, System.currentTimeMillis(), false, false);
		out.compileCloudContent2DAndFiles(false, false, "", sendAsProcessed, false, false, false, false, false, false, true, false);
		out.writeCloudCaseXmlToCaseFolder(true, zip.getName());
		// On failure, the zip path is shown as an error; the folder is cleaned either way.
		if (!CloudTools.createUncryptedZip(zip.getAbsolutePath(), new File(folder)))
			JOptionPane.showMessageDialog(m_Panel, zip.getPath(), ResImg.L_EXPORT, JOptionPane.ERROR_MESSAGE);
		FileTools.deleteAllFiles(new File(folder));
	}

	/** The 2D module holds no surface models or face scans. */
	@Override
	public String exportStlOrProfaceToCloudPackage(String exportPath, CImage originalImage, String exportFileName, boolean fileNameIsForEmail) {
		// Null means nothing was exported.
		return null;
	}

	@Override
	public void showCadcamExportDeniedMsg() {
		JOptionPane.showMessageDialog(m_Panel, ResImg.M_NO_APPROVAL_FOR_EXPORT, ResImg.L_CADCAM_EXPORT, JOptionPane.INFORMATION_MESSAGE);
	}

	@Override
	public boolean isDidapiAvailable() {
		// Probes by opening the sensor and closing it again; the finally block closes it even when
		// init throws.
		DidapiWrapper wrapper = new DidapiWrapper();
		try {
			// Only an OK result counts as available.
			return wrapper.init((short) 1, (short) 0) == DidapiWrapper.OK;
		} finally {
			wrapper.close();
		}
	}

	/** The Viso unit is a device this workstation does not reach: the user is told. */
	@Override
	public void onCaptureViso() {
		JOptionPane.showMessageDialog(m_App.getMainFrame(), "No Viso unit is connected to this workstation", "Viso",
				JOptionPane.INFORMATION_MESSAGE);
	}

	/** Asks for the storage peer as AE title@host:port; the last answer is offered again. */
	@Override
	public CDicomAe getStorageAE(Component parent) {
		String answer = (String) JOptionPane.showInputDialog(parent, "Storage AE (AE title@host:port)", "DICOM storage",
				JOptionPane.QUESTION_MESSAGE, null, null, m_LastStorageAE);
		// Cancel gives null without a message.
		if (answer == null)
			return null;
		// For "STORE@pacshost:11112", title "STORE", host "pacshost" and port 11112; only the port
		// is trimmed. The title must not be empty, and lastIndexOf lets the host contain ':'.
		int at = answer.indexOf('@'), colon = answer.lastIndexOf(':');
		if (at <= 0 || colon < at) {
			JOptionPane.showMessageDialog(parent, "Not AE title@host:port: " + answer, "DICOM storage", JOptionPane.WARNING_MESSAGE);
			return null;
		}
		try {
			CDicomAe ae = new CDicomAe(new DicomAe(answer.substring(0, at), answer.substring(at + 1, colon), Integer.parseInt(answer.substring(colon + 1).trim())));
			// Remembered only after the port parsed.
			m_LastStorageAE = answer;
			return ae;
		} catch (NumberFormatException e) {
			// A port that is not a number is reported, and null is returned.
			JOptionPane.showMessageDialog(parent, "Not a port: " + answer.substring(colon + 1), "DICOM storage", JOptionPane.WARNING_MESSAGE);
			return null;
		}
	}

	/**
	 * The last accepted storage peer, offered as the default next time; it starts empty.
	 */
	private String m_LastStorageAE = "";

	/**
	 * Scrollable content of the adjustment scroll pane: it follows the viewport's width but not
	 * its height, so its contents are laid out at the visible width and scroll only vertically.
	 */
	private static class ViewportWidthPanel extends JPanel implements Scrollable {

		private static final long serialVersionUID = 1L;

		ViewportWidthPanel(JComponent content) {
			super(new BorderLayout());
			add(content, BorderLayout.CENTER);
		}

		@Override
		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		@Override
		public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
			// 16 pixels per arrow step, the same unit set on the vertical bar in createUI.
			return 16;
		}

		@Override
		public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
			// A page step moves by one visible height.
			return visible.height;
		}

		@Override
		public boolean getScrollableTracksViewportWidth() {
			return true;
		}

		@Override
		public boolean getScrollableTracksViewportHeight() {
			return false;
		}
	}
}
