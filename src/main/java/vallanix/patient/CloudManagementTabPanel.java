/*
 * Builds the full cloud case management tab: a fixed-width column with a "new case" button and the
 * active case list, next to a bordered case view for reading and composing cases. The panel wires
 * a CloudCaseManager, a CloudActiveCaseList and a CloudCaseView together and handles the new-case
 * and reply flows, which check the draft, extra authentication and patient before resetting export
 * data. Case list selections go through addCaseViewThreadToQueue into the inner
 * CaseViewThreadStarter. That class runs case view loads off the event thread one at a time and
 * keeps only the newest pending request.
 */
package vallanix.patient;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import belsatec.cloud.CloudActiveCaseList;
import belsatec.cloud.CloudCaseManager;
import belsatec.cloud.CloudPackageInputHandler;
import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.cloud.ICloudManagementTabPanel;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.PseudoButtonPanel;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTableCloud;
import belsatec.uikit.UITools;

import vallanix.cloud.CloudCaseView;

import romexis_laf.LAFConstants;

import ralradex.tools.RxLogWriter;

import sellemex.cloud.CloudAccountInfo;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CCloudCase;
import sellemex.types.CloudMultiCaseChain;

import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.types.CPatient;

/**
 * Swing panel that implements the cloud tab callbacks, so the case list and case manager it builds
 * can call back into it.
 */
public class CloudManagementTabPanel extends RxPanel implements ICloudManagementTabPanel  {
		private IRxApplication m_App;
		CloudServicesProxyFacade m_CloudServices;
		
		/**
		 * The case list column width is picked once per instance: 350 in small mode, otherwise 650
		 * when the usable screen is wider than 1650 pixels, else 550. The panel sizes below add
		 * 10, so a 550 table gives a 560-wide column.
		 */
		int CASELIST_TABLE_WIDTH = UITools.isInSmallXMode() ? 350 : (UITools.getUsableScreenSize(null).width > 1650 ? 650 : 550);
		Dimension CASELIST_TABLE_SIZE_MAX = new Dimension(CASELIST_TABLE_WIDTH, 9999);
		Dimension CASELIST_PANEL_DIM_MIN = new Dimension(CASELIST_TABLE_WIDTH+10, 90);
		Dimension CASELIST_PANEL_DIM_MAX = new Dimension(CASELIST_TABLE_WIDTH+10, 9999);
		private CloudActiveCaseList m_ActiveCasesList;
		private CloudCaseView m_cloudCaseView;
		private final Frame m_MainFrame;
		private JPanel m_parent;
		
		CloudCaseManager m_cloudCaseManager;
		
		/**
		 * Serializes the background case view updates; it is created before the case list so list
		 * callbacks can find it.
		 */
		protected CaseViewThreadStarter caseViewThreadStarter = null;
				   
	    IResourceProxy m_resourceProxy;
		/**
		 * These two buttons are set from outside via setCreateCaseBtn and setReplyCaseBtn, and the
		 * show and hide listener dereferences both, so the setters must run before the panel is
		 * first shown or hidden.
		 */
		PseudoButtonPanel createCaseBtn;
		PseudoButtonPanel replyCaseBtn;		
		
