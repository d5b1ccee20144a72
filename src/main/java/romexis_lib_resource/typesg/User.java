package romexis_lib_resource.typesg;

import java.io.Serializable;

/** The stored row of a user account: user name, password hash and directory (AD) user name. */
public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_UserID;
	private String m_Username;
	private String m_Password;
	private String m_AduserName;
	private int m_UpdatedBy;

	public int getUserID() { return m_UserID; }
	public void setUserID(int userID) { m_UserID = userID; }
	public String getUsername() { return m_Username; }
	public void setUsername(String username) { m_Username = username; }
	/** The stored password hash, or a typed password in a login query. */
	public String getPassword() { return m_Password; }
	public void setPassword(String password) { m_Password = password; }
	public void setAduserName(String aduserName) { m_AduserName = aduserName; }
	public void setUpdatedBy(int updatedBy) { m_UpdatedBy = updatedBy; }
}
