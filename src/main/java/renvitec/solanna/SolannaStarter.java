/*
 * Connects local-unit camera events to a separately launched streaming process and sends that
 * process's status back to the unit. handleUnitEvent either starts a new session (StreamAppStarter
 * launches the process and a new StreamProcessServerConnection queues requests) or forwards the
 * event to the open session. The launched process connects back to the local TcpServer, and
 * onConnection attaches that socket to the pending connection object. The stream-process callbacks
 * update the shared RomexisCameraState, notify every CameraStatusListener and send the change to
 * the unit through an event builder. A null m_streamProcessServerConnection means no session, and
 * it is reset on disconnect, on start failure and on a close without a connection.
 */
package renvitec.solanna;

import com.apple.eawt.Application;
import com.taltalor.romexis.jsontcp.SocketBearer;
import com.taltalor.romexis.jsontcp.TcpServer;
import com.taltalor.romexis.solanna.camera.StreamSource;
import com.taltalor.romexis.solanna.stream.OverriddenStreamSource;
import com.taltalor.romexis.solanna.stream.StreamProcessServerConnection;
import com.taltalor.romexis.solanna.tools.SystemProperty;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import belsatec.localunit.ILocalRomexisCameraEventBuilder;
import belsatec.localunit.LocalUnit;
import belsatec.localunit.LocalUnitEvent;
import belsatec.localunit.RomexisCameraState;
import belsatec.ui.CameraStatusListener;
import belsatec.ui.CameraStatusPanel;
import belsatec.uikit.UITools;

import ralradex.tools.RxLogWriter;
import ralradex.tools.process_starter.ProcessStarter;
import ralradex.tools.process_starter.StreamAppStarter;
import ralradex.types.CLocalSettings;

public class SolannaStarter implements TcpServer.Listener, ProcessStarter.Listener, StreamProcessServerConnection.Listener {

    /**
     * When either override property is set, findAttachedCamera builds an OverriddenStreamSource
     * from it instead of asking the local unit.
     */
    public static final String SOLANNA_STREAMURL_OVERRIDE = "solanna.streamurl.override";
    public static final String SOLANNA_SNAPSHOTURL_OVERRIDE = "solanna.snapshoturl.override";
    /**
     * onAskPhoto reads this with a default of true, so the unit is asked to take the photo unless
     * the property is explicitly false.
     */
    public static final String SOLANNA_ASKPHOTO = "solanna.askphoto";

    /**
     * Listeners are notified in the order they were added, and duplicates are not filtered, so a
     * listener added twice is called twice.
     */
    protected ArrayList<CameraStatusListener> m_listeners = new ArrayList<>();

    protected final TcpServer m_tcpServer;
    protected final StreamAppStarter m_streamAppStarter;
    /**
     * Created in handleUnitEvent before the stream process has connected back; onConnection later
     * attaches the inbound socket to this object.
     */
    protected StreamProcessServerConnection m_streamProcessServerConnection = null;
    /**
     * Every status callback, reportFeedOn/Off and findAttachedCameraAndUpdateState change this
     * object, and the whole of it is sent to the unit on connection and on device changes.
     */
    protected final RomexisCameraState m_romexisCameraState;
    /**
     * Overwritten on every handleUnitEvent call, even with null; while it is null, all unit-side
     * status updates are skipped.
     */
    protected LocalUnit m_localUnit = null;
    /**
     * Kept so that each newly launched stream process gets the current patient straight after it
     * starts.
     */
    protected String m_patient = null;
    /**
     * False only after the last non-empty resolution was "4K"; it is read when the launch
     * configuration is built.
     */
    protected boolean m_lowLatencyModeDefault = false;

