package belsatec.implant;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;

import belsatec.uikit.RxDialog;
import sellemex.types.CImplant;
import sellemex.types.CImage;
import torrotor.panoramic.ActionController;

/**
 * The implant library of the section view: the implants planned in the image in view, listed by
 * manufacturer; the list follows the library and model changes of the action controller.
 */
public class ImplantLibraryDlg extends RxDialog implements ModelChangeListener {

	private static final long serialVersionUID = 1L;

	private final ActionController m_ActionController;
	private final DefaultListModel<String> m_Implants = new DefaultListModel<String>();
	private final ModelChangeListener m_ImplantsListener = e -> fill();

	public ImplantLibraryDlg(Frame owner, ActionController actionController, boolean modal, boolean renderingEnabled,
			boolean editable, boolean guideMode) {
		super(owner, "Implant library", false);
		m_ActionController = actionController;
		m_OutermostPanel.add(new JScrollPane(new JList<String>(m_Implants)), BorderLayout.CENTER);
		addOkCancelPanel();
		pack();
	}

	private void fill() {
		m_Implants.clear();
		CImage cimage = m_ActionController.getImageController().getCImage();
		if (cimage == null || cimage.getImplants() == null)
			return;
		for (CImplant implant : cimage.getImplants())
			m_Implants.addElement(implant.getImplant().getManufacturer());
	}

	public ModelChangeListener getImplantsChangeListener() {
		return m_ImplantsListener;
	}

	/** The fixation pins are listed with the implants. */
	public ModelChangeListener getFixationPinsChangeListener() {
		return m_ImplantsListener;
	}

	@Override
	public void modelChangePerformed(ModelChangeEvent event) {
		repaint();
	}
}
