package belsatec.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** A panel with a title line over a grid bag panel that holds the content. */
public class TitledGridBagPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/** Text colours of the labels on these panels. */
	public static final Color TITLEDPANEL_LABEL_COLOR = new Color(0x757575);
	public static final Color TITLEDPANEL_LABEL_COLOR_GRAY = new Color(0x9E9E9E);
	public static final Color TITLEDPANEL_LABEL_COLOR_WHITE = Color.WHITE;

	private final JLabel m_TitleLabel;
	private final JPanel m_SelectionPanel = new JPanel(new GridBagLayout());

	public TitledGridBagPanel(Dimension size, String title, Icon icon) {
		this(size, title, icon, 4);
	}

	/** A size fixes the panel's size; titleGap is the space between the title and the content. */
	public TitledGridBagPanel(Dimension size, String title, Icon icon, int titleGap) {
		super(new BorderLayout());
		m_TitleLabel = new JLabel(title, icon, JLabel.LEFT);
		m_TitleLabel.setForeground(TITLEDPANEL_LABEL_COLOR);
		m_TitleLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, titleGap, 0));
		m_SelectionPanel.setOpaque(false);
		add(m_TitleLabel, BorderLayout.NORTH);
		add(m_SelectionPanel, BorderLayout.CENTER);
		if (size != null) {
			setMinimumSize(size);
			setPreferredSize(size);
			setMaximumSize(size);
		}
	}

	/** The panel to put the content in. */
	public JPanel getSelectionPanelGridbag() {
		return m_SelectionPanel;
	}

	public void setTitleText(String title) {
		m_TitleLabel.setText(title);
	}

	public void setTitleColor(Color color) {
		m_TitleLabel.setForeground(color);
	}

	public void setTopicFont(Font font) {
		m_TitleLabel.setFont(font);
	}
}
