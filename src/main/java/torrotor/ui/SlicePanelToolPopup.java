/*
 * Builds the slice tool popup's Swing controls and keeps the slice thickness and render mode they
 * edit. Thickness can change three ways: by dragging the slider, by turning the mouse wheel over
 * it, or by clicking the value field and pressing Enter. Each path clamps to the range from
 * setPixelSize up to the slider maximum, stores m_Thickness and mirrors the value into the other
 * control. Slider and wheel changes are debounced by a single-shot 500 ms timer before the one
 * registered listener is told THICKNESS_CHANGED, while typed values notify at once; combo
 * selections store the mode in m_ImageOpts and send RENDERMODE_CHANGED.
 */
package torrotor.ui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.res.ResImg3D;

import romexis_laf.LAFConstants;

/************************************************************************/
/*  SlicePanelToolPopup					                                */
/************************************************************************/
public class SlicePanelToolPopup
{
	/**
	 * Command ids of the ActionEvent sent to m_Listener; the listener reads getThickness or
	 * getRenderMode to learn the new value.
	 */
	public static final int THICKNESS_CHANGED  = 1;
	public static final int RENDERMODE_CHANGED = 2;

	/**
	 * Current thickness; it may hold a fraction (for example the pixel-size floor or a typed 7.25)
	 * while the slider only shows its integer part.
	 */
	public double	       m_Thickness = 10.0d;
	public SliceViewOptions   m_ImageOpts;
	/**
	 * Single receiver of change events; addActionListener overwrites it, and updateThickness and
	 * updateRenderMode call it without a null check, so it must be set before any control is used.
	 */
	public ActionListener  m_Listener  = null;

	public SlicePanelToolPopup()
	{
        m_ImageOpts = new SliceViewOptions();
	}

	public double getThickness	()		{ return m_Thickness; }
	public void   setThickness	(double val){ m_Thickness = val; }
	
	public RenderMode 	getRenderMode	()			{ return m_ImageOpts.getRenderMode(); }
	public void   		setRenderMode	(RenderMode val){ m_ImageOpts.setRenderMode(val);}

