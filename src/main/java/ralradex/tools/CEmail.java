/*
 * Sends image files by mail, either through a native Windows library or over SMTP with Apache
 * Commons Email. The native path needs a fixed order of calls: loadLibrary first, then InitLib,
 * then SendMmail with a header text and the list of file paths. main picks the mode from the
 * argument count. One argument is the path of a text file holding a hex-encoded, Java-serialized
 * String[] of attachment paths. Three or more arguments run an SMTP test with server, sender and
 * recipient. No arguments writes a sample list file and then reads it back.
 */
package ralradex.tools;

import java.awt.Desktop;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;

public class CEmail {

	/**
	 * SMTP host passed to HtmlEmail; it stays empty unless the constructor gets a non-empty
	 * address.
	 */
	private String m_stmpServer = "";
	
	// Loads mail DLL
	public void loadLibrary() {
		String libName = "PmMail";
		// A JVM can only load a native library built for its own bitness, so the DLL name has to
		// follow the process type.
		if (RxTools.is64bitWindowsProcess()) {
			libName = "PmMail_64";
		}			
		// The DLL is looked up in the working directory, not on java.library.path, so it must sit
		// where the process was started; Runtime.load needs this absolute path.
		String path = System.getProperty("user.dir");
	    String libPathName = path + File.separator + libName + ".dll";
	    System.out.println("Mail DLL path =" + libPathName);
		// Must run before any native method below is called; otherwise those calls throw
		// UnsatisfiedLinkError.
		Runtime.getRuntime().load(libPathName);
	}
	
	public static native boolean InitLib();
	public static native boolean IsLoaded();
	/**
	 * main discards the returned int.
	 */
	public static native int SendMmail(String headerText, String[] fileNameList);
	
	
	// MAPI result codes
	
	public static final int SUCCESS_SUCCESS = 0;
	public static final int MAPI_USER_ABORT = 1;
	/**
	 * Aliases share the same value, so a code matches under either name.
	 */
	public static final int MAPI_E_USER_ABORT = MAPI_USER_ABORT;
	public static final int MAPI_E_FAILURE = 2;
	public static final int MAPI_E_LOGON_FAILURE = 3;
	public static final int MAPI_E_LOGIN_FAILURE = MAPI_E_LOGON_FAILURE;
	public static final int MAPI_E_DISK_FULL = 4;
	public static final int MAPI_E_INSUFFICIENT_MEMORY = 5;
	public static final int MAPI_E_ACCESS_DENIED = 6;
	public static final int MAPI_E_TOO_MANY_SESSIONS = 8;
	public static final int MAPI_E_TOO_MANY_FILES = 9;
	public static final int MAPI_E_TOO_MANY_RECIPIENTS = 10;
	public static final int MAPI_E_ATTACHMENT_NOT_FOUND = 11;
	public static final int MAPI_E_ATTACHMENT_OPEN_FAILURE = 12;
	public static final int MAPI_E_ATTACHMENT_WRITE_FAILURE = 13;
	public static final int MAPI_E_UNKNOWN_RECIPIENT = 14;
	public static final int MAPI_E_BAD_RECIPTYPE = 15;
	public static final int MAPI_E_NO_MESSAGES = 16;
	public static final int MAPI_E_INVALID_MESSAGE = 17;
	public static final int MAPI_E_TEXT_TOO_LARGE = 18;
	public static final int MAPI_E_INVALID_SESSION = 19;
	public static final int MAPI_E_TYPE_NOT_SUPPORTED = 20;
	public static final int MAPI_E_AMBIGUOUS_RECIPIENT = 21;
	public static final int MAPI_E_AMBIG_RECIP = MAPI_E_AMBIGUOUS_RECIPIENT;
	public static final int MAPI_E_MESSAGE_IN_USE = 22;
	public static final int MAPI_E_NETWORK_FAILURE = 23;
	public static final int MAPI_E_INVALID_EDITFIELDS = 24;
	public static final int MAPI_E_INVALID_RECIPS = 25;
	public static final int MAPI_E_NOT_SUPPORTED = 26;

	
	// Returns 1 when the mail was sent, 0 otherwise
	private int htmlmail(String mailfrom, String mailto, String subject, String message, String[] filepathArrr ) {
	
	// Stays 0 unless send succeeds; each failure while setting sender, recipient or body is
	// printed and returns 0 at once.
	int nRet = 0;
	HtmlEmail emailhtm = new HtmlEmail();
	emailhtm.setHostName(m_stmpServer);
	
	try {
		emailhtm.setFrom(mailfrom);
	} catch (EmailException e2) {
		e2.printStackTrace();
		return nRet;
	}

	try {
		emailhtm.addTo(mailto);
	} catch (EmailException e2) {
		e2.printStackTrace();
		return nRet;
	}

	emailhtm.setSubject(subject);

	try {
		emailhtm.setHtmlMsg(message);
	} catch (EmailException e2) {
		e2.printStackTrace();
		return nRet;
	}

	EmailAttachment attachment = new EmailAttachment();
	
	// An empty array sends the mail with no attachments.
	for (String path: filepathArrr) {		
		attachment.setPath(path);
		attachment.setDisposition(EmailAttachment.ATTACHMENT);
		try {
			emailhtm.attach(attachment);
		} catch (EmailException e) {
			// A file that cannot be attached is only logged; the rest of the list and the send
			// still go ahead.
			e.printStackTrace();
		}
	}

	try {
		emailhtm.send();
		// Reached only when send returns without throwing.
		nRet = 1;
	} catch (EmailException e) {
		e.printStackTrace();
	}

	return nRet;
		
	}

