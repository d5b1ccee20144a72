/*
 * Converts certificates between the program's Certificate records and java.security
 * X509Certificate objects. Parsing uses an X.509 CertificateFactory on each record's stored bytes.
 * Conversion back copies the serial, algorithm, issuer, subject and encoded bytes. It also splits
 * each validity bound into a date integer and a time integer.
 */
package ralradex.tools;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import ralradex.types.CCertificate;
import ralradex.typesg.Certificate;

public class CertificateTools {


    /**
     * A null list gives an empty list. A record whose bytes fail to parse is logged and left out,
     * so the result can be shorter than the input and its positions may not match it.
     */
    public static List<X509Certificate> fromRxCertificate(List<Certificate> certificates) {

        ArrayList<X509Certificate> certs = new ArrayList<X509Certificate>();

        if( certificates == null) {
            return certs;
        }

        CertificateFactory certFactory = null;

        try {
            certFactory = CertificateFactory.getInstance("X.509");
        } catch (CertificateException e) {
            RxLogWriter.writeLogMsg("Failed to create certificate factory.", e);
            return certs;
        }

        if(certificates == null || certFactory == null) {
            return certs;
        }

        for (Certificate ccert: certificates) {

            X509Certificate cert = null;

            try {
                // An X.509 CertificateFactory accepts DER bytes or PEM text here.
                ByteArrayInputStream istream = new ByteArrayInputStream(ccert.getCertificateData());
                cert = (X509Certificate) certFactory.generateCertificate(istream);
            } catch (CertificateException e) {
                RxLogWriter.writeLogMsg("Failed to generate certificate.", e);
            }
            if( cert != null) {
                certs.add(cert);
            }
        }

        return certs;
    }

    public static List<X509Certificate> fromRxCCertificate(List<CCertificate> certificates) {
        if(certificates == null) return new ArrayList<X509Certificate>();
        // Each CCertificate is unwrapped to its Certificate, and parsing is delegated, with the
        // same skipping rules.
        return fromRxCertificate(certificates.stream().map(c -> c.getCertificate()).collect(Collectors.toList()));
    }

    public static Certificate toRxCertificate(X509Certificate certificate, int rxCertificateType) throws CertificateEncodingException {
        Certificate rxcert = new Certificate();

        rxcert.setCertificateType(rxCertificateType);
        // BigInteger.toString gives the serial in decimal, not hex.
        rxcert.setCertificateSerial(certificate.getSerialNumber().toString());
        rxcert.setAlgorithmName(certificate.getSigAlgName());
        rxcert.setAlgorithmOid(certificate.getSigAlgOID());
        rxcert.setIssuerName(certificate.getIssuerX500Principal().getName());
        rxcert.setSubjectName(certificate.getSubjectX500Principal().getName());

        // Both formats use the JVM's default time zone, so the stored integers are local time.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");

        Date notBefore = certificate.getNotBefore();
        rxcert.setNotBeforeDate(Integer.valueOf(dateFormat.format(notBefore)));
        // Integer.valueOf drops leading zeros, so 09:05:00 is stored as 90500 and 14:07:09 as
        // 140709.
        rxcert.setNotBeforeTime(Integer.valueOf(timeFormat.format(notBefore)));

        Date notAfter = certificate.getNotAfter();
        rxcert.setNotAfterDate(Integer.valueOf(dateFormat.format(notAfter)));
        rxcert.setNotAfterTime(Integer.valueOf(timeFormat.format(notAfter)));

        // These are DER bytes, which fromRxCertificate can parse back into an X509Certificate.
        rxcert.setCertificateData(certificate.getEncoded());

        return rxcert;

    }
}
