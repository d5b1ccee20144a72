package torrotor.ui;

import java.util.LinkedList;

import javax.swing.JPanel;

import sellemex.iclient.IImagingServices;
import sellemex.types.CView3d;
import sellemex.typesg.ViewAttrib;
import torrotor.event.ModuleChangeListener;

/**
 * A sub-view of the 3D module (explorer, panoramic, section, TMJ, compare, surface scan, jaw
 * tracking, surgery): a panel shown in the module's card of its UI key, with its tools in the
 * module's tool column, which is m_ControlPanelWidth wide.
 */
public abstract class AbstractUI extends JPanel implements ModuleChangeListener {

	private static final long serialVersionUID = 1L;

	public static int m_ControlPanelWidth = 260;

	/** The view's slice planes, the main one first. */
	public abstract CubeOrientation[] getOrientations();

	/** The attributes that describe the view's state, to be saved as a named view. */
	public abstract LinkedList<ViewAttrib> getViewAttributes(int viewID, boolean withCross);

	/** Takes the state of a saved view; position 0 is the main image. */
	public abstract void setView(int position, CView3d view, boolean repaint, boolean notify);

	public abstract void resetView();

	/** A view of the current state named after a radiology finding. */
	public abstract CView3d createRadiologyView(String finding);

	/** Saves the view as 2D images into the 2D module, or prints it, or sends it as DICOM. */
	public abstract void onSave2D(IImagingServices imagingServices, boolean printing, boolean dicom);

	public abstract int getHelpCode();

	/** Recalculates the sizes of the view's parts after the module was resized. */
	public abstract void setSizes();

	/** Ends any editing tool and goes back to the default tool. */
	public abstract void setDefaultEditState();

	/** Cancels the view's open modal dialogs. */
	public abstract void concludeDialogs();

	/** Deletes the selected object (Delete key). */
	public abstract void deleteCurrent();

	/** The full-screen / back key. */
	public abstract void pressedFB();

	public abstract void keyPressed(int keyCode, boolean shift, boolean alt);

	public abstract void keyReleased(int keyCode);

	/** False while the view has work that must not be left (the module then stays). */
	public abstract boolean canChangeModule();

	/** Called when the view becomes the shown sub-view, and when it is left. */
	public abstract void showSubmodule();

	public abstract void hideSubmodule();
}