    /**
     * The TCP server is started last, so onConnection cannot run before every final field is
     * assigned.
     */
    public SolannaStarter(CameraStatusListener listener) throws IOException {
        m_romexisCameraState = new RomexisCameraState();

        addListener(listener);
        addListener(CameraStatusPanel.getInstance());

        // The same setting becomes config.port in createStarterConfig, which is how the launched
        // process finds this server.
        int port = CLocalSettings.getIntVal(560);
        m_tcpServer = new TcpServer(InetAddress.getByName("localhost"), port);
        m_streamAppStarter = new StreamAppStarter(this);

        m_tcpServer.start(this);
    }

    public void addListener(CameraStatusListener l) {
        m_listeners.add(l);
    }

    public RomexisCameraState getCurrentState() {
        return m_romexisCameraState;
    }

    /**
     * Trims the input and compares it case-insensitively: " 4k " selects default mode, while
     * "1080p" selects low latency. Null or empty input changes nothing. A live session is sent the
     * new mode at once unless the client properties define the mode explicitly; otherwise the
     * change only takes effect at the next launch.
     */
    public void setFeedResolution(String resolution) {
        if ((resolution == null) || (resolution.isEmpty())) {
            return;
        }

        RxLogWriter.writeLogMsg("Expected feed resolution: \"" + resolution + "\"");

        if (resolution.trim().equalsIgnoreCase("4K")) {
            m_lowLatencyModeDefault = false;
        } else {
            m_lowLatencyModeDefault = true;
        }

        if ((m_streamProcessServerConnection != null) && (m_streamProcessServerConnection.isConnected())) {
            SolannaClientProperties props = SolannaClientProperties.getInstance();

            if (props.isModePropertyExplicitlyDefined()) {
                return; // Mode explicitly defined, do not do anything
            }

            String modeValue = m_lowLatencyModeDefault ? "lowlatency" : "default";

            try {
                m_streamProcessServerConnection.requestNextMode(modeValue);
                RxLogWriter.writeLogMsg("Sent next mode to stream app: " + modeValue);
            } catch (IOException e) {
                RxLogWriter.writeLogMsg("Error sending next mode: " + e.toString());
            }
        }
    }

    /**
     * Connection events are handled whatever the session state. Only activation or a save request
     * can start a session; other events need an open session, except deactivation, which then just
     * re-reports feed off.
     */
    public void handleUnitEvent(LocalUnit unit, LocalUnitEvent localUnitEvent) throws SolannaStarterException, IOException {
        m_localUnit = unit;

        if (localUnitEvent.getType() == LocalUnitEvent.Types.CONNECTION_ESTABLISHED) {
            doHandleConnectionEstablished(unit);
            return;
        }

        if (localUnitEvent.getType() == LocalUnitEvent.Types.CONNECTION_LOST) {
            doHandleCameraDeactivated();
            return;
        }

        if ((m_streamProcessServerConnection == null) && (
                (localUnitEvent.getType() == LocalUnitEvent.Types.SOLANNA_CAMERA_ACTIVATED) ||
                        (localUnitEvent.getType() == LocalUnitEvent.Types.SOLANNA_IMAGE_SAVE_REQUESTED))) {

            // The overrides are checked even when unit is null, so a configured URL lets a session
            // start without a paired unit.
            StreamSource ss = findAttachedCamera(unit);
            if (ss == null) {
                // The exception is thrown before any connection object exists, so no half-built
                // session is left behind.
                if (unit != null) {
                    throw new CameraNotFoundException("Could not find camera for local unit "
                            + unit.getUnitName() + "/" + unit.getUnitSerial());
                } else {
                    throw new PairedUnitNotConnectedException("No local paired unit connected");
                }
            }

            // Must exist before the process is launched so that its inbound socket has an object
            // to attach to.
            m_streamProcessServerConnection = new StreamProcessServerConnection(this);

            // Activation reports feed on to the unit before the launch, then queues the patient
            // and the start request with the unit name, or "" when there is no unit.
            if (localUnitEvent.getType() == LocalUnitEvent.Types.SOLANNA_CAMERA_ACTIVATED) {
                reportFeedOn();
                m_streamAppStarter.setConfig(createStarterConfig(false));
                m_streamAppStarter.start(ss);
                m_streamProcessServerConnection.requestPatientChanged(m_patient);
                m_streamProcessServerConnection.requestStart(m_localUnit != null ? m_localUnit.getUnitName() : "");
            } else if (localUnitEvent.getType() == LocalUnitEvent.Types.SOLANNA_IMAGE_SAVE_REQUESTED) {
                m_streamAppStarter.setConfig(createStarterConfig(false));
                m_streamAppStarter.start(ss);
                m_streamProcessServerConnection.requestPatientChanged(m_patient);
                m_streamProcessServerConnection.requestPhoto();
                m_streamProcessServerConnection.requestClose();
            }
        } else if (m_streamProcessServerConnection != null) {
            doHandleUnitEvent(localUnitEvent);
        } else if (localUnitEvent.getType() == LocalUnitEvent.Types.SOLANNA_CAMERA_DEACTIVATED) {
            RxLogWriter.writeLogMsg("Feed off requested but we are already disconnected--send disconnect event again");
            reportFeedOff();
        } else {
            throw new NotConnectedException("Could not handle event " + localUnitEvent.getType()
                    + ", video window not open yet");
        }
    }

