/*
 * Mirrors a TeethHolder as XML fields. set() copies its five points, transparency, caliber, UUID
 * text and one ToothXML per tooth, and getTeethHolder() builds a new visible holder from those
 * fields, reattaching each tooth to it before ordering them and restoring the UUID.
 */
package renvitec.smiledesign.xml;

import java.util.ArrayList;
import java.util.UUID;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.controls.Tooth;
import renvitec.smiledesign.interfaces.IControl;

/**
 * Represents a TeethHolder with its teeth
 *
 */
@Root(name = "teethHolderXML", strict = false)
public class TeethHolderXML {

    @Element(required = false, name = "LeftPoint")
    public PointXML leftPoint = null;

    @Element(required = false, name = "RightPoint")
    public PointXML rightPoint = null;

    @Element(required = false, name = "MiddlePoint")
    public PointXML middlePoint = null;
    
    @Element(required = false, name = "RotationPoint")
    public PointXML rotationPoint = null;

    @Element(required = false, name = "Offset")
    public PointXML offset = null;
    
    @Element(required = false, name = "Transparency")
    public int transparency;
    
    @Element(required = false, name = "Caliber")
    public double caliber;
    
    @Element(required = false, name = "UUID")
    public String uuid = null;  // UUID
    
    
    @ElementList(required = false, name = "Teeth")
    public ArrayList<ToothXML> teeth = new ArrayList<ToothXML>();
    

    
    
    public TeethHolderXML() {
    }
    
    
    public TeethHolderXML(TeethHolder th) {
        this();
        set(th);
    }

    
    
    public void set(TeethHolder th) {

        // A null holder leaves every field at its default, and a later getTeethHolder() call then
        // throws a NullPointerException at leftPoint.get().
        if(th==null) {
            System.out.println("TeethHolderXML::set() th is null");
            return;
        }
        
        
        this.leftPoint = new PointXML(th.LeftPoint);
        this.rightPoint = new PointXML(th.RightPoint);
        this.middlePoint = new PointXML(th.MiddlePoint);
        this.rotationPoint = new PointXML(th.RotationPoint);
        this.offset = new PointXML(th.Offset);
        this.transparency = th.getTransparency();
        this.caliber = th.getCaliber();
        this.uuid = th.getUUID().toString();
        
        // Every control is cast to Tooth, so any other control type throws ClassCastException.
        // Teeth are appended, so a second set() call keeps the earlier teeth beside the new ones.
        for(IControl c: th.getControls()) {
            Tooth t = (Tooth)c;
            ToothXML txml = new ToothXML(t);
            teeth.add(txml);
        }
        
        return;
    }
    
    

    
    public TeethHolder getTeethHolder() {

        TeethHolder th = new TeethHolder();

        th.clearAllStates();
        // The points and uuid are optional in the XML, so a document missing one still loads, but
        // this method then throws a NullPointerException.
        th.LeftPoint = leftPoint.get();
        th.RightPoint = rightPoint.get();
        th.MiddlePoint = middlePoint.get();
        th.RotationPoint = rotationPoint.get();
        th.Offset = offset.get();
        th.setTransparency(transparency);
        th.setCaliber(caliber);
        th.setVisible(true);


        for(ToothXML txml: teeth) {
            Tooth t = txml.get();
            // Each tooth is linked to the new holder before it is added to that holder's controls.
            t.setControlsHolder(th);
            th.addControl(t);
        }
        
        // Ordering runs once, after all teeth are added. UUID.fromString throws
        // IllegalArgumentException for stored text that is not a UUID.
        th.OrderTeeth();
        th.setUUID(UUID.fromString(this.uuid));
    
        return th;
    }

}
