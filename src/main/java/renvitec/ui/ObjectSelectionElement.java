/*
 * Builds one horizontal Swing row of an object browser group and forwards its clicks to that
 * group. A row is set up with the show methods, then built by one of the create methods:
 * createToolPanel makes the header, whose buttons call the group's methods for all or ticked rows;
 * createBasicElementPanel makes one object's row, whose callbacks carry its id;
 * createImageSliderElementPanel makes an icon, a slider and a scaled value. The show flags are
 * kept in fields because layoutRow applies them to the buttons again after rebuilding the row.
 * Rows compare by label text, then by id.
 */
package renvitec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeListener;

import romexis_laf.LAFConstants;

/**
 * A row of an object browser group: a check box, the name, and eye, colour and delete buttons.
 * The tool row (the group's header) acts on all rows; an element row acts on its own object.
 */
public class ObjectSelectionElement implements Comparable<ObjectSelectionElement> {

	/** The colours the colour button offers. */
	private static final Color[] COLORS = { Color.YELLOW, Color.RED, Color.GREEN, Color.BLUE, Color.CYAN, Color.MAGENTA, Color.ORANGE, Color.WHITE };

	private final ObjectSelectionGroup m_Group;
	private final int m_MaxWidth;
	private final boolean m_IsDark;
	private final JPanel m_BasePanel = new JPanel();
	private final JCheckBox m_CheckBox = new JCheckBox();
	private final JLabel m_Label = new JLabel();
	private final JToggleButton m_EyeButton = new JToggleButton("Show", true);
	private final JButton m_ColorButton = new JButton(" ");
	private final JButton m_DeleteButton = new JButton("Delete");
	/**
	 * Stays -1 for the tool row; only the element and slider create methods set it.
	 */
	private int m_Id = -1;
	/**
	 * layoutRow reads these flags to set the buttons' visibility again; the check box has no flag
	 * because layoutRow leaves its visibility as it is.
	 */
	private boolean m_ShowDelete;
	private boolean m_ShowEye;
	private boolean m_ShowColor;
	private boolean m_AskDeleteConfirmation;

	public ObjectSelectionElement(ObjectSelectionGroup group, int maxWidth) {
		this(group, maxWidth, false);
	}

	/**
	 * dark gives white label text here and the dark browser background in setHeaderGradient.
	 */
	public ObjectSelectionElement(ObjectSelectionGroup group, int maxWidth, boolean dark) {
		m_Group = group;
		m_MaxWidth = maxWidth;
		m_IsDark = dark;
		m_BasePanel.setLayout(new BoxLayout(m_BasePanel, BoxLayout.X_AXIS));
		m_BasePanel.setOpaque(false);
		m_BasePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_Label.setForeground(dark ? Color.WHITE : Color.BLACK);
		m_CheckBox.setOpaque(false);
		m_CheckBox.setName("check");
		m_EyeButton.setName("eye");
		m_ColorButton.setName("color");
		m_DeleteButton.setName("delete");
	}

	public void showDeleteButton(boolean show) {
		m_ShowDelete = show;
		m_DeleteButton.setVisible(show);
	}

	public void showEyeButton(boolean show) {
		m_ShowEye = show;
		m_EyeButton.setVisible(show);
	}

	public void showCheckBox(boolean show) {
		m_CheckBox.setVisible(show);
	}

	public void showColorButton(boolean show) {
		m_ShowColor = show;
		m_ColorButton.setVisible(show);
	}

	/** The header of a dark group has the darker object browser background. */
	public void setHeaderGradient(boolean gradient) {
		// Without gradient the background colour is still set but not painted, since the panel is
		// not opaque.
		m_BasePanel.setOpaque(gradient);
		m_BasePanel.setBackground(m_IsDark ? LAFConstants.OBJECT_BROWSER_BACKGROUND_DARK : Color.LIGHT_GRAY);
	}

