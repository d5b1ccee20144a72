/*
 * Builds a settings tab of checkboxes that toggle how panoramic slice views are displayed. Each
 * checkbox's listener forwards the new state to the shared ActionController and records it in the
 * m_Values bit mask, which the owner reads back through getValues. createGeneralSettings creates
 * the checkboxes, and the field references it fills are what the handlers' sources resolve to. The
 * nested GridSizeReceiver converts a chosen grid size into a cell count and a centre focus index
 * for the controller.
 */
package torrotor.panoramic;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ItemEvent;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import belsatec.ui.IGridSizeReceiver;
import belsatec.uikit.PanelFactory;

import torrotor.res.ResImg3D;

public class UserSettingsDlgTab {
	
	/**
	 * Settings key passed to the controller by the ruler and number handlers; the cursor and slice
	 * handlers pass an axis letter instead.
	 */
	protected String m_UIKey;
	protected Frame m_FrameParent;
	protected ActionController m_Controller;
	// display options stored as bit flags
	protected int m_Values;
	
	/**
	 * Default title, returned by getTabTitle until setTabTitle replaces it.
	 */
	protected String m_Title  = new String("No title");
	/**
	 * Starts as an empty panel; createGeneralSettings builds its own panel and does not add to
	 * this one.
	 */
	protected JPanel m_TabPanel = new JPanel();
	protected JCheckBox m_RulerCB;
	protected JCheckBox m_RulerInMMCB;
	protected JCheckBox m_NumberCB;
	protected JCheckBox m_AxialLineCB;
	protected JCheckBox m_AxialAllLinesCB;
	protected JCheckBox m_SagittalLineCB;
	protected JCheckBox m_SagittalAllLinesCB;
	protected JCheckBox m_CoronalLineCB;
	protected JCheckBox m_CoronalAllLinesCB;
	protected JCheckBox m_NervesCB;
	protected JCheckBox m_ImplantsCB;
	protected JCheckBox m_ShowImplantExtensionCB;
	protected JCheckBox m_RotateAroundCrossCB;	
	/**
	 * Must be set before createGeneralSettings runs: when false, the implant and
	 * rotate-around-cross boxes are still created and wired but never added to the panel.
	 */
	protected boolean   m_ImplantOption = true;
	/**
	 * Returns a new panel holding one checkbox per display option, in the order they are added
	 * below. Each box is selected (except millimetres) before its listener is attached, so the
	 * initial selection neither calls the controller nor changes m_Values.
	 */
	protected JPanel createGeneralSettings() 
	{
		JPanel panel = PanelFactory.createEmptyPanel(1);
		m_RulerCB = new JCheckBox(ResImg3D.L_RULERS);
		m_RulerCB.setSelected(true);
		m_RulerCB.addItemListener( new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent e) {
                onShowHideRulers(e);
            }
        });   
		panel.add(m_RulerCB);
		
		m_RulerInMMCB = new JCheckBox(ResImg3D.L_RULER_IN_MILLIMETERS);
		m_RulerInMMCB.setSelected(false);
		m_RulerInMMCB.addItemListener( new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent e) {
                onShowRulersInMilli(e);
            }
        });   
		panel.add(m_RulerInMMCB);
		
		m_NumberCB = new JCheckBox(ResImg3D.L_VALUES);
		m_NumberCB.setSelected(true);
		m_NumberCB.addItemListener( new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent e) {
                onShowHideNumbers(e);
            }
        }); 
		panel.add(m_NumberCB);
		
		m_AxialLineCB = new JCheckBox(ResImg3D.L_AXIAL_LINE);
		m_AxialLineCB.setSelected(true);
		m_AxialLineCB.addItemListener( new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent e) {
                onShowAxial(e);
            }
        }); 
		panel.add(m_AxialLineCB);
		
		m_AxialAllLinesCB = new JCheckBox(ResImg3D.L_SECONDARY_AXIAL_LINES);
		m_AxialAllLinesCB.setSelected(true);
		m_AxialAllLinesCB.addItemListener( new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent e) {
                onShowAllAxial(e);
            }
        }); 
		panel.add(m_AxialAllLinesCB);
		
		m_SagittalLineCB = new JCheckBox(ResImg3D.L_SAGITTAL_LINE);
		m_SagittalLineCB.setSelected(true);
		m_SagittalLineCB.addItemListener( new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent e) {
                onShowSagittal(e);
            }
        }); 
		panel.add(m_SagittalLineCB);
		
		m_SagittalAllLinesCB = new JCheckBox(ResImg3D.L_SECONDARY_SAGITTAL_LINES);
		m_SagittalAllLinesCB.setSelected(true);
		m_SagittalAllLinesCB.addItemListener( new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent e) {
                onShowAllSagittal(e);
            }
        }); 
		panel.add(m_SagittalAllLinesCB);
		
		m_CoronalLineCB = new JCheckBox(ResImg3D.L_CORONAL);
		m_CoronalLineCB.setSelected(true);
		m_CoronalLineCB.addItemListener( new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent e) {
                onShowCoronal(e);
            }
        }); 
		panel.add(m_CoronalLineCB);
		
		m_CoronalAllLinesCB = new JCheckBox(ResImg3D.L_SECONDARY_CORONAL_LINES);
		m_CoronalAllLinesCB.setSelected(true);
		m_CoronalAllLinesCB.addItemListener( new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent e) {
                onShowAllCoronal(e);
            }
        }); 
		panel.add(m_CoronalAllLinesCB);
		
		m_NervesCB = new JCheckBox(ResImg3D.L_NERVES);
		m_NervesCB.setSelected(true);
		m_NervesCB.addItemListener( new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent e) {
                onShowNerves(e);
            }
        }); 
		panel.add(m_NervesCB);
		
		m_ImplantsCB = new JCheckBox(ResImg3D.L_IMPLANTS);
		m_ImplantsCB.setSelected(true);
		m_ImplantsCB.addItemListener( new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent e) {
                onShowImplants(e);
            }
        }); 
		// The listener is attached even when the box is not shown, so a later programmatic
		// setSelected still updates m_Values.
		if (m_ImplantOption)
			panel.add(m_ImplantsCB);
		
		m_RotateAroundCrossCB = new JCheckBox(ResImg3D.L_ROTATE_AROUND_CROSS);
		m_RotateAroundCrossCB.setSelected(true);
		m_RotateAroundCrossCB.addItemListener( new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent e) {
                onRotateAroundCross(e);
            }
        });         
		if (m_ImplantOption)
			panel.add(m_RotateAroundCrossCB);
		
		return panel;
	}
	
	/**
	 * Bit 0x2 tracks numbers; the mask 0xfffd is all lower 16 bits except 0x2, so clearing leaves
	 * the other option bits intact.
	 */
	protected void onShowHideNumbers(ItemEvent e) 
	{
		JCheckBox cb = (JCheckBox)e.getSource();
		m_Controller.showNumbers(m_UIKey, cb.isSelected());	
		if (cb.isSelected())
			m_Values = m_Values | 2;
		else
			m_Values = m_Values & 0xfffd;
	}
	
	/**
	 * Bit 0x1 tracks rulers; the controller is told first, then the bit follows the checkbox
	 * state.
	 */
	protected void onShowHideRulers(ItemEvent e) 
	{
		JCheckBox cb = (JCheckBox)e.getSource();
		m_Controller.showScale(m_UIKey, cb.isSelected());
		if (cb.isSelected())
			m_Values = m_Values | 1;
		else
			m_Values = m_Values & 0xfffe;
	}
	
	protected void onShowRulersInMilli(ItemEvent e) 
	{
	}
	
	/**
	 * Axial uses axis "Z", sagittal "X" and coronal "Y"; each pair of handlers owns one cursor bit
	 * and one all-slices bit (0x4/0x8, 0x10/0x20, 0x40/0x80).
	 */
	protected void onShowAxial(ItemEvent e) 
	{
		JCheckBox cb = (JCheckBox)e.getSource();
		m_Controller.showCursor("Z", cb.isSelected());
		if (cb.isSelected())
			m_Values = m_Values | 4;
		else
			m_Values = m_Values & 0xfffb;
	}
	
	protected void onShowAllAxial(ItemEvent e) 
	{
		JCheckBox cb = (JCheckBox)e.getSource();
		m_Controller.showAllSlices("Z", cb.isSelected());
		if (cb.isSelected())
			m_Values = m_Values | 8;
		else
			m_Values = m_Values & 0xfff7;
	}
	
	protected void onShowSagittal(ItemEvent e) 
	{
		JCheckBox cb = (JCheckBox)e.getSource();
		m_Controller.showCursor("X", cb.isSelected());
		if (cb.isSelected())
			m_Values = m_Values | 0x10;
		else
			m_Values = m_Values & 0xffef;
	}
	
	protected void onShowAllSagittal(ItemEvent e) 
	{
		JCheckBox cb = (JCheckBox)e.getSource();
		m_Controller.showAllSlices("X", cb.isSelected());
		if (cb.isSelected())
			m_Values = m_Values | 0x20;
		else
			m_Values = m_Values & 0xffdf;
	}
	
	protected void onShowCoronal(ItemEvent e) 
	{
		JCheckBox cb = (JCheckBox)e.getSource();
		m_Controller.showCursor("Y", cb.isSelected());		
		if (cb.isSelected())
			m_Values = m_Values | 0x40;
		else
			m_Values = m_Values & 0xffbf;
	}
	
	protected void onShowAllCoronal(ItemEvent e) 
	{
		JCheckBox cb = (JCheckBox)e.getSource();
		m_Controller.showAllSlices("Y", cb.isSelected());
		if (cb.isSelected())
			m_Values = m_Values | 0x80;
		else
			m_Values = m_Values & 0xff7f;
	}
	
	/**
	 * Inverted sense: bit 0x100 is set when nerves are hidden and cleared when shown. Only the
	 * mask changes here; the controller is not called.
	 */
	protected void onShowNerves(ItemEvent e) 
	{
		JCheckBox cb = (JCheckBox)e.getSource();
		if (cb.isSelected())
			m_Values = m_Values & 0xfeff;
		else
			m_Values = m_Values | 0x100;
	}
	
	/**
	 * Like nerves, bit 0x200 means implants are hidden, and only m_Values is updated.
	 */
	protected void onShowImplants(ItemEvent e) 
	{
		JCheckBox cb = (JCheckBox)e.getSource();
		if (cb.isSelected())
			m_Values = m_Values & 0xfdff;
		else
			m_Values = m_Values | 0x200;
	}

	/**
	 * Rotation is passed straight to the controller and has no bit in m_Values.
	 */
	protected void onRotateAroundCross(ItemEvent e) 
	{
		JCheckBox cb = (JCheckBox)e.getSource();
		m_Controller.rotateAroundCross(cb.isSelected());
	}

	/**
	 * The initial bit mask is kept as given and is not pushed into the checkboxes; layout: 0x1
	 * rulers, 0x2 numbers, 0x4/0x8 axial, 0x10/0x20 sagittal, 0x40/0x80 coronal, 0x100 nerves
	 * hidden, 0x200 implants hidden.
	 */
	public UserSettingsDlgTab(Frame frameParent, ActionController controller, 
			int values, String uiKey) {		
		m_Controller = controller;
		m_Values = values;
		m_UIKey = uiKey;
		m_FrameParent = frameParent;
	}
	
	public void setSettingsKey(String val)
    {
        m_UIKey = val;
    }
    
    String  getTabTitle()
    {
    	return m_Title;
    }

	public void setTabTitle(String str)
	{
		m_Title = str;
	}
    
    public JPanel getPanel()
    {
        return m_TabPanel;
    }
    
    public String getKey() {
    	return m_UIKey;
    }
    
    public int getValues() {
    	return m_Values;
    }
    
    /**
     * Pinning preferred, minimum and maximum to the same 400x200 size stops layout managers from
     * stretching or shrinking the panel.
     */
    protected void setSliceEditorDimensions(JPanel p)
	{
		Dimension d = new Dimension(400, 200);
		p.setPreferredSize(d);
		p.setMinimumSize(d);
		p.setMaximumSize(d);
	}
	
    protected void setPanelDimensions(JPanel p, int w, int h)
	{
		Dimension d = new Dimension(w,h);
		p.setPreferredSize(d);
		p.setMinimumSize(d);
		p.setMaximumSize(d);
	}
	
    /**
     * Receives grid choices and reports them to the controller under the module key given at
     * construction.
     */
    protected class GridSizeReceiver implements IGridSizeReceiver
	{
		String m_ModuleKey = "";
		
    	public GridSizeReceiver(String moduleKey) { 
    		m_ModuleKey = moduleKey;
    	}
    	
		@Override
		public void setGridSize(int x, int y, boolean store) {
			// fx and fy  is the coordinate of grid that need to be focus
			if (x > 0) // cancelled when x <= 0
			{
				// Focus is the row-major index of a middle cell. For odd y the middle row is y/2;
				// for even y the upper of the two middle rows, y/2-1. Column is x/2, the
				// right-hand middle column when x is even.
				int fx = 0, fy = 0;
				if (y%2 == 0) {
					fy = (int)(1.0*y/2.0) - 1;					
				} else {
					fy = (int)(1.0*y/2.0);					
				}
				fx = (int)(1.0*x/2.0);
				
				// Example x=3, y=4: fy=1, fx=1, focus=1*3+1=4, and the controller gets 12 cells
				// and 4 rows. With y=0 and x>0, fy is -1, so focus becomes fx-x, a negative index.
				int focus = fy*x + fx;
				// The store argument is not forwarded; false is always passed.
				m_Controller.gridSizeChanged(x*y, y, focus, false, m_ModuleKey);
				System.out.println("Grid size " + x + " " + y
						+ " fx " + fx + " fy " + fy + " focus " + focus
						+ " ModuleKey: " + m_ModuleKey);
			} else {
				System.out.println("Cancelled");
			}
		}

		/**
		 * Does nothing; the tab has no glass panel to show or hide.
		 */
		@Override
		public void setGlassPanelVisible(boolean visible) {		
		}
	}
}
