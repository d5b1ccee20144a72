/*
 * Attaches usage tracking and test-robot identifiers to Swing and JavaFX controls, and forwards
 * tracked events to the static m_BaseProxy. Each register overload first derives a component id
 * from rxName through trimRobotName and trimDetails. It may then paint a test border and tooltip,
 * depending on the two property flags. Last, it installs a listener that runs when the pointer is
 * over or pressing the control, resolves a readable event name through getComponentName and
 * componentName, and sends it. initSession must run once a connection exists, because
 * trackChange(int, String) reads the m_RxC it stores. Most senders drop events while m_BaseProxy
 * is null, and failures while sending are caught inside each sender.
 */
package belsatec.tools;

import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.Observable;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.ToggleButton;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.client.RxConnection;
import belsatec.ui.TextButtonPanel;
import belsatec.uikit.RxDialog;

import romexis_laf.LAFConstants;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxRes;
import ralradex.types.RxProperties;

import romexis_lib_proxy.iserver.IRomexisSession;

import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;

/**
 * Used for registering UI components for the usage tracking.
 */
public class UsageTrackingTools extends RxRes {
    /**
     * Used as reference when logged in to the server.
     */
    public static RxConnection m_RxC;
    /**
     * Proxy that receives the tracked events.
     */
    public static IBaseProxy m_BaseProxy;
    public static CUser m_CUser;
    public static IResourceProxy m_ResourceProxy;
    public static CPatient m_CPatient;
    /**
     * Helps in testing the user interface.
     */
    private static boolean m_paintBorders = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_PAINT_BORDERS);
    /**
     * Read once at class load, like m_paintBorders. In the register overloads it adds an id
     * tooltip only when m_paintBorders is also set; setOnlyIdForRobot uses it alone.
     */
    private static boolean m_robotTesting = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_ROBOT_TESTING);

    /**
     * Fixed locale for the resource-bundle lookups in componentName, so event names resolve the
     * same way whatever the system language is.
     */
    static Locale defaultLocale = new Locale("en", "US");

    /**
     * Call this right after a connection has been established. Pushes the
     * system language setting and the current ROMEXIS session ID to the
     * usage tracking.
     *
     * @param RxC The connection used to get the session ID.
     */
    public static void initSession(RxConnection RxC) {
        // Every failure below, including a remote error from the session or the proxy, is only
        // printed, so initSession never throws to the caller.
        try
        {
            // Stored before any remote call, so a later failure here still leaves the connection
            // set for trackChange(int, String).
            m_RxC = RxC;
            IRomexisSession rexSession = m_RxC.getSession();
            int sessionID = rexSession.getSessionID();
            Map<String, String> properties = new HashMap<>();
            properties.put("Server SessionID", String.valueOf(sessionID));

            // With assertions disabled, a null language fails at length() and lands in the generic
            // catch below, so no start event is sent.
            String language = RxRes.getLanguage();
            assert language != null;
            // An empty or one-character language is left out of the properties; the start event is
            // still sent with the session id only.
            if (language.length() > 1)
            {
                properties.put("Romexis Language", language);
            }

            m_BaseProxy.trackedEvent("Romexis started", properties);
        } catch (RemoteException e)
        {
            e.printStackTrace();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * General method for registering general FX components for usage tracking.
     *
     * @param btn    The button to be monitored
     * @param rxName The unique identifier, used for tracking and testing
     */
    public static void register(ButtonBase btn, final String rxName) {
        register(btn, rxName, null);
    }

    /**
     * General method for registering general FX components for usage tracking.
     *
     * @param btn     The button to be monitored
     * @param rxName  The unique identifier, used for tracking and testing
     * @param details Optional details string
     */
    public static void register(ButtonBase btn, final String rxName, String details) {
        // A null rxName leaves the id untouched, but the styling and listeners below are still
        // installed.
        if (rxName != null) {
            if (details != null)
            {
                // Example: rxName "ResApp.Save file" with details "Export - PNG" gives
                // "ResApp_Save_file" + "_" + "Export", that is "ResApp_Save_file_Export".
                btn.setId(trimRobotName(rxName) + "_" + trimDetails(details));
            } else
            {
                btn.setId(trimRobotName(rxName));
            }
        }

        if (m_paintBorders)
        {
            btn.setStyle("-fx-padding: 1;-fx-border-style: solid inside;-fx-border-width: 2;-fx-border-insets: 1;-fx" +
                         "-border-radius: " +
                         "2;-fx"
                         + "-border-color: "
                         + "blue;");
            // The tooltip shows the id set above, so a null rxName gives a tooltip with no text.
            if (m_robotTesting)
            {
                javafx.scene.control.Tooltip tooltip = new javafx.scene.control.Tooltip(btn.getId());
                btn.setTooltip(tooltip);
            }
        }

        // These four branches match disjoint types: RadioButton is a ToggleButton and is excluded
        // from that branch, while CheckBox and Button extend ButtonBase directly. Any other
        // ButtonBase, such as a Hyperlink, gets only the id and style.
        if (btn instanceof Button) {
            btn.addEventHandler(javafx.event.ActionEvent.ACTION, event ->
            {
                // Only activations while the pointer hovers the button are reported, so fire()
                // from code or a keyboard press with the pointer elsewhere is not tracked.
                if (btn.isHover()) {
                    try
                    {
                        if (m_BaseProxy != null)
                        {
                            // The event name is the resolved display name, and the robot id is
                            // passed as the second argument.
                            m_BaseProxy.trackedEvent(getComponentName(rxName), btn.getId());
                        }
                    } catch (Exception e)
                    {
                        RxLogWriter.writeLogMsg(e.toString());
                        RxLogWriter.writeStackTrace(e);
                    }
                }
            });
        }
        // RadioButton is excluded here so that it gets only the listener from its own branch
        // below, not two.
        if (btn instanceof ToggleButton && !(btn instanceof RadioButton)) {
            ToggleButton toggleButton = (ToggleButton) btn;
            // This is an invalidation listener. Calling isSelected() inside it revalidates the
            // property, and that is what lets the next change fire the listener again.
            toggleButton.selectedProperty().addListener((Observable ov) ->
            {
                if (toggleButton.isHover()) {
                    try
                    {
                        if (m_BaseProxy != null)
                        {
                            // The suffix reflects the new state. Example: a toggle named "X.y"
                            // that becomes selected sends the resolved name followed by "
                            // SELECTED".
                            m_BaseProxy.trackedEvent(getComponentName(rxName) + (toggleButton.isSelected() ? " SELECTED" :
                                    " DESELECTED"), btn.getId());
                        }
                    } catch (Exception e)
                    {
                        RxLogWriter.writeLogMsg(e.toString());
                        RxLogWriter.writeStackTrace(e);
                    }
                }
            });
        }
        if (btn instanceof CheckBox) {
            CheckBox cb = (CheckBox) btn;
            cb.selectedProperty().addListener((Observable ov) ->
            {
                if (cb.isHover()) {
                    try
                    {
                        if (m_BaseProxy != null)
                        {
                            m_BaseProxy.trackedEvent(getComponentName(rxName) + (cb.isSelected() ? " SELECTED" :
                                    " DESELECTED"), btn.getId());
                        }
                    } catch (Exception e)
                    {
                        RxLogWriter.writeLogMsg(e.toString());
                        RxLogWriter.writeStackTrace(e);
                    }
                }
            });
        }
        if (btn instanceof RadioButton) {
            RadioButton rb = (RadioButton) btn;
            rb.selectedProperty().addListener((Observable ov) ->
            {
                if (rb.isHover()) {
                    try
                    {
                        if (m_BaseProxy != null)
                        {
                            m_BaseProxy.trackedEvent(getComponentName(rxName) + (rb.isSelected() ? " SELECTED" :
                                    " DESELECTED"), btn.getId());
                        }
                    } catch (Exception e)
                    {
                        RxLogWriter.writeLogMsg(e.toString());
                        RxLogWriter.writeStackTrace(e);
                    }
                }
            });
        }
    }

    /**
     * Adds an identifier and a listener to the specified button for determining
     * the state and sending it to the usage tracking. A MouseAdaptor is used
     * for determining mouse-over and clicked events.
     *
     * @param AbtButton The button to be monitored
     * @param rxName    The unique identifier, used for tracking and testing
     */
    public static void register(AbstractButton AbtButton, final String rxName) {
        register(AbtButton, rxName, null);
    }

    /**
     * Adds an identifier and a listener to the specified button for determining
     * the state and sending it to the usage tracking. A MouseAdaptor is used
     * for determining mouse-over and clicked events.
     *
     * @param AbtButton The button to be monitored
     * @param rxName    The unique identifier, used for tracking and testing
     * @param details   Optional details string
     */
    public static void register(AbstractButton AbtButton, final String rxName, String details)
    {

        // Each button gets its own adapter, so the hover and press flags that gate the listeners
        // below belong to this button only. The adapter is added even when rxName is null.
        final MyMouseAdapter mma = new MyMouseAdapter();
        AbtButton.addMouseListener(mma);
        // With a null rxName, no name, border or tracking listener is set up; only the mouse
        // adapter stays attached.
        if (rxName != null)
        {
            if (details != null)
            {
                AbtButton.setName(trimRobotName(rxName) + "_" + trimDetails(details));
            } else
            {
                AbtButton.setName(trimRobotName(rxName));
            }

            if (m_paintBorders)
            {
                // The test border replaces any border the button already had.
                AbtButton.setBorder(BorderFactory.createLineBorder(LAFConstants.HERO, 2, true));
                if (m_robotTesting)
                {
                    AbtButton.setToolTipText(AbtButton.getName());
                }
            }
            if (AbtButton instanceof JButton) {
                AbtButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(java.awt.event.ActionEvent ae)
                    {
                        // Clicks from code, or keyboard activation without the pointer on the
                        // button, are not reported, because both flags are then false.
                        if (mma.isPressed() || mma.isMouseOn())
                        {
                            try
                            {
                                if (m_BaseProxy != null)
                                {
                                    m_BaseProxy.trackedEvent(getComponentName(rxName), AbtButton.getName());
                                }
                            } catch (RemoteException e)
                            {
                                e.printStackTrace();
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }

            // JRadioButton and JCheckBox are both JToggleButton subclasses, so in effect this is
            // one type test, and it never overlaps the JButton branch.
            if (AbtButton instanceof JToggleButton || AbtButton instanceof JRadioButton || AbtButton instanceof JCheckBox)
            {
                AbtButton.addItemListener(new ItemListener() {
                    @Override
                    public void itemStateChanged(ItemEvent e)
                    {
                        if (mma.isPressed() || mma.isMouseOn())
                        {
                            try
                            {
                                if (m_BaseProxy != null)
                                {
                                    // Item events have only these two state changes, and each maps
                                    // to one suffix on the resolved event name.
                                    if (e.getStateChange() == ItemEvent.SELECTED)
                                    {
                                        m_BaseProxy.trackedEvent(getComponentName(rxName) + " SELECTED", AbtButton
                                                .getName());
                                    } else if (e.getStateChange() == ItemEvent.DESELECTED)
                                    {
                                        m_BaseProxy.trackedEvent(getComponentName(rxName) + " DESELECTED", AbtButton
                                                .getName());
                                    }
                                }
                            } catch (Exception e1)
                            {
                                e1.printStackTrace();
                            }
                        }
                    }
                });
            }

        }

    }

    /**
     * Sends additional information about sliders.
     *
     * @param slider The slider element to be monitored
     * @param rxName The unique identifier, used for tracking and testing
     */
    public static void registerSlider(final JSlider slider, final String rxName)
    {
        // A null rxName leaves the slider unnamed, and the tracked properties then hold a null
        // component name.
        slider.setName(trimRobotName(rxName));
        if (m_paintBorders)
        {
            slider.setBorder(BorderFactory.createLineBorder(LAFConstants.HERO, 2, true));
            if (m_robotTesting)
            {
                slider.setToolTipText(slider.getName());
            }
        }
        final MyMouseAdapter mma = new MyMouseAdapter();
        slider.addMouseListener(mma);
        slider.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                try
                {
                    if (m_BaseProxy == null)
                    {
                        return;
                    }
                    // While a drag is in progress getValueIsAdjusting() is true, so only the
                    // settled value at the end of a drag is reported, not every step.
                    if (!slider.getValueIsAdjusting())
                    {
                        // Changes from code or from the keyboard while the pointer is off the
                        // slider are not reported.
                        if (mma.isMouseOn() || mma.isPressed())
                        {
                            String value = String.valueOf(slider.getValue());
                            //Send event with the name of the slider, its current value and additional text information.
                            Map<String, String> properties = new HashMap<>();
                            properties.put("Romexis Component Name", slider.getName());
                            properties.put("Slider value", value);
                            // The same value string is sent under two keys, so consumers reading
                            // either key get the slider position, e.g. "42" for both.
                            properties.put("Details", value);
                            m_BaseProxy.trackedEvent(getComponentName(rxName) + " Slider moved", properties);
                        }
                    }
                } catch (Exception e1)
                {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends information about button click. Similar to register buttons.
     *
     * @param btn    Button to be monitored
     * @param rxName The unique identifier, used for tracking and testing
     */
    public static void register(final JMenuItem btn, final String rxName)
    {
        // Unlike the AbstractButton overload, this one has no hover or press gate. Every action is
        // reported, including doClick() from code.
        btn.setName(trimRobotName(rxName));
        if (m_paintBorders)
        {
            btn.setBorder(BorderFactory.createLineBorder(LAFConstants.HERO, 2, true));
            if (m_robotTesting)
            {
                btn.setToolTipText(btn.getName());
            }
        }
        btn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae)
            {
                try
                {
                    // The event name is the resolved display name plus " MenuItem selected", with
                    // no robot name attached.
                    m_BaseProxy.trackedEvent(getComponentName(rxName) + " MenuItem selected");

                } catch (RemoteException e)
                {
                    e.printStackTrace();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends information about a certain event. Use sparingly.
     *
     * @param rxName The unique identifier, used for tracking
     */
    public static void register(String rxName, String details)
    {
        if (m_BaseProxy == null)
        {
            return;
        }
        try
        {
            // The name is resolved before details is appended. A null details is concatenated as
            // the text "null".
            m_BaseProxy.trackedEvent(getComponentName(rxName) + "_" + details);
        } catch (RemoteException e)
        {
            e.printStackTrace();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends information about a certain event. Use sparingly.
     *
     * @param rxName The unique identifier, used for tracking
     */
    public static void register(String rxName)
    {
        if (m_BaseProxy == null)
        {
            return;
        }
        try
        {
            // rxName is sent as it stands; it is not split or resolved through a resource bundle.
            m_BaseProxy.trackedEvent(rxName);
        } catch (RemoteException e)
        {
            e.printStackTrace();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Registers an event with custom details.
     *
     * @param rxName  The unique identifier, used for tracking
     * @param details Details string
     */
    public static void registerEventWithDetails(String rxName, String details) {
        if (m_BaseProxy == null)
        {
            return;
        }
        try
        {
            Map<String, String> properties = new HashMap<>();
            // The name goes out unresolved, with details as the only property. A null details is
            // stored as a null value in the HashMap.
            properties.put("Details", details);
            m_BaseProxy.trackedEvent(rxName, properties);
        } catch (RemoteException e)
        {
            e.printStackTrace();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends a page view event. These are used to track how often certain
     * windows in Romexis are displayed.
     *
     * @param rxName The unique identifier, used for tracking
     */
    public static void sendPageView(String rxName, Boolean isSubModule)
    {
        if (m_BaseProxy == null)
        {
            return;
        }
        try
        {
            // isSubModule is unboxed here; a null value throws and is caught below, so no page
            // view is sent.
            if (isSubModule)
            {
                m_BaseProxy.trackSubModule(getComponentName(rxName));
            } else
            {
                m_BaseProxy.trackModule(getComponentName(rxName));
            }
        } catch (RemoteException e)
        {
            e.printStackTrace();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Tracks a change event with the current session ID and the number of
     * connections.
     *
     * @param sessionID Not used; the session ID is read from the current session
     * @param message   String message to display
     */
    public static void trackChange(int sessionID, String message)
    {
        //track with session id and number of connected clients
        try
        {
            // Relies on the connection stored by initSession. If it was never called, the
            // NullPointerException here is caught by the generic catch and nothing is sent.
            IRomexisSession session = m_RxC.getSession();
            int NumberOfConnections = session.getResourcesListSize();
            // The parameter is overwritten with the live session id, so the value passed in never
            // reaches the event.
            sessionID = session.getSessionID();
            Map<String, String> properties = new HashMap<>();
            properties.put("SessionID", Integer.toString(sessionID));
            properties.put("Number of connections", Integer.toString(NumberOfConnections));
            m_BaseProxy.trackedEvent(message, properties);
        } catch (RemoteException e)
        {
            e.printStackTrace();
        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Tracks a change event.
     *
     * @param message String message to display
     */
    public static void trackChange(String message)
    {
        try
        {
            // The message is sent raw, without session properties or name resolution.
            m_BaseProxy.trackedEvent(message);
        } catch (RemoteException e)
        {
            e.printStackTrace();
        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Register special panels for tracking. Use sparingly.
     *
     * @param panel  TextButtonPanel to be tracked
     * @param rxName The unique identifier, used for tracking
     * @param btn    AbstractButton to be tracked
     */
    public static void register(final JPanel panel, final String rxName, final AbstractButton btn) {

        // The panel name is set for every panel, but tracking is wired only for TextButtonPanel
        // below.
        panel.setName(trimRobotName(rxName));
        if (m_paintBorders)
        {
            // When a TextButtonPanel has a fake button, the test border goes on that button rather
            // than on the panel.
            if (panel instanceof TextButtonPanel && ((TextButtonPanel) panel).getFakeButton() != null)
            {
                ((TextButtonPanel) panel).getFakeButton()
                        .setBorder(BorderFactory.createLineBorder(LAFConstants.HERO, 2, true));
            } else
            {
                panel.setBorder(BorderFactory.createLineBorder(LAFConstants.HERO, 2, true));
            }
            if (m_robotTesting)
            {
                panel.setToolTipText(panel.getName());
            }
        }
        // Panels of any other type get only the name and the optional border.
        if (panel instanceof TextButtonPanel)
        {
            panel.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e)
                {
                    // Prints the panel's own mouse flags to standard output on every press,
                    // whether or not an event is sent.
                    System.out.println("MouseOn: " + ((TextButtonPanel) panel).isMouseOn() + " MouseDown: " +
                                       ((TextButtonPanel) panel).isMouseDown());
                    if (((TextButtonPanel) panel).isMouseOn() || ((TextButtonPanel) panel).isMouseDown())
                    {
                        try
                        {
                            if (m_BaseProxy != null)
                            {
                                // The press arrives before the toggle changes, so the negated
                                // current state is the state the click will produce. An unselected
                                // toggle reports " SELECTED".
                                if (btn != null && btn instanceof JToggleButton)
                                {
                                    m_BaseProxy.trackedEvent(getComponentName(rxName) + (!btn.isSelected() ? " " +
                                            "SELECTED" : " DESELECTED"), panel.getName());
                                }
                                // JButton and JToggleButton are unrelated AbstractButton
                                // subclasses, so at most one of the two events is sent. A null
                                // btn, or another button type, sends none.
                                if (btn != null && btn instanceof JButton)
                                {
                                    m_BaseProxy.trackedEvent(getComponentName(rxName), panel.getName());

                                }
                            }
                        } catch (RemoteException ex)
                        {
                            ex.printStackTrace();
                        } catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                }

            });
        }

    }

    /**
     * Delegates with no details, so the id is just the trimmed rxName.
     */
    public static void register(MenuItem item, final String rxName) {
        register(item, rxName, null);
    }

    /**
     * Builds the id the same way as the ButtonBase overload, e.g. "ResApp_Save_file_Export" for
     * the example shown there. The id becomes the second argument of every tracked action.
     */
    public static void register(MenuItem item, final String rxName, String details) {
        if (rxName != null) {
            if (details != null)
            {
                item.setId(trimRobotName(rxName) + "_" + trimDetails(details));
            } else
            {
                item.setId(trimRobotName(rxName));
            }
        }

        // Only the border style is applied here; no tooltip is set for menu items.
        if (m_paintBorders)
        {
            item.setStyle("-fx-padding: 1;-fx-border-style: solid inside;-fx-border-width: 2;-fx-border-insets: 1;-fx" +
                          "-border-radius: " +
                          "1;-fx"
                          + "-border-color: "
                          + "blue;");

        }

        // Every action on the item is reported while m_BaseProxy is set, with no hover gate.
        item.addEventHandler(javafx.event.ActionEvent.ACTION, event ->
        {
            try
            {
                if (m_BaseProxy == null) return;
                m_BaseProxy.trackedEvent(getComponentName(rxName), item.getId());
            } catch (Exception e)
            {
                RxLogWriter.writeLogMsg(e.toString());
                RxLogWriter.writeStackTrace(e);
            }
        });
    }

    /**
     * Sets the id and the optional border but adds no listener, so nothing is tracked for this
     * control. A null rxName clears its id.
     */
    public static void register(Control cntrl, String rxName) {
        cntrl.setId(trimRobotName(rxName));

        if (m_paintBorders)
        {
            cntrl.setStyle("-fx-padding: 1;-fx-border-style: solid inside;-fx-border-width: 2;-fx-border-insets: 1;-fx" +
                           "-border-radius: " +
                           "2;-fx"
                           + "-border-color: "
                           + "blue;");

        }

    }

    /**
     * Sets only the id used by the test robot, derived from the rxName parameter.
     */
    public static void setOnlyIdForRobot(Control cntrl, String rxName) {
        // Sets the robot id even when robot testing is off; only the styling and tooltip depend on
        // the flag.
        cntrl.setId(trimRobotName(rxName));

        if (m_robotTesting)
        {
            cntrl.setStyle("-fx-padding: 1;-fx-border-style: solid inside;-fx-border-width: 2;-fx-border-insets: 1" +
                           ";-fx-border-radius: " +
                           "2;" +
                           "-fx-border-color: " +
                           "yellow;");
            javafx.scene.control.Tooltip tooltip = new javafx.scene.control.Tooltip(cntrl.getId());
            // install() attaches the tooltip to any Node, which works for Control types that have
            // no tooltip property of their own.
            javafx.scene.control.Tooltip.install(cntrl, tooltip);

        }

    }

    /**
     * TableColumnBase is not a Node, so only the id and style can be set; no tooltip is installed.
     */
    public static void setOnlyIdForRobot(TableColumnBase<?, ?> tcb, String rxName) {
        tcb.setId(trimRobotName(rxName));

        if (m_robotTesting)
        {
            tcb.setStyle("-fx-padding: 1;-fx-border-style: solid inside;-fx-border-width: 2;-fx-border-insets: ;-fx" +
                         "-border-radius: " +
                         "2;-fx" +
                         "-border-color: " +
                         "yellow;");
        }

    }

    public static void setOnlyIdForRobot(RxDialog rxdlg, String rxName) {
        // Only the Swing component name is set; no border or tooltip is added for dialogs.
        rxdlg.setName(trimRobotName(rxName));
    }

    public static void setOnlyIdForRobot(JComponent jcomp, String rxName) {
        jcomp.setName(trimRobotName(rxName));
        if (m_robotTesting)
        {
            // The yellow border replaces any border the component already had.
            jcomp.setBorder(BorderFactory.createLineBorder(java.awt.Color.YELLOW, 2, true));
        }

    }

    /**
     * Tracks when an image is opened
     *
     * @param type       Image type
     * @param fromModule Module opened from
     */
    public static void imageOpened(int type, String fromModule)
    {
        // Maps the numeric type to the label used in the event text. Types without a case, such as
        // 6 or 9, fall to "UnknownImageType".
        String openedImage = "";
        switch (type)
        {
            case 1:
                openedImage = "PAN";
                break;
            case 2:
                openedImage = "CEPH";
                break;
            case 3:
                openedImage = "INTRA";
                break;
            case 4:
                openedImage = "PHOTO";
                break;
            case 5:
                openedImage = "CBCT";
                break;
            case 7:
                openedImage = "OTHER 2D";
                break;
            case 8:
                openedImage = "Surface scan";
                break;
            case 12:
                openedImage = "Ortho case";
                break;
            case 14:
                openedImage = "Study";
                break;
            case 130:
                openedImage = "CAD/CAM case";
                break;
            default:
                openedImage = "UnknownImageType";
        }
        if (openedImage.length() > 0)
        {
            try
            {
                if (m_BaseProxy != null)
                {
                    // Example: type 5 with fromModule "Viewer" sends "CBCT opened from: Viewer".
                    String imageOpenedString = openedImage + " opened from: " + fromModule;
                    m_BaseProxy.trackedEvent(imageOpenedString);
                }
            } catch (Exception e)
            {
                RxLogWriter.writeLogMsg(e.toString());
                RxLogWriter.writeStackTrace(e);
            }
        }
    }


    /**
     * Expects an array of exactly two parts from getComponentName. The first part, lower-cased and
     * trimmed, chooses a bundle, and the second part is the key looked up in it.
     */
    private static String componentName(String[] strSplit)
    {
        String componentName = null;
        ResourceBundle bundle = null;
        String compType = strSplit[0].toLowerCase().trim();
        switch (compType)
        {
            case "resimg":
                // The no-fallback control stops getBundle from falling back to the system default
                // locale, so only the en_US, en and base bundles are tried. A bundle that cannot
                // be found throws MissingResourceException; every caller invokes this inside a
                // try, so that event is dropped.
                bundle = ResourceBundle.getBundle("belsatec.res.img.ResImg", defaultLocale, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
                break;
            case "resapp":
                bundle = ResourceBundle.getBundle("belsatec.res.app.ResApp", defaultLocale, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
                break;
            case "rxtext":
                bundle = ResourceBundle.getBundle("ralradex.res.RxText", defaultLocale, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
                break;
            case "resbase":
                bundle = ResourceBundle.getBundle("belsatec.res.ResBase", defaultLocale, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
                break;
            case "resresource":
                bundle = ResourceBundle.getBundle("vallanix.res.ResResource", defaultLocale, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
                break;
            case "resimg3d":
                bundle = ResourceBundle.getBundle("torrotor.res.ResImg3D", defaultLocale, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
                break;
            case "resortho":
                bundle = ResourceBundle.getBundle("romexis_client_ortho.res.ResOrtho", defaultLocale, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
                break;
            case "clinicresource":
                bundle = ResourceBundle.getBundle("romexis_client_clinic.res.ClinicResource", defaultLocale, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
                break;
            case "respermission":
                bundle = ResourceBundle.getBundle("belsatec.res.ResPermission", defaultLocale, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
                break;
        }

        // For an unknown prefix the original dotted name is rebuilt. Example: ["Foo", "bar"]
        // returns "Foo.bar".
        if (bundle != null)
        {
            // The text comes from the inherited getResString for the given bundle and key, so the
            // event carries that text rather than the raw key.
            componentName = getResString(bundle, strSplit[1]);
        } else{
            return strSplit[0]+"."+strSplit[1];
        }

        return componentName;
    }

    /**
     * Turns a dotted resource name into an identifier. Example: " ResImg.Zoom in " becomes
     * "ResImg_Zoom_in". Only plain spaces are replaced; tabs are kept.
     */
    private static String trimRobotName(String rxName) {
        if (rxName != null)
        {
            rxName = rxName.trim();
            rxName = rxName.replaceAll(" ", "_"); //Replace spaces with underscores.
            rxName = rxName.replace(".", "_").trim();
            return rxName;
        } else
        {
            return null;
        }
    }

    private static String trimDetails(String details)
    {
        // Callers pass a non-null details only. The limit of 2 keeps everything after the first
        // hyphen as one piece, which is then discarded. Example: "Export - PNG" yields "Export",
        // and a string with no hyphen is kept whole.
        String[] separatedString = details.trim().split("-", 2);
        return trimRobotName(separatedString[0]);
    }

    /**
     * Returns null for null and an empty name for an empty name, and a name with no dot unchanged.
     * Otherwise it hands the two parts to componentName.
     */
    private static String getComponentName(String rxName) {
        if (rxName != null)
        {
            if (rxName.length() == 0)
            {
                return rxName;
            }
            // The limit of 2 splits only at the first dot. Example: "ResApp.Save.As" gives prefix
            // "ResApp" and key "Save.As".
            String[] strSplit = rxName.split("\\.", 2);

            if (strSplit.length == 2)
            {
                return componentName(strSplit);
            }
        } else
        {
            return null;
        }

        return rxName;
    }

    /**
     * Determines the mouse state over the element.
     */
    static class MyMouseAdapter extends java.awt.event.MouseAdapter
    {
        /**
         * Set by mouseEntered and cleared by mouseExited.
         */
        boolean mouseOn;
        /**
         * Set by mousePressed and cleared by mouseReleased.
         */
        boolean isPressed;

        /**
         * Both flags start false, so events fire only after the pointer enters or presses the
         * component.
         */
        MyMouseAdapter()
        {
            this.mouseOn = false;
            this.isPressed = false;
        }

        @Override
        public void mouseEntered(java.awt.event.MouseEvent e)
        {
            this.mouseOn = true;
        }

        @Override
        public void mouseExited(java.awt.event.MouseEvent e)
        {
            this.mouseOn = false;
        }

        /**
         * Overrides the MouseAdapter method without the annotation. It marks a press in progress
         * so that listeners can accept clicks even if the pointer has left.
         */
        public void mousePressed(java.awt.event.MouseEvent e)
        {
            this.isPressed = true;
        }

        public void mouseReleased(java.awt.event.MouseEvent e)
        {
            this.isPressed = false;
        }

        /**
         * Read by the tracking listeners on the same event thread that updates the flags.
         */
        public boolean isMouseOn()
        {
            return mouseOn;
        }

        public boolean isPressed()
        {
            return isPressed;
        }

    }
}
