package ralradex.tools;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

/** Base of the resource classes: the user interface language and icons from the class path. */
public class RxRes {

	private static final int PLACEHOLDER_SIZE = 16;

	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/** The bundle's text of the key, or the key itself when the bundle has none. */
	protected static String getResString(ResourceBundle bundle, String key) {
		return bundle.containsKey(key) ? bundle.getString(key) : key;
	}

	/** The image resource next to the class, or a blank placeholder icon when the image is not there. */
	protected static ImageIcon loadIcon(Class<?> resClass, String name) {
		URL url = resClass.getResource(name);
		if (url != null)
			return new ImageIcon(url);
		return new ImageIcon(new BufferedImage(PLACEHOLDER_SIZE, PLACEHOLDER_SIZE, BufferedImage.TYPE_INT_ARGB));
	}

	/** bDark takes the variant for dark backgrounds from the dark/ folder, when there is one. */
	protected static ImageIcon loadIcon(Class<?> resClass, String name, boolean bDark) {
		if (bDark && resClass.getResource("dark/" + name) != null)
			return loadIcon(resClass, "dark/" + name);
		return loadIcon(resClass, name);
	}
}
