/*
 * Stores a TeethHolder's teeth as ToothShapeXML entries with coordinates relative to the holder's
 * middle point, together with the holder's teeth UUID. set() records the source holder and
 * translates each tooth. getTeethHolder() adds a new holder's location back onto each stored
 * location, numbers the teeth and recomputes that holder. The two dump methods write the recorded
 * holder's teeth as Java array text to a file, so set() must run before them.
 */
package renvitec.smiledesign.xml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.controls.TeethLibraryDefault;
import renvitec.smiledesign.controls.Tooth;
import renvitec.smiledesign.interfaces.IControl;

/**
 * Represents a set of Teeth
 *
 */
@Root(name = "TeethSetXML", strict = false)
public class TeethSetXML {

    /**
     * Holds tooth shapes whose locations are relative to the middle point. set() and both dump
     * methods append to this list.
     */
    @ElementList(required = false, name = "Teeth")
    public ArrayList<ToothShapeXML> teeth = new ArrayList<ToothShapeXML>();

    /**
     * Holds the text of the holder's getTeethUUID(), not getUUID(). getTeethHolder() does not read
     * it.
     */
    @Element(required = false, name = "UUID")
    public String m_UUID = null;  // UUID
    
    /**
     * Has no XML annotation and is assigned only in set(). Until set() runs, either dump method
     * writes the header and then prints a NullPointerException.
     */
    private TeethHolder m_TeethHolder;
    
    public boolean debug = false;
    
    public TeethSetXML() {
    }
    
    
    public TeethSetXML(TeethHolder th) {
        this();
        set(th);
    }

    
    public void set(TeethHolder th) {

        if(th==null) {
            System.out.println("TeethHolderXML::set() th is null");
            return;
        }

        m_TeethHolder = th;
        m_UUID = th.getTeethUUID().toString();
        
        double MX = m_TeethHolder.MiddlePoint.getX();
        double MY = m_TeethHolder.MiddlePoint.getY();
        
        
        System.out.println("TeethHolderXML::set() adjusting points location");
        
        // store each tooth relative to the holder's middle point
        for(IControl c: th.getControls()) {
            
            // Each tooth is translated through the result of copy(), not through c itself. For
            // example, with the middle point at (100,50), a control point at (110,40) and a
            // location at (130,70) are stored as (10,-10) and (30,20).
            Tooth t = ((Tooth)c).copy();
            
            double x = t.getOffsetX();
            double y = t.getOffsetY();
            double cx = 0.0; double cy = 0.0;
            double lx = 0.0; double ly = 0.0;
            
            cx = t.ControlPoint.getX() - MX; cy = t.ControlPoint.getY() - MY;
            lx = t.getLocation().getX() - MX; ly = t.getLocation().getY() - MY;

            
            // The offsets are written back with the values read before the shift, so only the
            // control point and the location move.
            t.setOffsetX(x);
            t.setOffsetY(y);
            
            t.ControlPoint.setLocation(cx, cy);
            t.setLocation(lx, ly);

            ToothShapeXML xml = new ToothShapeXML(t);
            teeth.add(xml);
        }

        return;
    }
    

    
    
    
    
    public TeethHolder getTeethHolder() {

        TeethHolder th = new TeethHolder(null);
        th.setType(0);
        th.setViewScale(1.0);
        
        th.createDefaultList(0);

        TeethHolder thPoints = new TeethHolder(null);
        thPoints.cleanup();
        
        int k=0;

        for(ToothShapeXML xml: teeth) {
            
            Tooth t = xml.get();
            
            t.setControlsHolder(thPoints);

            // Relative locations become absolute by adding the holder's location. With the holder
            // at (200,100), a stored (30,20) becomes (230,120).
            double x = thPoints.getLocation().getX();
            double y = thPoints.getLocation().getY();
            double x0 = t.getLocation().getX();
            double y0 = t.getLocation().getY();

            @SuppressWarnings("unused")
            double ox = t.getOffsetX();
            @SuppressWarnings("unused")
            double oy = t.getOffsetY();

            t.setLocation(x + x0, y + y0);
            // Ids and positions follow list order ("Tooth:0", "Tooth:1", and so on), replacing
            // whatever the teeth carried when they were saved.
            t.setId(String.format("Tooth:%d",k));
            t.setPosition(k);
            
            t.clearModified();

            thPoints.addControl(t);

            k++;
        }
        
        // Control-location calculation, point update and ordering run once, after every tooth has
        // been added.
        thPoints.CalculateToothControlsLocation(false);
        thPoints.updatePoints();
        
        thPoints.OrderTeeth();
        
        return thPoints;
    }

    
    