		JPanel m_activeCasesPanel;
		JPanel m_caseViewOuterPanel;
		
		
		public CloudManagementTabPanel(IRxApplication app, IResourceProxy resourceProxy, IImagingProxy imagingProxy, JPanel parent)
		{
			super(BoxLayout.Y_AXIS, null);
			
			System.out.println("Build CloudManagementTabPanel...");
			
			m_App = app;
			m_resourceProxy = resourceProxy;
			m_MainFrame = app.getMainFrame();
			m_CloudServices = m_App.getCloudServices();
			m_parent = parent;
			
			// Both imaging service providers are cast to ICloudSteward so the case manager can
			// hand 2D and 3D data to them.
			ICloudSteward m_ImagingServices = (ICloudSteward)
					m_App.getServiceProvider(IImagingServices.class);
			ICloudSteward m_ImagingServices3D = (ICloudSteward) 
					m_App.getServiceProvider(I3DImagingServices.class);
			
			// The manager receives this panel so it can call back into refreshCaseViewBorder,
			// openCaseView and the queueing methods.
			m_cloudCaseManager = new CloudCaseManager(m_MainFrame, app, imagingProxy, m_ImagingServices, m_ImagingServices3D, this);
			
			
			caseViewThreadStarter = new CaseViewThreadStarter();
			
			
			m_ActiveCasesList = new CloudActiveCaseList(this, CASELIST_TABLE_SIZE_MAX, m_CloudServices, m_cloudCaseManager, app);
			
			createGUI();
			
			// Each time the tab becomes visible, the create and reply buttons are shown on the
			// event thread. Cloud connection setup is started again on a new thread each time, so
			// the event thread is not blocked by network work.
			addComponentListener( new ComponentAdapter()
			{   
				@Override
				public void componentShown( ComponentEvent e)
				{
					SwingUtilities.invokeLater(new Runnable() {  
						public void run() { 
						
							System.out.println("Full Cloud-management view opened");
							
							createCaseBtn.setVisible(true);
							replyCaseBtn.setVisible(true);
							repaint();
		    			} 
		    		});
					 // Start connection init to Cloud on a separate thread:
					Thread openCloudTabThread = new Thread( new Runnable() {
						@Override
						public void run() {
							m_CloudServices.initCloudConnections(true);
	
						}
					});
					openCloudTabThread.start();
					 
				}
				@Override
				public void componentHidden( ComponentEvent e)
				{
					// Hiding the tab hides the two buttons but leaves cloud connections and any
					// loaded case as they are.
					SwingUtilities.invokeLater(new Runnable() {  
						public void run() { 
						
							System.out.println("Full Cloud-management view HIDDEN");
							
							createCaseBtn.setVisible(false);
							replyCaseBtn.setVisible(false);
		    			}
		    		});
					
						 
				}
			});
		
			
		}

		final static Border CASEVIEW_PANEL_OUTER_BORDER = BorderFactory.createEmptyBorder(5, 5, 5, 5);
		final static float CASEVIEW_PANEL_BORDER_THICKNESS = 1.0f;
		
