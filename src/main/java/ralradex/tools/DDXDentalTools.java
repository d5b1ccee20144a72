/*
 * Signs and sends GET and multipart POST requests, streaming each response body into a local file.
 * The public calls build the request and hand it to execute, which assembles the URI, adds the
 * signature from sign, sets the proxy and runs the request on a new client that is closed when the
 * call ends. Progress goes only to a TaskProgDDX counter: report sets the share done during upload
 * and download and stops the transfer on cancel, and finish sets 100 whatever the outcome.
 */
package ralradex.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHttpResponse;

import belsatec.ddx.TaskProgDDX;

/**
 * HTTPS client of the DDX lab exchange service. Each call goes to https://host + path + method
 * with the caller's parameters and ddx_signature, the MD5 (hex) of the parameters sorted by name
 * as name=value pairs joined by '&' followed by the private key. The response body goes to the
 * given file. A call that gets no answer returns status 0.
 */
public class DDXDentalTools {

	/**
	 * One generator is shared by all instances for nonces.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	private String m_Host;
	private String m_AppKey;
	private String m_PrvKey;
	private String m_ProxyHost;
	private int m_ProxyPort;

	public DDXDentalTools(String host, String appKey, String prvKey, String proxyHost, int proxyPort) {
		m_Host = host;
		m_AppKey = appKey;
		m_PrvKey = prvKey;
		m_ProxyHost = proxyHost;
		m_ProxyPort = proxyPort;
	}

	public String getAppKey() {
		return m_AppKey;
	}

	/** A fresh random value for each request. */
	public String getNonce() {
		// Sixteen random bytes give 32 lower-case hex characters.
		byte[] b = new byte[16];
		RANDOM.nextBytes(b);
		return Hex.encodeHexString(b);
	}

	public HttpResponse executeGetXMLFile(String path, Map<String, String> params, String method, String outFile) {
		// bAnyStatus is true, so the body is written for any status, an error page included, and
		// no progress is reported.
		return execute(new HttpGet(), path, params, method, outFile, true, null);
	}

	/** Downloads to outFile; the file is written only for status 200. */
	public HttpResponse executeGetFile(String path, Map<String, String> params, String method, String outFile,
			ICloudProgressCounter counter) {
		return execute(new HttpGet(), path, params, method, outFile, false, counter);
	}

	/** Posts the file as the multipart part "file" under its own name; the answer goes to respFile. */
	public HttpResponse executePostFileExt(String path, Map<String, String> params, String method, String fileName,
			String mimeType, String respFile, ICloudProgressCounter counter) {
		File file = new File(fileName);
		HttpEntity entity = MultipartEntityBuilder.create()
				.addBinaryBody("file", file, ContentType.create(mimeType), file.getName()).build();
		HttpPost post = new HttpPost();
		// execute gets null as its counter, so progress here comes from the upload alone; finish
		// runs in both finally blocks.
		post.setEntity(new ProgressEntity(entity, counter));
		try {
			return execute(post, path, params, method, respFile, true, null);
		} finally {
			finish(counter);
		}
	}

	/**
	 * Keys sort in TreeMap's natural, case-sensitive order, and values go in as they are, not
	 * URL-encoded; for a=1, b=2 and private key K the digest input is a=1&b=2K. A null key makes
	 * TreeMap throw NullPointerException.
	 */
	String sign(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
			if (sb.length() > 0)
				sb.append('&');
			sb.append(e.getKey()).append('=').append(e.getValue());
		}
		return DigestUtils.md5Hex(sb.append(m_PrvKey == null ? "" : m_PrvKey).toString());
	}

	private HttpResponse execute(HttpRequestBase request, String path, Map<String, String> params, String method,
			String outFile, boolean bAnyStatus, ICloudProgressCounter counter) {
		try (CloseableHttpClient client = HttpClientBuilder.create().useSystemProperties().build()) {
			URIBuilder ub = new URIBuilder("https://" + m_Host + path + method);
			for (Map.Entry<String, String> e : params.entrySet())
				ub.addParameter(e.getKey(), e.getValue());
			// The signature covers only the caller's parameters, not itself; their order in the
			// URI does not matter, because sign sorts them.
			ub.addParameter("ddx_signature", sign(params));
			request.setURI(ub.build());
			// A null or empty proxy host leaves the request to the system properties the client
			// was built with.
			if (m_ProxyHost != null && !m_ProxyHost.isEmpty())
				request.setConfig(RequestConfig.custom().setProxy(new HttpHost(m_ProxyHost, m_ProxyPort)).build());
			HttpResponse response = client.execute(request);
			HttpEntity entity = response.getEntity();
			int sc = response.getStatusLine().getStatusCode();
			// With bAnyStatus false and a status other than 200, outFile is neither created nor
			// touched.
			if (entity != null && (bAnyStatus || sc == HttpStatus.SC_OK)) {
				long total = entity.getContentLength();
				try (InputStream in = entity.getContent(); OutputStream out = new FileOutputStream(outFile)) {
					byte[] buf = new byte[65536];
					long done = 0;
					for (int n; (n = in.read(buf)) > 0;) {
						out.write(buf, 0, n);
						done += n;
						report(counter, done, total);
					}
				}
			}
			return response;
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("DDXDentalTools: " + method + " failed: " + e);
			// Status 0 marks a call that got no answer; the reason phrase holds the exception
			// text, including the cancel that report throws.
			return new BasicHttpResponse(HttpVersion.HTTP_1_1, 0, e.toString());
		} finally {
			finish(counter);
		}
	}

	private static void finish(ICloudProgressCounter counter) {
		if (counter instanceof TaskProgDDX)
			((TaskProgDDX) counter).setProgressValue(100);
	}

	/** Reports the share done to a DDX task and stops the transfer when the task is cancelled. */
	private static void report(ICloudProgressCounter counter, long done, long total) throws IOException {
		if (!(counter instanceof TaskProgDDX))
			return;
		TaskProgDDX task = (TaskProgDDX) counter;
		if (task.isCancelRequest())
			throw new IOException("cancelled");
		// Scaled to 99 so that only finish reports 100; 32768 of 65536 bytes gives 49. The product
		// is a long, so large files do not overflow.
		if (total > 0)
			task.setProgressValue((int) (done * 99 / total));
	}

	private static class ProgressEntity extends HttpEntityWrapper {

		private ICloudProgressCounter m_Counter;

		ProgressEntity(HttpEntity entity, ICloudProgressCounter counter) {
			super(entity);
			m_Counter = counter;
		}

		@Override
		public void writeTo(OutputStream out) throws IOException {
			// A content length of -1 (unknown) means report sets no share but still checks for a
			// cancel.
			long total = getContentLength();
			super.writeTo(new FilterOutputStream(out) {
				long m_Done = 0;

				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					// Overriding the array form keeps FilterOutputStream from writing byte by
					// byte.
					out.write(b, off, len);
					m_Done += len;
					report(m_Counter, m_Done, total);
				}
			});
		}
	}
}
