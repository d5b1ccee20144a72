package ralradex.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivilegedExceptionAction;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

/**
 * Queries a directory (Active Directory or another LDAP server) for a user of a domain: binds with
 * the user's password or Kerberos ticket, reads the account's attributes and its groups.
 */
public class LDAPQuery {

	private static final String TRUST_STORE = System.getProperty("user.home") + File.separator + "rx_ldap_truststore.jks";
	private static final char[] TRUST_STORE_PWD = "changeit".toCharArray();

	private final String m_Host;
	private final String m_Domain;
	private final boolean m_bSSL;
	private DirContext m_Ctx = null;
	private Hashtable<String, String> m_AuthEnv = null;
	private Subject m_Subject = null;

	/** hostname may carry a port ("host:port"); principal is "user@domain". */
	public LDAPQuery(String hostname, String principal, boolean bSSL) {
		m_Host = hostname;
		m_Domain = principal.contains("@") ? principal.substring(principal.indexOf('@') + 1).toLowerCase() : "";
		m_bSSL = bSSL;
	}

	/**
	 * The servers of each domain: dnsDomains and hostnames are lists separated by ';' matched by
	 * position, and one domain's servers are separated by ','. Null when the lists do not match.
	 */
	public static Map<String, ArrayList<String>> createDomainServerMap(String dnsDomains, String hostnames) {
		if (dnsDomains == null || hostnames == null)
			return null;
		String[] domains = dnsDomains.split(";");
		String[] hosts = hostnames.split(";");
		if (domains.length != hosts.length)
			return null;
		Map<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
		for (int n = 0; n < domains.length; n++) {
			ArrayList<String> list = new ArrayList<String>();
			for (String host : hosts[n].split(","))
				if (!host.trim().isEmpty())
					list.add(host.trim());
			map.put(domains[n].trim().toLowerCase(), list);
		}
		return map;
	}

	public static Map<String, ArrayList<String>> getDomainServerMap(String dnsDomains, String hostnames) {
		return createDomainServerMap(dnsDomains, hostnames);
	}

	/** The base DN of a DNS domain: "a.b" gives "DC=a,DC=b". */
	private static String baseDN(String domain) {
		return "DC=" + domain.replace(".", ",DC=");
	}

	private String getProviderUrl() {
		String host = m_Host.contains(":") ? m_Host : m_Host + ":" + (m_bSSL ? 636 : 389);
		return (m_bSSL ? "ldaps://" : "ldap://") + host;
	}

