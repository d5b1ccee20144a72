/*
 * Declares the keys under which commands are registered with RxCommandExecutor; the top-level
 * constant and every nested enum implement IRxCommandKey, and as enum constants each key is a
 * single instance that the executor's map matches by identity.
 */
package belsatec.imodule;

/** The command keys, grouped by the part of the program that registers them. */
public enum RxCommandKey implements IRxCommandKey {
	OPEN_SMILE_DESIGN_MODULE;

	public enum Module3D implements IRxCommandKey {
		IMPORT, CAPTURE_3D, CAPTURE_IMPRESSION, ARTEFACT_REMOVAL, STICH_3D, OPEN_EXPLORER_MODULE
	}

	public enum ExplorerUI implements IRxCommandKey {
		LAUNCH_FIT_MODEL_DIALOG
	}

	public enum SectionUI implements IRxCommandKey {
		LAUNCH_IMPLANT_LIBRARY
	}

	public enum PanoramicUI implements IRxCommandKey {
		SET_AUTO_FIT_ON
	}

	public enum SmileDesignUI implements IRxCommandKey {
		OPEN_SD_IMPORT_DLG, SET_ALIGN_SMILE_ON, SET_CALIBRATE_ON, SET_TEETH_SILHOUETTE_ON, SET_DEFINE_SMILE_AREA_ON,
		SET_SHOW_COMPARE_ON, CREATE_SD_REPORT
	}
}
