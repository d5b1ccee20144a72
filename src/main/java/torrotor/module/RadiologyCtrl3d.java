/*
 * Shows three things in a panel, top to bottom: the name of the module the application reports,
 * the list of the patient's 3D volumes as ID and date, and the ID of the image held by the image
 * controller. The top label is updated through the adapter's moduleChanged, the list through
 * set3DImageList, and the bottom label on each image change event.
 */
package torrotor.module;

import java.awt.BorderLayout;
import java.util.LinkedList;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import belsatec.imodule.RxAppListenerAdapter;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;
import torrotor.event.ImageChangeEvent;
import torrotor.event.ImageChangeListener;

/**
 * The radiology findings control of the 3D module: in its panel, the module it serves, the
 * patient's volumes and the one in view.
 */
public class RadiologyCtrl3d implements ImageChangeListener {

	/** Told of the module the findings are made in. */
	public final RxAppListenerAdapter m_ctrl = new RxAppListenerAdapter() {
		@Override
		public void moduleChanged(String moduleName) {
			m_Module.setText(moduleName);
		}
	};

	private final ImageController m_ImageController;
	private final JLabel m_Module = new JLabel();
	private final JLabel m_Current = new JLabel();
	private final DefaultListModel<String> m_Images = new DefaultListModel<String>();

	public RadiologyCtrl3d(ImageController imageController, JPanel panel) {
		m_ImageController = imageController;
		// The NORTH, CENTER and SOUTH places only take effect if the given panel uses a
		// BorderLayout.
		panel.add(m_Module, BorderLayout.NORTH);
		panel.add(new JScrollPane(new JList<String>(m_Images)), BorderLayout.CENTER);
		panel.add(m_Current, BorderLayout.SOUTH);
	}

	public void set3DImageList(LinkedList<ImageInfo> imageList) {
		// Cleared first, so a null list leaves the list empty instead of keeping the earlier
		// volumes.
		m_Images.clear();
		if (imageList != null) {
			for (ImageInfo info : imageList)
				m_Images.addElement(info.getImageID() + " " + info.getImageDate());
		}
	}

	@Override
	public void imageChangePerformed(ImageChangeEvent event) {
		CImage cimage = m_ImageController.getCImage();
		// With no image loaded, the label is emptied rather than keeping the last ID.
		m_Current.setText(cimage == null ? "" : Integer.toString(cimage.getImageID()));
	}
}
