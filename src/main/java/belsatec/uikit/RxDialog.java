package belsatec.uikit;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import ralradex.res.RxText;

/**
 * Base of the program's dialogs: OK and Cancel buttons that call onOK and onCancel, and the
 * return value they leave (JOptionPane.OK_OPTION or CANCEL_OPTION).
 */
public class RxDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	protected JButton m_ButtonOK;
	protected JButton m_ButtonCancel;
	protected int m_ReturnValue = JOptionPane.CANCEL_OPTION;
	/** The panel that fills the dialog; subclasses put their content in it. */
	public JPanel m_OutermostPanel = new JPanel(new BorderLayout());

	private boolean m_bFlowLayout = true;
	private JLabel m_HelpText;

	public RxDialog() {
		this(null, "", true);
	}

	public RxDialog(Window owner, String title, boolean modal) {
		super(owner, title, modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		getContentPane().add(m_OutermostPanel, BorderLayout.CENTER);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				onCancel();
			}
		});
	}

	/** bLargeTitle asks for the large title of the program's bigger dialogs. */
	public RxDialog(Window owner, String title, boolean modal, boolean bLargeTitle) {
		this(owner, title, modal);
	}

	/** bFlowLayout lines the OK and Cancel buttons up in a flow; bWithHelpBtn asks for a help button. */
	public RxDialog(Window owner, String title, boolean modal, boolean bFlowLayout, boolean bWithHelpBtn) {
		this(owner, title, modal);
		m_bFlowLayout = bFlowLayout;
	}

	/** Shows the text above the dialog's content. */
	public void setHelpText(String text) {
		if (m_HelpText == null) {
			m_HelpText = new JLabel();
			getContentPane().add(m_HelpText, BorderLayout.NORTH);
		}
		m_HelpText.setText(text);
	}

	/** Creates the OK button, which sets the OK return value, calls onOK and is the default button. */
	protected void createOkButton() {
		m_ButtonOK = new JButton("OK");
		m_ButtonOK.addActionListener(e -> {
			m_ReturnValue = JOptionPane.OK_OPTION;
			onOK();
		});
		getRootPane().setDefaultButton(m_ButtonOK);
	}

	/** Creates the OK and Cancel buttons; the caller lays them out. */
	protected void createOkCancelButtons() {
		createOkButton();
		m_ButtonCancel = new JButton(RxText.L_CANCEL);
		m_ButtonCancel.addActionListener(e -> onCancel());
	}

	/** Creates the OK and Cancel buttons in a panel of their own. */
	protected JPanel createOkCancelPanel() {
		createOkCancelButtons();
		JPanel panel = new JPanel();
		if (m_bFlowLayout) {
			panel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		} else {
			panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		}
		panel.add(m_ButtonOK);
		panel.add(m_ButtonCancel);
		return panel;
	}

	/** Puts the OK and Cancel buttons at the bottom of the dialog. */
	protected void addOkCancelPanel() {
		getContentPane().add(createOkCancelPanel(), BorderLayout.SOUTH);
	}

	protected void onOK() {
		m_ReturnValue = JOptionPane.OK_OPTION;
		setVisible(false);
	}

	protected void onCancel() {
		m_ReturnValue = JOptionPane.CANCEL_OPTION;
		setVisible(false);
	}

	/** The help topic of the dialog. */
	protected int getHelpCode() {
		return 0;
	}

	public int getReturnValue() {
		return m_ReturnValue;
	}
}
