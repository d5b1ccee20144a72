// Stand-in for a preset of the volume renderer: the renderer is not rebuilt here.
package torrotor.renderer;

/** Settings of the volume rendering: mode, bone threshold, transparency, brightness, smoothing. */
public class RendPreset {

	int m_Mode;
	int m_Threshold;
	int m_Transparency;
	int m_Brightness;
	boolean m_Smoothing;

	public void setMode(int mode) {
		m_Mode = mode;
	}

	public void setThreshold(int threshold) {
		m_Threshold = threshold;
	}

	public void setTransparency(int transparency) {
		m_Transparency = transparency;
	}

	public void setBrightness(int brightness) {
		m_Brightness = brightness;
	}

	public void setSmoothing(boolean smoothing) {
		m_Smoothing = smoothing;
	}
}
