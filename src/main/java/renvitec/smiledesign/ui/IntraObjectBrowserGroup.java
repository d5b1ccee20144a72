/*
 * Shows one browser entry for the intraoral image: a header with delete and eye buttons and, under
 * it, a transparency slider. updateContent rebuilds the element map on every call. It hides the
 * panels when the UI, its shell or the shell's intraoral image is absent; otherwise it reads the
 * image's current transparency and adds the slider. Delete, eye and slider events are passed to
 * SmileDesignUI, and a delete is followed by a refresh.
 */
package renvitec.smiledesign.ui;

import java.awt.Color;
import java.awt.Frame;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;

import renvitec.smiledesign.Shell;
import renvitec.smiledesign.SmileDesignUI;
import renvitec.ui.ObjectSelectionElement;
import renvitec.ui.ObjectSelectionGroup;

import romexis_laf.LAFConstants;

/**
 * Object browser for IO-images
 */
public class IntraObjectBrowserGroup extends ObjectSelectionGroup
{
    // @formatter:off
        private Integer m_CurrentId = null;
        /**
         * Three fixed decimals, so 1.5 formats as "1.500".
         */
        private DecimalFormat m_TreeDigitFormat        = new DecimalFormat( "0.000" ); //$NON-NLS-1$
        private Frame m_Parent;
        
        /**
         * Null when the Frame constructor is used, which sends updateContent down the hidden
         * branch and makes the delete and eye handlers return early.
         */
        SmileDesignUI m_UI;
        /**
         * Returned by getColumnBackgroudColor; m_HeaderColor is returned by
         * getHeaderBackgroudColor.
         */
        Color m_Color   = LAFConstants.GREY1;
        Color m_HeaderColor = LAFConstants.GREY0;
        
    // @formatter:on

    public IntraObjectBrowserGroup(Frame parent, int maxWidth)
    {
        super(parent, maxWidth, LAFConstants.GREY0, false);

        m_Parent = parent;
    }

    /**
     * @param smileDesignUI
     */
    public IntraObjectBrowserGroup(SmileDesignUI smileDesignUI)
    {
        // Parent frame and width both come from the main image frame, with a white background.
        super( smileDesignUI.getMainImageFrame().getMainFrame(), smileDesignUI.getMainImageFrame().getToolsHolderPanelWidth(), Color.WHITE, false);
        m_Parent                    = smileDesignUI.getMainImageFrame().getMainFrame();
        m_UI = smileDesignUI;

        setId( "IntraObjectBrowserGroup" ); //$NON-NLS-1$
    }

    @Override
    protected void createToolPanels()
    {
        System.out.println( "AnnotationObjectBrowserGroup::createToolPanels()" );

        // The header element has delete and eye buttons but no color button or checkbox, and a
        // delete is not confirmed first.
        m_ToolElement = new ObjectSelectionElement( this, m_MaxWidth, false );

        m_ToolElement.showDeleteButton( true );
        m_ToolElement.showEyeButton( true );
        m_ToolElement.showColorButton( false );
        m_ToolElement.showCheckBox( false );
        m_ToolElement.setHeaderGradient(false);
        m_ToolElement.createToolPanel( "IO Image" ); //$NON-NLS-1$
        m_ToolElement.setAskDeleteConfirmation( false );

        m_ToolPanel.add( m_ToolElement.getBasePanel() );

        m_BasePanel.add( m_ToolPanel );

        m_BasePanel.setOpaque( false );

        // Fills the slider entry as soon as the header exists.
        updateContent();
    }

    @Override
    public Color getColumnBackgroudColor()
    {
        return m_Color;
    }

    @Override
    public Color getHeaderBackgroudColor()
    {
        return m_HeaderColor;
    }

    public void updateContent()
    {
        // A new empty map on each call drops the previous slider element, so repeated refreshes
        // never stack duplicates.
        m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();

        boolean showIncluded = false;
        String groupKey      = "default"; //$NON-NLS-1$

        // No intraoral image: hide the panels
        if ( m_UI == null || m_UI.getShell()==null ||  m_UI.getShell().getIntraImage()==null)
        {
        	if ( m_ToolPanel != null )
            {
            m_ToolPanel.setVisible( false );
            }
            if ( m_BasePanel != null )
            {
            m_BasePanel.setVisible( false );
            m_BasePanel.revalidate();
            m_BasePanel.repaint();
            }
            // Even on the hidden path the now-empty map is applied, so a slider shown earlier is
            // cleared.
            updateElements( showIncluded, false );
            return;
        }
        if ( m_ToolPanel != null )
        {
            m_ToolPanel.setVisible( true );
        }
        if ( m_BasePanel != null )
        {
            m_BasePanel.setVisible( true );
            m_BasePanel.revalidate();
        }
        
        
        ImageIcon sliderIntraIcon =  ResImg.loadIcon("i_slider_superimposed_20.png", false);
        int transparency = 0;
        SmileDesignUI smileUI = m_UI;
        Shell shell= null;
        if (smileUI!=null)
        {
        	shell = smileUI.getShell();
        	if (shell!= null && shell.getIntraImage()!= null)
        	{
        		// The cast expects the shell's intraoral image to be a LayerImage; its
        		// transparency becomes the slider's start value.
        		LayerImage image = (LayerImage)shell.getIntraImage();
        		transparency = image.getTransparency();
        	}
        }
        ObjectSelectionElement se = new ObjectSelectionElement( this, m_MaxWidth, false );
        se.setPadding(16, 5, 16, 5);
        // Slider id 0 runs from 0 to 100 and starts at the image's transparency, so a transparency
        // of 40 puts the knob at 40.
        se.createImageSliderElementPanel(0, sliderIntraIcon, 0, 100, transparency, 3,  ResImg.L_INTRAORAL_TRANSPARENCY, "ResImg.L_INTRAORAL_TRANSPARENCY" ,null,1.0);
        addElement( groupKey, se );
        se.setSelected( true );	

        updateElements( showIncluded, false );
    }

