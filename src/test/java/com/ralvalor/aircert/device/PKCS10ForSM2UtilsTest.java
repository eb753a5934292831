/*
 * Tests of PKCS10ForSM2Utils. In the first case a P10 is made on a card folder, keys appear in a
 * new container and the request is signed with them. The second covers the refusals: no P10
 * without keys or after a wrong PIN. In the third, a BLE P10 is assembled from a public key, a
 * subject and a signature handed in. The card tests each use their own temporary folder, and the
 * BLE test touches no card.
 */
package com.ralvalor.aircert.device;

import static com.ralvalor.cryptodev.CryptoDevType.DEV_TYPE_SdCard;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ralvalor.aircert.Cards;
import com.ralvalor.cryptodev.devapi.CryptoInstance;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PKCS10ForSM2UtilsTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void makesKeysInANewContainerAndSignsTheP10WithThem() throws Exception {
        File card = Cards.card(dir.getRoot(), "SdCard", "8650000000000001", "111111");
        PKCS10CertificationRequest p10 = new PKCS10CertificationRequest(Base64.decode(
                PKCS10ForSM2Utils.getInstance().getP10RequestBC(DEV_TYPE_SdCard, "CN=t,O=aircert", true)));
        // Passing true creates container0 in the card folder.
        assertTrue(new File(card, "container0").exists());
        byte[] xy = Files.readAllBytes(new File(card, "002A").toPath());
        // File 002A holds the bare coordinates, and the P10 carries them as an uncompressed point,
        // with prefix byte 4 added.
        assertArrayEquals(Arrays.prepend(xy, (byte) 4), p10.getSubjectPublicKeyInfo().getPublicKeyData().getBytes());
        assertEquals(new X500Name("CN=t,O=aircert"), p10.getSubject());
        // Verifying with the key the P10 carries shows that the card's new private key made the
        // signature.
        assertTrue(Cards.signedByItsKey(p10));
    }

    /** Without a key pair on the card, or with signing refused, no P10 is made. */
    @Test
    public void noP10WhenTheCardGivesNoKeyOrNoSignature() throws Exception {
        Cards.card(dir.getRoot(), "SdCard", "8650000000000001", "111111");
        PKCS10ForSM2Utils utils = PKCS10ForSM2Utils.getInstance();
        // With false and no key pair on the card yet, the empty string comes back.
        assertEquals("", utils.getP10RequestBC(DEV_TYPE_SdCard, "CN=t", false));
        assertNotEquals("", utils.getP10RequestBC(DEV_TYPE_SdCard, "CN=t", true));
        assertEquals(CryptoInstance.PIN_WRONG, DeviceWrapper.verifyPin(DEV_TYPE_SdCard, "000000"));
        // After the wrong PIN 000000, signing is refused and the call returns empty again, even
        // though keys now exist.
        assertEquals("", utils.getP10RequestBC(DEV_TYPE_SdCard, "CN=t", false));
    }

    @Test
    public void bleP10CarriesTheGivenKeySubjectAndSignature() throws Exception {
        // The curve's base point G, encoded uncompressed as 65 bytes, is a valid public key.
        byte[] pub = GMNamedCurves.getByName("sm2p256v1").getG().getEncoded(false);
        // The first 64 bytes of pub are used as the signature, and only that these bytes reach the
        // P10 is checked, not their validity.
        byte[] sig = Arrays.copyOf(pub, 64);
        PKCS10ForSM2Utils utils = PKCS10ForSM2Utils.getInstance();
        // The test sets the key, then sends the subject, and only then passes the signature to
        // getBlePkcs10.
        utils.setBlePubKey(pub);
        utils.sendBleWaitSignData("CN=ble,O=aircert");
        PKCS10CertificationRequest p10 = new PKCS10CertificationRequest(Base64.decode(utils.getBlePkcs10(sig)));
        assertEquals(new X500Name("CN=ble,O=aircert"), p10.getSubject());
        assertArrayEquals(pub, p10.getSubjectPublicKeyInfo().getPublicKeyData().getBytes());
        assertArrayEquals(sig, p10.getSignature());
        // The algorithm is SM3 with SM2 whatever signature bytes are given.
        assertEquals(GMObjectIdentifiers.sm2sign_with_sm3, p10.getSignatureAlgorithm().getAlgorithm());
    }
}