		/**
		 * Lays out the list column and the case view side by side in an X-axis BoxLayout. The
		 * column's maximum width equals its minimum (for example 560 by 9999), so extra horizontal
		 * space goes to the case view.
		 */
		private void createGUI()
		{
			
			JPanel caselistOuterPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
			caselistOuterPanel.setOpaque(false);
			
			JPanel caselistPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
			caselistPanel.setOpaque(false);
			
			m_activeCasesPanel = m_ActiveCasesList.createCasePanel();

			caselistOuterPanel.setMinimumSize(CASELIST_PANEL_DIM_MIN);
			caselistOuterPanel.setMaximumSize(CASELIST_PANEL_DIM_MAX);
			caselistOuterPanel.setPreferredSize(CASELIST_PANEL_DIM_MIN);
			
			
			
			
			// The new-case button starts createNewCase through an action listener and is also
			// registered for usage tracking under the resource key name.
			JButton cloudExportButton = new JButton(ResBase.L_NEW_CASE);
			cloudExportButton.setOpaque(true);
			cloudExportButton.setForeground(LAFConstants.CTA_BLUE);
			AbstractAction createNewCloudCase = new AbstractAction()
			{
				public void actionPerformed(ActionEvent ae)
				{
					RxLogWriter.writeLogMsg("Create new case from Cloud management...");
					createNewCase();
				}
			};
			
			UsageTrackingTools.register(cloudExportButton, "ResBase.L_NEW_CASE");
			cloudExportButton.addActionListener(createNewCloudCase);
			
			
			// The case list for viewing existing cases:
			JPanel newCaseButtonPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			newCaseButtonPanel.setOpaque(false);
			newCaseButtonPanel.add(PanelFactory.createFillerX(5));
			newCaseButtonPanel.add(cloudExportButton);
			caselistPanel.add(newCaseButtonPanel);
			caselistPanel.add(PanelFactory.createFillerY(7));
			
			caselistPanel.add(Box.createHorizontalGlue());
			caselistPanel.add(m_activeCasesPanel);
			
			
			// Cloud case view panel for viewing and composing cases:
			m_cloudCaseView = new CloudCaseView(m_App, m_MainFrame, m_cloudCaseManager);
			
			
			caselistOuterPanel.add(caselistPanel);
			
			m_caseViewOuterPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
			m_caseViewOuterPanel.add(m_cloudCaseView);
			
			
			// The initial grey border matches the look refreshCaseViewBorder gives when no case
			// chain is open.
			m_caseViewOuterPanel.setBorder(BorderFactory.createCompoundBorder(CASEVIEW_PANEL_OUTER_BORDER, 
					RoundedBorder.createRoundedBorder(8, CASEVIEW_PANEL_BORDER_THICKNESS, LAFConstants.PANEL_BORDER_GREY1, null)));
			m_caseViewOuterPanel.setOpaque(false);
			
			
			 
			JPanel xPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			xPanel.setOpaque(false);
			
			xPanel.add(caselistOuterPanel);
			xPanel.add(m_caseViewOuterPanel);
			
			// View and manager are linked in both directions here, after both exist, because each
			// needs the other to update the display.
			m_cloudCaseView.setCloudCaseManager(m_cloudCaseManager);
			m_cloudCaseManager.setCaseView(m_cloudCaseView);
			
			add(xPanel); 
			
						
			validate();

		}
		
		/**
		 * Chooses the case view frame color from the manager state. Grey is used when not replying
		 * and either no chain is open or an export is being generated; dark blue is used
		 * otherwise. For example, reply mode always gives blue, and a loaded chain with no export
		 * running also gives blue.
		 */
		public void refreshCaseViewBorder()
		{
			if( m_cloudCaseManager.isReplyMode() == false &&
				(m_cloudCaseManager.getCurrentCaseChain() == null || m_cloudCaseManager.isGeneratingExport()) )
			{
				m_caseViewOuterPanel.setBorder(BorderFactory.createCompoundBorder(CASEVIEW_PANEL_OUTER_BORDER, 
						RoundedBorder.createRoundedBorder(8, CASEVIEW_PANEL_BORDER_THICKNESS, LAFConstants.PANEL_BORDER_GREY1, null)));
				
			}
			else
				m_caseViewOuterPanel.setBorder(BorderFactory.createCompoundBorder(CASEVIEW_PANEL_OUTER_BORDER, 
						RoundedBorder.createRoundedBorder(8, CASEVIEW_PANEL_BORDER_THICKNESS, LAFConstants.PANEL_BORDER_DARK_BLUE, null)));
				
			m_caseViewOuterPanel.validate();
			
		}
		
		
		/**
		 * Starts composing a new outgoing case for a patient chosen in a dialog.
		 */
		public void createNewCase()
		{
			
			// Outside case viewing mode a draft may be in progress, so the user must confirm
			// discarding it. Only an explicit No stops here; any other answer continues.
			if( !m_cloudCaseView.isInCaseViewingMode() )
			{
				int selection = JOptionPane.showConfirmDialog( this, ResBase.L_DISCARD_WITHOUT_SENDING, ResBase.L_TALTALOR_ONLINE, JOptionPane.YES_NO_OPTION );
				if( selection == JOptionPane.NO_OPTION)
					return;
			}
			
			// Check for possible extra security authentication procedure before clearing any existing data cache:
			if( !CloudCaseManager.checkExtraAuthentication(m_App, m_App.getCurrentUser()) )
			{
				RxLogWriter.writeLogMsg("onCloudExport(): Extra login FAILED or CANCELLED.");
				return;
			}
			
			PatientSelectionDlg2 patientSelectionDlg = new PatientSelectionDlg2(m_MainFrame, m_App, false);
			CPatient selectedPatient = patientSelectionDlg.setSearchPanelVisibility(true);
			
			// With a patient chosen, the list selection and old export data are cleared first. The
			// view is then put into sending mode with the current account info, the manager is set
			// to non-reply mode for that patient, and a fresh 2D package is initialized before the
			// contacts and border refresh.
			if( selectedPatient != null )
			{
				m_ActiveCasesList.clearSelection();
				m_cloudCaseManager.tearDownCurrentExportData();
				
				CloudAccountInfo accInfo = m_CloudServices.getCloudAccountInformation(null);
				m_cloudCaseView.changeToSendingMode(accInfo);
				m_cloudCaseManager.setReplyMode(false);
				m_cloudCaseManager.setPatient(selectedPatient);
				m_cloudCaseManager.init2DCloudPackage(null, false);
				m_cloudCaseView.updateContactList();
				
				refreshCaseViewBorder();
			}
			else System.out.println("User selected no patient...");
		}
		
		
		
