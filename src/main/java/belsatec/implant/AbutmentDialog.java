/*
 * A non-modal dialog that shows how many implants are in the current image of the action
 * controller, and recounts them on each model change the controller reports.
 */
package belsatec.implant;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JLabel;

import belsatec.uikit.RxDialog;
import sellemex.types.CImage;
import torrotor.panoramic.ActionController;

/** The abutment dialog of the section view: the abutments of the implants in the image in view. */
public class AbutmentDialog extends RxDialog implements ModelChangeListener {

	private static final long serialVersionUID = 1L;

	private final ActionController m_ActionController;
	/**
	 * Blank until the first model change, since the constructor sets no text.
	 */
	private final JLabel m_Summary = new JLabel();

	public AbutmentDialog(Frame owner, ActionController actionController, boolean renderingEnabled) {
		super(owner, "Abutment", false);
		m_ActionController = actionController;
		m_OutermostPanel.add(m_Summary, BorderLayout.CENTER);
		// Registered in the constructor, so the count follows every model change from then on.
		actionController.addModelChangeListener(this);
		addOkCancelPanel();
		pack();
	}

	@Override
	public void modelChangePerformed(ModelChangeEvent event) {
		CImage cimage = m_ActionController.getImageController().getCImage();
		// A missing image or implant list counts as zero; an image with three implants shows
		// "Implants: 3".
		int implants = cimage == null || cimage.getImplants() == null ? 0 : cimage.getImplants().size();
		m_Summary.setText("Implants: " + implants);
	}
}
