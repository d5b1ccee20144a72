/*
 * Abstract Swing base for a list of cloud case chains. It builds a filtering bar (search text,
 * list type, since-date, refresh button) and a title bar with three sort toggles, and it installs
 * a row filter on the cloud table that reads the state those bars leave in shared fields. Case
 * list rebuilds are requested from any thread through updateCasesList, which merges bursts of
 * requests into rounds on one background thread and runs each rebuild on the event thread.
 * m_CloudCaseTable and m_cloudManagement are not assigned in this class, so they must hold values
 * before listeners, filters or updates use them.
 */
package belsatec.cloud;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Calendar;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableRowSorter;

import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.ui.FadeBoxPanel;
import belsatec.uikit.DateChangedEvent;
import belsatec.uikit.DateChangedListener;
import belsatec.uikit.DateComboBox;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.RxTableCloud;

import romexis_laf.LAFConstants;
import romexis_laf.RomexisLookAndFeel;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import sellemex.cloud.CloudChangeEvent;
import sellemex.cloud.CloudChangeListener;
import sellemex.types.CCloudCase;
import sellemex.types.CCloudMultiCase;
import sellemex.types.CloudMultiCaseChain;

/**
 * Registers with the cloud services as a case-list worker and leaves row selection and cloud
 * change handling to subclasses.
 */
public abstract class CloudCaseListBase implements CloudChangeListener {


	CloudServicesProxyFacade m_CloudServices;
	CloudCaseManager m_cloudCaseManager;
	IRxApplication m_App;

	JPanel m_TablePanel = null;
	RxTableCloud m_CloudCaseTable = null;
	/**
	 * Trimmed, lower-cased search text read by the row filter; empty means no text filtering.
	 */
	String m_filterText = "";
	/**
	 * Also used as the lock shared by the date listener, the date picker sync and the row filter.
	 */
	DateComboBox m_FilterDateCombo;

	ButtonGroup m_caselistSelector;

	/**
	 * Its selected label is compared by equals against the LIST_* constants in the row filter and
	 * is saved to user preferences.
	 */
	JComboBox m_listType;

	ICloudManagementTabPanel m_cloudManagement;

	/**
	 * Set when a manual refresh starts and cleared by the refresh thread, so overlapping refreshes
	 * are refused.
	 */
	boolean m_manualRefreshActive = false;

	/**
	 * Preference key, stored under a node named after the runtime class, so each subclass keeps
	 * its own last list type.
	 */
	private static final String LAST_USED_FILTER = "Romexis.Cloud.Management.CaseListFilter";
	
	public CloudCaseListBase( 
			final CloudServicesProxyFacade cloudServices,
			final CloudCaseManager cloudCaseManager,
			IRxApplication app 
			)
			{

		m_CloudServices = cloudServices;
		m_cloudCaseManager = cloudCaseManager;
		m_App = app;
		// Registration runs on its own thread, so the constructor returns first and service
		// callbacks may arrive before any panel exists; updateCaselistSinceDatePicker checks for
		// that.
		final Thread adder = new Thread(new Runnable() 
		{
			public void run() 
			{
				m_CloudServices.addCaselistWorker( CloudCaseListBase.this);
			}
		});
		adder.start();
			}

	

	/**
	 * Last date value pushed to the services; starting at 0 lets the first real change through
	 * unless it also maps to 0.
	 */
	int m_currentDateSinceValue = 0;




	/**
	 * Reacts to user date changes by pushing the new value to the services and then showing the
	 * services' own value back in the picker.
	 */
	class ListSinceChangeListener implements DateChangedListener
	{
		public void dateChanged(DateChangedEvent evt)
		{
			// Holds the same lock as the picker sync and the row filter, so the date cannot change
			// while a row is being tested.
			synchronized (m_FilterDateCombo)
			{
				final int newDateSinceValue = RxTimeTools.getDateInt( m_FilterDateCombo.getDate() );
				if ( newDateSinceValue == m_currentDateSinceValue )
					return;//skip repeated caling of the same new date value..

					m_currentDateSinceValue = RxTimeTools.getDateInt( m_FilterDateCombo.getDate() );
					m_CloudServices.setCasesDateFrom( m_currentDateSinceValue );
					// Re-syncs the picker; that method detaches this listener before calling
					// setDate, so the call does not loop back here.
					updateCaselistSinceDatePicker();
			}

		}
	};