		/**
		 * Sets up a reply to the chain selected in the case list, using the same discard
		 * confirmation and authentication gate as createNewCase.
		 */
		public void replyToSelectedCase()
		{
			if( !m_cloudCaseView.isInCaseViewingMode() )
			{
				int selection = JOptionPane.showConfirmDialog( this, ResBase.L_DISCARD_WITHOUT_SENDING, ResBase.L_TALTALOR_ONLINE, JOptionPane.YES_NO_OPTION );
				if( selection == JOptionPane.NO_OPTION)
					return;
			}
			
			
			// Check for possible extra security authentication procedure before clearing any existing data cache:
			if( !CloudCaseManager.checkExtraAuthentication(m_App, m_App.getCurrentUser()) )
			{
				RxLogWriter.writeLogMsg("onCloudExport(): Extra login FAILED or CANCELLED.");
				return;
			}
			
			// A reply needs a selected chain with a known patient. Without either, the user gets a
			// message and nothing is changed.
			CloudMultiCaseChain currentMultiCaseChain = m_ActiveCasesList.getSelectedCloudCaseChain();
			
			if( currentMultiCaseChain != null )
			{
				boolean allOkToReply = false;
				// Get the patient of the selected case chain:
				CPatient selectedCasePatient = currentMultiCaseChain.getCPatient();
				
				if( selectedCasePatient != null )
				{
					allOkToReply = true;
				}
				else
				{
					JOptionPane.showMessageDialog( this, ResBase.MSG_PATIENT_MISSING_CANNOT_REPLY, ResBase.L_TALTALOR_ONLINE, JOptionPane.INFORMATION_MESSAGE);
					RxLogWriter.writeLogMsg( "ERROR: The patient of current case could not be determined -> cannot continue/reply to case");
				}
				
				if( allOkToReply )
				{
					// Check the status of the latest sub-case and inform the user where needed before replying:
					CCloudCase latestExistingSubCase = currentMultiCaseChain.getLatestExistingSubCase();
					
					// Whether the reply may go ahead depends on the newest existing sub-case. For
					// a received case, status 31 is accepted silently and status 32 is accepted
					// with a notice. Statuses 21 and 25 through 29 are accepted with a
					// recommendation to import earlier parts, and any other status is refused with
					// a message.
					if( latestExistingSubCase != null && latestExistingSubCase.isReceivingCase() )
					{
						if( latestExistingSubCase.getInternalStatus() == 31 )
						{
							allOkToReply = true;
						}
						else if( latestExistingSubCase.getInternalStatus() == 32 )
						{
							allOkToReply = true;
							
							JOptionPane.showMessageDialog( this, ResBase.MSG_PREVIOUS_PARTS_NOT_AVAILABLE, ResBase.L_TALTALOR_ONLINE, JOptionPane.INFORMATION_MESSAGE);
						}							
						else if( latestExistingSubCase.getInternalStatus() == 21 || 
								latestExistingSubCase.getInternalStatus() == 27 ||
								latestExistingSubCase.getInternalStatus() == 26 ||
								latestExistingSubCase.getInternalStatus() == 25 ||
								latestExistingSubCase.getInternalStatus() == 28 ||
								latestExistingSubCase.getInternalStatus() == 29 )
						{
							allOkToReply = true;
							
							JOptionPane.showMessageDialog( this, 
									
									"<html>" + ResBase.MSG_SOME_PARTS_NOT_IMPORTED + "<br />"
												+ResBase.MSG_RECOMMENTED_IMPORT_PREVIOUS_PARTS + "</html>", 															
									ResBase.L_TALTALOR_ONLINE, JOptionPane.INFORMATION_MESSAGE);
						}
						else
						{
							allOkToReply = false;
							
							JOptionPane.showMessageDialog( this, ResBase.MSG_CANNOT_REPLY_NOTE_STATUS, ResBase.L_TALTALOR_ONLINE, JOptionPane.INFORMATION_MESSAGE);
						}
					}
					else if( latestExistingSubCase != null && latestExistingSubCase.isSentCase() )
					{
						if( latestExistingSubCase.getInternalStatus() == 37 )
						{
							allOkToReply = true;
							
							JOptionPane.showMessageDialog( this, ResBase.MSG_PREVIOUS_PARTS_NOT_AVAILABLE, ResBase.L_TALTALOR_ONLINE, JOptionPane.INFORMATION_MESSAGE);
						}	
						else
							allOkToReply = true;
					}
				}
				
				if( allOkToReply )
				{
					// Fetch/Open a case view/browser for composing the reply to last of the existing case chain:
					m_cloudCaseManager.setReplyMode(true);
					m_cloudCaseManager.tearDownCurrentExportData();
					
					CloudAccountInfo accInfo = m_CloudServices.getCloudAccountInformation(null);
					m_cloudCaseView.changeToSendingMode(accInfo);
					m_cloudCaseManager.setPatient(selectedCasePatient);
					
					m_cloudCaseManager.loadCaseChainIfNotOpen(currentMultiCaseChain, true, true);
					// Init for possible package composing:
					m_cloudCaseManager.init2DCloudPackage(null, false);
					m_cloudCaseView.updateContactList();
		
					refreshCaseViewBorder();
				}
			}
			else
			{
				JOptionPane.showMessageDialog( this, ResBase.MSG_SELECT_EXISTING_CASE, ResBase.L_TALTALOR_ONLINE, JOptionPane.INFORMATION_MESSAGE);
				RxLogWriter.writeLogMsg( "ERROR: failed to set up reply to Cloud case: current selection was null");
				
			}
			
		}


