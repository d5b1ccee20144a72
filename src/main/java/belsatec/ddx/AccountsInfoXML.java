package belsatec.ddx;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/** The accounts response: the labs of the practice. */
@Root(name = "response", strict = false)
public class AccountsInfoXML {

	@ElementList(name = "accounts", entry = "account", required = false)
	private List<AccountXML> m_AccountList;

	public List<AccountXML> getAccountList() {
		return m_AccountList;
	}
}