	static final String LIST_TYPE_ALL = ResBase.L_ALL;
	static final String LIST_ONLY_NEW = ResBase.L_ONLY_NEW;
	static final String LIST_TYPE_INCOMING = ResBase.L_INCOMING;
	static final String LIST_TYPE_SENT = ResBase.L_SENT;
	/**
	 * Order of the list-type combo entries; the first, LIST_TYPE_ALL, is the selection if no saved
	 * preference is applied.
	 */
	public static final String[] LIST_TYPES =
		{
				LIST_TYPE_ALL,
				LIST_ONLY_NEW,
				LIST_TYPE_INCOMING,
				LIST_TYPE_SENT };


	/**
	 * Builds the filtering bar and creates m_listType and m_FilterDateCombo, which the row filter
	 * reads, so this must run before createTableFilter's filter is used.
	 */
	protected JPanel createFilteringPanel()
	{
		final JPanel worklistPanel = PanelFactory.createEmptyPanel( 1 );
		worklistPanel.setOpaque(false);

		final JPanel findpanel = PanelFactory.createEmptyPanel( 0 );
		findpanel.setOpaque(false);
		Border outer = BorderFactory.createEmptyBorder(5, 5, 5, 5);
		findpanel.setBorder( BorderFactory.createCompoundBorder( outer,
				RoundedBorder.createRoundedBorder(  16, 6.0f, Color.WHITE, null  ) )  );

		final JPanel findpanel2 = PanelFactory.createEmptyPanel( 0 );

		findpanel2.setBackground(Color.WHITE);

		// Local field despite its name; when empty it paints a grey hint string over the normal
		// painting.
		final JTextField m_FindBySearch = new JTextField( "", 34 )
		{
			@Override
			public void paintComponent(final Graphics g)
			{
				super.paintComponent(g);
				if (this.getText().length() == 0)
				{
					((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias() );
					g.setColor( Color.GRAY );
                    g.drawString( ResBase.L_FILTER_BY_CONTENT, 4, 16 );
				}
			}
		};

		m_listType = new JComboBox( LIST_TYPES );
		// Pins the combo to its preferred size on all four size properties so the box layout
		// neither stretches nor shrinks it.
		final Dimension cbs = m_listType.getPreferredSize();
		m_listType.setMinimumSize( cbs );
		m_listType.setMaximumSize( cbs );
		m_listType.setPreferredSize( cbs );
		m_listType.setSize( cbs );

		try{
			// Restores the saved list type; a label not among the entries leaves the uneditable
			// combo's selection as it was, and any failure just prints and keeps the default.
			final Preferences prefs = Preferences.userRoot().node(getClass().getName());
			final String defFilter = prefs.get(LAST_USED_FILTER, LIST_TYPE_ALL );
			m_listType.setSelectedItem( defFilter );
		}catch( Exception e )
		{
			e.printStackTrace(System.out);
		}

		m_listType.addActionListener( new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Firing a full data change makes the sorter re-run the row filter on every row
				// with the new type.
				m_CloudCaseTable.getTableModel().fireTableDataChanged();
				final String typeSelection = (String) m_listType.getSelectedItem();
				
				final Preferences prefs = Preferences.userRoot().node(CloudCaseListBase.this.getClass().getName());
				prefs.put( LAST_USED_FILTER, typeSelection );
			}
		});

		// Every insert, removal or attribute change refilters immediately with the new text.
		m_FindBySearch.getDocument().addDocumentListener(new DocumentListener()
		{
			public void changedUpdate(DocumentEvent event)
			{
				valueChanged( event );
			}
			public void insertUpdate(DocumentEvent event)
			{
				valueChanged( event );
			}
			public void removeUpdate(DocumentEvent event)
			{
				valueChanged( event );
			}

			public void valueChanged( DocumentEvent event )
			{
				try
				{
					// Normalises the query so it matches the lower-cased fields in the filter, for
					// example "  Smith " becomes "smith".
					m_filterText = m_FindBySearch.getText().trim().toLowerCase();
					m_CloudCaseTable.getTableModel().fireTableDataChanged();
				}
				catch(Exception e)
				{
					e.printStackTrace(System.out);
				}
			}
		});

