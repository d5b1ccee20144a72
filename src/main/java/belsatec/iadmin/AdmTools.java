package belsatec.iadmin;

import java.awt.Component;
import java.util.LinkedList;

import javax.swing.JOptionPane;

import ralradex.res.RxText;
import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.types.CGroup;

/** Helpers of the administration views. */
public class AdmTools {

	/** All user groups; on an error a message shows over parent and the list is empty. */
	public static LinkedList<CGroup> getCGroups(Component parent, IResourceProxy resourceProxy) {
		try {
			return resourceProxy.selectCGroups();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(parent, e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			return new LinkedList<CGroup>();
		}
	}
}
