package romexis_lib_resource.iclient;

public interface IFiles {

	/** Reads the current patient's image list again. */
	void updateImageList();
}
