/*
 * Records an automatic face alignment as one undoable command in the smile-design undo manager.
 * createAlignCropUndoStep stores the rotate-and-scale and crop operations from before and after
 * the alignment, and its executor sends both Redo and Undo through apply with the matching pair.
 * apply writes that pair into the decoded image, rebuilds the image and repaints the control when
 * one is given.
 */
package renvitec.smiledesign;

import belsatec.ui.ImageControl;
import belsatec.ui.UndoManager;
import ralradex.interfaces.IUndoCommandExecute;
import ralradex.tools.UndoCommand;
import sellemex.types.CDecodedImage;
import sellemex.types.CImageOp;

/** The undo step of an alignment: the rotate-and-scale (14) and crop (15) operations before and after. */
public class AutoAlignUndo {

	public static void createAlignCropUndoStep(CDecodedImage cd, CImageOp rotateBefore, CImageOp rotateAfter, CImageOp cropBefore, CImageOp cropAfter,
			ImageControl imageControl) {
		UndoCommand cmd = UndoCommand.createCmd(cd, "SD.CMD_ALIGN_CROP", new CImageOp[] { rotateAfter, cropAfter }, new CImageOp[] { rotateBefore, cropBefore });
		cmd.setDesc("Align face");
		cmd.setExecutor(new IUndoCommandExecute() {
			@Override
			public void Redo(UndoCommand c) {
				apply(cd, rotateAfter, cropAfter, imageControl);
			}

			@Override
			public void Undo(UndoCommand c) {
				apply(cd, rotateBefore, cropBefore, imageControl);
			}

			@Override
			public void Dispose(UndoCommand c) {
			}
		});
		UndoManager.getInstance(UndoManager.UNDO_MANAGER_MODULE_SMILEDESIGN).addCommand(cmd);
	}

	/** Puts the operations in place (a null one removed) and shows the image anew. */
	private static void apply(CDecodedImage cd, CImageOp rotate, CImageOp crop, ImageControl imageControl) {
		// A null operation means the image had no such step in that state, so any current one is
		// removed rather than left in place.
		if (rotate != null)
			cd.getCImage().replaceImageOp(rotate.cloneImageOp());
		else
			cd.getCImage().removeImageOp(14);
		if (crop != null)
			cd.getCImage().replaceImageOp(crop.cloneImageOp());
		else
			cd.getCImage().removeImageOp(15);
		// The crop flag follows the crop operation, so undoing to a state with no crop also
		// switches cropping off.
		cd.setImageCropEnabled(crop != null);
		// The image is rebuilt once, after both operations are set.
		cd.regenerateImage();
		if (imageControl != null)
			imageControl.repaintFrame(false);
	}
}
