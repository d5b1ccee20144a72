package renvitec.ui;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import belsatec.imodule.IRxApplication;
import ralradex.tools.RxTimeTools;
import romexis_lib_resource.types.CUser;
import sellemex.tools.ImageTools;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

/** The patient's attachments: files kept on the server as documents (image type 9). */
public class AttachmentPanel {

	/**
	 * Stores the file as a new attachment of the application's current patient, with the comment,
	 * its name and extension as the attachment attributes; gives the stored image.
	 */
	public static CImage insertAttachment(IRxApplication app, File file, String comment, String tag) throws Exception {
		byte[] data = Files.readAllBytes(file.toPath());
		CUser user = app.getCurrentUser();
		int operatorID = user == null ? -1 : user.getPersonID();
		ImageInfo info = new ImageInfo();
		info.setPatientID(app.getCurrentPatient().getPersonID());
		info.setImageType(9);
		Calendar now = Calendar.getInstance();
		info.setImageDate(RxTimeTools.getDateInt(now));
		info.setImageTime(RxTimeTools.getTimeInt(now));
		info.setImageSize(data.length);
		int dot = file.getName().lastIndexOf('.');
		String extension = dot >= 0 ? file.getName().substring(dot + 1) : "-";
		info.setImageFormat(extension);
		info.setOperatorID(operatorID);
		CImage attachment = new CImage(info, data);
		attachment.replaceAttribute(2, comment);
		attachment.replaceAttribute(624, extension);
		attachment.replaceAttribute(623, file.getName());
		attachment.replaceAttribute(23, operatorID);
		int workstationID = app.getClientWorkstation() == null ? -1 : app.getClientWorkstation().getDeviceID();
		return ImageTools.insertImage(app.getImagingProxy(), app.getCurrentPatient(), null, attachment, data, workstationID, false);
	}
}
