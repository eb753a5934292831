package com.ralvalor.aircert;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.ralvalor.cryptodev.CryptoDevManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.robolectric.Shadows;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.function.BooleanSupplier;

import stub.CertServer;

/**
 * Test support: card folders for the device stand-in, the server stand-in, waiting on the main looper,
 * self-signed SM2 certificates, P10 checks.
 */
public final class Cards {

    /** Makes the card folder "type-cardId" with its PIN under dir, and points the card reader at dir. */
    public static File card(File dir, String type, String cardId, String pin) throws IOException {
        File card = new File(dir, type + "-" + cardId);
        card.mkdirs();
        Files.write(new File(card, "pin").toPath(), pin.getBytes(StandardCharsets.UTF_8));
        System.setProperty(CryptoDevManager.CARD_DIR_PROPERTY, dir.getPath());
        return card;
    }

    /** Starts the certificate server on a free loopback port and points the app's settings at it. */
    public static CertServer server() throws Exception {
        CertServer server = CertServer.start(0);
        System.setProperty("aircert.server", "http://127.0.0.1:" + server.getPort());
        return server;
    }

    /** Runs the main looper until done holds, for 20 seconds at most. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000L;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Whether the P10's signature verifies, as a standard reader checks it, against the key it carries. */
    public static boolean signedByItsKey(PKCS10CertificationRequest p10) throws Exception {
        return p10.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(new BouncyCastleProvider())
                .build(p10.getSubjectPublicKeyInfo()));
    }

    /** DER of an SM2 certificate named and signed by issuer itself, with its own new key. */
    public static byte[] selfSigned(X500Name issuer, long serial) throws Exception {
        BouncyCastleProvider bc = new BouncyCastleProvider();
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC", bc);
        g.initialize(new ECGenParameterSpec("sm2p256v1"));
        KeyPair kp = g.generateKeyPair();
        return new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(serial), new Date(),
                new Date(System.currentTimeMillis() + 86_400_000L), issuer, kp.getPublic())
                .build(new JcaContentSignerBuilder("SM3withSM2").setProvider(bc).build(kp.getPrivate())).getEncoded();
    }
}
