package belsatec.localunit;

/**
 * An event of the dental unit: its connection, or a request of its camera controls.
 */
public class LocalUnitEvent {

	public enum Types {
		CONNECTION_ESTABLISHED,
		CONNECTION_LOST,
		SOLANNA_CAMERA_ACTIVATED,
		SOLANNA_CAMERA_DEACTIVATED,
		SOLANNA_IMAGE_FREEZE_ON_REQUESTED,
		SOLANNA_IMAGE_FREEZE_OFF_REQUESTED,
		SOLANNA_IMAGE_SAVE_REQUESTED,
		SOLANNA_START_RECORDING_REQUESTED,
		SOLANNA_STOP_RECORDING_REQUESTED,
		SOLANNA_GENERIC_COMMAND_REQUESTED,
		SOLANNA_MODE_REQUESTED
	}

	private final Types m_Type;
	private final String m_LocalizedText;

	public LocalUnitEvent(Types type, String localizedText) {
		m_Type = type;
		m_LocalizedText = localizedText;
	}

	public Types getType() {
		return m_Type;
	}

	/** The event's text; for a command or mode request its value. */
	public String getLocalizedText() {
		return m_LocalizedText;
	}

	@Override
	public String toString() {
		return m_Type + (m_LocalizedText == null ? "" : " " + m_LocalizedText);
	}
}
