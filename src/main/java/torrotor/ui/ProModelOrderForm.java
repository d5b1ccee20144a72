package torrotor.ui;

import java.util.LinkedList;

import sellemex.iclient.I3DImagingServices;
import sellemex.types.CImage;
import torrotor.module.ImageController;

/** The order form of a printed face model of the face scan (the parent image): written like a guide order. */
public class ProModelOrderForm extends GuideOrder {

	private static final long serialVersionUID = 1L;

	private final CImage m_ParentCImage;

	public ProModelOrderForm(I3DImagingServices module, ImageController imageController, CImage parentCimage) {
		super(owner(module), "Face model order", module, imageController, 0);
		m_ParentCImage = parentCimage;
	}

	@Override
	protected String getFileName() {
		return "face_model_order_" + (m_ParentCImage != null ? m_ParentCImage.getImageID() : 0) + ".txt";
	}

	@Override
	protected LinkedList<String> getOrderLines() {
		LinkedList<String> lines = super.getOrderLines();
		lines.add(2, "Face scan: " + (m_ParentCImage != null ? m_ParentCImage.getImageID() : 0));
		return lines;
	}
}
