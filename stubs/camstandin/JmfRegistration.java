// Part of the JMF capture device stand-in (stubs/camstandin/media/protocol/standin): run by the build, it registers the stand-in camera and its package in JMF's registry (jmf.properties on the class path).
package camstandin;

import java.util.Vector;

import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.Format;
import javax.media.MediaLocator;
import javax.media.PackageManager;

public class JmfRegistration {

	public static void main(String[] args) throws Exception {
		if (CaptureDeviceManager.getDevice("Stand-in Camera") == null) {
			CaptureDeviceManager.addDevice(new CaptureDeviceInfo("Stand-in Camera", new MediaLocator("standin://0"),
					new Format[] { camstandin.media.protocol.standin.DataSource.FORMAT }));
			CaptureDeviceManager.commit();
		}
		@SuppressWarnings("unchecked")
		Vector<String> prefixes = PackageManager.getProtocolPrefixList();
		if (!prefixes.contains("camstandin")) {
			prefixes.add("camstandin");
			PackageManager.setProtocolPrefixList(prefixes);
			PackageManager.commitProtocolPrefixList();
		}
	}
}