    /**
     * Sets the low-latency flag on the shared properties singleton before building the VM
     * parameters, so the launch uses the value from the latest setFeedResolution. Every caller
     * shown passes false for showWindow.
     */
    private StreamAppStarter.Config createStarterConfig(boolean showWindow) {
        StreamAppStarter.Config config = new StreamAppStarter.Config();
        config.showWindow = showWindow;
        config.port = CLocalSettings.getIntVal(560);
        config.selfCheckPort = CLocalSettings.getIntVal(561);

        SolannaClientProperties props = SolannaClientProperties.getInstance();

        props.setLowLatencyDesired(m_lowLatencyModeDefault);
        config.vmParameters = props.createVmParameters();

        return config;
    }

    /**
     * Called only when a session object exists. Generic and mode commands take their payload from
     * getLocalizedText. Any type without a case, including connection events if they ever got
     * here, throws UnknownEventException.
     */
    protected void doHandleUnitEvent(LocalUnitEvent localUnitEvent) throws SolannaStarterException, IOException {

        switch (localUnitEvent.getType()) {
            case SOLANNA_CAMERA_ACTIVATED:
                m_streamProcessServerConnection.requestStart(m_localUnit != null ? m_localUnit.getUnitName() : "");
                RxLogWriter.writeLogMsg("Feed on requested but we are already connected--send connect event again");
                reportFeedOn();
                break;
            case SOLANNA_CAMERA_DEACTIVATED:
                doHandleCameraDeactivated();
                break;
            case SOLANNA_IMAGE_FREEZE_ON_REQUESTED:
                m_streamProcessServerConnection.requestFreezeOn();
                break;
            case SOLANNA_IMAGE_FREEZE_OFF_REQUESTED:
                m_streamProcessServerConnection.requestFreezeOff();
                break;
            case SOLANNA_IMAGE_SAVE_REQUESTED:
                m_streamProcessServerConnection.requestPhoto();
                break;
            case SOLANNA_START_RECORDING_REQUESTED:
                m_streamProcessServerConnection.requestStartRecording();
                break;
            case SOLANNA_STOP_RECORDING_REQUESTED:
                m_streamProcessServerConnection.requestStopRecording();
                break;
            case SOLANNA_GENERIC_COMMAND_REQUESTED:
                m_streamProcessServerConnection.requestGenericCommand(localUnitEvent.getLocalizedText());
                break;
            case SOLANNA_MODE_REQUESTED:
                m_streamProcessServerConnection.requestMode(localUnitEvent.getLocalizedText());
                break;
            default:
                throw new UnknownEventException("Unknown Solanna local unit event " + localUnitEvent.getType());
        }
    }

