/*
 * Converts smile-design projects and teeth holders to and from XML, using the Simple XML Persister
 * with an AnnotationStrategy. The path-based methods share the m_File field: openFile sets it, the
 * method reads or writes through it, and closeFile clears it, so calls on one instance rely on
 * that sequence. The stream and File overloads bypass m_File entirely. Caught exceptions are
 * printed and turned into a null result or a skipped write instead of being thrown to the caller.
 */
package renvitec.smiledesign;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.util.ArrayList;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.strategy.Strategy;

import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.controls.Tooth;
import renvitec.smiledesign.xml.ProjectXML;
import renvitec.smiledesign.xml.TeethHolderSetXML;
import renvitec.smiledesign.xml.TeethHolderXML;
import renvitec.smiledesign.xml.TeethSetXML;

public class SmileDesignXML {

	//----------------------------------------------------------------
	public static void main(String[] args)
	{
		new SmileDesignXML().test();
	}

	//----------------------------------------------------------------
	public void saveToothXML()
	{
		Tooth tooth = new Tooth(null);
		File result = new File("tooth_out.xml");
		PointTest point = new PointTest();
		Strategy strategy = new AnnotationStrategy();
		Serializer serializer = new Persister(strategy);
		try {
			serializer.write(point, result);
			serializer.write(tooth, result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("saved to: " + result.getAbsolutePath());
	}

	public void saveTeethHolderXML()
	{
		TeethHolder t = new TeethHolder(null);
		File result = new File("teeth_out.xml");
		Strategy strategy = new AnnotationStrategy();
		Serializer serializer = new Persister(strategy);
		try {
			serializer.write(t, result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("saved to: " + result.getAbsolutePath());
	}
	/**
	 * When true, the stream-based template loader prints a trace line and passes the flag on to
	 * the parsed TeethSetXML.
	 */
	public boolean debug=false;
	/**
	 * Target of the current path-based call; it is null between calls.
	 */
	File 		m_File;
	//----------------------------------------------------------------
	public boolean openFile(String file)
	{
		m_File = new File(file);
		return m_File.canWrite();
	}
	public void closeFile()
	{
		m_File = null;
	}
	//----------------------------------------------------------------
	public void test()
	{
		saveTeethHolderXML();
	}
	/**
	 * openFile leaves m_File set, so the single-argument overload writes there instead of falling
	 * back to project_out.xml.
	 */
	public void exportToFile(Project project, String file)
	{
		openFile(file);
		exportToFile(project);
		closeFile();
	}

	public void exportToFile(Project project)
	{
		System.out.println("SmileDesignXML::exportToFile(Project)");
		// use the default file unless one was already opened
		if (m_File == null)
		{
			openFile("project_out.xml");
		}
		Strategy strategy = new AnnotationStrategy();
		Serializer serializer = new Persister(strategy);
		try {
			serializer.write(project, m_File);
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("saved to: " + m_File.getAbsolutePath());
		// Clearing here means the default name applies again on the next direct call.
		closeFile();
	}
	public Project loadFromFile(String file)
	{
		System.out.println("SmileDesignXML::loadFromFile(Project)");
		openFile(file);
		Strategy strategy = new AnnotationStrategy();
		Serializer serializer = new Persister(strategy);
		ProjectXML projectXML = null;
		try {
			// Parses into the ProjectXML wrapper first; the Project is built from it only after
			// the read succeeds.
			projectXML = serializer.read(ProjectXML.class, m_File);
		} catch (Exception e) {
			e.printStackTrace();
			// Clearing m_File on failure keeps the next single-argument export from writing to
			// this path.
			closeFile();
			return null;
		}
		System.out.println("loadded : " + m_File.getAbsolutePath());
		Project prj = projectXML.getProject();
		closeFile();
		return prj;

	}
	//----------------------------------------------------------------
	public TeethHolder loadTeethTemplateFromFile(BufferedInputStream bufferedInputStream) {
		if (debug) System.out.println("SmileDesignXML::loadTeethTemplateFromFile(TeethHolder)");
		Strategy strategy = new AnnotationStrategy();
		Serializer serializer = new Persister(strategy);
		TeethSetXML xml = null;
		try {
			xml = serializer.read(TeethSetXML.class, bufferedInputStream);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		// The flag is copied before getTeethHolder is called on the wrapper.
		xml.debug = debug;
		return xml.getTeethHolder();
	}
	//----------------------------------------------------------------
	public TeethHolder loadTeethHolderFromLibrary(BufferedInputStream bufferedInputStream) {
		if (debug) System.out.println("SmileDesignXML::loadTeethHolderFromLibrary()");
		Strategy strategy = new AnnotationStrategy();
		Serializer serializer = new Persister(strategy);
		TeethHolderXML xml = null;
		try {
			xml = serializer.read(TeethHolderXML.class, bufferedInputStream);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return xml.getTeethHolder();
	}
	//----------------------------------------------------------------
	public void saveTeethTemplateToLibrary(ArrayList<TeethHolder> list, BufferedOutputStream bufferedOutputStream) {
		System.out.println("SmileDesignXML::saveTeethTemplateToLibrary()");
		Strategy strategy = new AnnotationStrategy();
		Serializer serializer = new Persister(strategy);
		// Every holder in the list goes into one set wrapper, which is written to the stream in a
		// single call.
		TeethHolderSetXML xml = new TeethHolderSetXML();
		for (TeethHolder th: list)
		{
			xml.add(th);
		}

		try {
			serializer.write(xml, bufferedOutputStream);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	//----------------------------------------------------------------
	/**
	 * Path-based counterpart of the stream loader; unlike it, this version always prints its trace
	 * lines and clears m_File on both outcomes.
	 */
	public TeethHolder loadTeethTemplateFromFile(String file) {
		System.out.println("SmileDesignXML::loadTeethTemplateFromFile(TeethHolder)");
		openFile(file);
		Strategy strategy = new AnnotationStrategy();
		Serializer serializer = new Persister(strategy);
		TeethSetXML xml = null;
		try {
			xml = serializer.read(TeethSetXML.class, m_File);
		} catch (Exception e) {
			e.printStackTrace();
			closeFile();
			return null;
		}
		System.out.println("loaded : " + m_File.getAbsolutePath());
		TeethHolder th = xml.getTeethHolder();
		closeFile();
		return th;
	}
	//----------------------------------------------------------------
	public void exportTeethTemplateToFile(TeethHolder th, String file) {
		System.out.println("SmileDesignXML::exportTeethTemplateToFile(Project)");
		TeethSetXML xml = new TeethSetXML(th);
		// save teeth holder
		openFile(file);
		Strategy strategy = new AnnotationStrategy();
		Serializer serializer = new Persister(strategy);
		try {
			serializer.write(xml, m_File);
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("saved to: " + m_File.getAbsolutePath());
		closeFile();
	}
	//----------------------------------------------------------------
	public void exportTeethTemplateToFile(TeethHolder th, File file) {
		System.out.println("SmileDesignXML::exportTeethTemplateToFile(TeethHolder)");
		TeethSetXML xml = new TeethSetXML(th);
		// save teeth holder
		Strategy strategy = new AnnotationStrategy();
		Serializer serializer = new Persister(strategy);
		try {
			serializer.write(xml, file);
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("saved to: " + file.getAbsolutePath());
	}
	//----------------------------------------------------------------
	public void exportTeethHolderToFile(TeethHolder th, File file) {
		System.out.println("SmileDesignXML::exportTeethHolderToFile(TeethHolder)");
		TeethHolderXML xml = new TeethHolderXML(th);
		// save teeth holder
		Strategy strategy = new AnnotationStrategy();
		Serializer serializer = new Persister(strategy);
		try {
			serializer.write(xml, file);
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("saved to: " + file.getAbsolutePath());
	}
	//----------------------------------------------------------------
	public void exportTeethTemplateToFile2(TeethHolder th, String file) {
		System.out.println("SmileDesignXML::exportTeethTemplateToFile2(Project)");
		TeethSetXML xml = new TeethSetXML(th);
		// save teeth holder
		openFile(file);
		try {
			xml.dumpToFile2(m_File);
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("saved to: " + m_File.getAbsolutePath());
		closeFile();
	}
	//----------------------------------------------------------------
	public void exportTeethTemplateToFile2(Project project, File file) {
		System.out.println("SmileDesignXML::exportTeethTemplateToFile2(Project)");
		// Takes the holder from the project's shell, so only that holder is passed on, not the
		// rest of the project.
		Shell shell = project.getShell();
		TeethHolder th = shell.getTeethHolder();
		TeethSetXML xml = new TeethSetXML(th);
		// save teeth holder
		try {
			xml.dumpToFile2(file);
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("saved to: " + file.getAbsolutePath());
	}
	//----------------------------------------------------------------
	public static void onExportTeethTemplateXML(TeethHolder th)
	{
		String file = null;
		String file2 = null;
		file = "smiledesign_teeth_library_";
		// The base name has no .xml suffix, so it is always appended: file becomes
		// smiledesign_teeth_library_.xml and file2 becomes
		// smiledesign_teeth_library_.xml_dump.txt, both relative to the working directory.
		if (!file.endsWith(".xml"))
		{
			file = file + ".xml";
		}
		file2 = file + "_dump.txt";
		SmileDesignXML xml = new SmileDesignXML();
		// Writes the XML template first and then the second output from the same holder, each
		// through its own openFile and closeFile pair on the shared instance.
		xml.exportTeethTemplateToFile(th, file);
		xml.exportTeethTemplateToFile2(th, file2);
	}
}
