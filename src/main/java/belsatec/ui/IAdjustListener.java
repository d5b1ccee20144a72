package belsatec.ui;

import sellemex.types.CImageOp;

/** Hears when the user accepts or rejects the levels of the levels dialog. */
public interface IAdjustListener {

	void adjustmentAccepted(CImageOp cimageOp);

	void adjustmentRejected();
}