    /**
     * Empty hook; elementSelected calls it after logging.
     */
    protected void updateSelectState()
    {
    }

    // -- Interface ObjectSelectionGroup

    @Override
    public void elementSelected( int elementId, int clickCount )
    {
        System.out.println( "elementSelected() " + "elementId: " + elementId ); //$NON-NLS-1$ //$NON-NLS-2$

        updateSelectState();
    }

    @Override
    public void deleteSelected()
    {
        if (m_UI == null || m_UI.getShell()==null)
        	return;
        
        // Afterwards updateContent re-reads the shell and hides the panels if it no longer holds
        // an intraoral image.
        m_UI.deleteIntraImage();

        updateContent();
    }

    @Override
    public void deleteElement( int elementId, int elementType )
    {
        System.out.println( "deleteElement : " + elementId + " type:" + elementType ); //$NON-NLS-1$ //$NON-NLS-2$
        if (m_UI == null || m_UI.getShell()==null)
        	return;
        
        // The id and type are ignored because this group has only the one image entry.
        m_UI.deleteIntraImage();
        updateContent();
    }

    @Override
    public void elementColorChanged( int elementId, Color newColor, int objectType )
    {
        System.out.println( "elementColorChanged : " + elementId + " type:" + objectType ); //$NON-NLS-1$ //$NON-NLS-2$
    }

    
    @Override
    public void eyeSelected( boolean selected )
    {
        System.out.println( "IntraObjectBrowser::eyeSelected" ); //$NON-NLS-1$
        if (m_UI == null || m_UI.getShell()==null)
        	return;
	    // The eye state is passed on as 1 when shown and 0 when hidden.
	    m_UI.onShowIntraOral( selected? 1:0);
    }

    @Override
    public void colorOfSelectedChanged( Color newColor )
    {
        System.out.println( "colorOfSelectedChanged" ); //$NON-NLS-1$
    }

    @Override
    public void onElementProperties( int elementId, int type )
    {
        System.out.println( "onElementProperties : " + elementId + " type:" + type ); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public void onUpButton( int elementId )
    {
        System.out.println( "onUpButton : " + elementId ); //$NON-NLS-1$
    }

    @Override
    public void onDownButton( int elementId )
    {
        System.out.println( "onDownButton : " + elementId ); //$NON-NLS-1$
    }

    @Override
    public void toolDoubleClicked()
    {
        super.toolDoubleClicked();

        System.out.println( "toolDoubleClicked" ); //$NON-NLS-1$
    }
    
    
    JPanel m_ObjectBrowserPanel=null;
    JPanel m_ObjectBrowserLabelPanel=null;

    public void createObjectBrowserGroup()
    {
      JPanel basePanel =  getBasePanel();
      // The panel ends up opaque, since the later setOpaque(true) overrides the earlier false, and
      // it has a red 2-pixel border.
      m_ObjectBrowserPanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
      m_ObjectBrowserPanel.add(basePanel);
      m_ObjectBrowserPanel.setOpaque( false );
      m_ObjectBrowserPanel.setAlignmentX( 0.5f );
      m_ObjectBrowserPanel.setOpaque( true );
      m_ObjectBrowserPanel.setBorder( BorderFactory.createLineBorder(Color.RED, 2) );

      updateContent();
      
    }

    @Override
    public void sliderValueChanged(int id, int val)
    {
		// The slider id is ignored; each value, from 0 to 100, goes straight to the UI's intraoral
		// transparency.
		m_UI.setTransparencyIntraSliderValue(val);
    }
    
    
    
	@Override
	public int getSelectedElementCount()
	{
		// Fixed at 1 whatever the state, matching the single entry.
		return 1;
	}

    @Override
    public Frame getDialogOwner()
    {
        // Dialogs are owned by the main image frame's dialog parent when it exists; otherwise the
        // base class picks the owner.
        if ( m_UI != null && m_UI.getMainImageFrame()!=null )
        {
        	return m_UI.getMainImageFrame().getDialogParent();
        }       
        return super.getDialogOwner();
    }

   public void setEyeButtonSelected(boolean on)
   {
       // m_ToolElement is only set in createToolPanels, so this must not be called before that.
       m_ToolElement.setEyeSelected(on);
   }

}