	private void desktopmailto() {
	     Desktop desktop = Desktop.getDesktop();
	     try {
	    	 String url = "mailto:recipient@mail.example?subject=Romexis_Images&body=Body_text&Attachment=C://temp//3DTHUMB9.TIF";
	         URI mailTo = new URI(url);
	         desktop.mail(mailTo);
	     } catch (IOException ex) {
	         System.out.println("Cannot launch mail client");
	     } catch (URISyntaxException ex) {
	         System.out.println("Bad mailTo URI: " + ex.getInput());
	     }
	}

	/**
	 * An empty address keeps the default host; a null one throws NullPointerException on isEmpty.
	 */
	public CEmail(String smtpServerAddress) {
		if( ! smtpServerAddress.isEmpty()) {
			m_stmpServer = smtpServerAddress;
		}
	}
	
	
	
	 public static void main(String[] args) {
		 
		 String inFileName = "";
		 boolean bTest = false;
		 
		 	// A single argument is taken as the path of a hex-encoded file list.
		 	if(args.length  == 1) {
		 	    inFileName = args[0];
		 	}
		 	else if(args.length > 1) {
		 		// 1) SMTP server
		 		// 2) Mail address to FROM
		 		// 3) Mail address to SEND
		 		if (args.length < 3) {
		 			// Exactly two arguments are rejected, because the SMTP test needs all three
		 			// values.
		 			System.out.println("SMTP test needs server, FROM and SEND addresses");
		 			return;
		 		}
		 		CEmail emailtest = new CEmail(args[0]);
			    String[] filePathArr = {"C:/temp/3DTHUMB9.JPG", "C:/temp/3DTHUMB10.JPG"};
			    String subject = "Testing Java mail";
			    String message = "Here's some text to message";
				// Both outcomes exit with status 0, so only the printed text tells them apart.
				if(emailtest.htmlmail(args[1], args[2], subject, message, filePathArr) == 0) {
				    System.out.println("FAILED to send mail!");
				    System.exit(0);
				}
				else {
				    System.out.println("Success. Mail sent.");
				    System.exit(0);
				}
		 	}
		 	else if(args.length == 0) {
		 		// With no arguments, a sample list is written first and then read by the same code
		 		// as the one-argument mode.
		 		bTest = true;		 		// Here we test
		 	}
		 
		 
		    if( bTest == true ) {
		    	
				String[] strFileNames = {"C:\\temp\\Image1.tif"	, "C:\\temp\\Image2.tif"};
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try {
					// Java serialization of the String[] produces the byte format that the reader
					// below expects.
					new ObjectOutputStream(out).writeObject(strFileNames);
				} catch (IOException e) 	{
					e.printStackTrace();
				}
				
				// Hex encoding keeps the serialized bytes as plain text in the file.
				String toString = new String(Hex.encodeHex(out.toByteArray()));
		
				File outTextFile = null;
				String inFileNameX = "C:/temp/testlist.txt";
				try {
					outTextFile = new File(inFileNameX);
					FileWriter fw = new FileWriter(outTextFile);
					fw.write(toString);
					fw.close();
				} catch (IOException iox) {
					iox.printStackTrace();
				}
				
				// The path is redirected to the sample file just written.
				inFileName = inFileNameX;
		    }

			String contents = "";
			try {
				contents = new String(Files.readAllBytes(Paths.get(inFileName)));
			} catch (IOException e) {
				// A read failure is only logged; decoding and deserializing then fail and end at
				// the null check below.
				e.printStackTrace();
			}


			ByteArrayInputStream in = null;

			try {
				in = new ByteArrayInputStream(Hex.decodeHex(contents.toCharArray()));
			} catch (DecoderException e1) {
				// Non-hex or odd-length content stops the program here.
				e1.printStackTrace();
				return;
			}

			String[] outarr = null;

			try {
				// resolveClass is called for every class descriptor in the stream, and any class
				// other than String[] or String is refused before loading. As a result, the file
				// can only produce an array of strings.
				outarr = (String[]) new ObjectInputStream(in) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						String name = desc.getName();
						if (!String[].class.getName().equals(name) && !String.class.getName().equals(name)) {
							throw new InvalidClassException(name, "Unexpected class in file list");
						}
						return super.resolveClass(desc);
					}
				}.readObject();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}


		// Null after any decode, class or stream error above.
		if (outarr == null) {
			System.out.println("Cannot read file list");
			return;
		}

		// Empty server, since the native path does not use SMTP.
		CEmail email = new CEmail("");
	    
	    email.loadLibrary();
	    // InitLib is static, so calling it through the instance makes no difference; when it
	    // fails, nothing is sent.
	    if( ! email.InitLib() ) {
	    	System.out.println("Cannot init mail lib");
	    }
	    else {
			// The header text is fixed, and the deserialized paths become the attachment list.
			email.SendMmail("Romexis images", outarr);
	    }

	 }
	



}
