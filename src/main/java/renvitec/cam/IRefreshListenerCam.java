package renvitec.cam;

/** A camera dialog that takes part in the broadcast of IntraCamDLLDlg.RefreshAll. */
public interface IRefreshListenerCam {

	void OnRefresh();
}
