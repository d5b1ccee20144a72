// Part of the intraoral camera stand-in (stubs/native/IntraCam.c): the frame the stand-in camera freezes, put on the system clipboard as the camera driver does.
package camstandin;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

public class ClipboardImage implements Transferable {

	private final Image m_Image;

	private ClipboardImage(Image image) {
		m_Image = image;
	}

	/** Puts a bottom-up BGR frame on the system clipboard, upright. */
	public static void put(int width, int height, byte[] bgr) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
		byte[] data = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
		int row = width * 3;
		for (int y = 0; y < height && (y + 1) * row <= bgr.length; y++) {
			System.arraycopy(bgr, y * row, data, (height - 1 - y) * row, row);
		}
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new ClipboardImage(image), null);
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { DataFlavor.imageFlavor };
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return DataFlavor.imageFlavor.equals(flavor);
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(flavor)) {
			throw new UnsupportedFlavorException(flavor);
		}
		return m_Image;
	}
}
