/*
 * Builds a grid of read-only property labels with an editable comment field below them, plus OK
 * and Cancel buttons. getInfoLines supplies the label and value pairs, and after the dialog closes
 * getReturnValue tells whether OK wrote the comment into the image.
 */
package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.BorderFactory;

import belsatec.res.img.ResImg;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageInfo;

/**
 * The properties of a 3D image: its date and time, size and voxel size shown, its comment
 * (attribute 2) edited. OK puts the comment on the image (return value 0); the caller saves it.
 */
public class Img3DPropertiesDlg extends JDialog {

	private static final long serialVersionUID = 1L;

	protected final CImage m_CImage;
	protected final IImagingProxy m_ImagingProxy;
	private final JTextField m_Comment;
	/**
	 * Starts at 1, so Cancel or closing the window leaves 1; only the OK listener sets 0.
	 */
	private int m_ReturnValue = 1;

	public Img3DPropertiesDlg(JFrame owner, JFrame parent, IImagingProxy imagingProxy, CImage cimage) {
		super(owner, ResImg.L_PROPERTIES);
		m_CImage = cimage;
		m_ImagingProxy = imagingProxy;
		// Zero rows and two columns: the grid grows one row per label and value pair, in the order
		// of getInfoLines, with the comment row last.
		JPanel fields = new JPanel(new GridLayout(0, 2, 8, 4));
		fields.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		for (String[] line : getInfoLines()) {
			fields.add(new JLabel(line[0]));
			fields.add(new JLabel(line[1]));
		}
		fields.add(new JLabel(ResImg.L_COMMENTS));
		// Prefilled with attribute 2, or empty when the image has none; 24 is the field width in
		// columns.
		m_Comment = new JTextField(cimage.getStringAttrib(2, ""), 24);
		m_Comment.setName("comment");
		fields.add(m_Comment);
		JButton ok = new JButton("OK");
		ok.addActionListener(e -> {
			m_CImage.replaceAttribute(2, m_Comment.getText());
			m_ReturnValue = 0;
			dispose();
		});
		JButton cancel = new JButton(ResImg.L_CANCEL);
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(parent);
	}

	/** Label and value of each shown property. */
	protected String[][] getInfoLines() {
		ImageInfo info = m_CImage.getImageInfo();
		RawImage raw = m_CImage.getRawImage();
		// Width x height x frames, such as 512 x 512 x 400; empty when the image carries no raw
		// data.
		String size = raw != null ? raw.getWidth() + " x " + raw.getHeight() + " x " + raw.getNumFrames() : "";
		// The time is zero-padded to six digits, so 93005 shows as 093005.
		return new String[][] { { "Date", info.getImageDate() + " " + String.format("%06d", info.getImageTime()) }, { "Size", size },
				{ "Voxel size (mm)", String.valueOf(m_CImage.getPixelSize_mm()) } };
	}

	/** 0 after OK, 1 otherwise. */
	public int getReturnValue() {
		return m_ReturnValue;
	}
}
