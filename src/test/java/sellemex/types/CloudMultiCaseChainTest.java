/*
 * Checks that two overlapping calculateAllContentSizes runs on one CloudMultiCaseChain leave the
 * non-incremental package estimate at one image's size rather than the sum. A dynamic proxy stands
 * in for IImagingProxy. Its first invocation starts the second run from inside the first run, so
 * both runs are in progress at the same time.
 */
package sellemex.types;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

import sellemex.iserver.IImagingProxy;
import sellemex.typesg.ImageInfo;

class CloudMultiCaseChainTest {

	@Test
	void twoEstimatesRunAtOnceDoNotAddUp() throws Exception {
		ImageInfo info = new ImageInfo();
		info.setImageID(8);
		CCloudCase subCase = new CCloudCase(null, false, null);
		// One decoded image, ID 8, so a correct estimate counts exactly one size.
		subCase.addToImageList(new CDecodedImage(info, null));
		CloudMultiCaseChain chain = new CloudMultiCaseChain(new CCloudMultiCase(subCase));
		// A one-element array holds the second thread so that the handler lambda can assign it.
		Thread[] second = new Thread[1];
		IImagingProxy proxy = (IImagingProxy) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IImagingProxy.class },
				(p, m, args) -> {
					// the view's second size thread starts while the first one asks for the image's size
					if (second[0] == null) {
						second[0] = new Thread(() -> chain.calculateAllContentSizes((IImagingProxy) p));
						second[0].start();
						// The join waits at most one second. If the second run blocks until the
						// first finishes, the handler still returns and the first run can
						// complete.
						second[0].join(1000);
					}
					// Every call answers 5523. Counting the image once gives 5523, and counting it
					// in both runs gives 11046.
					return Long.valueOf(5523);
				});
		chain.calculateAllContentSizes(proxy);
		// Waits for the second run, so the estimate is read only after both runs are done.
		second[0].join();
		assertEquals(5523, chain.getNewPackageNonIncrementalEstimation());
	}
}
