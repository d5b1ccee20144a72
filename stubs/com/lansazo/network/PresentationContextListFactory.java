// Stands in for the DICOM toolkit's PresentationContextListFactory; without given transfer syntaxes PixelMed's makes the list.
package com.lansazo.network;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Set;

public class PresentationContextListFactory {
	/**
	 * With transfer syntaxes given, each abstract syntax gets one context offering them all
	 * (theirChoice, or neither choice) and one context per transfer syntax (ourChoice).
	 */
	public static LinkedList<PresentationContext> createNewPresentationContextList(Set<String> abstractSyntaxUIDs, int compressionLevel,
			boolean theirChoice, boolean ourChoice, boolean asEncoded, String[] transferSyntaxUIDs) throws DicomNetworkException {
		LinkedList<PresentationContext> list = new LinkedList<PresentationContext>();
		if (transferSyntaxUIDs == null || transferSyntaxUIDs.length == 0) {
			try {
				for (Object o : com.pixelmed.network.PresentationContextListFactory.createNewPresentationContextList(abstractSyntaxUIDs, compressionLevel, theirChoice, ourChoice)) {
					com.pixelmed.network.PresentationContext pc = (com.pixelmed.network.PresentationContext) o;
					LinkedList<String> ts = new LinkedList<String>();
					for (Object t : pc.getTransferSyntaxUIDs())
						ts.add((String) t);
					list.add(new PresentationContext(pc.getIdentifier(), pc.getAbstractSyntaxUID(), ts));
				}
			} catch (com.pixelmed.network.DicomNetworkException e) {
				throw DicomNetworkException.of(e);
			}
			return list;
		}
		int id = 1;
		for (String abstractSyntaxUID : abstractSyntaxUIDs) {
			if (theirChoice || !ourChoice) {
				list.add(new PresentationContext((byte) id, abstractSyntaxUID, new LinkedList<String>(Arrays.asList(transferSyntaxUIDs))));
				id += 2;
			}
			if (ourChoice) {
				for (String ts : transferSyntaxUIDs) {
					list.add(new PresentationContext((byte) id, abstractSyntaxUID, new LinkedList<String>(Arrays.asList(ts))));
					id += 2;
				}
			}
		}
		if (id > 257)
			throw new DicomNetworkException("Too many presentation contexts: " + list.size());
		return list;
	}
}