    /**
     * 
     * @param file
     */
    public void dumpToFile(File file) {
        // Writes the header, the text from dumpLibraryShapeToString for each tooth, and then the
        // closing brace. Each tooth is also appended to teeth as a ToothShapeXML.
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(file));
            String header = new String("private  ToothStruct[] teeth_export = new ToothStruct[] {\n");
            writer.write(header);
            for (IControl c : m_TeethHolder.getControls()) {
                Tooth t = (Tooth) c;
                ToothShapeXML xml = new ToothShapeXML(t);
                teeth.add(xml);
                String str = TeethLibraryDefault.dumpLibraryShapeToString(t);
                writer.write(str);
            }
            String footer = new String("  };\n");
            writer.write(footer);
            // On failure the error is printed and the writer is closed.
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }
    
    
    
    /**
     * 
     * @param file
     */
    public void dumpToFile2(File file) {
        // Works like dumpToFile, but first writes two comment lines with the left, middle and
        // right points. Each tooth is then written from a copy converted by convertToothOffset.
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(file));
            String header = new String("private  ToothStruct[] teeth_export = new ToothStruct[] {\n");
            writer.write(header);
            
            String header2 = String.format(" // LEFT: (%f,%f) MIDDLE: (%f,%f) RIGHT: (%f, %f)\n\n", 
                    m_TeethHolder.LeftPoint.getX(), m_TeethHolder.LeftPoint.getY(), 
                    m_TeethHolder.MiddlePoint.getX(), m_TeethHolder.MiddlePoint.getY(), 
                    m_TeethHolder.RightPoint.getX(), m_TeethHolder.RightPoint.getY()); 
            
            writer.write(header2);
            
            // In the second comment line, left and right are relative to the middle point. For
            // example, a left point at (40,60) with the middle at (100,50) is shown as (-60,10).
            double LX = m_TeethHolder.LeftPoint.getX() - m_TeethHolder.MiddlePoint.getX();
            double LY = m_TeethHolder.LeftPoint.getY() - m_TeethHolder.MiddlePoint.getY();
            double RX = m_TeethHolder.RightPoint.getX() - m_TeethHolder.MiddlePoint.getX();
            double RY = m_TeethHolder.RightPoint.getY() - m_TeethHolder.MiddlePoint.getY();
            
            
            
            String header3 = String.format(" // LEFT: (%f,%f) MIDDLE: (%f,%f) RIGHT: (%f, %f)\n\n", 
                    LX, LY, 
                    m_TeethHolder.MiddlePoint.getX(), m_TeethHolder.MiddlePoint.getY(), 
                    RX, RY); 
            
            writer.write(header3);
            
            
            for (IControl c : m_TeethHolder.getControls()) {
                Tooth t = (Tooth) c;
                Tooth t2 = t.copy(); 
                
                TeethLibraryDefault.convertToothOffset(t2);
                
                // The XML entry is built from the original tooth t, while the text written to the
                // file comes from the converted copy t2.
                ToothShapeXML xml = new ToothShapeXML(t);
                teeth.add(xml);
                
                String str = TeethLibraryDefault.dumpLibraryShapeToString2(m_TeethHolder, t2);
                
                writer.write(str);
            }
            String footer = new String("  };\n");
            writer.write(footer);
            writer.close();
            
        } catch (Exception e) {
            e.printStackTrace();
            
            // Any error from closing the writer here is discarded without being printed.
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e1) {
                }
            }
        }
    }

}
