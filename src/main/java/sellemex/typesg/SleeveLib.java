/*
 * Exposes one library sleeve's IDs, kind, status, maker, product line, model, source file, colour
 * and four dimensions through getters only. The class has no constructor arguments or setters, so
 * every value comes from a deserialized row or stays at its default of 0, 0.0 or null.
 */
package sellemex.typesg;

import java.io.Serializable;

/** The stored row of a surgical guide sleeve of the sleeve library. */
public class SleeveLib implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_SleeveLibID;
	/**
	 * A second ID stored next to the library ID; the two are independent fields, and this class
	 * does not relate them.
	 */
	private int m_ExternalID;
	private int m_Status;
	private int m_SleeveType;
	private String m_Manufacturer;
	private String m_ProductLine;
	private String m_Model;
	private String m_SourceFile;
	private int m_Color;
	/**
	 * Total height, sleeve height and outer and inner diameters are returned exactly as stored,
	 * with no conversion or range check here.
	 */
	private double m_TotalHeight;
	private double m_SleeveHeight;
	private double m_OuterDiam;
	private double m_InnerDiam;

	public int getSleeveLibID() {
		return m_SleeveLibID;
	}

	public int getExternalID() {
		return m_ExternalID;
	}

	public int getStatus() {
		return m_Status;
	}

	public int getSleeveType() {
		return m_SleeveType;
	}

	public String getManufacturer() {
		return m_Manufacturer;
	}

	public String getProductLine() {
		return m_ProductLine;
	}

	public String getModel() {
		return m_Model;
	}

	public String getSourceFile() {
		return m_SourceFile;
	}

	public int getColor() {
		return m_Color;
	}

	public double getTotalHeight() {
		return m_TotalHeight;
	}

	public double getSleeveHeight() {
		return m_SleeveHeight;
	}

	public double getOuterDiam() {
		return m_OuterDiam;
	}

	public double getInnerDiam() {
		return m_InnerDiam;
	}
}
