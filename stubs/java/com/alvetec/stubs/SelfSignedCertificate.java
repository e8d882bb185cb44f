// Stand-in support: makes the self-signed certificates used by the deposit server stand-in (for
// localhost) and by the Android keystore stand-in (for the key pairs it generates). Used by the
// example host and the tests only.
package com.alvetec.stubs;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** An RSA key pair with a self-signed SHA256withRSA certificate for localhost. */
public final class SelfSignedCertificate {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static SelfSignedCertificate localhost;

    public final KeyPair keyPair;
    public final X509Certificate certificate;

    private SelfSignedCertificate(KeyPair keyPair, X509Certificate certificate) {
        this.keyPair = keyPair;
        this.certificate = certificate;
    }

    /** One certificate for the whole JVM, so a server restarted between tests stays trusted. */
    public static synchronized SelfSignedCertificate localhost() {
        if (localhost == null) {
            KeyPair pair = newKeyPair(2048);
            localhost = new SelfSignedCertificate(pair, create(pair, "localhost"));
        }
        return localhost;
    }

    public static KeyPair newKeyPair(int bits) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(bits);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Valid from yesterday for a year; SAN DNS:localhost and IP:127.0.0.1. */
    public static X509Certificate create(KeyPair pair, String commonName) {
        try {
            X500Name name = new X500Name("CN=" + commonName);
            long now = System.currentTimeMillis();
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name,
                    new BigInteger(64, new SecureRandom()), new Date(now - DAY), new Date(now + 365 * DAY),
                    name, pair.getPublic());
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
                    new GeneralName(GeneralName.dNSName, "localhost"),
                    new GeneralName(GeneralName.iPAddress, "127.0.0.1")}));
            return new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
