package torrotor.capture;

/** What the capture dialog needs of the view on which an artefact or re-reconstruction pass is run. */
public interface IArtefactCtrl {

	/** The index of the shown slice across the given direction (CubeOrientation.DIR_X, DIR_Y, DIR_Z). */
	int getSliceIndex(int dir);
}
