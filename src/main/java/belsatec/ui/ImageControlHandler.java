package belsatec.ui;

import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import ralradex.interfaces.smiledesign.IImageControlPaintListener;
import sellemex.tools.ImageView;

/**
 * Hands the paint calls of an image control on to the painters registered with it, lower
 * layers first, so that higher layers paint on top; and hands the mouse events of its image view
 * on to the mouse listeners registered with it.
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
	private final List<MouseListener> m_MouseListeners = new ArrayList<MouseListener>();
	private final List<MouseMotionListener> m_MotionListeners = new ArrayList<MouseMotionListener>();
	private ImageView m_ImageView;

	/** The view whose mouse events go to the registered mouse listeners. */
	public synchronized void setImageView(ImageView view) {
		if (view == m_ImageView)
			return;
		if (m_ImageView != null) {
			for (MouseListener l : m_MouseListeners)
				m_ImageView.removeMouseListener(l);
			for (MouseMotionListener l : m_MotionListeners)
				m_ImageView.removeMouseMotionListener(l);
		}
		m_ImageView = view;
		if (view != null) {
			for (MouseListener l : m_MouseListeners)
				view.addMouseListener(l);
			for (MouseMotionListener l : m_MotionListeners)
				view.addMouseMotionListener(l);
		}
	}

	public synchronized void registerExternalMouseListener(MouseListener listener) {
		if (listener == null || m_MouseListeners.contains(listener))
			return;
		m_MouseListeners.add(listener);
		if (m_ImageView != null)
			m_ImageView.addMouseListener(listener);
	}

	public synchronized void registerExternalMouseListener(MouseMotionListener listener) {
		if (listener == null || m_MotionListeners.contains(listener))
			return;
		m_MotionListeners.add(listener);
		if (m_ImageView != null)
			m_ImageView.addMouseMotionListener(listener);
	}

	public synchronized void unregisterExternalMouseListener(MouseListener listener) {
		if (m_MouseListeners.remove(listener) && m_ImageView != null)
			m_ImageView.removeMouseListener(listener);
	}

	public synchronized void unregisterExternalMouseListener(MouseMotionListener listener) {
		if (m_MotionListeners.remove(listener) && m_ImageView != null)
			m_ImageView.removeMouseMotionListener(listener);
	}

	/** Drops all painters and mouse listeners. */
	public synchronized void unregisterAll() {
		m_Painters.clear();
		setImageView(null);
		m_MouseListeners.clear();
		m_MotionListeners.clear();
	}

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