		/**
		 * Returns null when the case list has not been built, instead of failing.
		 */
		public RxTableCloud getActiveCloudCasesTable() {
			return m_ActiveCasesList != null ? m_ActiveCasesList.getCloudCaseTable() : null;
		}
		
		
		/** Opens the given case directly if possible, otherwise downloads/imports it.
		 * @param caseObj
		 */
		public void onDownloadImportOpen( CCloudCase caseObj )
		{
	    	// Status 31 first tries a direct open. If that fails, or for any other status, the
	    	// input handler takes over, with download requested only for status 25. For example,
	    	// status 31 with a failed direct open calls the handler with download false.
	    	CloudPackageInputHandler inputHandler= m_cloudCaseManager.getInputHandler();
	    	
	    	boolean openSuccessful = false;
	    	
	    	if( caseObj.getInternalStatus() == 31 )
	    		openSuccessful = inputHandler.directOpenCase(caseObj);
	    	
	    	if( !openSuccessful )
	    	{
	    		boolean download = (caseObj.getInternalStatus() == 25);
	    		
	    		inputHandler.onDownloadImportOpen(download, caseObj);
	    	
	    	}
		}
		
		
		/* ------------------------- CASE VIEW UPDATING -------------------------- */
		
		@Override
		public void addCaseViewThreadToQueue( CloudMultiCaseChain multiCaseChain, int selectedRow)
		{
			// The row of the chain currently loaded in the manager is looked up so the selection
			// can be restored; it stays -1 when the manager or list is missing.
			int rowOfCurrentCase = -1;
			if( m_cloudCaseManager != null && m_ActiveCasesList != null )
				rowOfCurrentCase = m_ActiveCasesList.getRowOfCloudCaseChain(m_cloudCaseManager.getCurrentCaseChain());
			
			// A null chain means the selection became empty, so the table selection is moved back
			// to the chain already being viewed.
			if( multiCaseChain == null )
			{
				boolean mgrNotNull = m_cloudCaseManager != null;
				boolean caselistNotNull = m_ActiveCasesList != null;
				
				System.out.println("No row selection (element empty, " + mgrNotNull + ", " + caselistNotNull + "), not updating case view ("+selectedRow+"), returning selection to current: "+rowOfCurrentCase );	
				setCaseRowSelected(m_cloudCaseManager.getCurrentCaseChain());
				return;
			}
			
			
			// While an export is being generated, only a real row change asks to discard the
			// draft. Answering No restores the previous row and keeps the export data. Reselecting
			// the same row does nothing.
			if( m_cloudCaseManager.isGeneratingExport() && selectedRow >= 0 )
			{
				if( selectedRow != rowOfCurrentCase )
				{
					int selection = JOptionPane.showConfirmDialog( this, ResBase.L_DISCARD_WITHOUT_SENDING, ResBase.L_TALTALOR_ONLINE, JOptionPane.YES_NO_OPTION );
					if( selection == JOptionPane.NO_OPTION)
					{
						m_ActiveCasesList.setSelectedRow(rowOfCurrentCase);
						return;
					}
					
					m_cloudCaseManager.tearDownCurrentExportData();
					
					caseViewThreadStarter.addCaseViewThreadToQueue(multiCaseChain, true);
	
				}
				else System.out.println("Row selection had NOT changed, not populating the referenced chain...");
			}
			else
				caseViewThreadStarter.addCaseViewThreadToQueue(multiCaseChain, (selectedRow > -2));
		}
		