		//remove vertical stretch
		Dimension dim = m_FindBySearch.getPreferredSize();
		dim.width = 9999;
		// The text field is capped at its preferred size while its panel may grow to 9999 pixels
		// wide but not taller.
		m_FindBySearch.setMaximumSize( m_FindBySearch.getPreferredSize() );
		findpanel2.setMaximumSize( dim );

		Border outer2 = BorderFactory.createEmptyBorder(0, 0, 0, 4);
		m_FindBySearch.setBorder( BorderFactory.createCompoundBorder( outer2,
				RoundedBorder.createRoundedBorder(  2, 0.5f, Color.black, null  ) )  );

		m_FindBySearch.setFont(m_FindBySearch.getFont().deriveFont(14.0f));

		findpanel2.add(m_FindBySearch);
		findpanel2.add(Box.createHorizontalGlue());
		findpanel2.add(m_listType);
		

		final int currentYear = RxTimeTools.getCurrentYear();
		m_FilterDateCombo = new DateComboBox( true, true );
		// Years offered run from 2000 to the current year.
		m_FilterDateCombo.setYearRange( 2000, currentYear );
		m_FilterDateCombo.setOpaque(false);
		final Dimension dcbd = m_FilterDateCombo.getPreferredSize();
		// The picker gets 10 extra pixels of height, applied as its minimum, preferred, maximum
		// and actual size.
		dcbd.height+=10;
		m_FilterDateCombo.setMaximumSize( dcbd );
		m_FilterDateCombo.setOpaque(false);

		final Calendar cal6MonthsAgo = Calendar.getInstance();
		// Set before the listener is attached below, so this initial date does not reach the
		// services.
		m_FilterDateCombo.setDate( cal6MonthsAgo );

		m_FilterDateCombo.setMinimumSize( dcbd );
		m_FilterDateCombo.setPreferredSize( dcbd );
		m_FilterDateCombo.setSize( dcbd );

		// Kept in a field so updateCaselistSinceDatePicker can detach and reattach the same
		// instance.
		m_dateChangeListener  = new ListSinceChangeListener();
		m_FilterDateCombo.addDateChangedListener( m_dateChangeListener );
		findpanel2.add( PanelFactory.createFillerX(4) );
		findpanel2.add(new JLabel( ResBase.L_FROM ));
		findpanel2.add( PanelFactory.createFillerX(2) );
		findpanel2.add(m_FilterDateCombo);

		final JButton refreshListButton = new JButton( RxText.L_REFRESH );
		refreshListButton.addActionListener( new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// A click while a refresh is running is only logged.
				if ( ! m_manualRefreshActive )
				{
					m_manualRefreshActive = true;
					RxLogWriter.writeLogMsg("User requested Cloud case list refresh...");
					final Thread manualRefreshThread = new Thread()
					{
						public void run()
						{
							try
							{
								// New cases are fetched first, then after a one second pause all
								// cases are parsed.
								m_CloudServices.updateCloudCases(); //add new ones to cases list
								Thread.sleep( 1000 );
								m_CloudServices.parseCloudCases();//and update them
							}catch( Exception err )
							{
								err.printStackTrace( System.out );
							} finally
							{
								try {
									// The flag stays set for five more seconds after the refresh
									// ends, failed or not, so rapid clicks in that window are
									// ignored.
									Thread.sleep(5000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								m_manualRefreshActive = false;
							}
						}
					};
					manualRefreshThread.start();
				} else
				{
					RxLogWriter.writeLogMsg("User requested Cloud case list refresh BUT that was already active...");
				}
			}
		});
		findpanel2.add( PanelFactory.createFillerX(4) );
		findpanel2.add(refreshListButton);
		findpanel2.add( PanelFactory.createFillerX(2) );

		findpanel.add( findpanel2 );
		worklistPanel.add( findpanel );

