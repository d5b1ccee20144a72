package sellemex.types;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ralradex.tools.RxLogWriter;
import romexis_lib_resource.types.CPatient;
import sellemex.cadcam.CadCamCaseObj;
import sellemex.iserver.IImagingProxy;

/**
 * A chain of multicases of one patient: each multicase answers the one before it (its first sub
 * case names the latest sub case of the previous multicase as prior case). Kept oldest first.
 */
public class CloudMultiCaseChain {

	private final ArrayList<CCloudMultiCase> m_MultiCases = new ArrayList<CCloudMultiCase>();
	/** Whether the chain passed the last filter of the case list. */
	private boolean m_VisibleOnList = true;
	// size estimates in bytes, set by calculateAllContentSizes
	private long m_UnloadedSize;
	private long m_NewPackageNonIncremental;
	private long m_NewPackageIncremental;
	private long m_CadCamNative;
	private long m_CadCamLabFiles;
	private long m_CadCamOnlySTLs;

	public CloudMultiCaseChain() {
	}

	/** The multicases in chain order, oldest first. */
	public CloudMultiCaseChain(ArrayList<CCloudMultiCase> multiCases) {
		m_MultiCases.addAll(multiCases);
	}

	public CloudMultiCaseChain(CCloudMultiCase multiCase) {
		m_MultiCases.add(multiCase);
	}

	/** Appends a multicase as the latest of the chain. */
	public void addMultiCaseArrangedList(CCloudMultiCase multiCase) {
		if (multiCase != null && !m_MultiCases.contains(multiCase))
			m_MultiCases.add(multiCase);
	}

	/** The multicases, oldest first, or latest first when reversed. */
	public ArrayList<CCloudMultiCase> getOrderedMultiCaseList(boolean reversed) {
		ArrayList<CCloudMultiCase> list = new ArrayList<CCloudMultiCase>(m_MultiCases);
		if (reversed)
			Collections.reverse(list);
		return list;
	}

	/** All sub cases of all multicases, oldest first. */
	public ArrayList<CCloudCase> getAllSubCases() {
		ArrayList<CCloudCase> cases = new ArrayList<CCloudCase>();
		for (CCloudMultiCase multiCase : m_MultiCases)
			cases.addAll(multiCase.getSubCases());
		return cases;
	}

	public CCloudMultiCase getLatestMulticase() {
		return m_MultiCases.isEmpty() ? null : m_MultiCases.get(m_MultiCases.size() - 1);
	}

	public CCloudCase getOldestSubCase() {
		return m_MultiCases.isEmpty() ? null : m_MultiCases.get(0).getFirstSubCase();
	}

	public CCloudCase getLatestSubCase() {
		CCloudMultiCase latest = getLatestMulticase();
		return latest != null ? latest.getLatestSubCase() : null;
	}

	/** The latest sub case of the latest multicase that is not being built on this client. */
	public CCloudCase getLatestExistingSubCase() {
		for (int i = m_MultiCases.size() - 1; i >= 0; i--) {
			if (!m_MultiCases.get(i).isBeingBuilt())
				return m_MultiCases.get(i).getLatestSubCase();
		}
		return null;
	}

	/** The patient of the chain: that of the first multicase that has one. */
	public CPatient getCPatient() {
		for (CCloudMultiCase multiCase : m_MultiCases) {
			CPatient cpatient = multiCase.getCPatient();
			if (cpatient != null)
				return cpatient;
		}
		return null;
	}

	public boolean hasFileName(String fileName) {
		for (CCloudCase subCase : getAllSubCases()) {
			if (subCase.getFileName() != null && subCase.getFileName().equalsIgnoreCase(fileName))
				return true;
		}
		return false;
	}

	/** Drops the latest multicase when it is still being built, freeing its image data if asked. */
	public void removeUnfinishedCase(boolean tearDown) {
		CCloudMultiCase latest = getLatestMulticase();
		if (latest != null && latest.isBeingBuilt()) {
			m_MultiCases.remove(latest);
			if (tearDown)
				latest.tearDownImageData();
		}
	}

	public boolean isVisibleOnList() {
		return m_VisibleOnList;
	}

	public void setVisibleOnList(boolean visibleOnList) {
		m_VisibleOnList = visibleOnList;
	}

	/**
	 * Estimates the sizes: received packages not downloaded yet (status 25), a new package with
	 * all images held in the chain or only those of the cases being built, and the CAD/CAM parts.
	 */
	public synchronized void calculateAllContentSizes(IImagingProxy imagingProxy) {
		long unloadedSize = 0, nonIncremental = 0, incremental = 0, cadCamNative = 0, cadCamLabFiles = 0, cadCamOnlySTLs = 0;
		for (CCloudCase subCase : getAllSubCases()) {
			if (subCase.isReceivingCase() && subCase.getInternalStatus() == 25)
				unloadedSize += subCase.getPackageSizeBytes();
			ArrayList<CImage> images = new ArrayList<CImage>();
			for (List<CDecodedImage> list : Arrays.asList(subCase.getImageList(), subCase.getAttachmentList())) {
				if (list != null) {
					for (CDecodedImage cdimage : list)
						images.add(cdimage.getCImage());
				}
			}
			images.add(subCase.getImage3D());
			if (subCase.getSurfaceModels() != null)
				images.addAll(subCase.getSurfaceModels());
			long size = sizeOf(imagingProxy, images);
			nonIncremental += size;
			if (subCase.isNewCase())
				incremental += size;
			CadCamCaseObj cadCam = subCase.getTransientCadCamCase();
			if (cadCam != null) {
				long models = sizeOf(imagingProxy, cadCam.getSurfaceModels());
				long orders = sizeOf(imagingProxy, cadCam.getOrderFormPDFs());
				cadCamOnlySTLs += models;
				cadCamLabFiles += models + orders;
				cadCamNative += models + orders + sizeOf(imagingProxy, Arrays.asList(cadCam.getCaseImgObj()));
			}
		}
		m_UnloadedSize = unloadedSize;
		m_NewPackageNonIncremental = nonIncremental;
		m_NewPackageIncremental = incremental;
		m_CadCamNative = cadCamNative;
		m_CadCamLabFiles = cadCamLabFiles;
		m_CadCamOnlySTLs = cadCamOnlySTLs;
	}

	private static long sizeOf(IImagingProxy imagingProxy, List<CImage> images) {
		long size = 0;
		for (CImage cimage : images) {
			if (cimage == null || cimage.getImageID() <= 0)
				continue;
			try {
				Long onDisk = imagingProxy.getImageSizeOnDisk(cimage, 1);
				if (onDisk != null)
					size += onDisk.longValue();
			} catch (Exception e) {
				RxLogWriter.writeLogMsg("Size of image " + cimage.getImageID() + " not known: " + e.getMessage());
			}
		}
		return size;
	}

	public long getUnloadedSize() {
		return m_UnloadedSize;
	}

	public long getNewPackageNonIncrementalEstimation() {
		return m_NewPackageNonIncremental;
	}

	public long getNewPackageIncrementalEstimation() {
		return m_NewPackageIncremental;
	}

	public long getNewCadCamNativeCasePackageEstimation() {
		return m_CadCamNative;
	}

	public long getNewCadCam3ShapePackageEstimation() {
		return m_CadCamLabFiles;
	}

	public long getNewCadCamLabFilesPackageEstimation() {
		return m_CadCamLabFiles;
	}

	public long getNewCadCamOnlySTLsPackageEstimation() {
		return m_CadCamOnlySTLs;
	}
}