		/**
		 * Selection changes are posted to the event thread. Any exception there is printed and not
		 * passed to the caller.
		 */
		@Override
		public void setCaseRowSelected(CloudMultiCaseChain multiCaseChain)
		{
			SwingUtilities.invokeLater(new Runnable() {  				
				public void run() { 
					try{ 					
						int rowOfCurrentCase = m_ActiveCasesList.getRowOfCloudCaseChain(multiCaseChain);
						m_ActiveCasesList.setSelectedRowInvoked(rowOfCurrentCase);
						
					} catch(Exception e) {e.printStackTrace(System.out);}
				} 
			} );
			
		}		
		

		
		
		/**
		 * Runs at most one case view load at a time and keeps a single waiting slot, so rapid
		 * selection changes collapse to the newest request. All state changes happen under this
		 * object's monitor.
		 */
		protected class CaseViewThreadStarter
		{
			Thread m_waitingThread = null;
			Thread currentThread = null;
			boolean threadRunning = false;
			

			public CaseViewThreadStarter()
			{
				
			}
			
			/**
			 * A new request replaces any load still waiting, so only the latest selection is shown
			 * after the running load ends.
			 */
			public synchronized void addCaseViewThreadToQueue(CloudMultiCaseChain multiCaseChain, boolean showBusyIndicator)
			{
				m_waitingThread = caseViewThread(multiCaseChain, showBusyIndicator);
				tryToStartNextCaseViewUpdateThread();
			}
			