    /**
     * With a live connection it only asks for a close, and the feed-off report then comes through
     * onStreamDisconnected. Without one, it drops the session object locally and reports feed off
     * at once, so a later activation can start a fresh process.
     */
    protected void doHandleCameraDeactivated() throws IOException {
        if ((m_streamProcessServerConnection != null) && (m_streamProcessServerConnection.isConnected())) {
            m_streamProcessServerConnection.requestClose();
        } else {
            RxLogWriter.writeLogMsg("Feed off requested but we are not connected--reset connection");

            // Reset streaming connection in any case
            if (m_streamProcessServerConnection != null) {
                m_streamProcessServerConnection.close();
                m_streamProcessServerConnection =null;
            }

            reportFeedOff();
        }
    }

    /**
     * Refreshes camera presence, then sends the full state so a newly connected unit matches this
     * side. unit is dereferenced here and must be non-null.
     */
    protected void doHandleConnectionEstablished(LocalUnit unit) throws SolannaStarterException {
        findAttachedCameraAndUpdateState(unit);
        ILocalRomexisCameraEventBuilder b = unit.createLocalRomexisCameraEventBuilder();
        if (b == null) {
            throw new InvalidEventBuilderException("Cannot create local event builder");
        }
        b.setAllFromState(m_romexisCameraState);
        unit.sendRomexisEvent(b.build());
    }

    /**
     * Overrides take priority over the unit. The result is null when no override is set and either
     * unit is null or the unit finds no camera.
     */
    protected StreamSource findAttachedCamera(LocalUnit unit) {
        StreamSource result = null;
        String streamUrlOverride = SystemProperty.getString(SOLANNA_STREAMURL_OVERRIDE, null);
        String snapshotUrlOverride = SystemProperty.getString(SOLANNA_SNAPSHOTURL_OVERRIDE, null);

        if ((streamUrlOverride != null) || (snapshotUrlOverride != null)) {
            result = new OverriddenStreamSource(streamUrlOverride, snapshotUrlOverride);
        } else if (unit != null) {
            result = unit.findAttachedCamera();
        }

        return result;
    }

    @Override
    public void onConnection(Socket s) {
        RxLogWriter.writeLogMsg("Inbound connection: " + s);

        try {
            if (m_streamProcessServerConnection == null) {
                throw new IOException("Stream process connection does not exist");
            }

            m_streamProcessServerConnection.setConnectedBearer(new SocketBearer(s));
            m_streamProcessServerConnection.start();
        } catch (IOException e) {

            try {
                s.close();
            } catch (IOException e1) {
                // Not worth of error handling
            }

            RxLogWriter.writeLogMsg("Could not start control process connection: " + e.toString());
        }
    }

    @Override
    public void onError(Exception e) {
        RxLogWriter.writeLogMsg("Server socket error: " + e.toString());
        e.printStackTrace();
    }

    @Override
    public void onSnapshotTaken(List<String> filenames) {
        for (CameraStatusListener l : m_listeners) {
            l.snapshotTaken(filenames);
        }
    }

    /**
     * After the listeners are notified, onStatusRecording(0) resets the recording counter in the
     * state, in the listeners and on the unit.
     */
    @Override
    public void onVideoClipTaken(String filename, String patient) {
        for (CameraStatusListener l : m_listeners) {
            l.videoClipTaken(filename, patient);
        }

        onStatusRecording(0);
    }

    /**
     * A connected unit takes the photo itself unless the property is false. Otherwise the stream
     * process is asked directly. If the unit returns no builder, nothing is done and there is no
     * fallback.
     */
    @Override
    public void onAskPhoto() {
        if ((m_localUnit != null) && (m_localUnit.isConnected())
                && (SystemProperty.getBoolean(SOLANNA_ASKPHOTO, true))) {
            RxLogWriter.writeLogMsg("AskPhoto: asking dental unit to take photo");
            ILocalRomexisCameraEventBuilder b = m_localUnit.createLocalRomexisCameraEventBuilder();
            if (b == null) {
                return;
            }
            b.setAskPhotoCommand();
            m_localUnit.sendRomexisEvent(b.build());
        } else {
            RxLogWriter.writeLogMsg("AskPhoto: no dental unit, take photo ourselves");
            if (m_streamProcessServerConnection != null) {
                try {
                    m_streamProcessServerConnection.requestPhoto();
                } catch (IOException e) {
                    RxLogWriter.writeStackTrace(e);
                }
            }
        }
    }

