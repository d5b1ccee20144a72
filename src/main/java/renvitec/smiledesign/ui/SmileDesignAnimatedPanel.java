package renvitec.smiledesign.ui;

import belsatec.ui.LoginAnimatedPanel;

/** The smile design logo; its art is not part of this source, so the place stays blank. */
public class SmileDesignAnimatedPanel extends LoginAnimatedPanel {

	private static final long serialVersionUID = 1L;

	public SmileDesignAnimatedPanel(int scale) {
		super(scale);
	}
}