	/** Makes the tool row of the group, whose buttons act on the checked rows or on all. */
	public void createToolPanel(String title) {
		m_Label.setText(title);
		m_Label.setFont(m_Label.getFont().deriveFont(Font.BOLD));
		// The header's eye calls the one-argument eyeSelected, which by default sets every row's
		// eye to match.
		m_CheckBox.addActionListener(e -> m_Group.allSelected(m_CheckBox.isSelected()));
		m_EyeButton.addActionListener(e -> m_Group.eyeSelected(m_EyeButton.isSelected()));
		m_ColorButton.addActionListener(e -> showColors(c -> m_Group.colorOfSelectedChanged(c)));
		m_DeleteButton.addActionListener(e -> {
			// When confirmation is off no dialog opens; when it is on, only YES deletes, and NO or
			// closing the dialog leaves the rows.
			if (!m_AskDeleteConfirmation || JOptionPane.showConfirmDialog(m_BasePanel, "Delete?", title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
				m_Group.deleteSelected();
		});
		m_Label.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// The header reacts only to double clicks; single clicks are ignored.
				if (e.getClickCount() == 2)
					m_Group.toolDoubleClicked();
			}
		});
		layoutRow();
	}

	/** Makes the row of one object. */
	public void createBasicElementPanel(int id, String name, Color color) {
		m_Id = id;
		m_Label.setText(name);
		m_Label.setName("element:" + id);
		m_ColorButton.setBackground(color);
		m_Label.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Every click is passed on with its count, so the group can tell a single click
				// from a double one.
				m_Group.elementSelected(m_Id, e.getClickCount());
			}
		});
		m_EyeButton.addActionListener(e -> m_Group.eyeSelected(m_Id, m_EyeButton.isSelected()));
		// The row's own button is recoloured before the group is told; the group's default
		// elementColorChanged then recolours every row with the same id.
		m_ColorButton.addActionListener(e -> showColors(c -> {
			setElementColor(c);
			m_Group.elementColorChanged(m_Id, c, 0);
		}));
		// Unlike the tool row, an element's delete never asks for confirmation.
		m_DeleteButton.addActionListener(e -> m_Group.deleteElement(m_Id, 0));
		layoutRow();
	}

	/** The tool row's delete asks first. */
	public void setAskDeleteConfirmation(boolean ask) {
		m_AskDeleteConfirmation = ask;
	}

	/**
	 * Makes a row of a slider: icon, slider and its value (times valueScale, of at most digits
	 * digits); a change goes to the listener, if any, and to the group's sliderValueChanged.
	 */
	public void createImageSliderElementPanel(int id, ImageIcon icon, int min, int max, int value, int digits, String title, String tooltip,
			ChangeListener listener, final double valueScale) {
		m_Id = id;
		// JSlider throws IllegalArgumentException unless min <= value <= max.
		final JSlider slider = new JSlider(min, max, value);
		final JLabel valueLabel = new JLabel();
		slider.setName("slider:" + id);
		slider.setOpaque(false);
		slider.setToolTipText(tooltip);
		valueLabel.setForeground(m_Label.getForeground());
		// Example: value 25 with valueScale 0.1 gives Math.round(2.5) = 3, so the label shows 3.
		valueLabel.setText(String.valueOf(Math.round(value * valueScale)));
		// The label gets 10 pixels per digit: digits 3 gives 30, and digits 0 or below still gives
		// 10.
		valueLabel.setPreferredSize(new Dimension(10 * Math.max(1, digits), valueLabel.getPreferredSize().height));
		if (listener != null)
			slider.addChangeListener(listener);
		slider.addChangeListener(e -> {
			valueLabel.setText(String.valueOf(Math.round(slider.getValue() * valueScale)));
			// The group receives the raw slider value, not the scaled number shown in the label.
			m_Group.sliderValueChanged(m_Id, slider.getValue());
		});
		m_Label.setIcon(icon);
		m_Label.setToolTipText(title);
		// The slider row has no check box or buttons, so setting their visibility has no effect on
		// it.
		m_BasePanel.removeAll();
		m_BasePanel.add(m_Label);
		m_BasePanel.add(slider);
		m_BasePanel.add(valueLabel);
		// The maximum height is capped at the preferred height so the vertical BoxLayout of the
		// group does not stretch the row.
		m_BasePanel.setMaximumSize(new Dimension(m_MaxWidth, m_BasePanel.getPreferredSize().height));
	}

	private void layoutRow() {
		m_BasePanel.removeAll();
		m_BasePanel.add(m_CheckBox);
		m_BasePanel.add(m_Label);
		// The glue pushes the eye, colour and delete buttons to the right edge of the row.
		m_BasePanel.add(Box.createHorizontalGlue());
		// Visibility is set again from the flags each time the row is laid out.
		m_EyeButton.setVisible(m_ShowEye);
		m_ColorButton.setVisible(m_ShowColor);
		m_DeleteButton.setVisible(m_ShowDelete);
		m_BasePanel.add(m_EyeButton);
		m_BasePanel.add(m_ColorButton);
		m_BasePanel.add(m_DeleteButton);
		m_BasePanel.setMaximumSize(new Dimension(m_MaxWidth, m_BasePanel.getPreferredSize().height));
	}

	private interface ColorChoice {
		void picked(Color c);
	}

	/** A strip of colours under the colour button; the one clicked is handed on. */
	private void showColors(ColorChoice choice) {
		JPopupMenu popup = new JPopupMenu();
		popup.setName("colors");
		JPanel strip = new JPanel();
		for (Color c : COLORS) {
			JButton swatch = new JButton(" ");
			// Names each swatch by its ARGB value in hex, for example Color.RED gives
			// "color:ffff0000".
			swatch.setName("color:" + Integer.toHexString(c.getRGB()));
			swatch.setBackground(c);
			swatch.addActionListener(e -> {
				// The popup is hidden before the choice is passed on, so a callback that opens a
				// dialog does not leave the strip open.
				popup.setVisible(false);
				choice.picked(c);
			});
			strip.add(swatch);
		}
		popup.add(strip);
		// The y offset equal to the button's height puts the strip just below the colour button.
		popup.show(m_ColorButton, 0, m_ColorButton.getHeight());
	}

	public JPanel getBasePanel() {
		return m_BasePanel;
	}

	public void setPadding(int top, int left, int bottom, int right) {
		m_BasePanel.setBorder(BorderFactory.createEmptyBorder(top, left, bottom, right));
	}

	public int getId() {
		return m_Id;
	}

	public String getText() {
		return m_Label.getText();
	}

	public void setText(String text) {
		m_Label.setText(text);
	}

	public void setBoldText(boolean bold) {
		m_Label.setFont(m_Label.getFont().deriveFont(bold ? Font.BOLD : Font.PLAIN));
	}

	public boolean isCheckboxSelected() {
		return m_CheckBox.isSelected();
	}

	/** Ticks or clears the check box. */
	public void setSelected(boolean selected) {
		m_CheckBox.setSelected(selected);
	}

	public void setEyeSelected(boolean selected) {
		m_EyeButton.setSelected(selected);
	}

	public void setElementColor(Color color) {
		m_ColorButton.setBackground(color);
	}

	/** Rows are ordered by name, then by ID. */
	@Override
	public int compareTo(ObjectSelectionElement other) {
		// String.compareTo is case-sensitive, so "Z" sorts before "a"; rows with the same name
		// fall back to their ids, and two rows compare equal only when both name and id match.
		int c = getText().compareTo(other.getText());
		return c != 0 ? c : Integer.compare(m_Id, other.m_Id);
	}
}
