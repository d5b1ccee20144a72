package renvitec.smiledesign.xml;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.strategy.Strategy;

/**
 * List of SmileDesign library elements (title, id, filename).
 */
@Root(name = "LibraryXML", strict = false)
public class LibraryXML {

    /**
     * strict=false on the root lets reads skip unknown elements, and the list element itself is
     * optional.
     */
    @ElementList(required = false, name = "LibraryElementList")
    public ArrayList<LibraryElementXML> m_list = new ArrayList<LibraryElementXML>();
    
    
    public LibraryXML() {}


    public void add(String title, String id, String filename) {

        LibraryElementXML xml = new LibraryElementXML();
        xml.title = title;
        xml.id = id;
        xml.filename = filename;
        m_list.add(xml);
    }
    public ArrayList<LibraryElementXML> getItems() {
        return m_list;
    }



    
    /**
     * Load SmileDesign Library from InputStream
     * @param bufferedInputStream
     * @return the loaded library, or null if reading failed
     */
    public static LibraryXML load(BufferedInputStream bufferedInputStream) {
        
        System.out.println("LibraryXML::load()");
        
        LibraryXML xml = null;
        // load and save build the same AnnotationStrategy-backed Persister so written documents
        // read back with the same mapping.
        Strategy strategy = new AnnotationStrategy();
        Serializer serializer = new Persister(strategy);

        try {
            // Any read or parse failure is printed and swallowed, so callers must check for a null
            // result.
            xml = serializer.read(LibraryXML.class, bufferedInputStream);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        return xml;
     }

    
    /**
     * Save LibraryXML to OutputStream
     * @param xml
     * @param bufferedOutputStream
     */
    public static void save(LibraryXML xml, BufferedOutputStream bufferedOutputStream) {
        
        System.out.println("LibraryXML::save()");

        Strategy strategy = new AnnotationStrategy();
        Serializer serializer = new Persister(strategy);

        try {
            // Write errors are printed and rethrown unchecked, so the caller learns that the stream
            // may not hold a complete document. The stream is not closed here.
            serializer.write(xml, bufferedOutputStream);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
        return;
    }


}
