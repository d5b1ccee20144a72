/*
 * Shows a modal confirmation dialog whose OK button is enabled only while the agreement checkbox
 * is ticked. The agreement line is an HTML pane with two links that open in the system browser.
 * Clicking the pane anywhere else toggles the checkbox. A flag set by the hyperlink listener keeps
 * a link click from also toggling it.
 */
package renvitec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import vallanix.res.ResResource;

public class SendToAutoTraceConfirmationDlg extends RxDialog {
    /**
     * Consent checkbox; its state alone drives the OK button through onCheckedChanged.
     */
    protected JCheckBox m_CheckBox;
    /**
     * Set when a link is activated and cleared on the next mouse click on the pane, so that click
     * does not also toggle the checkbox.
     */
    private boolean m_IsLinkClicked = false;

    public SendToAutoTraceConfirmationDlg(Dialog owner) {
        super(owner, ResImg.L_CEPHX_MODULE_LONG, true, true);

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

        JTextArea infoTextLabel = new JTextArea(0, 30);
        infoTextLabel.setLineWrap(true);
        infoTextLabel.setWrapStyleWord(true);
        infoTextLabel.setOpaque(false);
        // A fully transparent background together with setOpaque(false) lets the text area blend
        // into the panel like a label.
        infoTextLabel.setBackground(new Color(0, 0, 0, 0));
        infoTextLabel.setEditable(false);
        infoTextLabel.setText(ResImg.MSG_CEPHX_ORDER_CONFIRMATION_1);
        infoTextLabel.append(System.lineSeparator());
        infoTextLabel.append(System.lineSeparator());
        infoTextLabel.append(ResImg.MSG_CEPHX_ORDER_CONFIRMATION_2);

        // Gives the wrapping text area an initial size taken from its preferred size, based on the
        // 30-column width, before the dialog is packed.
        infoTextLabel.setSize(infoTextLabel.getPreferredSize());
        mainPanel.add(infoTextLabel);
        mainPanel.add(PanelFactory.createSeparatorY());

        JPanel checkBoxPanel = new JPanel();
        checkBoxPanel.setLayout(new BoxLayout(checkBoxPanel, BoxLayout.X_AXIS));

        m_CheckBox = new JCheckBox("", false);
        m_CheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                onCheckedChanged();
            }
        });
        checkBoxPanel.add(m_CheckBox);

        JEditorPane agreementTextPane = new JEditorPane();
        agreementTextPane.setEditable(false);
        // Makes the HTML pane use the component font set next instead of the HTML default, so it
        // matches the info text.
        agreementTextPane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        agreementTextPane.setFont(infoTextLabel.getFont());

        agreementTextPane.setOpaque(false);
        agreementTextPane.setEditorKit(JEditorPane.createEditorKitForContentType("text/html"));

        agreementTextPane.setText(ResResource.L_AGREEMENT_STATEMENT + " "
                + "<a href=\"https://tracing-service.example/terms-of-service/\">" +  ResResource.L_TERMS_OF_USE + "</a>" +  " & "
                + "<a href=\"https://tracing-service.example/privacy-policy/\">" + ResResource.L_PRIVACY_POLICY + "</a>");
        checkBoxPanel.add(agreementTextPane);

        agreementTextPane.addHyperlinkListener(new HyperlinkListener() {
            @Override
            public void hyperlinkUpdate(HyperlinkEvent e) {
                // Only ACTIVATED (a click) counts, so hover events are ignored; a failure to
                // browse, or a URL that cannot become a URI, is only printed.
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    m_IsLinkClicked = true;
                    if (Desktop.isDesktopSupported()) {
                        try {
                            Desktop.getDesktop().browse(e.getURL().toURI());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        });

        agreementTextPane.addMouseListener(new MouseListener() {
            @Override
            public void mouseReleased(MouseEvent e) {
            }
            @Override
            public void mousePressed(MouseEvent e) {
            }
            @Override
            public void mouseExited(MouseEvent e) {
            }
            @Override
            public void mouseEntered(MouseEvent e) {
            }
            @Override
            public void mouseClicked(MouseEvent e) {
                // Clicking the agreement text outside a link toggles the checkbox
                if(!m_IsLinkClicked) {
                    m_CheckBox.setSelected(!m_CheckBox.isSelected());
                }
                // Reset after every click so that only the click which activated a link is
                // skipped.
                m_IsLinkClicked = false;
            }
        });

        // Top alignment in the horizontal box keeps the checkbox beside the first line of a
        // wrapped agreement text.
        m_CheckBox.setAlignmentY(Component.TOP_ALIGNMENT);
        agreementTextPane.setAlignmentY(Component.TOP_ALIGNMENT);

        mainPanel.add(checkBoxPanel);

        getContentPane().add(mainPanel);
        addOkCancelPanel();

        // Runs after the OK/Cancel panel is added, so the OK button starts disabled to match the
        // unticked checkbox.
        onCheckedChanged();
        pack();
        setLocationRelativeTo(getOwner());
    }

    protected void onCheckedChanged() {
        m_ButtonOK.setEnabled(m_CheckBox.isSelected());
    }

    @Override
    protected void onOK() {
        // OK is disabled unless the checkbox is ticked, so closing here follows a given consent.
        dispose();
    }

    @Override
    protected int getHelpCode() {
        return 0;
    }
}
