/*
 * Declares what a cloud case view must offer: building its GUI and switching between view modes,
 * showing a case chain or the sending progress of one case, and reporting each kind of failure
 * through a separate call. The user's send options are exposed as yes/no queries. An input handler
 * is attached through setInputHandler, and no call order is fixed at this level.
 */
package sellemex.cloud;

import java.awt.Cursor;
import java.util.LinkedList;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.typesg.Person;
import sellemex.types.CCloudMultiCase;
import sellemex.types.CloudMultiCaseChain;

/** The view of a cloud case chain, driven by the case manager and the package input handler. */
public interface ICloudCaseView {

	void createGUI(boolean showWelcomeScreen);

	void disableButtonsAndFields();

	void changeViewMode(boolean isCaseViewMode);

	boolean isInCaseViewingMode();

	void setCursorOverView(Cursor predefinedCursor);

	void updateConnectionStatusFailed();

	void populateCaseToView(CloudMultiCaseChain multiCaseChain, boolean isViewCaseMode);

	String[] getReceiverEmails(boolean warnIfMissing);

	void close(CloudMultiCaseChain multiCaseChain);

	void showOrderNotValid();

	void setInitialFocus();

	void showCloudError(int nRes);

	void populateSendingProgPanel(CCloudMultiCase cloudMultiCase);

	void showQuotaExceeded();

	void showReceiverInactive(String receiverEmail);

	void showReceiverQuotaExceeded(String receiverEmail);

	void showNoApprovalToExport();

	void showCloudAccountMissing(String receiverEmail);

	void showCaseExportFailed(int nRet);

	void updateCaseRelatedGUIComponents(CloudMultiCaseChain cloudMultiCaseChain);

	String getNotesAreaText();

	/**
	 * Each method from here to isSendOnlyCadcam3ShapeFiles returns one yes/no send choice that the
	 * view holds.
	 */
	boolean isSendAsEmailLink();

	boolean isSendToMRomexis();

	boolean isSDsendMainImageElink();

	boolean isSDsendProjectElink();

	boolean isIncludeViewerBox();

	boolean isSendAsDicom();

	boolean isSendAsProcessedPng();

	boolean isSendCadcamCase();

	boolean isSendOnlyCadcamLabFiles();

	boolean isSendOnlyCadcam3ShapeFiles();

	/**
	 * Pairs with ICloudPackageInputHandler.setParentView, which gives the handler this view, so
	 * each side can reach the other.
	 */
	void setInputHandler(ICloudPackageInputHandler cloudInputHandler);

	boolean isBwCompatibilitySelected();

	void setReceiverSelectionEnabled(boolean isReplyMode);

	/** Lets the user pick one of the persons as the case's patient; null when none was picked. */
	CPatient selectExistingPatient(LinkedList<Person> persons);
}