			/**
			 * Builds, but does not start, a thread that fills the case view for a chain with at
			 * least one sub-case. Null or empty chains are only logged.
			 */
			private Thread caseViewThread(CloudMultiCaseChain multiCaseChain, boolean showBusyIndicator)
			{
				Thread viewCaseThread = new Thread()
				{
					@Override
					public void run()
					{
						if( multiCaseChain != null && multiCaseChain.getAllSubCases() != null && multiCaseChain.getAllSubCases().size() > 0 )
						{
							if( showBusyIndicator ) m_cloudCaseView.showBusyIndicator();
							
							CPatient currentCasePatient = multiCaseChain.getCPatient();
							
							// If the chain has no patient, the first sub-case that has one
							// supplies it, so that sub-cases not yet imported can be linked to it.
							if( currentCasePatient == null )
							{
								for( CCloudCase previouslyImportedCase : multiCaseChain.getAllSubCases() )
								{
									if( previouslyImportedCase.getCPatient() != null )
									{
										currentCasePatient = previouslyImportedCase.getCPatient();
										
										System.out.println("previous patient info found: "+currentCasePatient.getPersonID());
										break;
									}
								}
							}
							
							
							if( m_cloudCaseManager != null )
							{
								// During an export the view is normally left alone to protect the
								// draft. If any sub-case is a new incoming case, the view is still
								// refreshed.
								boolean refreshView = !m_cloudCaseManager.isGeneratingExport();
								
								if( !refreshView )
								{
									for( CCloudCase ccase : multiCaseChain.getAllSubCases() )
									{
										if( ccase.isIncomingNewCase() )
											refreshView = true;
									}
								}
								
								if( refreshView )
								{
									// Each sub-case without a patient gets the chain's patient
									// before its contents are populated. The whole chain is then
									// loaded, and the border is updated to match the new manager
									// state.
									for( CCloudCase possiblyUnimportedCase : multiCaseChain.getAllSubCases() )
									{
										if( possiblyUnimportedCase.getCPatient() == null && currentCasePatient != null )
											possiblyUnimportedCase.setCPatient(currentCasePatient);
										
										m_cloudCaseManager.populateCaseContentsForViewing(possiblyUnimportedCase );
									}
									
									m_cloudCaseManager.loadIncomingCase(multiCaseChain);
									refreshCaseViewBorder();
								}
								else
									RxLogWriter.writeLogMsg("Refresh Cloud case view call aborted because case export was in progress...");
								
							}
							else System.out.println("No case manager available to populate Cloud case contents...");
							
						}
						else
						{
							RxLogWriter.writeLogMsg("CaseViewThreadStarter Exception: given multiCaseChain was "+(multiCaseChain == null ? "null" : "empty"));
						}
	    			}
	    		};
	    		return viewCaseThread;
			}
			
			
			/**
			 * Does nothing while a load is running or when no request is waiting. Otherwise it
			 * clears the waiting slot and starts a watcher thread that runs the load and waits for
			 * it to finish.
			 */
			protected synchronized void tryToStartNextCaseViewUpdateThread()
			{
				if( threadRunning )
					return;
				
				if( m_waitingThread != null )
				{
					threadRunning = true;
					final Thread nextThread = m_waitingThread;
					m_waitingThread = null;
					Thread viewChangerThread = new Thread()
					{
						@Override
						public void run()
						{
							try {
								currentThread = nextThread;
								
								if( currentThread != null )
								{
									currentThread.start();
									
									try {
										if( currentThread != null )
											currentThread.join();
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							} catch (Exception e) {
								e.printStackTrace(System.out);
							}
							finally
							{
								// After the load ends, even on error, the running flag is cleared
								// under the same monitor and the next waiting request, if any, is
								// started. This makes the queue drain one load after another.
								synchronized( CaseViewThreadStarter.this )
								{
									currentThread = null;
									threadRunning = false;
									
									tryToStartNextCaseViewUpdateThread();
								}
							}
		    			}
		    		};

		    		viewChangerThread.start();
				}
			}
		}


		public void setCreateCaseBtn(PseudoButtonPanel createCaseBtn) {
			this.createCaseBtn = createCaseBtn;
		}
		public void setReplyCaseBtn(PseudoButtonPanel replyCaseBtn) {
			this.replyCaseBtn = replyCaseBtn;
		}
		
		
		
		/** Updates case view to show the given or currently selected case info.
		 * @param multiCaseChain = case to be viewed
		 * @param onlyIfStillSelected = whether the given case should be viewed only if it is still currently selected in case table
		 */
		@Override
		public void openCaseView(CloudMultiCaseChain multiCaseChain, boolean onlyIfStillSelected) {

			//Get current tableview selection:
			CloudMultiCaseChain selectedCaseChain = m_ActiveCasesList.getSelectedCloudCaseChain();
			if(onlyIfStillSelected)
			{	
				// Only reloads when the given chain still shares a sub-case ID with the current
				// table selection, so a late callback does not replace what the user has since
				// selected.
				if( multiCaseChain != null && selectedCaseChain != null && containsSameSubcases(multiCaseChain, selectedCaseChain) )
				{
					int selectedRow = m_ActiveCasesList.getRowOfCloudCaseChain(multiCaseChain);
					addCaseViewThreadToQueue( multiCaseChain, selectedRow );
				}
				else System.out.println("Given case chain was not the same as currently selected -> Not resetting it to view");
			}
			else if( multiCaseChain != null )
			{
				int row = m_ActiveCasesList.getRowOfCloudCaseChain(multiCaseChain);
				addCaseViewThreadToQueue( multiCaseChain, row );
			}
			else if( selectedCaseChain != null )
			{
				int row = m_ActiveCasesList.getRowOfCloudCaseChain(selectedCaseChain);
				addCaseViewThreadToQueue( selectedCaseChain, row );
			}
			else m_cloudCaseManager.viewEmptyCaseInfo();
		}
		
		
		/** Return true if given cloud multicase chains contain at least one subcase with same caseID.
		 * @param multiCaseChain1
		 * @param multiCaseChain2
		 */
		public boolean containsSameSubcases(CloudMultiCaseChain multiCaseChain1, CloudMultiCaseChain multiCaseChain2)
    	{
    		// Chains count as the same when equal, or when any sub-case ID in one matches one in
    		// the other, ignoring case. The check compares every pair of sub-cases. Null chains or
    		// null or empty sub-case lists give false.
    		if( multiCaseChain1 == null || multiCaseChain2 == null )
    			return false;
    		
    		if( multiCaseChain1.equals( multiCaseChain2 ) )
    			return true;
    		
    		try {
	    		ArrayList<CCloudCase> subCases1 = multiCaseChain1.getAllSubCases();
    			ArrayList<CCloudCase> subCases2 = multiCaseChain2.getAllSubCases();
	    		
	    		if( subCases1 == null || subCases1.isEmpty() ||	subCases2 == null || subCases2.isEmpty() )
	    			return false;
	    		
	    		for( CCloudCase subCase1 : subCases1 )
	    		{
	    			for( CCloudCase subCase2 : subCases2 )
	    			{
		    			if( subCase1.getCaseId().equalsIgnoreCase(subCase2.getCaseId()) )
		    				return true;
	    			}
	    		}
	    	}catch(Exception e) {
	    		RxLogWriter.writeLogMsg( "Cloud ERROR, failed to determine if multi cases contain sama sub cases: "+e.getMessage());
	    		e.printStackTrace(System.out);
	    	}	    			
    		return false;
    	}
		
}
