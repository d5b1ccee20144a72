package romexis_lib_resource.typesg;

import java.io.Serializable;

/** The stored row of a person's address. */
public class Address implements Serializable {

	private static final long serialVersionUID = 1L;

	private String m_City;

	public void setCity(String city) { m_City = city; }
}
