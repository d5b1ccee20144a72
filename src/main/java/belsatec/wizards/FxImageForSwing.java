package belsatec.wizards;

import java.net.MalformedURLException;
import java.net.URL;

import javafx.beans.NamedArg;
import javafx.scene.image.Image;

import javax.swing.ImageIcon;

import ralradex.tools.RxLogWriter;

/**
 *  
 *  JavaFX image that can also be used by Swing components as an ImageIcon.
 */
public class FxImageForSwing extends Image {
	
	private ImageIcon m_imageIcon;
	
	public FxImageForSwing(@NamedArg("url") String url) {
		super(url);
		// A malformed URL is logged, not thrown, and asImageIcon() then returns null.
		try {
			m_imageIcon = new ImageIcon(new URL(url));
		} catch (MalformedURLException e) {
			RxLogWriter.writeLogMsg("FxImageForSwing failed creating ImageIcon from url: " + url, e);
		}
	}

	public ImageIcon asImageIcon() {
		return m_imageIcon;
	}
	
}
