/*
 * Checks that PKCS10ForSM2Utils builds a P10 request on a soft SdCard that parses, carries the
 * given subject, holds the card's own signing public key and is signed by that key. A wrong
 * configured PIN yields an error string instead.
 */
package com.ralvalor.aircert.sdk.cert;

import static com.ralvalor.aircert.sdk.config.AirCertConstant.*;
import static org.junit.Assert.*;

import com.ralvalor.aircert.Cards;
import com.ralvalor.aircert.sdk.AirCertSdk;
import com.ralvalor.aircert.sdk.config.AirCertConfig;
import com.ralvalor.cryptodev.CryptoDevType;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PKCS10ForSM2UtilsTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** Single (signature) and double certificate rules: a fresh card gets a container, a key and a signed P10. */
    @Test
    public void makesAP10SignedByTheCardsSigningKey() throws Exception {
        // The loop runs both the single and the double certificate algorithm types. Each run gets
        // a new folder and a card ID ending in the loop index.
        int[] algTypes = {ALG_TYPE_SM2, ALG_TYPE_SM2_DOUBLE};
        for (int i = 0; i < 2; i++) {
            File card = Cards.card(dir.newFolder(), "SdCard", "865000000000000" + i, "111111");
            AirCertSdk.init(RuntimeEnvironment.getApplication(), new AirCertConfig(DEV_TYPE_TF_CARD, algTypes[i], CERT_TYPE_SIGNATURE, "111111", ""));
            String p10 = PKCS10ForSM2Utils.getInstance().getP10RequestBC(CryptoDevType.DEV_TYPE_SdCard, 1, "CN=13800000000,O=aircert", true);
            // getP10RequestBC returns the request as Base64 DER, which is decoded back to bytes
            // before parsing.
            PKCS10CertificationRequest request = new PKCS10CertificationRequest(Base64.decode(p10));
            assertEquals("CN=13800000000,O=aircert", request.getSubject().toString());
            byte[] point = request.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
            // The key is an uncompressed point, one leading byte followed by 32-byte X and 32-byte
            // Y, so bytes 1 to 64 are X||Y. That equals the contents of file 0031, which is
            // container 1's signing public key in the soft card layout (0x2A + 7 × 1).
            assertArrayEquals(Files.readAllBytes(new File(card, "0031").toPath()), Arrays.copyOfRange(point, 1, 65));
            assertTrue(Cards.signedByItsKey(request));
        }
    }

    @Test
    public void aWrongPinMakesNoP10() throws Exception {
        Cards.card(dir.getRoot(), "SdCard", "8650000000000001", "111111");
        AirCertSdk.init(RuntimeEnvironment.getApplication(), new AirCertConfig(DEV_TYPE_TF_CARD, ALG_TYPE_SM2, CERT_TYPE_SIGNATURE, "000000", ""));
        // The configured PIN 000000 differs from the card's 111111, so the method returns text
        // starting with "errorCode" rather than throwing.
        assertTrue(PKCS10ForSM2Utils.getInstance().getP10RequestBC(CryptoDevType.DEV_TYPE_SdCard, 0, "CN=x", true).startsWith("errorCode"));
    }
}
