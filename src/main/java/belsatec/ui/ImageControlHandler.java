package belsatec.ui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import ralradex.interfaces.smiledesign.IImageControlPaintListener;

/**
 * Hands the paint calls of an image control on to the painters registered with it, lower
 * layers first, so that higher layers paint on top.
 */
public class ImageControlHandler implements IImageControlPaintListener {

	private static class Painter {
		final IImageControlPaintListener listener;
		final int layer;

		Painter(IImageControlPaintListener listener, int layer) {
			this.listener = listener;
			this.layer = layer;
		}
	}

	private final List<Painter> m_Painters = new ArrayList<Painter>();

	/** Registers the painter on the layer; a painter registered again is not added twice. */
	public synchronized void registerPaintListener(IImageControlPaintListener listener, int layer) {
		for (Painter p : m_Painters) {
			if (p.listener == listener)
				return;
		}
		m_Painters.add(new Painter(listener, layer));
		m_Painters.sort(Comparator.comparingInt(p -> p.layer));
	}

	public synchronized void unregisterPaintListener(IImageControlPaintListener listener) {
		m_Painters.removeIf(p -> p.listener == listener);
	}

	@Override
	public void imageContolPaint(ImageControlPaintData paintData) {
		for (Painter p : painters())
			p.listener.imageContolPaint(paintData);
	}

	@Override
	public void imageContolScale(double scale) {
		for (Painter p : painters())
			p.listener.imageContolScale(scale);
	}

	private synchronized List<Painter> painters() {
		return new ArrayList<Painter>(m_Painters);
	}
}
