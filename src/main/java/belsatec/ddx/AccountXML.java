/*
 * Maps one account element of the accounts response; strict = false lets unknown elements pass,
 * and a missing id or name stays empty.
 */
package belsatec.ddx;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/** A lab account linked to the practice (response/accounts/account). */
@Root(name = "account", strict = false)
public class AccountXML {

	@Element(name = "id", required = false)
	private String m_id = "";
	@Element(name = "name", required = false)
	private String m_name = "";

	public String getId() { return m_id; }
	public String getName() { return m_name; }
}
