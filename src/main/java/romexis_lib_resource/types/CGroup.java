package romexis_lib_resource.types;

import java.io.Serializable;

import romexis_lib_resource.typesg.Group;

/** A user group with its stored row. */
public class CGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	private Group m_Group;

	public Group getGroup() { return m_Group; }
}
