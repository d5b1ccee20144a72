/*
 * Swing admin panel that edits two certificate lists held through a remote base proxy: truststore
 * certificates imported from X.509 files, and keystore entries (a private key plus certificate
 * chain under an alias) imported from JKS or PKCS#12 files. Edits stay in two list models and two
 * pending-delete lists until onSave inserts new items (ID zero or less) and sends the deletes,
 * while onRestore reloads both lists from the proxy and drops pending deletes. Showing the panel
 * schedules onRestore, and hiding it while dirty offers to save. A dirty flag, combined with the
 * superclass one, tracks unsaved edits and is cleared by save, restore and the hide prompt.
 */
package renvitec.admin;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.rmi.RemoteException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import belsatec.res.AdmText;
import belsatec.res.ResBase;
import belsatec.uikit.CredentialsPanel;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.CertificateTools;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.CCertificate;
import ralradex.types.CKeyStoreEntry;
import ralradex.types.RomexisKeyStoreException;
import ralradex.typesg.Certificate;

@SuppressWarnings("serial")
public class SecuritySettingsPanel extends RxPanel {

	Frame m_Owner;
	IBaseProxy m_BaseProxy;
	/**
	 * Sections stacked vertically and made the same size by LayoutTools; it holds the certificate
	 * panel only.
	 */
	JComponent[] m_Panels;
	
	JList<String> m_TruststoreCertificates;
	JList<String> m_KeystoreCertificates;
	/**
	 * Database IDs of truststore certificates that were already saved (ID above zero) and then
	 * removed from the list; sent in one deleteCertificates call on save, and cleared after that
	 * call returns or on restore.
	 */
	LinkedList<Integer> m_DeletedCertificates;
	private final KeyStoreCertificateModel m_keystoreCertificateModel = new KeyStoreCertificateModel();
	/**
	 * Saved keystore entries removed from the list, waiting for deleteKeyStoreEntry on save;
	 * isAliasUnique also reads them, so their aliases stay reserved until then.
	 */
	private final List<CKeyStoreEntry> m_deletedKeyStoreEntries = new ArrayList<>();
	
	/**
	 * Set by the add and remove actions; isDirty reads it together with the superclass flag.
	 */
	private boolean m_isDirty;
	/**
	 * Static, so the folder last used in either file chooser is shared by every instance of this
	 * panel and becomes the start folder of the next chooser.
	 */
	private static File m_initialFolder = null;
	
	/**
	 * The superclass lays children out along the Y axis; init builds all components here, so the
	 * GUI exists before the panel can first be shown.
	 */
	public SecuritySettingsPanel(Frame owner,IBaseProxy baseProxy) {
		super(BoxLayout.Y_AXIS,null);
		m_Owner = owner;
		m_BaseProxy = baseProxy;
		m_DeletedCertificates = new LinkedList<Integer>();
		init(owner,baseProxy);
	}
	
	private void init(Frame owner,IBaseProxy baseProxy) {

		m_Owner = owner;
		m_BaseProxy = baseProxy;
		m_DeletedCertificates = new LinkedList<Integer>();
		createGUI();
	}
	
	/**
	 * Showing reloads both lists through onRestore, deferred with invokeLater so it runs after the
	 * current event completes. Hiding with unsaved edits clears the dirty flag before asking; Yes
	 * saves the edits, while No leaves them only in the models until the next show reloads them
	 * from the proxy.
	 */
	@Override
	public void setVisible(boolean aFlag) {
		
		if (aFlag) {
			Runnable lthread = new Runnable() {
				@Override
				public void run() {
					onRestore();
				}
			};
			SwingUtilities.invokeLater(lthread);
			
		} else if (isDirty()) {
			setClean();
			int ret = JOptionPane.showConfirmDialog(this, AdmText.Q_SAVE_SETTINGS,
					AdmText.L_SSP_SECURITY_SETTINGS, JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE);
			if (ret == JOptionPane.YES_OPTION) {
				onSave();
			}
		}
		super.setVisible(aFlag);
	}
	
	/**
	 * Adds each section, equalises their size, then appends the glue and button row, so the row
	 * ends up below every section.
	 */
	private void createGUI() {
		
		m_Panels = new JComponent[] {
				createCertificatePanel()
		};
		
		for (JComponent p : m_Panels) {
			add(p);
		}
		
		LayoutTools.makeSameSize(m_Panels, (short) 1); 
		
		addButtonPanel();
		
		setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
	}
	
