/*
 * Keeps a serializable list of TeethHolderXML entries. add() turns a TeethHolder into an entry and
 * appends it, and getItems() rebuilds TeethHolder objects from the stored entries in list order.
 */
package renvitec.smiledesign.xml;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import renvitec.smiledesign.controls.TeethHolder;

@Root(name = "TeethHolderSetXML", strict = false)
public class TeethHolderSetXML {

    @ElementList(required = false, name = "TeethHolderList")
    public ArrayList<TeethHolderXML> m_teethHolderList;
    

    public TeethHolderSetXML() {
        m_teethHolderList = new ArrayList<TeethHolderXML>();
    }
    
    public TeethHolderSetXML(TeethHolder th) {
        this();
        add(th);
    }


    public void add(TeethHolder th) {
        
        // A null holder is reported on the console and skipped, so it never adds an entry to the
        // list.
        if(th==null) {
            System.out.println("TeethHolderSetXML::set() th is null");
            return;
        }
        TeethHolderXML xml = new TeethHolderXML(th);
        m_teethHolderList.add(xml);
    }

    /**
     * Each call builds a new TeethHolder per entry through getTeethHolder(), so repeated calls
     * return distinct objects.
     */
    public ArrayList<TeethHolder> getItems() {
        ArrayList<TeethHolder> list = new ArrayList<TeethHolder>();
        
        TeethHolder t = new TeethHolder();
        for(TeethHolderXML xml : m_teethHolderList) {
            t = xml.getTeethHolder();
            list.add(t);
        }
        return list;
    }
}
