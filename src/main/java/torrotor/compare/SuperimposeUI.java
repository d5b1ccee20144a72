package torrotor.compare;

import java.awt.EventQueue;
import java.util.LinkedList;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import belsatec.imodule.IRxImagingModule;
import sellemex.typesg.ImageInfo;
import torrotor.module.Constant3D;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.renderer.RendererPanelRT;
import torrotor.ui.VoxelCubeUI;

/**
 * The compare sub-view of the 3D module: a second volume of the patient is read into the image
 * controller's slot 1 beside the one in view.
 */
public class SuperimposeUI extends VoxelCubeUI {

	private static final long serialVersionUID = 1L;

	private final JFrame m_Frame;
	private final Img3DModule m_Module;
	private final ImageController m_ImageController;

	public SuperimposeUI(JFrame frame, boolean renderingEnabled, RendererPanelRT rendererPanel, IRxImagingModule module,
			ImageController imageController, ActionController actionController) {
		super(frame, renderingEnabled, rendererPanel, module, imageController, actionController);
		m_Frame = frame;
		m_Module = (Img3DModule) module;
		m_ImageController = imageController;
	}

	@Override
	public String getUIKey() {
		return Constant3D.KEY_SUPERIMPOSE;
	}

	/** Lets the user pick another volume of the patient and reads it as the second image (runs off the event thread too). */
	public void importVolume() {
		LinkedList<ImageInfo> others = new LinkedList<ImageInfo>();
		if (m_Module.m_CTImages != null) {
			for (ImageInfo info : m_Module.m_CTImages) {
				if (m_ImageController.getCImage() == null || info.getImageID() != m_ImageController.getCImage().getImageID())
					others.add(info);
			}
		}
		if (others.isEmpty())
			return;
		Object[] choices = new Object[others.size()];
		for (int i = 0; i < choices.length; i++)
			choices[i] = others.get(i).getImageID() + " " + others.get(i).getImageDate();
		Object[] picked = new Object[1];
		Runnable ask = () -> picked[0] = JOptionPane.showInputDialog(m_Frame, "Volume to compare", "Compare",
				JOptionPane.QUESTION_MESSAGE, null, choices, choices[0]);
		try {
			if (EventQueue.isDispatchThread())
				ask.run();
			else
				EventQueue.invokeAndWait(ask);
		} catch (Exception e) {
			return;
		}
		for (int i = 0; i < choices.length; i++) {
			if (choices[i].equals(picked[0]))
				m_Module.readSubImageFromDB(others.get(i).getImageID());
		}
	}
}