    @Override
    public void onStreamConnected() {
        RxLogWriter.writeLogMsg("StreamProcessConnection connected");
    }

    /**
     * The state is updated even without a unit or builder, so a later full-state sync still
     * reports the feed as on.
     */
    private void reportFeedOn() {
        m_romexisCameraState.feed = true;
        if (m_localUnit == null) {
            return;
        }

        ILocalRomexisCameraEventBuilder b = m_localUnit.createLocalRomexisCameraEventBuilder();
        if (b == null) {
            return;
        }
        b.setFeed(true);
        m_localUnit.sendRomexisEvent(b.build());
    }

    /**
     * Clearing the session means the next activation launches a new process. Listeners are told
     * recording is 0 directly, and reportFeedOff resets the state and informs the unit.
     */
    @Override
    public void onStreamDisconnected() {
        RxLogWriter.writeLogMsg("StreamProcessConnection disconnected");
        m_streamProcessServerConnection = null;

        for (CameraStatusListener l : m_listeners) {
            l.recordingStateChanged(0);
        }

        reportFeedOff();

        if (UITools.isMac()) {
            Application.getApplication().requestForeground(true);
        }
    }

    /**
     * Resets the feed, freeze and recording fields first, so the state stays correct even when no
     * unit or builder is available.
     */
    private void reportFeedOff() {
        m_romexisCameraState.feed = false;
        m_romexisCameraState.freeze = false;
        m_romexisCameraState.record = 0;

        if (m_localUnit == null) {
            return;
        }
        ILocalRomexisCameraEventBuilder b = m_localUnit.createLocalRomexisCameraEventBuilder();
        if (b == null) {
            return;
        }
        b.setFeed(false);
        b.setFreeze(false);
        b.setRecordingLeft(0);
        m_localUnit.sendRomexisEvent(b.build());
    }

    @Override
    public void startComplete(ProcessStarter source) {
        RxLogWriter.writeLogMsg("Process started");
    }

    /**
     * The session object is dropped because no process will connect back, and the unit is told the
     * feed is off.
     */
    @Override
    public void startFailed(ProcessStarter source, Exception e) {
        RxLogWriter.writeLogMsg("Process start failed: " + e.toString());

        if (m_streamProcessServerConnection != null) {
            m_streamProcessServerConnection.close();
            m_streamProcessServerConnection = null;
        }

        reportFeedOff();
    }

    @Override
    public void processEnded(ProcessStarter source, int returnCode) {
        RxLogWriter.writeLogMsg("Process ended");
    }

    /**
     * The state and the listeners always change; the unit is informed only when a unit and a
     * builder exist.
     */
    @Override
    public void onStatusFreeze(boolean freeze) {
        RxLogWriter.writeLogMsg("Freeze: " + freeze);
        m_romexisCameraState.freeze = freeze;

        for (CameraStatusListener l : m_listeners) {
            l.freezeStateChanged(freeze);
        }

        if (m_localUnit == null) {
            return;
        }

        ILocalRomexisCameraEventBuilder b = m_localUnit.createLocalRomexisCameraEventBuilder();
        if (b == null)
            return;
        b.setFreeze(freeze);
        m_localUnit.sendRomexisEvent(b.build());
    }

    @Override
    public void onStatusRecording(int recordingLeft) {
        RxLogWriter.writeLogMsg("Recording left: " + recordingLeft);
        m_romexisCameraState.record = recordingLeft;

        for (CameraStatusListener l : m_listeners) {
            l.recordingStateChanged(recordingLeft);
        }

        if (m_localUnit == null) {
            return;
        }

        ILocalRomexisCameraEventBuilder b = m_localUnit.createLocalRomexisCameraEventBuilder();
        if (b == null)
            return;

        b.setRecordingLeft(recordingLeft);
        m_localUnit.sendRomexisEvent(b.build());
    }

