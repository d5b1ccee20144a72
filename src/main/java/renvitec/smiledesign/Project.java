package renvitec.smiledesign;

import java.util.ArrayList;
import java.util.Comparator;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Persist;

import renvitec.smiledesign.interfaces.IImage;
import renvitec.smiledesign.interfaces.IShell;
import renvitec.smiledesign.ui.LayerImage;
import renvitec.smiledesign.xml.ProjectXML;
import sellemex.typesg.ImageInfo;

/**
 * The smile designs of the open patient: one shell per face photo, one of them the current. A
 * project is written as XML in the form ProjectXML reads back.
 */
@Root(name = "Project", strict = false)
public class Project {

	private static int s_NextId = 1;

	private final SmileDesignUI m_UI;
	private final int m_Id;
	private final ArrayList<IShell> m_Shells = new ArrayList<>();
	private Shell m_Shell;

	@ElementList(required = false, name = "Shells")
	private ArrayList<ProjectXML.ShellXML> m_ShellsXML = new ArrayList<>();

	public Project(SmileDesignUI ui) {
		m_UI = ui;
		m_Id = s_NextId++;
	}

	/** Fills the XML form just before the project is written. */
	@Persist
	private void prepareXML() {
		m_ShellsXML = new ArrayList<>();
		if (m_Shell != null)
			m_ShellsXML.add(new ProjectXML.ShellXML(m_Shell));
	}

	public SmileDesignUI getUI() {
		return m_UI;
	}

	public int getId() {
		return m_Id;
	}

	/** A new, empty shell of this project. */
	public IShell createShell() {
		Shell shell = new Shell(this);
		m_Shells.add(shell);
		return shell;
	}

	/** The current shell; the first one is made when there is none. */
	public Shell getShell() {
		if (m_Shell == null)
			m_Shell = m_Shells.isEmpty() ? (Shell) createShell() : (Shell) m_Shells.get(0);
		return m_Shell;
	}

	/** Makes shell the current one; the workspace keeps the former's view position and finishes its editing. */
	public void setShell(Shell shell) {
		if (shell != null && !m_Shells.contains(shell))
			m_Shells.add(shell);
		if (m_Shell != null && m_Shell != shell && m_UI != null) {
			m_UI.saveImageViewPosition();
			m_UI.onShellChanged(m_Shell);
		}
		m_Shell = shell;
	}

	public ArrayList<IShell> getItems() {
		return m_Shells;
	}

	public int getShellCount() {
		return m_Shells.size();
	}

	public void deleteShell(Shell shell) {
		m_Shells.remove(shell);
		if (m_Shell == shell)
			m_Shell = m_Shells.isEmpty() ? null : (Shell) m_Shells.get(0);
	}

	public IImage getSelectedImage() {
		return m_Shell != null ? m_Shell.getSelectedImage() : null;
	}

	/** Selects the photo in its shell, makes the shell current and shows it in the workspace. */
	public void onSelectImage(Shell shell, LayerImage image) {
		setShell(shell);
		shell.setSelectedImage(image);
		if (m_UI != null)
			m_UI.onSelectImage(shell);
	}

	/** Newest face photo first. */
	public void sortAllByDateDesc() {
		m_Shells.sort(Comparator.comparingLong((IShell s) -> {
			IImage face = ((Shell) s).getFaceImage();
			if (face == null)
				return 0L;
			ImageInfo info = ((LayerImage) face).getDecodedImage().getImageInfo();
			return info == null ? 0L : info.getImageDate() * 1000000L + info.getImageTime();
		}).reversed());
	}

	public void cleanup() {
		for (IShell s : m_Shells) {
			Shell shell = (Shell) s;
			if (shell.getTeethHolder() != null)
				shell.getTeethHolder().cleanup();
		}
		m_Shells.clear();
		m_Shell = null;
	}
}