	private Hashtable<String, String> createEnv() {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, getProviderUrl());
		env.put(Context.REFERRAL, "follow");
		env.put("com.sun.jndi.ldap.connect.timeout", "5000");
		if (m_bSSL)
			env.put("java.naming.ldap.factory.socket", TrustStoreSocketFactory.class.getName());
		return env;
	}

	/** Binds with the account name and password, as "user@domain" or else as the account's entry. */
	public boolean AuthNonSignedOnUser(String strUser, String strPwd) {
		if (strUser == null || strUser.isEmpty() || strPwd == null || strPwd.isEmpty())
			return false;
		CloseContext();
		LinkedList<String> bindNames = new LinkedList<String>();
		bindNames.add(strUser + "@" + m_Domain);
		try {
			DirContext anon = new InitialDirContext(createEnv());
			try {
				SearchResult sr = findAccount(anon, strUser);
				if (sr != null)
					bindNames.add(sr.getNameInNamespace());
			} finally {
				anon.close();
			}
		} catch (NamingException e) {
			// the directory allows no anonymous search; only the first form is tried
		}
		String error = "";
		for (String name : bindNames) {
			Hashtable<String, String> env = createEnv();
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, name);
			env.put(Context.SECURITY_CREDENTIALS, strPwd);
			try {
				m_Ctx = new InitialDirContext(env);
				m_AuthEnv = env;
				return true;
			} catch (NamingException e) {
				error += " " + name + ": " + e;
			}
		}
		RxLogWriter.writeLogMsg("LDAP bind at " + m_Host + " failed:" + error);
		return false;
	}

	/** Binds with the Kerberos ticket of the signed-on user; false when there is no ticket for that principal. */
	public boolean AuthSignedOnUserForLDAP(String strPrincipal) {
		Subject subject = getTicketSubject();
		if (subject == null || !strPrincipal.equalsIgnoreCase(getPrincipalName(subject)))
			return false;
		try {
			Hashtable<String, String> env = createEnv();
			env.put(Context.SECURITY_AUTHENTICATION, "GSSAPI");
			m_Ctx = Subject.doAs(subject, (PrivilegedExceptionAction<DirContext>) () -> new InitialDirContext(env));
			m_AuthEnv = env;
			m_Subject = subject;
			return true;
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("LDAP Kerberos bind at " + m_Host + " failed: " + e.getMessage());
			return false;
		}
	}

	/** Opens the context for queries with the credentials of the last successful bind. */
	public boolean CreateContext() {
		if (m_Ctx != null)
			return true;
		if (m_AuthEnv == null)
			return false;
		try {
			if (m_Subject != null)
				m_Ctx = Subject.doAs(m_Subject, (PrivilegedExceptionAction<DirContext>) () -> new InitialDirContext(m_AuthEnv));
			else
				m_Ctx = new InitialDirContext(m_AuthEnv);
			return true;
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("LDAP context at " + m_Host + " failed: " + e.getMessage());
			return false;
		}
	}

	public void CloseContext() {
		if (m_Ctx != null) {
			try {
				m_Ctx.close();
			} catch (NamingException e) {
			}
			m_Ctx = null;
		}
	}

	private SearchResult findAccount(DirContext ctx, String account) throws NamingException {
		SearchControls sc = new SearchControls();
		sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
		NamingEnumeration<SearchResult> results = ctx.search(baseDN(m_Domain), "(|(sAMAccountName={0})(uid={0}))", new Object[] { account }, sc);
		return results.hasMore() ? results.next() : null;
	}

	/** The entry of the account (sAMAccountName, or uid in other directories). */
	public SearchResult findAccountByAccountName(String account) throws NamingException {
		return findAccount(m_Ctx, account);
	}

	/**
	 * "FIRSTNAME=..;LASTNAME=..;INITIALS=..;TITLE=.." of the entry; the attributes that optionalMap
	 * names by key go into out_Map under that key.
	 */
	public String getUserAttributes(SearchResult sr, Map<String, String> optionalMap, Map<String, String> out_Map) throws NamingException {
		Attributes attrs = sr.getAttributes();
		String info = "FIRSTNAME=" + value(attrs, "givenName") + ";LASTNAME=" + value(attrs, "sn") + ";INITIALS=" + value(attrs, "initials")
				+ ";TITLE=" + value(attrs, "title");
		if (optionalMap != null && out_Map != null) {
			for (Map.Entry<String, String> entry : optionalMap.entrySet()) {
				String val = value(attrs, entry.getValue());
				if (!val.isEmpty())
					out_Map.put(entry.getKey(), val);
			}
		}
		return info;
	}

	private static String value(Attributes attrs, String name) throws NamingException {
		Attribute attr = attrs.get(name);
		return attr != null && attr.get() != null ? attr.get().toString() : "";
	}

	/** The names of the groups the account is a member of, and with bNested the groups of those groups. */
	public LinkedList<String> memberOfGroups(String account, String baseDN, boolean bNested) {
		LinkedList<String> names = new LinkedList<String>();
		try {
			SearchResult user = findAccount(m_Ctx, account);
			if (user == null)
				return null;
			SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
			sc.setReturningAttributes(new String[] { "cn" });
			LinkedHashSet<String> seen = new LinkedHashSet<String>();
			LinkedList<String> todo = new LinkedList<String>();
			todo.add(user.getNameInNamespace());
			while (!todo.isEmpty()) {
				NamingEnumeration<SearchResult> groups = m_Ctx.search(baseDN, "(member={0})", new Object[] { todo.removeFirst() }, sc);
				while (groups.hasMore()) {
					SearchResult group = groups.next();
					if (seen.add(group.getNameInNamespace())) {
						names.add(value(group.getAttributes(), "cn"));
						if (bNested)
							todo.add(group.getNameInNamespace());
					}
				}
			}
		} catch (NamingException e) {
			RxLogWriter.writeLogMsg("LDAP group search failed: " + e.getMessage());
			return null;
		}
		return names;
	}

	/** The Kerberos principal of the signed-on user's ticket, or null when there is no ticket. */
	public static String GetTicketPrincipalName() {
		Subject subject = getTicketSubject();
		return subject != null ? getPrincipalName(subject) : null;
	}

	private static String getPrincipalName(Subject subject) {
		for (KerberosPrincipal p : subject.getPrincipals(KerberosPrincipal.class)) {
			String name = p.getName();
			int at = name.indexOf('@');
			return at < 0 ? name : name.substring(0, at) + name.substring(at).toLowerCase();
		}
		return null;
	}

	private static Subject getTicketSubject() {
		Configuration conf = new Configuration() {
			@Override
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				Map<String, String> options = new HashMap<String, String>();
				options.put("useTicketCache", "true");
				options.put("doNotPrompt", "true");
				return new AppConfigurationEntry[] { new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
						AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
			}
		};
		try {
			LoginContext lc = new LoginContext("RxTicket", new Subject(), null, conf);
			lc.login();
			return lc.getSubject();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * JNDI's LDAPS sockets: TLS that trusts the fetched trust store (the JVM's default SSL context
	 * ignores a trust store set after it was set up). JNDI calls getDefault.
	 */
	public static class TrustStoreSocketFactory {
		public static SocketFactory getDefault() throws Exception {
			KeyStore ks = KeyStore.getInstance("JKS");
			try (InputStream is = new FileInputStream(TRUST_STORE)) {
				ks.load(is, TRUST_STORE_PWD);
			}
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, tmf.getTrustManagers(), null);
			return sc.getSocketFactory();
		}
	}

	/**
	 * Fetches the LDAPS certificates of the domain's servers into the trust store that LDAPS
	 * connections trust, and names it the JVM's trust store. An existing store is kept unless bRenew.
	 */
	public static boolean getAndSetSSLCertificate(String domain, Map<String, ArrayList<String>> map, boolean bRenew) {
		if (domain == null || map == null || map.get(domain.toLowerCase()) == null)
			return false;
		File file = new File(TRUST_STORE);
		try {
			KeyStore ks = KeyStore.getInstance("JKS");
			if (file.isFile() && !bRenew) {
				try (InputStream is = new FileInputStream(file)) {
					ks.load(is, TRUST_STORE_PWD);
				}
			} else {
				ks.load(null, TRUST_STORE_PWD);
			}
			boolean bFound = ks.size() > 0;
			if (!bFound) {
				SSLContext sc = SSLContext.getInstance("TLS");
				sc.init(null, new TrustManager[] { new X509TrustManager() {
					public void checkClientTrusted(X509Certificate[] chain, String authType) {}
					public void checkServerTrusted(X509Certificate[] chain, String authType) {}
					public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
				} }, null);
				for (String host : map.get(domain.toLowerCase())) {
					String[] hp = host.split(":");
					try (SSLSocket socket = (SSLSocket) sc.getSocketFactory().createSocket(hp[0], hp.length > 1 ? Integer.parseInt(hp[1]) : 636)) {
						socket.startHandshake();
						Certificate[] chain = socket.getSession().getPeerCertificates();
						for (int n = 0; n < chain.length; n++)
							ks.setCertificateEntry(hp[0] + "_" + n, chain[n]);
						bFound = true;
					} catch (Exception e) {
						RxLogWriter.writeLogMsg("No LDAPS certificate from " + host + ": " + e.getMessage());
					}
				}
				if (bFound) {
					try (OutputStream os = new FileOutputStream(file)) {
						ks.store(os, TRUST_STORE_PWD);
					}
				}
			}
			if (bFound) {
				System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
				System.setProperty("javax.net.ssl.trustStorePassword", new String(TRUST_STORE_PWD));
			}
			return bFound;
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("LDAPS certificate store failed: " + e.getMessage());
			return false;
		}
	}
}
