/*
 * Robolectric tests of DeviceWrapper with a card folder and CertServer. A certificate is issued
 * for a P10 made on the card and imported. The tests then read it, sign with it, check it against
 * the root in assets and clear it. Other tests cover the errors for a wrong PIN, an empty
 * container and an empty certificate string. The server is stopped after each test that started
 * one.
 */
package com.ralvalor.aircert.device;

import static com.ralvalor.cryptodev.CryptoDevType.DEV_TYPE_SdCard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.ralvalor.aircert.Cards;
import com.ralvalor.cryptodev.devapi.CryptoInstance;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.util.encoders.Base64;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import stub.CertServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceWrapperTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private File card;
    private CertServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** An SdCard card holding the certificate that the server issued for its P10; the certificate string. */
    private String importIssued() throws Exception {
        // The card's PIN is 111111, and importCert returns 0 on success.
        card = Cards.card(dir.getRoot(), "SdCard", "8650000000000001", "111111");
        server = Cards.server();
        String certStr = issue();
        assertEquals(0, DeviceWrapper.importCert(DEV_TYPE_SdCard, certStr));
        return certStr;
    }

    /** Keys made on the card through a P10, and the server's certificate string for that P10. */
    static String issue() throws Exception {
        // With true, new keys are made on the card for the request.
        String p10 = PKCS10ForSM2Utils.getInstance().getP10RequestBC(DEV_TYPE_SdCard, "CN=t,O=aircert", true);
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("aircert.server")
                + "/airIssue-api/v1/cert/apply").openConnection();
        c.setDoOutput(true);
        // cardNum travels as a header and cardType "2" in the body. The JSON reply carries the
        // certificate string in its cert field.
        c.setRequestProperty("cardNum", "1");
        c.getOutputStream().write(("{\"cardType\":\"2\",\"p10\":\"" + p10 + "\"}").getBytes());
        return JSON.parseObject(new String(c.getInputStream().readAllBytes())).getString("cert");
    }

    static X509CertificateHolder cert(String certStr, int piece) throws Exception {
        // The string holds Base64 DER certificates separated by '#'. Piece 0 is read back from
        // container 0 and verifies signatures. Piece 1's serial is what getSn returns.
        return new X509CertificateHolder(Base64.decode(certStr.split("#")[piece]));
    }

    /** Whether sig is a raw r||s SM2 signature of data by key. */
    static boolean verifies(SubjectPublicKeyInfo key, byte[] data, byte[] sig) throws Exception {
        // PlainDSAEncoding expects the 64-byte r||s form, so a DER-encoded signature would fail
        // this check.
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
        signer.init(false, PublicKeyFactory.createKey(key));
        signer.update(data, 0, data.length);
        return signer.verifySignature(sig);
    }

    @Test
    public void importsReadsSignsAndClearsAnIssuedCertificate() throws Exception {
        String certStr = importIssued();
        // Importing also writes file 009F, whose contents start with "aircert".
        assertTrue(new String(Files.readAllBytes(new File(card, "009F").toPath())).startsWith("aircert"));
        X509CertificateHolder sign = cert(certStr, 0);
        // Serials are compared as lowercase hex text.
        assertEquals(sign.getSerialNumber().toString(16), DeviceWrapper.readCertFromContainer(DEV_TYPE_SdCard, 0).sn);
        assertEquals(cert(certStr, 1).getSerialNumber().toString(16), DeviceWrapper.getSn(DEV_TYPE_SdCard, certStr));
        // signData returns Base64, and the signed data is the bytes of the given text.
        String sig = DeviceWrapper.signData(DEV_TYPE_SdCard, "report");
        assertTrue(verifies(sign.getSubjectPublicKeyInfo(), "report".getBytes(), Base64.decode(sig)));
        // The card number comes back as the id in the card folder's name.
        assertEquals("8650000000000001", DeviceWrapper.getCardNum(DEV_TYPE_SdCard));
        assertEquals(0, DeviceWrapper.clearContainer(DEV_TYPE_SdCard));
        // After clearing returns 0, container 0 holds no readable certificate.
        assertNull(DeviceWrapper.readCertFromContainer(DEV_TYPE_SdCard, 0));
    }

    @Test
    public void verifiesTheCardCertificateAgainstTheRootInAssets() throws Exception {
        String certStr = importIssued();
        assertTrue(DeviceWrapper.verifyCertByRoot(RuntimeEnvironment.getApplication(), DEV_TYPE_SdCard, 0));
        // Same issuer name as the root, but signed by another key.
        Files.write(new File(card, "0029").toPath(), Cards.selfSigned(cert(certStr, 1).getIssuer(), 7));
        // Overwriting file 0029 makes verification fail, so a matching issuer name alone does not
        // pass.
        assertFalse(DeviceWrapper.verifyCertByRoot(RuntimeEnvironment.getApplication(), DEV_TYPE_SdCard, 0));
    }

    @Test
    public void wrongPinIsReportedBySignAndP10() throws Exception {
        // The card's PIN is 999999, so verifying with an empty argument is rejected as a wrong
        // PIN.
        Cards.card(dir.getRoot(), "SdCard", "8650000000000001", "999999");
        assertEquals(CryptoInstance.PIN_WRONG, DeviceWrapper.verifyPin(DEV_TYPE_SdCard, ""));
        // Signing and P10 creation report the failure as strings starting with errorCode, not as
        // null.
        assertTrue(DeviceWrapper.signData(DEV_TYPE_SdCard, "report").startsWith("errorCode"));
        assertTrue(PKCS10ForSM2Utils.getInstance().getP10RequestBC(DEV_TYPE_SdCard, "CN=t", true).startsWith("errorCode"));
    }

    @Test
    public void emptyContainerGivesNoCertificateAndNoSignature() throws Exception {
        Cards.card(dir.getRoot(), "SdCard", "8650000000000001", "111111");
        // With no certificate files, the read gives null and signing gives null.
        assertNull(DeviceWrapper.readCertFromContainer(DEV_TYPE_SdCard, 0));
        assertNull(DeviceWrapper.signData(DEV_TYPE_SdCard, "report"));
    }

    @Test
    public void emptyCertificateStringIsRejected() throws Exception {
        Cards.card(dir.getRoot(), "SdCard", "8650000000000001", "111111");
        // An empty certificate string is refused with -1, and its serial comes back as an empty
        // string.
        assertEquals(-1, DeviceWrapper.importCert(DEV_TYPE_SdCard, ""));
        assertEquals("", DeviceWrapper.getSn(DEV_TYPE_SdCard, ""));
    }
}