	private void addButtonPanel() {
		
		// Button panel
		AbstractAction action = new AbstractAction(RxText.L_SAVE) {
			private static final long serialVersionUID = 1L;
			@Override
			public void actionPerformed(ActionEvent e) {
				onSave();
			}
		};
		JButton buttonSave = new JButton(action);
		
		action = new AbstractAction(RxText.L_RESTORE) {
			private static final long serialVersionUID = 1L;
			@Override
			public void actionPerformed(ActionEvent e) {
				onRestore();
			}		
		};
		JButton buttonRestore = new JButton(action);

		JButton[] buttons = {buttonSave,buttonRestore};
		JPanel panel = PanelFactory.createButtonPanel(buttons);
		panel.setBorder(BorderFactory.createEmptyBorder(0,0,8,0));
		// Vertical glue takes up spare height, which keeps the Save and Restore row at the bottom
		// edge of the panel.
		add(Box.createVerticalGlue());
		add(panel);
	}
	
	/**
	 * Builds the truststore list over a CertificateModel and the keystore list over the shared
	 * m_keystoreCertificateModel, each in a 500 by 150 scroll pane followed by its Add and Remove
	 * row. Both lists allow single selection only, which the Remove actions rely on by reading one
	 * selected index.
	 */
	private JPanel createCertificatePanel() {

		JPanel certificatePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		
		m_TruststoreCertificates = new JList<String>(new CertificateModel());
		
		JScrollPane truststorePanel = new JScrollPane();
		truststorePanel.getViewport().add(m_TruststoreCertificates);
		truststorePanel.setAlignmentY(JScrollPane.TOP_ALIGNMENT);
		truststorePanel.setAlignmentX(JScrollPane.LEFT_ALIGNMENT);
		m_TruststoreCertificates.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		LayoutTools.setComponentSize(truststorePanel, 500, 150);
		truststorePanel.setBorder(BorderFactory.createTitledBorder(AdmText.L_SSP_TRUSTSTORE_CERTIFICATES));
		truststorePanel.setToolTipText(AdmText.L_SSP_TRUSTSTORE_CERTIFICATES_INFO);
		
		certificatePanel.add(PanelFactory.createSeparatorY());
		certificatePanel.add(truststorePanel);

		JButton[] tsButtons = {
				new JButton(onTruststoreCertificateAdd()),
				new JButton(onTruststoreCertificateRemove())};
		JPanel truststoreEditPanel = PanelFactory.createButtonPanel(tsButtons, false);
		certificatePanel.add(truststoreEditPanel);

		m_KeystoreCertificates = new JList<String>(m_keystoreCertificateModel);
		m_KeystoreCertificates.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseClicked(MouseEvent e) {
				// Double-click opens the alias dialog for the entry under the pointer;
				// locationToIndex gives -1 on an empty list, which getKeyStoreEntryAt turns into
				// null. The boolean result is not needed here because an accepted alias is written
				// straight into the entry.
				if (e.getClickCount() == 2) {
					int index = m_KeystoreCertificates.locationToIndex(e.getPoint());
					CKeyStoreEntry entryToEdit = m_keystoreCertificateModel.getKeyStoreEntryAt(index);
					if (entryToEdit != null) {
						askForAlias(entryToEdit);
					}
				}
			}
		});

		JScrollPane keystorePanel = new JScrollPane();
		keystorePanel.getViewport().add(m_KeystoreCertificates);
		keystorePanel.setAlignmentY(JScrollPane.TOP_ALIGNMENT);
		keystorePanel.setAlignmentX(JScrollPane.LEFT_ALIGNMENT);
		m_KeystoreCertificates.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		LayoutTools.setComponentSize(keystorePanel, 500, 150);
		keystorePanel.setBorder(BorderFactory.createTitledBorder(AdmText.L_SSP_KEYSTORE_CERTIFICATES));
		keystorePanel.setToolTipText(AdmText.L_SSP_KEYSTORE_CERTIFICATES_INFO);

		certificatePanel.add(PanelFactory.createSeparatorY());
		certificatePanel.add(keystorePanel);
		
		JButton[] ksButtons = {
				new JButton(onKeystoreCertificateAdd()),
				new JButton(onKeystoreCertificateRemove())};
		JPanel keystoreEditPanel = PanelFactory.createButtonPanel(ksButtons, false);
		certificatePanel.add(keystoreEditPanel);
		
		certificatePanel.setBorder(BorderFactory.createTitledBorder(AdmText.L_SSP_CERTIFICATES));
		
		return certificatePanel;
	}
	
	private Action onKeystoreCertificateRemove() {
		AbstractAction action = new AbstractAction(RxText.L_REMOVE) {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// With no selection the index is -1, getKeyStoreEntryAt returns null, and the
				// action does nothing.
				int index = m_KeystoreCertificates.getSelectedIndex();
				CKeyStoreEntry keystoreEntry = m_keystoreCertificateModel.getKeyStoreEntryAt(index);
				if (keystoreEntry != null) {
					if (!confirmDelete()) {
						return;
					}
					m_keystoreCertificateModel.removeKeyStoreEntry(keystoreEntry);
					// Only saved entries (ID above zero) are queued for deletion and mark the
					// panel dirty; an unsaved entry exists only in the model, so removing it there
					// is enough.
					if (keystoreEntry.getKeystoreEntry().getEntryID() > 0) {
						m_deletedKeyStoreEntries.add(keystoreEntry);
						m_isDirty = true;
					}
				}
			}
		};
		return action;
	}

	/**
	 * Add runs the whole keystore import, including its password and alias dialogs, on the event
	 * thread.
	 */
	private Action onKeystoreCertificateAdd() {
		AbstractAction action = new AbstractAction(RxText.L_ADD) {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				importKeyStoreCertificatesFromFile();
			}
		};
		return action;
	}

	private Action onTruststoreCertificateAdd() {
		AbstractAction action = new AbstractAction(RxText.L_ADD) {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// The dirty flag is set once per certificate read, so a cancelled chooser or only
				// unreadable files leave it unchanged. saveTruststoreCertificates later inserts
				// those whose ID is zero or less.
				LinkedList<Certificate> keystoreCerts = readCertificatesDialog(CCertificate.CERTIFICATE_TYPE_TRUSTSTORE);
				for (Certificate cert : keystoreCerts) {
					m_isDirty = true;
					((CertificateModel)
							m_TruststoreCertificates.getModel()).addCertificate(cert);
				}
			}
		};
		return action;
	}
	
	private Action onTruststoreCertificateRemove() {
		AbstractAction action = new AbstractAction(RxText.L_REMOVE) {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				int index = m_TruststoreCertificates.getSelectedIndex();
				CCertificate cert =  ((CertificateModel)
						m_TruststoreCertificates.getModel()).getCertificateAt(index);
				if (cert != null) {
					if (!confirmDelete()) {
						return;
					}
					((CertificateModel)
							m_TruststoreCertificates.getModel()).removeCertificate(cert);
					// Same rule as the keystore remove: a saved certificate has its ID queued for
					// deleteCertificates, while an unsaved one is only dropped from the model.
					if (cert.getCertificate().getCertificateID() > 0) {
						m_DeletedCertificates.add(cert.getCertificate().getCertificateID());
						m_isDirty = true;
					}
				}
			}
		};
		return action;
	}
	
	/**
	 * Lets the user pick certificate files and parses each as one X.509 certificate converted with
	 * the truststore type. A file that fails to open or parse is logged and skipped, so the result
	 * can be shorter than the selection or empty. A cancelled chooser (null) yields an empty list,
	 * so callers can loop over the result without a null check.
	 */
	private LinkedList<Certificate> readCertificatesDialog(int certificateType) {
		
		File[] files = UITools.openFileChooser(m_Owner, null, m_initialFolder,
				AdmText.L_SSP_SELECT_CERTIFICATES_TO_IMPORT, 
				null, true, true, false, false, true);
		
		if (files == null) {
			return new LinkedList<Certificate>();
		}
		
		setInitialFolder(files);
		
		LinkedList<Certificate> keystoreCerts = new LinkedList<Certificate>();
		for (File file : files) {
			try {
				// Read X509Certificate
	            CertificateFactory ceFactory = CertificateFactory.getInstance("X.509");
				X509Certificate certificate;
	            // try-with-resources closes the stream even when generateCertificate throws.
	            try (FileInputStream fio = new FileInputStream(file)) {
					certificate = (X509Certificate)ceFactory.generateCertificate(fio);
				}
				
				keystoreCerts.add(CertificateTools.toRxCertificate(
						certificate,
						CCertificate.CERTIFICATE_TYPE_TRUSTSTORE));
			} catch (CertificateException | IOException e) {
				RxLogWriter.writeLogMsg("Failed to read certificate.", e);
			}
		}
		
		return keystoreCerts;
	}

	/**
	 * Remembers the parent folder of the first chosen file; a null or empty array leaves the
	 * previous folder in place.
	 */
	private void setInitialFolder(File[] files) {
		if (files != null && files.length > 0) {
			m_initialFolder = files[0].getParentFile();
		}
	}

	/**
	 * Imports one keystore file: loads it, turns each alias that has both a certificate chain and
	 * a private key into a CKeyStoreEntry, then asks for an alias per entry before adding it to
	 * the model. Every error dialog returns before the model is touched, so a file adds nothing
	 * until the alias step, where each entry can still be cancelled on its own.
	 */
	private void importKeyStoreCertificatesFromFile() {
		
		RxFileFilter filter = new RxFileFilter(new String[]{"jks", "p12"});
		
		File[] files = UITools.openFileChooser(m_Owner, filter, m_initialFolder, 
				AdmText.L_SSP_SELECT_CERTIFICATES_TO_IMPORT, null, false, true, false, false, false);
		
		// Only the first selected file is imported.
		if (files == null || files.length == 0) {
			return;
		}
		setInitialFolder(files);

		File file = files[0];
		KeyStore keyStore = null;
		
		try {
			// The type comes from the extension alone: "jks" in any letter case selects JKS, and
			// every other extension, such as p12, selects PKCS#12.
			if (FileTools.getExtension(file).toLowerCase().equals("jks")) {
				keyStore = KeyStore.getInstance("jks");
			} else {
				keyStore = KeyStore.getInstance("pkcs12");
			}
		} catch (KeyStoreException e) {
			RxLogWriter.writeLogMsg("Failed instantiating KeyStore");
			JOptionPane.showMessageDialog(m_Owner, ResBase.MSG_KEYSTORE_ERROR,
					RxText.E_ERROR, JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Password tried first; the same array is replaced by the user's entry whenever the load
		// reports an unrecoverable key.
		char[] password = "changeit".toCharArray();
		FileInputStream is = null;
		
		try {
			
			boolean keyStoreLoaded = false;
			// Each pass opens a fresh stream, because a failed load has already read from the
			// previous one. Example: the first load throws an IOException caused by
			// UnrecoverableKeyException, askForPassword returns the typed characters, the old
			// stream is closed, and the second pass loads with them; a null password ends the
			// import.
			while (!keyStoreLoaded) {
				try {
					is = new FileInputStream(file);
				} catch (FileNotFoundException e1) {
					JOptionPane.showMessageDialog(m_Owner, ResBase.MSG_FILE_NOT_FOUND,
							ResBase.ERR_FAILED_TO_READ_FILE, JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				try {
					keyStore.load(is, password);
					keyStoreLoaded = true;
				} catch (NoSuchAlgorithmException | CertificateException e) {
					RxLogWriter.writeLogMsg("Loading KeyStore failed",e);
					JOptionPane.showMessageDialog(m_Owner, ResBase.MSG_KEYSTORE_ERROR,
							RxText.E_ERROR, JOptionPane.ERROR_MESSAGE);
					return;
				} catch (IOException e) {
					if (e.getCause() instanceof UnrecoverableKeyException) {
						password = askForPassword();
						if (password == null) {
							return;
						}
						try {
							is.close();
						} catch (IOException e1) {
							// Ignore exception
							RxLogWriter.writeLogMsg("readKeyStoreFromFile: Error closing FileInputStream");
						}
					} else {
						RxLogWriter.writeLogMsg("Loading KeyStore failed",e);
						JOptionPane.showMessageDialog(m_Owner, ResBase.MSG_KEYSTORE_ERROR,
								RxText.E_ERROR, JOptionPane.ERROR_MESSAGE);
						return;
					}
				}
			}
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// Ignore exception
					RxLogWriter.writeLogMsg("readKeyStoreFromFile: Error closing FileInputStream");
				}
			}
		}
		
		RxLogWriter.writeLogMsg("readKeyStoreFromFile: KeyStore loaded");
		
		Enumeration<String> aliases = null;
		try {
			aliases = keyStore.aliases();
		} catch (KeyStoreException e) {
			RxLogWriter.writeLogMsg("Failed getting aliases from keystore file");
		}
		// A null enumeration means aliases() threw, so there is nothing to read and the import
		// stops with an error dialog.
		if (aliases == null) {
			JOptionPane.showMessageDialog(m_Owner, ResBase.MSG_KEYSTORE_ERROR,
					RxText.E_ERROR, JOptionPane.ERROR_MESSAGE);
			return;
		}

		
		ArrayList<CKeyStoreEntry> keystoreEntries = new ArrayList<CKeyStoreEntry>();
		while(aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			if (alias == null) {
				continue;
			}
			
			java.security.cert.Certificate[] chain = null;
			try {
				// getCertificateChain yields null for an alias that holds only a trusted
				// certificate; in that case the single certificate under the alias becomes a
				// one-element chain, and if that is missing too the alias is skipped.
				chain = keyStore.getCertificateChain(alias);
			} catch (KeyStoreException e) {
				RxLogWriter.writeLogMsg("Error getting certificate chain for alias: " + alias);
			}
			
			if (chain == null || chain.length == 0) {
				java.security.cert.Certificate cert = null;
				try {
					cert = keyStore.getCertificate(alias);
				} catch (KeyStoreException e) {
					RxLogWriter.writeLogMsg("Error getting certificate for alias: " + alias);
				}
				if (cert == null) {
					chain = null;
				} else {
					chain = new java.security.cert.Certificate[] { cert };
				}
			}
			
			if (chain == null) {
				RxLogWriter.writeLogMsg("No certificates found for alias: " + alias);
				continue;
			}
			
			// Prints the size of the chain and each member's subject name to standard output;
			// members that are not X.509 print through toString.
			System.out.println("Following " + chain.length + " certificate(s) found for alias: " + alias);
			for (java.security.cert.Certificate cert : chain) {
				if (cert instanceof X509Certificate) {
					System.out.println(((X509Certificate)cert).getSubjectX500Principal().getName());
				} else {
					System.out.println(cert.toString());
				}
			}
			
			List<Certificate> rxCerts;
			try {
				// A member that is not X.509, or an encoding error in any chain, stops the whole
				// import with an error dialog rather than skipping this alias.
				rxCerts = toRxKeyStoreCertificates(Arrays.asList(chain));
			} catch (CertificateEncodingException | IllegalArgumentException e) {
				RxLogWriter.writeLogMsg("Error reading certificate data",e);
				JOptionPane.showMessageDialog(m_Owner, ResBase.MSG_CERTIFICATE_ERROR,
						RxText.E_ERROR, JOptionPane.ERROR_MESSAGE);
				return;
			}				
			
			// Read private key
			PrivateKey key = null;
			try {
				// The key is read with the password that opened the file, so a key protected by a
				// different password fails here and its alias is only logged and skipped.
				key = (PrivateKey) keyStore.getKey(alias, password);
			} catch (UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException e) {
				RxLogWriter.writeLogMsg("Failed getting Key for alias " + alias);
				// Ignore certificates without keys
				continue;
			}
			// Aliases without a key, such as certificate-only ones, are skipped, so only
			// key-and-chain pairs become entries.
			if(key == null){
				RxLogWriter.writeLogMsg("KeyStore does not contain private key for alias '" + alias + "'");
				continue;
			}
			
			RxLogWriter.writeLogMsg("Private key extracted for alias '" + alias 
					+ "' key algorithm: " +key.getAlgorithm());
			
			CKeyStoreEntry cKeyStoreEntry = new CKeyStoreEntry();
			// A NullPointerException from setPrivateKey skips the alias quietly, while an
			// unsupported key (IllegalArgumentException) stops the import with an error dialog.
			try {
				cKeyStoreEntry.setPrivateKey(key);
			} catch (NullPointerException e) {
				continue;
			} catch (IllegalArgumentException e) {
				RxLogWriter.writeLogMsg("Private key not supported: ",e);
				JOptionPane.showMessageDialog(m_Owner, ResBase.MSG_PRIVATE_KEY_ERROR,
						RxText.E_ERROR, JOptionPane.ERROR_MESSAGE);
				return;
			}
			cKeyStoreEntry.setAlias(alias);
			cKeyStoreEntry.setCertificates(rxCerts);
			keystoreEntries.add(cKeyStoreEntry);
		}

		// Reached when every alias was skipped, for example in a file that holds only trusted
		// certificates.
		if (keystoreEntries.isEmpty()) {
			RxLogWriter.writeLogMsg("Reading key store failed or key store is empty");
			JOptionPane.showMessageDialog(m_Owner, ResBase.MSG_KEYSTORE_ERROR,
					RxText.E_ERROR, JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// Each entry gets its own alias dialog, prefilled with its keystore alias; cancelled
		// entries are dropped and accepted ones are added and mark the panel dirty. Since
		// isAliasUnique checks the model, an alias accepted for an earlier entry in this loop
		// already blocks the same alias for later ones.
		for (CKeyStoreEntry entry : keystoreEntries) {
			if (askForAlias(entry)) {
				RxLogWriter.writeLogMsg("Alias given for certificate chain: " + entry.getAlias());
				RxLogWriter.writeLogMsg(entry.getCertificateChainName());
				
				m_keystoreCertificateModel.addKeyStoreEntry(entry);
				m_isDirty = true;
			}
		}
	}

	/**
	 * Shows a credentials panel with the user-name field hidden and returns whatever getPassword
	 * gives; the caller treats null as a request to stop the import.
	 */
	private char[] askForPassword() {
		CredentialsPanel cp = new CredentialsPanel();
		cp.setUserNameFieldVisible(false);
		JOptionPane.showConfirmDialog(m_Owner, cp, "KeyStore Password", 
				JOptionPane.OK_CANCEL_OPTION);
		return cp.getPassword();
	}
	
	/**
	 * Shows the entry's chain name read-only above an alias field prefilled with its current
	 * alias. For a saved entry the field is disabled, so OK only re-checks the saved alias: it
	 * returns true unless another entry already uses that alias, ignoring case.
	 */
	private boolean askForAlias(CKeyStoreEntry keystoreEntry) {
		
		JTextArea certLabel = new JTextArea(keystoreEntry.getCertificateChainName());
		certLabel.setAlignmentX(JLabel.LEFT_ALIGNMENT);
		certLabel.setBorder(null);
		certLabel.setEditable(false);
		
		JTextField aliasField = new JTextField();
		aliasField.setText(keystoreEntry.getAlias());

		JPanel aliasPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		aliasPanel.add(new JLabel("Alias"));
		aliasPanel.add(PanelFactory.createFillerX());
		aliasPanel.add(aliasField);
		
		// Disable editing already saved entries
		aliasField.setEnabled(keystoreEntry.getKeystoreEntry().getEntryID() <= 0);

		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.add(certLabel);
		panel.add(aliasPanel);

		// The dialog repeats until cancelled or closed. An empty or duplicate alias shows a message and asks
		// again, so true is returned only with a valid alias set on the entry.
		while(JOptionPane.showConfirmDialog(m_Owner, panel,
				ResBase.L_CERTIFICATE_ALIAS, JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {

			String tmpAlias = aliasField.getText();
			if (tmpAlias == null || tmpAlias.isEmpty()) {
				JOptionPane.showMessageDialog(m_Owner, ResBase.MSG_CERTIFICATE_ALIAS_EMPTY);
				continue;
			}
			if (isAliasUnique(tmpAlias, keystoreEntry)) {
				keystoreEntry.setAlias(tmpAlias);
				return true;
			}
			JOptionPane.showMessageDialog(m_Owner, ResBase.MSG_CERTIFICATE_ALIAS_EXISTS);
		}
		
		return false;
	}
	
	/**
	 * Compares case-insensitively with every alias in the model and in the pending-delete list,
	 * skipping the edited entry by identity so it never clashes with itself. Example: with
	 * "Server" listed, "server" is rejected for a new entry but accepted when re-confirming the
	 * "Server" entry itself. Pending-delete entries count because saveKeyStoreCertificates runs
	 * all inserts before any delete.
	 */
	private boolean isAliasUnique(String text, CKeyStoreEntry entryToEdit) {
		return !Stream.concat(m_keystoreCertificateModel.getKeystoreEntries().stream(),
				m_deletedKeyStoreEntries.stream())
		.filter(c -> c != entryToEdit)
		.anyMatch(c -> c.getAlias().equalsIgnoreCase(text));
	}
	
	/**
	 * The non-short-circuit &= makes the keystore save run even after the truststore save fails.
	 * The panel is marked clean whether or not saving succeeded.
	 */
	private void onSave() {
		boolean succeeded = saveTruststoreCertificates();
		succeeded &= saveKeyStoreCertificates();
		
		if (succeeded) {
			JOptionPane.showMessageDialog(m_Owner, AdmText.L_SETTINGS_SAVED + "\n" +
					AdmText.L_SETTINGS_SAVED_PLEASE_RESTART);
		} else {
			JOptionPane.showMessageDialog(m_Owner, AdmText.MSG_FAILED_SAVING_CERTIFICATES,
					AdmText.L_ERROR, JOptionPane.ERROR_MESSAGE);
		}
		
		setClean();
	}

	/**
	 * Inserts each listed certificate whose ID is zero or less and stores the ID the proxy returns
	 * on it, so a later save does not insert it again; a failed insert is logged and the loop goes
	 * on with the rest. All queued IDs then go in one deleteCertificates call, and the queue is
	 * cleared only when that call returns, so its IDs are sent again on the next save after a
	 * failure.
	 */
	private boolean saveTruststoreCertificates() {
		boolean succeeded = true;
		for (CCertificate cert : ((CertificateModel) 
				m_TruststoreCertificates.getModel()).getCertificates()) {
			try {
				if (cert.getCertificate().getCertificateID() <= 0) {
					int id = m_BaseProxy.insertCertificate(cert);
					cert.getCertificate().setCertificateID(id);
					cert.getCertificate().setClean();
				}
			} catch (Exception e) {
				succeeded = false;
				RxLogWriter.writeLogMsg("Failed to insert or update certificate.", e);
			}
		}


		try {
			int deleted = m_BaseProxy.deleteCertificates(m_DeletedCertificates);
			RxLogWriter.writeLogMsg(
					"Deleted " + deleted + " out of " + m_DeletedCertificates.size() + " certificates.");
			m_DeletedCertificates.clear();
		} catch (Exception e) {
			succeeded = false;
			RxLogWriter.writeLogMsg("Failed to delete deleted certificates.", e);
		}
		
		return succeeded;
	}
	
	private boolean saveKeyStoreCertificates() {
		
		// AtomicBoolean collects failures because the lambdas below cannot assign a local
		// variable.
		AtomicBoolean succeeded = new AtomicBoolean(true);
		
		m_keystoreCertificateModel.getKeystoreEntries().stream()
			.filter(cKeystoreEntry -> cKeystoreEntry.getKeystoreEntry().getEntryID() <= 0)
			.forEach(cKeystoreEntry -> {
				try {
					// Only entries with ID zero or less are inserted; updateContents is applied to
					// the listed object itself, so the model keeps the same reference with the
					// proxy's returned contents.
					CKeyStoreEntry updatedEntry = m_BaseProxy.insertKeystoreEntry(cKeystoreEntry);
					cKeystoreEntry.updateContents(updatedEntry);
				} catch (RemoteException | SQLException | NoSuchAlgorithmException
						| InvalidKeySpecException | RomexisKeyStoreException e) {
					RxLogWriter.writeLogMsg("Failed to insert KeyStore certificate.", e);
					succeeded.set(false);
				}
				
			});
		
		// Each pending deletion is sent in its own call, and a failure does not stop the remaining
		// ones.
		m_deletedKeyStoreEntries.forEach(cKeyStoreEntry -> {
			try {
				m_BaseProxy.deleteKeyStoreEntry(cKeyStoreEntry);
			} catch (RemoteException | SQLException e) {
				RxLogWriter.writeLogMsg("Failed to delete deleted KeyStore certificate.", e);
				succeeded.set(false);
			}
		});
		// The pending list is cleared after the attempts whatever their outcome.
		m_deletedKeyStoreEntries.clear();
		
		return succeeded.get();
	}

	/**
	 * Drops local edits by reloading both lists from the proxy, then clears the dirty flag.
	 */
	private void onRestore() {
		
		restoreTruststoreCertificates();
		restoreKeyStoreCertificates();
		
		setClean();
	}
	
	/**
	 * Queries certificates of the truststore type only. A failed query is logged and leaves
	 * tsCerts null, so the list ends up empty; pending-delete IDs are dropped either way.
	 */
	private void restoreTruststoreCertificates() {
		
		Certificate qcert = new Certificate();
		qcert.setCertificateType(CCertificate.CERTIFICATE_TYPE_TRUSTSTORE);
		
		LinkedList<CCertificate> tsCerts = null;
		try {
			tsCerts = m_BaseProxy.selectCertificate(qcert);
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Failed to load certificates from database.");
		}
		
		m_DeletedCertificates.clear();
		((CertificateModel)m_TruststoreCertificates.getModel()).clearElements();
		if (tsCerts != null) {
			for (CCertificate cert : tsCerts) {
				((CertificateModel)
						m_TruststoreCertificates.getModel()).addCertificate(cert.getCertificate());
			}
		}
	}
	
	/**
	 * Unlike the truststore reload, a failed query returns before anything is cleared, so the
	 * current keystore list and pending deletions stay as they were.
	 */
	private void restoreKeyStoreCertificates() {
		
		List<CKeyStoreEntry> keystoreEntries = null;
		try {
			keystoreEntries = m_BaseProxy.getKeysStoreEntries();
		} catch (RemoteException | SQLException e) {
			RxLogWriter.writeLogMsg("Failed to load keystore certificates from database",e);
			return;
		}
		
		m_deletedKeyStoreEntries.clear();
		m_keystoreCertificateModel.clearElements();
		if (keystoreEntries != null) {
			keystoreEntries.forEach(entry -> {
				m_keystoreCertificateModel.addKeyStoreEntry(entry);
			});
		}
	}
	
	/**
	 * Converts each chain member, in order, into a keystore-type Certificate; a member that is not
	 * X.509 throws IllegalArgumentException, which the importer turns into an error dialog.
	 */
	private List<Certificate> toRxKeyStoreCertificates(List<java.security.cert.Certificate> certs) 
			throws IllegalArgumentException, CertificateEncodingException {
		ArrayList<Certificate> certificates = new ArrayList<Certificate>();
		for (java.security.cert.Certificate certificate : certs) {
			if (!(certificate instanceof X509Certificate)) {
				throw new IllegalArgumentException("Certificate is not intance of X509Certificate");
			}
			certificates.add(CertificateTools.toRxCertificate(
					(X509Certificate)certificate,
					CCertificate.CERTIFICATE_TYPE_KEYSTORE));
		}
		return certificates;
	}

	/**
	 * OK/Cancel confirmation with the error icon; only OK returns true, so closing the dialog
	 * counts as cancel.
	 */
	private boolean confirmDelete() {
		return JOptionPane.showConfirmDialog(m_Owner,
				ResBase.MSG_CONFIRM_CERTIFICATE_DELETE,
				ResBase.L_CONFIRM_CERTIFICATE_DELETE, 
				JOptionPane.OK_CANCEL_OPTION, 
				JOptionPane.ERROR_MESSAGE) == JOptionPane.OK_OPTION;
	}
	
	/**
	 * Unsaved state comes from either the superclass flag or this panel's own m_isDirty.
	 */
	@Override
	public boolean isDirty() {
		if (super.isDirty()) {
			return true;
		}
		return m_isDirty;
	}

	/**
	 * Resets both flags together, so isDirty reports false right afterwards.
	 */
	@Override
	public void setClean() {
		super.setClean();
		m_isDirty = false;
	}

	/**
	 * ListModel for displaying certificates.
	 */
	private class CertificateModel extends AbstractListModel<String> {

	    /**
	     * Holds CCertificate wrappers in display order; the list shows each one through toString.
	     */
	    private List<CCertificate> certificates = new LinkedList<CCertificate>();
	    
	    public CertificateModel() {
			
		}

	    public List<CCertificate> getCertificates() {
	    	return certificates;
	    }
	    
	    /**
	     * Fires a removal over 0..size-1 only when the list had items, since an empty list would
	     * give the interval 0..-1.
	     */
	    public void clearElements() {
	    	int size = certificates.size();
	    	certificates.clear();
	    	if (size > 0) fireIntervalRemoved(this, 0, size - 1);
	    }
	    
	    /**
	     * Wraps the given Certificate in a new CCertificate and appends it; the added event names
	     * the last index.
	     */
	    public void addCertificate(Certificate certificate) {
	    	if (certificates == null) certificates = new LinkedList<CCertificate>();
	    	if (certificate != null) certificates.add(new CCertificate(certificate));  	
	    	fireIntervalAdded(this, certificates.size() - 1, certificates.size() - 1);
	    }
	    
	    public void removeCertificate(CCertificate certificate) {
	    	if (certificates == null) return;
	    	int index = certificates.indexOf(certificate);
	    	if (index < 0) return;
	    	certificates.remove(index);
	    	fireIntervalRemoved(this, index, index);
	    }
	    
	    /**
	     * Returns null for -1 (no selection) and for any index out of range, which the Remove
	     * action treats as nothing selected.
	     */
	    public CCertificate getCertificateAt(int index) {
	    	if (certificates == null) return null;
	    	if (index < 0 || index >= certificates.size()) return null;
	    	return certificates.get(index);
	    }
	    
		@Override
		public int getSize() {
			if (certificates == null) return 0;
			return certificates.size();
		}

		@Override
		public String getElementAt(int index) {
			if (certificates == null) return null;
			return certificates.get(index).toString();
		}
		
	}

	/**
	 * ListModel for displaying keystore certificates
	 */
	private class KeyStoreCertificateModel extends AbstractListModel<String> {
	
		/**
		 * Entries in display order; the list shows each entry's alias.
		 */
		private final List<CKeyStoreEntry> m_keystoreEntries = new ArrayList<>();
		
		@Override
		public int getSize() {
			return m_keystoreEntries.size();
		}
		
		public void clearElements() {
			int size = m_keystoreEntries.size();
			m_keystoreEntries.clear();
			if (size > 0) fireIntervalRemoved(this, 0, size - 1);
		}
		
		@Override
		public String getElementAt(int index) {
			// An index past the end gives null instead of throwing.
			return m_keystoreEntries.size() > index ? m_keystoreEntries.get(index).getAlias() : null;
		}

		public List<CKeyStoreEntry> getKeystoreEntries() {
			return m_keystoreEntries == null ? new ArrayList<CKeyStoreEntry>() : m_keystoreEntries;
		}
		
		public void addKeyStoreEntry(CKeyStoreEntry entry) {
			if (entry != null) {
				m_keystoreEntries.add(entry);
			}
			fireIntervalAdded(this, m_keystoreEntries.size() - 1, m_keystoreEntries.size() - 1);
		}
		
		public void removeKeyStoreEntry(CKeyStoreEntry keystoreEntry) {
			int index = m_keystoreEntries.indexOf(keystoreEntry);
			if (index < 0) {
				return;
			}
			m_keystoreEntries.remove(index);
			fireIntervalRemoved(this, index, index);
		}
		
		/**
		 * A negative index (no selection, or a click on an empty list) and an index past the end
		 * both give null.
		 */
		public CKeyStoreEntry getKeyStoreEntryAt(int index) {
			if (index < 0) {
				return null;
			}
			return m_keystoreEntries.size() > index ? m_keystoreEntries.get(index) : null;
		}
	}
}
