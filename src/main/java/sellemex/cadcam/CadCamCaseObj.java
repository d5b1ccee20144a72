/*
 * Bundles a case image with its surface model images and order form images, and tags the bundle
 * with one of two case types chosen at construction. Neither list is ever null: a null argument
 * keeps the empty list made at the field's declaration, and the add methods append to whichever
 * list is held.
 */
package sellemex.cadcam;

import java.util.ArrayList;
import java.util.LinkedList;

import sellemex.types.CImage;

/** A CAD/CAM case to send: the case image with its surface models and order forms. */
public class CadCamCaseObj {

	public enum Type {
		PlanCADEasy, ModelAnalyzer
	}

	private CImage m_CaseImgObj;
	private LinkedList<CImage> m_SurfaceModels = new LinkedList<CImage>();
	private ArrayList<CImage> m_OrderFormPDFs = new ArrayList<CImage>();
	private Type m_Type;

	public CadCamCaseObj(CImage caseImgObj) {
		// Passes null lists and false, which gives two empty lists and the PlanCADEasy type.
		this(caseImgObj, null, null, false);
	}

	public CadCamCaseObj(CImage caseImgObj, LinkedList<CImage> surfaceModels, ArrayList<CImage> orderFormPDFs, boolean modelAnalyzerCase) {
		m_CaseImgObj = caseImgObj;
		// A list the caller passes is stored by reference, not copied, so later adds through this
		// object also change the caller's list.
		if (surfaceModels != null)
			m_SurfaceModels = surfaceModels;
		if (orderFormPDFs != null)
			m_OrderFormPDFs = orderFormPDFs;
		m_Type = modelAnalyzerCase ? Type.ModelAnalyzer : Type.PlanCADEasy;
	}

	public Type getType() {
		return m_Type;
	}

	public CImage getCaseImgObj() {
		return m_CaseImgObj;
	}

	public LinkedList<CImage> getSurfaceModels() {
		return m_SurfaceModels;
	}

	public void addSurfaceModel(CImage surfaceModel) {
		m_SurfaceModels.add(surfaceModel);
	}

	public ArrayList<CImage> getOrderFormPDFs() {
		return m_OrderFormPDFs;
	}

	public void addOrderFormPDFs(CImage orderForm) {
		m_OrderFormPDFs.add(orderForm);
	}
}