    @Override
    public void onStatusSwitchDisplay(int currentDisplay) {
        RxLogWriter.writeLogMsg("Switch display: " + currentDisplay);
        m_romexisCameraState.displayNumber = currentDisplay;

        for (CameraStatusListener l : m_listeners) {
            l.displayChanged(currentDisplay);
        }

        if (m_localUnit == null) {
            return;
        }

        ILocalRomexisCameraEventBuilder b = m_localUnit.createLocalRomexisCameraEventBuilder();
        if (b == null) {
            return;
        }

        b.setDisplay(currentDisplay);
        m_localUnit.sendRomexisEvent(b.build());
    }

    /**
     * Any non-zero status counts as feed on, e.g. 2 gives true. Listeners hear every status, but
     * the unit is sent an event only when the on/off value changes.
     */
    @Override
    public void onStatusVideoStream(int streamStatus) {
        RxLogWriter.writeLogMsg("Video stream status: " + streamStatus);

        for (CameraStatusListener l : m_listeners) {
            l.receivedStreamStatusChanged(streamStatus);
        }

        boolean feed = streamStatus != 0;
        boolean changed = feed != m_romexisCameraState.feed;
        m_romexisCameraState.feed = feed;

        if (m_localUnit == null) {
            return;
        }

        ILocalRomexisCameraEventBuilder b = m_localUnit.createLocalRomexisCameraEventBuilder();
        if (b == null) {
            return;
        }

        b.setFeed(feed);

        if (changed) {
            m_localUnit.sendRomexisEvent(b.build());
        }
    }

    /**
     * Always stored for future launches, and forwarded at once if a session object exists; a send
     * failure is only printed.
     */
    public void patientChanged(String patient) {
        m_patient = patient;

        if (m_streamProcessServerConnection != null) {
            try {
                m_streamProcessServerConnection.requestPatientChanged(patient);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * findAttachedCameraAndUpdateState returns false for a null unit, so m_localUnit is
     * dereferenced only when it is non-null.
     */
    public void deviceListChanged() {
        boolean updated = findAttachedCameraAndUpdateState(m_localUnit);

        if (updated) {
            ILocalRomexisCameraEventBuilder b = m_localUnit.createLocalRomexisCameraEventBuilder();
            if (b == null) {
                return;
            }
            b.setAllFromState(m_romexisCameraState);
            m_localUnit.sendRomexisEvent(b.build());
        }

    }

    // Found new device--> updated state
    protected boolean findAttachedCameraAndUpdateState(LocalUnit localUnit) {
        boolean updated = false;
        if (localUnit == null) {
            return false;
        }

        StreamSource ss = findAttachedCamera(localUnit);
        if (ss != null) {
            String serial = ss.getSerialNumber();
            if (!m_romexisCameraState.hasCamera(serial)) {
                m_romexisCameraState.cameraStatus = 1;
                m_romexisCameraState.cameraSerial = serial;
                updated = true;
                RxLogWriter.writeLogMsg("Camera device " + ss.toString());
            }
        } else if (m_romexisCameraState.cameraStatus != 0){
            m_romexisCameraState.cameraStatus = 0;
            m_romexisCameraState.cameraSerial = null;
            updated = true;
        }

        return updated;
    }

    /**
     * Tells the unit the camera is gone and idle, without changing the local state or closing the
     * stream session.
     */
    public void exitRequested() {
        if (m_localUnit != null) {
            ILocalRomexisCameraEventBuilder b = m_localUnit.createLocalRomexisCameraEventBuilder();
            if (b == null) {
                return;
            }
            b.setCameraStatus(0);
            b.setCameraSerial(null);
            b.setFeed(false);
            b.setRecordingLeft(0);
            b.setFreeze(false);
            m_localUnit.sendRomexisEvent(b.build());
        }
    }
}