    /**
     * Returns a two-element list: the title "Slice" followed by a panel with the thickness
     * controls above the render-mode combo. Each call builds new components and, through
     * createSliceThicknessSlider, replaces the shared slider, timer and change-listener fields, so
     * listeners that read those fields act on the most recently built slider.
     */
    public LinkedList<Object> getPopupMenuButtons() {
        LinkedList<Object> list = new LinkedList<Object>();
        final JPanel panel = PanelFactory.createEmptyPanel(1);
        panel.setBackground(LAFConstants.TAB_BLUE);
        panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        panel.add(createSliceThicknessLabel());
        panel.add(PanelFactory.createFillerY());
        panel.add(createSliceRendCombo());
        panel.setOpaque(false);
        list.add("Slice");
        list.add(panel);
        return list;
    }
    /**
     * Same list shape as getPopupMenuButtons, with only the thickness controls and no render-mode
     * combo.
     */
    public LinkedList<Object> getPopupMenuButtonsThicknessOnly() {
        LinkedList<Object> list = new LinkedList<Object>();
        final JPanel panel = PanelFactory.createEmptyPanel(1);
        panel.setBackground(LAFConstants.TAB_BLUE);
        panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        panel.add(createSliceThicknessLabel());
        panel.setOpaque(false);
        list.add("Slice");
        list.add(panel);
        return list;
    }

      
    /**
     * Builds the icon, the read-only value field and the slider, and wires the field so that a
     * click makes it editable and Enter applies the typed value.
     */
    public JComponent createSliceThicknessLabel(){
		ImageIcon thicknessIcon = ResImg3D.loadIcon("i_edit_pan_thickness.png");
		JLabel thickIconlabel = new JLabel(thicknessIcon);

		// Default-locale format, so the separator may be a comma; two integer digits cover the 0
		// to 50 range, e.g. 10 shows as "10.00".
		final NumberFormat format = NumberFormat.getInstance();
		format.setMaximumFractionDigits(2);
		format.setMinimumFractionDigits(2);
		format.setMaximumIntegerDigits(2);
        format.setMinimumIntegerDigits(1);
        final JFormattedTextField thicknessValueLb = new JFormattedTextField(format);
        double thickness = m_Thickness;
        format.format(thickness);
        thicknessValueLb.setText(format.format(thickness));
        thicknessValueLb.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        thicknessValueLb.setEditable(false);
        thicknessValueLb.setMaximumSize(new Dimension(90,thicknessValueLb.getPreferredSize().height));
        thicknessValueLb.setPreferredSize(new Dimension(90,thicknessValueLb.getPreferredSize().height));
        thicknessValueLb.setHorizontalAlignment(SwingConstants.CENTER);

        final JPanel outerwidthPanel = PanelFactory.createEmptyPanel(1);
        outerwidthPanel.setBackground(LAFConstants.TAB_BLUE);
        outerwidthPanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        outerwidthPanel.setOpaque(false);

        final JPanel widthPanel = PanelFactory.createEmptyPanel(0);
        widthPanel.setBackground(LAFConstants.TAB_BLUE);
        widthPanel.setOpaque(false);
        widthPanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        widthPanel.add(thickIconlabel);
        widthPanel.add(PanelFactory.createFillerX(2));

        widthPanel.add(thicknessValueLb);
        widthPanel.add(PanelFactory.createFillerX(2));
        widthPanel.add(Box.createHorizontalGlue());
        widthPanel.setMaximumSize(new Dimension(90, thicknessValueLb.getPreferredSize().height ));
        widthPanel.setPreferredSize(new Dimension(90, thicknessValueLb.getPreferredSize().height ));

        // Also sets m_ThicknessSlider, sliderDelay and m_ThicknessSliderChangeListener, which the
        // Enter handler below uses.
        final JComponent slider = createSliceThicknessSlider(thicknessValueLb);
        slider.setVisible(true);
		slider.setOpaque(false);
		slider.setAlignmentX(widthPanel.getAlignmentX());
        thicknessValueLb.addMouseListener(new MouseListener(){
            @Override
            public void mousePressed(MouseEvent e) {}
            @Override
            public void mouseReleased(MouseEvent e) {}
            @Override
            public void mouseExited(MouseEvent e) {}

            @Override
            public void mouseEntered(MouseEvent e) {
            }
            @Override
            public void mouseClicked(MouseEvent e) {
                final JTextField label = (JTextField)e.getSource();
                label.setEditable(true);
                label.setBorder(BorderFactory.createLineBorder(LAFConstants.TAB_BLUE, 1));
                label.setBackground(LAFConstants.COMPONENT_BACKGROUND);
                label.setSelectionColor(LAFConstants.TAB_BLUE);
                label.requestFocus();
                label.selectAll();
                // Every click re-runs the setup above, so the Enter handler is added only on the
                // first click; otherwise one Enter would notify several times.
                if (label.getActionListeners().length == 0)
                label.addActionListener(new ActionListener(){
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        final JTextField textLabel=(JTextField)e.getSource();
                        // Unparseable, NaN or infinite input leaves val at -1, so the range check
                        // below rejects it.
                        double val = -1;
                        Double valDouble=Double.NaN;
                        String str=textLabel.getText();
                        valDouble = getDoubleValue(str);
                        if(!valDouble.isNaN() && !valDouble.isInfinite()) val =valDouble.doubleValue();
                    	
                    	// Out-of-range input is rejected, not clamped: with the limit of 50,
                    	// typing 60 or abc restores the previous value, e.g. "10.00".
                    	if(val < 0 ||  val > m_MaxThickness)
                    	{	// set parameter that was used before
                    		thicknessValueLb.setText(String.format("%02.02f", m_Thickness));
                    		return;
                    	}
                    	// Values inside the range but below the pixel-size floor are raised to it:
                    	// with setPixelSize(0.3), typing 0.1 gives 0.30.
                    	if(val < m_MinThickness) val = m_MinThickness;
                    	if(val > m_ThicknessSlider.getMaximum()) val = m_ThicknessSlider.getMaximum();
                    	thicknessValueLb.setText(String.format("%02.02f", val));
                        // Only a real change notifies; the pending slider timer is stopped so it
                        // cannot send a second notice.
                        if(m_Thickness != val) {
                            m_Thickness = val;
                            sliderDelay.stop();
                            // The change listener is detached while the slider moves, because it
                            // would otherwise overwrite m_Thickness with the truncated slider
                            // value (7.25 would become 7.0) and restart the timer.
                            m_ThicknessSlider.removeChangeListener(m_ThicknessSliderChangeListener);
                            ((JSlider)slider).setValue((int)m_Thickness);
                            m_ThicknessSlider.addChangeListener(m_ThicknessSliderChangeListener);
                            updateThickness();
                        }
                    }
                });
            }
            
        });
        outerwidthPanel.add(widthPanel);
        outerwidthPanel.add(PanelFactory.createFillerY());
        outerwidthPanel.add(slider);
		return outerwidthPanel;
	}

    /**
     * Parses typed text into a value rounded to two decimals by formatting it with pattern 0.00
     * and reading the result back with Double.valueOf, e.g. "7.5" gives 7.5. Three attempts run in
     * order: plain Double.valueOf, then DecimalFormat parsing with a comma and then with a dot as
     * decimal separator. Any exception moves on to the next attempt; null input, or all attempts
     * failing, returns NaN.
     */
    public static Double getDoubleValue(String str) {
        if (str == null) {
            return Double.NaN;
        }
        boolean isOk = false;
        Double retVal= Double.NaN;
        try {
            DecimalFormat df = new DecimalFormat("0.00");
            // The 0.00 formatting uses the default locale's symbols; where these give a comma,
            // Double.valueOf throws and the later attempts run.
            double dval = Double.valueOf(df.format(Double.valueOf(str)));
            retVal = new Double(dval);
            isOk = true;
        } catch (NumberFormatException ignored) {
        }
        if (!isOk) {
            try {
                DecimalFormat df = new DecimalFormat("0.00");
                DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                symbols.setDecimalSeparator(',');
                symbols.setGroupingSeparator(' ');
                df.setDecimalFormatSymbols(symbols);
                Number number = df.parse(str);
                double dval = Double.valueOf(df.format(number.doubleValue()));
                retVal = new Double(dval);
                isOk = true;
            } catch (Exception ignored) {
            }
        }
        if (!isOk) {
            try {
                DecimalFormat df = new DecimalFormat("0.00");
                DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                symbols.setDecimalSeparator('.');
                symbols.setGroupingSeparator(' ');
                df.setDecimalFormatSymbols(symbols);
                Number number = df.parse(str);
                double dval = Double.valueOf(df.format(number.doubleValue()));
                retVal = new Double(dval);
                isOk = true;
            } catch (Exception ignored) {
            }
        }

        return retVal;
    }

    class SliceRendComboBoxModel extends AbstractListModel<String> implements ComboBoxModel<String> {
    	String[] rendModes = RenderMode.preset_names;
    	String selection = null;

        @Override
		public String getElementAt(int index) {
            return rendModes[index];
        }
        @Override
		public int getSize() {
            return rendModes.length;
        }
        @Override
		public void setSelectedItem(Object anItem) {
            selection = (String)anItem; // to select and register an
                                     // item from the pull-down list
        }
        @Override
		public String getSelectedItem() {
            return selection;
        }
        public RenderMode  getSelectedRenderMode()
        {
        	return RenderMode.fromString(selection);
        }
    }
    /**
     * Builds the render-mode combo preselected from m_ImageOpts; selecting an entry stores the
     * mode and notifies the listener.
     */
    public JPanel createSliceRendCombo()
	{
    	JPanel widthPanel = PanelFactory.createEmptyPanel(0);
        widthPanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		JComboBox<String> rendCombo = new JComboBox<String>(RenderMode.getStrings());
		// Relies on RenderMode.getStrings() listing the modes in ordinal order, so the ordinal
		// indexes the matching entry.
		int index = m_ImageOpts.getRenderMode().ordinal();
		rendCombo.setSelectedItem(rendCombo.getItemAt(index));
		rendCombo.updateUI();
        System.out.println("createRendCombo(): ordinal:"+m_ImageOpts.getRenderMode().ordinal()+" getSelectedIndex():"+rendCombo.getSelectedIndex());
    	// The listener is added after the initial selection, so building the combo sends no
    	// RENDERMODE_CHANGED.
    	rendCombo.addActionListener(new AbstractAction(){
    		@Override
    		public void actionPerformed(ActionEvent e){
    			JComboBox combo = (JComboBox)e.getSource();
                int index = combo.getSelectedIndex();
                String str = (String)combo.getSelectedItem();
                // Ignores events from a hidden combo or with no valid selection (index -1).
                if ( combo.isVisible() && index > -1 && index < combo.getItemCount() ) {
                	updateRenderMode(RenderMode.fromString(str));
                }
            }
    	});
    	rendCombo .setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        rendCombo.setMaximumSize(new Dimension(90,rendCombo.getPreferredSize().height));
        rendCombo.setPreferredSize(new Dimension(90, rendCombo.getPreferredSize().height));
        System.out.println("createRendCombo(): getSelectedIndex():"+rendCombo.getSelectedIndex());
    	widthPanel.add(rendCombo);
		return widthPanel;
	}

	private ChangeListener	m_ThicknessSliderChangeListener;
	private JSlider 		m_ThicknessSlider;
	/**
	 * Lower clamp for all thickness input, set by setPixelSize; it is 0 until then.
	 */
	private double	 		m_MinThickness;
	/**
	 * Upper bound of the slider range and the limit for typed values.
	 */
	private int			 	m_MaxThickness = 50;
    /**
     * Creates the 0 to 50 slider and stores it, its debounce timer and its change listener in
     * fields shared with the value field's Enter handler.
     */
    public JComponent createSliceThicknessSlider(final JTextField thicknessValueLb){
		int val = (int)m_Thickness;
		m_ThicknessSlider = new JSlider(JSlider.HORIZONTAL,0,m_MaxThickness,10);
		Dimension d = new Dimension(90, 20);
		m_ThicknessSlider.setPreferredSize(d);
		m_ThicknessSlider.setMaximumSize(d);
		m_ThicknessSlider.setMinimumSize(d);
		m_ThicknessSlider.setBackground(LAFConstants.TAB_BLUE);
		// Set before the change listener is attached, so creation neither notifies nor rewrites
		// m_Thickness; the constructor's 10 is replaced by the integer part of m_Thickness.
		m_ThicknessSlider.setValue(val);

        // delay
        m_timerListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateThickness();
            }
        };
        // Single-shot 500 ms timer; each restart postpones it, so a drag sends one
        // THICKNESS_CHANGED half a second after the last move.
        sliderDelay = new Timer(500, m_timerListener);
        sliderDelay.setRepeats(false);

        m_ThicknessSliderChangeListener = new ChangeListener() {
            @Override
            public void stateChanged(final ChangeEvent e) {
                // The slider gives whole numbers, but the clamp to m_MinThickness can yield a
                // fraction: slider 0 with pixel size 0.3 stores 0.30.
                double value = m_ThicknessSlider.getValue();
				if ( value < m_MinThickness ) {
					value = m_MinThickness;
				}
                if ( value > m_ThicknessSlider.getMaximum() ) {
                    value = m_ThicknessSlider.getMaximum();
                }
                m_Thickness = value;
                // Width 2 never pads, since two decimals already make at least four characters;
                // the separator follows the default locale.
                String str = String.format("%02.02f", value);
                thicknessValueLb.setText(str);
                sliderDelay.restart();
            }
        };
        m_ThicknessSlider.addChangeListener(m_ThicknessSliderChangeListener);



        // Each wheel notch moves one unit, down for positive rotation and up for negative (10
        // scrolled down becomes 9); the same clamps as for the slider then apply.
        m_ThicknessSlider.addMouseWheelListener(new MouseWheelListener() {
            public void mouseWheelMoved(MouseWheelEvent mwe) {
                double value = m_ThicknessSlider.getValue();
                if (mwe.getWheelRotation() > 0) {
                    value = value - 1;
                } else if (mwe.getWheelRotation() < 0) {
                    value = value + 1;
                }
                if (value < m_MinThickness) {
                    value = m_MinThickness;
                }
                if (value > m_ThicknessSlider.getMaximum()) {
                    value = m_ThicknessSlider.getMaximum();
                }
                m_Thickness = value;
                thicknessValueLb.setText(String.format("%02.02f", value));
                // Detached so the slider's own change listener does not replace a fractional
                // clamped value with its integer or handle the same change a second time.
                m_ThicknessSlider.removeChangeListener(m_ThicknessSliderChangeListener);
                m_ThicknessSlider.setValue((int)value);
                m_ThicknessSlider.addChangeListener(m_ThicknessSliderChangeListener);
               	sliderDelay.restart();
            }
        });
        return m_ThicknessSlider;
	}

	/**
	 * Keeps only the last listener passed; earlier ones are dropped.
	 */
	public void addActionListener(ActionListener listener)
	{
		m_Listener = listener;
	}

	private ActionListener m_timerListener;
    private Timer sliderDelay;
    /**
     * Dereferences m_Listener, so addActionListener must have run before any thickness change
     * reaches here.
     */
    private void updateThickness()
	{
		m_Listener.actionPerformed(new ActionEvent(this,THICKNESS_CHANGED, null));
	}

	/**
	 * The mode is stored before notifying, so the listener sees it through getRenderMode.
	 */
	protected void updateRenderMode(RenderMode val) {
		m_ImageOpts.setRenderMode(val);
		m_Listener.actionPerformed(new ActionEvent(this,RENDERMODE_CHANGED,null));
	}
	/**
	 * The pixel size becomes the minimum thickness in all three input paths; it does not change
	 * the slider's own minimum of 0.
	 */
	public void setPixelSize(double pixelSize) {
		m_MinThickness = pixelSize;
	}
}
