/*
 * Serves fixed URLs in place of a found camera. Each list holds its one URL, or is empty when that
 * URL is null, so callers that walk the lists skip it. There is no serial number, and the name is
 * always "Override".
 */
package com.taltalor.romexis.solanna.stream;

import com.taltalor.romexis.solanna.camera.StreamSource;

import java.util.Collections;
import java.util.List;

/**
 * A stream source given by URLs instead of a found camera; either URL may be null.
 */
public class OverriddenStreamSource implements StreamSource {
	protected final String m_streamUrl;
	protected final String m_snapshotUrl;

	public OverriddenStreamSource(String streamUrl, String snapshotUrl) {
		m_streamUrl = streamUrl;
		m_snapshotUrl = snapshotUrl;
	}

	@Override
	public String getName() {
		return "Override";
	}

	@Override
	public List<String> getStreamUrls() {
		return m_streamUrl == null ? Collections.emptyList() : Collections.singletonList(m_streamUrl);
	}

	@Override
	public List<String> getSnapshotUrls() {
		return m_snapshotUrl == null ? Collections.emptyList() : Collections.singletonList(m_snapshotUrl);
	}

	@Override
	public String getSerialNumber() {
		return null;
	}

	@Override
	public String toString() {
		return getName() + " " + m_streamUrl + " " + m_snapshotUrl;
	}
}