		return worklistPanel;
	}

	ListSinceChangeListener m_dateChangeListener = null;
	/**
	 * Shows the services' since-date in the picker, or the value from RxTimeTools.getDateInt(60)
	 * when the services are not alive, then refilters the table.
	 */
	protected synchronized void updateCaselistSinceDatePicker()
	{
		// Can be reached before createFilteringPanel has run, for example from the constructor's
		// registration thread.
		if ( m_FilterDateCombo == null)
		{
			System.out.println("Cloud case list date picker not initialized yet...");
			return;
		}
		synchronized( m_FilterDateCombo )
		{

			//Theres no easy solution to lock combobox against repeated changes in ui so this is our next choice
			if( m_dateChangeListener != null )
				m_FilterDateCombo.removeDateChangedListener( m_dateChangeListener );

			final int casesSinceDate = ( m_CloudServices.isAlive() )
					? m_CloudServices.getCasesDateFrom()
							: RxTimeTools.getDateInt(60);
			// With the listener detached, this setDate cannot trigger ListSinceChangeListener and
			// push the value back to the services.
			m_FilterDateCombo.setDate( RxTimeTools.getCalendar( casesSinceDate ) );

			// Creates the listener if the panel's own one was never assigned, so the picker always
			// ends with one listener attached.
			if ( m_dateChangeListener == null )
				m_dateChangeListener = new ListSinceChangeListener();

			m_FilterDateCombo.addDateChangedListener(  m_dateChangeListener );
		}

		if ( m_CloudCaseTable != null )
		{
			// Deferred to the event thread because this method may run on any thread.
			SwingUtilities.invokeLater( new Runnable() {
				public void run() {
					m_CloudCaseTable.getTableModel().fireTableDataChanged();
				}
			} );
		}
	}

	/**
	 * Builds the title bar with the sort toggles; clicking a toggle sorts the table by its column
	 * and direction, then reselects the current case.
	 */
	protected JPanel createSorterPanel()
	{
		// Paints a rounded white gradient fading from alpha 50 to fully transparent behind its
		// children.
		class FadeTitlePanel extends JPanel {
			public FadeTitlePanel() {
				this.setOpaque(false);
				this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
				this.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
				this.setAlignmentX(Component.LEFT_ALIGNMENT);
				this.setAlignmentY(Component.TOP_ALIGNMENT);
			}

			@Override
			public void paintComponent(final Graphics g) {
				Graphics2D g2 = (Graphics2D) g;
				int w = getWidth();
				int h = getHeight();
				Paint p = g2.getPaint();
				GradientPaint gp = new GradientPaint(
                    0f, 0f, new Color(255,255,255,50), w, h, new Color(255,
                                    255, 255, 0));
				g2.setPaint(gp);
				g2.fillRoundRect(0, 0, w, h, 16, 16);
				g2.setPaint(p);
				super.paintComponent(g);
			}

		}
		final JPanel fadeTitle = new FadeTitlePanel();

        final JLabel m_TitleLabel = new JLabel(ResBase.L_CLOUD_CASES);
		m_TitleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_TitleLabel.setAlignmentY(Component.TOP_ALIGNMENT);
		m_TitleLabel.setFont(m_TitleLabel.getFont().deriveFont(20f));
		m_TitleLabel.setForeground(FadeBoxPanel.m_TextColor);
		fadeTitle.add(m_TitleLabel);
		fadeTitle.add(Box.createHorizontalGlue());

		final JPanel sortPanel = PanelFactory.createEmptyPanel( 1 );
		sortPanel.setOpaque(false);
		final JPanel sortStylePanel = PanelFactory.createEmptyPanel( 0 );
		sortStylePanel.setOpaque(false);

        final TagToggleButton m_SortStylePatient =  new TagToggleButton(" " + ResBase.L_PATIENT + "  ");
        final TagToggleButton m_SortStyleSender =  new TagToggleButton(" " + ResBase.L_SENDER + "  ");
		final TagToggleButton m_SortStyleDate =  new TagToggleButton(" " + RxText.L_DATE + "  ");
		// Date starts selected with the descending arrow; no sort is applied here, so the table's
		// initial order is not changed by this.
		m_SortStyleDate.setSelected( true );
		m_SortStyleDate.m_Descending = true;
		LayoutTools.makeSameSize(new JComponent[]{m_SortStylePatient, m_SortStyleSender,  m_SortStyleDate}, (short) 1);

		// Only one toggle can be selected, and only the selected one shows an arrow and flips
		// direction on click.
		final ButtonGroup bg = new ButtonGroup();
		bg.add( m_SortStylePatient );
		bg.add( m_SortStyleSender );
		bg.add( m_SortStyleDate );

		sortStylePanel.add( Box.createHorizontalGlue()  );
		sortStylePanel.add( m_SortStylePatient );
		sortStylePanel.add( Box.createHorizontalStrut(4) );
		sortStylePanel.add( m_SortStyleSender );
		sortStylePanel.add( Box.createHorizontalStrut(4) );
		sortStylePanel.add( m_SortStyleDate );

        final ActionListener menuActionListener1 = new ActionListener() {
            public void actionPerformed(final ActionEvent ae) {
			}
		};
        m_SortStylePatient.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// Read after the toggle's mouse listener has already flipped the direction for
				// this click.
				final boolean desc = m_SortStylePatient.isDescending();
				// patient column
				m_CloudCaseTable.setSortingColumn( 0, desc );
				// Sorting moves rows, so the current case's row is looked up again and selected.
				setCurrentCaseAsActiveRow();
				m_CloudCaseTable.repaint();
			}
		} );
        m_SortStyleSender.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				final boolean desc = m_SortStyleSender.isDescending();
				
				// sender column
				m_CloudCaseTable.setSortingColumn( 8, desc );
				setCurrentCaseAsActiveRow();
				m_CloudCaseTable.repaint();
			}
		} );
        m_SortStyleDate.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				final boolean desc = m_SortStyleDate.isDescending();
				// date column
				m_CloudCaseTable.setSortingColumn( 3, desc );
				setCurrentCaseAsActiveRow();
				m_CloudCaseTable.repaint();
			}
		} );

		sortPanel.add( sortStylePanel );


		fadeTitle.add( sortPanel );
		fadeTitle.setMaximumSize( new Dimension( 9999, fadeTitle.getPreferredSize().height ) );
		return fadeTitle;
	}

	/**
	 * Deferred with invokeLater so the lookup sees the table after the sort; an exception is
	 * printed and the selection is left alone.
	 */
	private void setCurrentCaseAsActiveRow() {
			SwingUtilities.invokeLater( new Runnable()
			{
				public void run()
				{
					try
					{
						final int rowOfCurrentCase = getRowOfCloudCaseChain( m_cloudCaseManager.getCurrentCaseChain() );
						setSelectedRowInvoked( rowOfCurrentCase );

					}catch( Exception e )
					{
						e.printStackTrace(System.out);
					}
				}
			});
	}

	/**
	 * Subclass hooks that select a view row; -1 is passed when nothing should be selected.
	 */
	abstract void setSelectedRow(int row);
	abstract void setSelectedRowInvoked( final int row );

	/**
	 * Installs a sorter whose filter decides each row's visibility and stores that result on the
	 * case chain.
	 */
	protected void createTableFilter( final TableModelCloudCase casesTableModel )
	{
		TableRowSorter sorter = new TableRowSorter( casesTableModel );
		m_CloudCaseTable.setRowSorter( sorter );

		RowFilter<TableModelCloudCase,Object> rf = new RowFilter<TableModelCloudCase,Object>()
		{
			public boolean include(Entry entry)
			{
				// column 1 holds the case chain object
				final CloudMultiCaseChain caseChainObj = (CloudMultiCaseChain) entry.getValue( 1 );
				// The latest existing subcase drives the base visibility, list type and date
				// checks for the whole chain.
				final CCloudCase caseObj = caseChainObj.getLatestExistingSubCase();
				boolean showOnList = caseObj.isShowOnList() && ! caseObj.isCaseObsolete() ;
				
				
				final String typeSelection = (String) m_listType.getSelectedItem();
				if ( typeSelection != null )
				{
					if ( typeSelection.equals( LIST_TYPE_ALL ) ) {}
					// Status values are tested directly: only-new keeps rows whose latest subcase
					// status is 29 or 25.
					if ( typeSelection.equals( LIST_ONLY_NEW ) ) showOnList = showOnList && (caseObj.getInternalStatus() == 29 || caseObj.getInternalStatus() == 25);

					if ( typeSelection.equals( LIST_TYPE_INCOMING ) ) showOnList = showOnList && caseObj.isReceivingCase();
					if ( typeSelection.equals( LIST_TYPE_SENT ) ) showOnList = showOnList && caseObj.isSentCase();
				}
				
				

				//incoming cases need to have all parts imported properly
				if ( showOnList &&  caseObj.isReceivingCase() )
				{
					for( CCloudCase subCase : caseChainObj.getAllSubCases() )
					{
						final int subCaseInternalStatus = subCase.getInternalStatus();
						// any subcase in one of these internal states hides the whole chain
						showOnList=
								showOnList &&
								subCaseInternalStatus != 21 &&
								(
										subCaseInternalStatus != 22 &
										subCaseInternalStatus != 24 &
										subCaseInternalStatus != 35
										);
					}
				}
				// Visible only if any subcase's description, patient name, sender or receiver
				// contains the text, for example "smith" matches a patient "John Smith" after
				// lower-casing.
				if ( showOnList && m_filterText != null && ! m_filterText.isEmpty() )
				{
					boolean textSearchCondition = false;
					for( CCloudCase subCaseObj : caseChainObj.getAllSubCases() )
					{
						final String description = subCaseObj.getDecDescription();
						final String patientName = subCaseObj.getDecPatientName();
						final String sender = subCaseObj.getSenderEmail();
						final String receiver = subCaseObj.getReceiverEmail();
						textSearchCondition =
								textSearchCondition ||
								( description != null && description.toLowerCase().contains( m_filterText ) );
                        textSearchCondition =
								textSearchCondition ||
								( patientName != null && patientName.toLowerCase().contains( m_filterText ) );
                        textSearchCondition =
								textSearchCondition ||
								( sender != null && sender.toLowerCase().contains( m_filterText ) );
                        textSearchCondition =
								textSearchCondition ||
								( receiver != null && receiver.toLowerCase().contains( m_filterText ) );
					}
					showOnList = showOnList && textSearchCondition;
				}

				// Keeps chains whose latest subcase create date is on or after the picker's date,
				// both as RxTimeTools date integers.
				synchronized( m_FilterDateCombo)
				{
					final Calendar selectedDate = m_FilterDateCombo.getDate();
					final int filterDateInt = RxTimeTools.getDateInt( selectedDate );
					showOnList = showOnList && caseObj.getCreateDate() >= filterDateInt;
				}
				// Records the decision on the chain itself, so the chain carries the result of the
				// latest filter pass.
				caseChainObj.setVisibleOnList( showOnList );
				return showOnList;
			}

		};

		sorter.setRowFilter( rf );
	}

	/**
	 * Refreshes the row of the case chain that contains the given file,
	 * or reloads the case list if no such row is shown.
	 * @param filename
	 * @param internalStatus
	 */
	public void updateInternalStatusForCase( final String filename, final int internalStatus )
	{
		int row = -1;
		int col = TableModelCloudCase.COL_STATUS;
		CloudMultiCaseChain caseChainObjPerRow = null;
		try{

			for( int r = 0; r < m_CloudCaseTable.getRowCount(); r++ )
			{
				try
				{
					final CloudMultiCaseChain caseChainObj =
							m_CloudCaseTable.getModel(). getCaseObjAtRow(
									m_CloudCaseTable.convertRowIndexToModel(r));
					if( caseChainObj.hasFileName( filename ) )
					{
						row = r;
						caseChainObjPerRow = caseChainObj;
						break;
					}
				}catch( Exception e )
				{
					// A failing row is logged and the scan continues with the next one.
					System.out.println("Error fetching row: "+e.getMessage() );
					e.printStackTrace(System.out);
				}
			}

			if ( row >= 0 )
			{
				try
				{
					m_CloudCaseTable.getTableModel().fireTableCellUpdated( m_CloudCaseTable.convertRowIndexToModel( row ), col );
				}catch( Exception e )
				{
					RxLogWriter.writeLogMsg("Exception updating case row: "+ row +" with message: "+e.getMessage() );
				}


				if( caseChainObjPerRow != null )
				{
					final int selectedRow = m_CloudCaseTable.getSelectedRow();
					if ( selectedRow == row )
					{
						m_cloudManagement.addCaseViewThreadToQueue( caseChainObjPerRow, -2 );
					}
				}
				else
					System.out.println("caseChainObjPerRow was null for row "+row);

			} else
				updateCasesList( false );

		}catch( Exception e )
		{
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Count of update requests that arrived while an update thread was active; 0 means no thread
	 * is active.
	 */
	int m_updateWaiting = 0;
	/**
	 * OR of the refreshTile flags of all requests merged into the next round; cleared when a round
	 * takes it.
	 */
	boolean m_updateRefreshTile = false;
	/**
	 * Milliseconds each round waits first, so a burst of requests collapses into one rebuild.
	 */
	long SLEEP_BEFORE_UPD = 2000;

	/**
	 * Example: request A starts the thread with counter 1; B and C during the sleep raise it to 3,
	 * the reset to 1 folds them into A's round; D during the rebuild raises it to 2, so one more
	 * round follows, after which the counter returns to 0.
	 */
	public synchronized void updateCasesList( final boolean refreshTile )
	{
		m_updateRefreshTile = m_updateRefreshTile || refreshTile;
		if ( m_updateWaiting == 0 )
		{
			m_updateWaiting = 1;
			final Thread updThread = new Thread()
			{
				public void run()
				{
					System.out.println("Cloud CLB: add cases to client Thread starting...");
					boolean again = true;
					while ( again )
					{
						try
						{
							Thread.sleep( SLEEP_BEFORE_UPD );
						} catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						System.out.println("Cloud CLB: add cases to client Thread continuing after delay... "+m_updateWaiting);
						// The counter is reset to 1 before the update runs, so a request that arrives
						// during the update starts a new round on this thread.
						final boolean tile;
						synchronized( CloudCaseListBase.this )
						{
							m_updateWaiting = 1;
							tile = m_updateRefreshTile;
							m_updateRefreshTile = false;
						}
						try
						{
							// The table is replaced and its rows read on the event thread.
							SwingUtilities.invokeAndWait( () -> updateCasesListActor( tile ) );
						} catch (Exception e)
						{
							e.printStackTrace();
						}
						synchronized( CloudCaseListBase.this )
						{
							again = m_updateWaiting > 1;
							if ( ! again )
								m_updateWaiting = 0;
						}
					}
					System.out.println("Cloud CLB: add cases to client Thread ending... "+m_updateWaiting);
				}
			};
			updThread.start();
		}
		else
		{
			m_updateWaiting++;
		}
	}
	/**
	 * This actually updates the case list
	 */
	public void updateCasesListActor( final boolean refreshTile )
	{
		final List<CloudMultiCaseChain> currentMultiCaseChains = m_CloudServices.getCloudMultiCaseChains();
		CloudMultiCaseChain currentMultiCaseChain =  m_cloudCaseManager.getCurrentCaseChain();
		CCloudMultiCase latestMultiCase = (currentMultiCaseChain != null) ? currentMultiCaseChain.getLatestMulticase() : null;

		try{
			

			m_CloudCaseTable.setTableData( currentMultiCaseChains );
			if( currentMultiCaseChains == null || currentMultiCaseChains.isEmpty() )
			{
				// With no chains the selection is cleared and the current case view is left as it
				// is.
				setSelectedRow( -1 );
			} else
			{
				m_CloudCaseTable.getTableModel().sortData();
				m_CloudCaseTable.getTableModel().fireTableDataChanged();

				// Skipping the reopen while an export is generated or the latest multicase is
				// built keeps a case in progress from being reloaded.
				final boolean isCaseBeingBuilt = m_cloudCaseManager.isGeneratingExport() || ( latestMultiCase != null && latestMultiCase.isBeingBuilt() );

				final int rowOfCurrentCase = getRowOfCloudCaseChain( currentMultiCaseChain );

				if( currentMultiCaseChain != null && rowOfCurrentCase >= 0 && ! isCaseBeingBuilt )
				{

					//refresh the chain from its latest existing subcase
					final CCloudCase latestCase = currentMultiCaseChain.getLatestExistingSubCase();
					if ( latestCase!= null && latestCase.getCaseId() != null)
					{
						// Only a latest subcase with a case id is used to fetch a fresh chain;
						// otherwise the chain held before the rebuild is reopened.
						currentMultiCaseChain = m_CloudServices.getCloudCaseChain(
								latestCase );
					}
					
					m_cloudManagement.openCaseView( currentMultiCaseChain, false );
				}
			}
		}catch( Exception ee )
		{
			RxLogWriter.writeLogMsg("Error: update cases list: "+ee.getMessage() );
		}finally
		{
			try{
			// Runs in finally, so a requested tile refresh happens even when the rebuild fails.
			if ( refreshTile )
				m_CloudServices.refreshCloudTileowner();
			}catch( Exception ee )
			{
				System.out.println("Error2 : update cases list: "+ee.getMessage() );
			}
		}

	}

	/**
	 * Returns null with no selection; otherwise maps the selected view row to its model row before
	 * fetching the chain.
	 */
	public CloudMultiCaseChain getSelectedCloudCaseChain()
	{
		final int selectedRow = m_CloudCaseTable.getSelectedRow();
		if ( selectedRow < 0 )
			return null;
		final CloudMultiCaseChain multiCaseChain = m_CloudCaseTable.getModel(). getCaseObjAtRow( m_CloudCaseTable.convertRowIndexToModel( selectedRow ) );
		return multiCaseChain;
	}

	public RxTableCloud getCloudCaseTable()
	{
		return m_CloudCaseTable;
	}


	/**
	 * Sort toggle that remembers a direction and paints its own label, grey band and direction
	 * arrow.
	 */
	class TagToggleButton extends JToggleButton
	{
		boolean m_Descending;

		public TagToggleButton( String name )
		{
			super(name);
			this.setFont( new Font( "SansSerif", Font.BOLD, 12 ) );
			this.setHorizontalAlignment( SwingConstants.LEFT );
			this.putClientProperty("ROMEXIS_LAF_PLAIN_BUTTON", true);
			// Existing mouse listeners are removed and re-added after the new one, so the
			// direction flips before the default handling fires the action.
			MouseListener[] old_listeners = getMouseListeners();
			MouseListener[] new_listeners = new MouseListener[old_listeners.length + 1];
			for (int i = 0; i < old_listeners.length; i++) {
				new_listeners[i + 1] = old_listeners[i];
				removeMouseListener(old_listeners[i]);
			}
			final MouseAdapter ma = new MouseAdapter()
			{
				public void mousePressed(final MouseEvent e)
				{
					System.out.println("TagToggleButton:mouseClicked:"+m_Descending);
					if( isSelected() ) {
						// Only a press on an already selected toggle flips the direction; the
						// first press on another toggle keeps that toggle's stored direction.
						m_Descending = ! m_Descending;
						repaint();
					}
				}
			};
			new_listeners[0] = ma;
			for (MouseListener ml : new_listeners) addMouseListener(ml);
		}

		@Override
		public Dimension getPreferredSize()
		{
			Dimension sd = super.getPreferredSize();
			// Reports 2 pixels less in each dimension than the default preferred size.
			return new Dimension( sd.width-2, sd.height-2 );
		}

		@Override
		public void paintComponent(final Graphics g)
		{
			Graphics2D g2 = (Graphics2D)g;
		    g2.setRenderingHint(
		        RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			setForeground( Color.BLACK );
			g.setColor( LAFConstants.GREY1 );
			// Paints everything itself without calling the superclass, so the look-and-feel button
			// face is not drawn.
			g.fillRect(0, 2, getWidth(), getHeight()-3);
			g2.setColor( getForeground() );
			g2.drawString( getText(), 3, getHeight() - 9 );
			// Arrow is drawn 18 pixels from the right edge: down for descending, up for ascending.
			if ( isSelected() ) g2.drawString( m_Descending ? "\u25bc" : "\u25b2",
					getWidth() - 18, getHeight()-8 );
		}

		public boolean isDescending()
		{
			return m_Descending;
		}
	}

	/**
	 * Returns the index reported by the table's getRowOfCaseChain, or -1 for a null chain or when
	 * that lookup throws ArrayIndexOutOfBoundsException.
	 */
	public int getRowOfCloudCaseChain( final CloudMultiCaseChain currentCaseChain )
	{
		int rowInList;
		int rowInTable = -1;
		try
    {
			if ( currentCaseChain != null )
			{
				rowInList = m_CloudCaseTable.getRowOfCaseChain( currentCaseChain );
				rowInTable = rowInList;
			}
    }catch( ArrayIndexOutOfBoundsException e )
    {
    	
    }
		return rowInTable;
	}

	public abstract void cloudChangeActionPerformed(CloudChangeEvent caseChange);

}
