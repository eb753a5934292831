/*
 * Tests DeviceWrapper against soft cards and the configuration set by AirCertSdk.init. It covers
 * which scanned device counts as current, which certificate is read from container 0 for each
 * certificate type, and how device library types map to SDK constants. Each case re-runs init,
 * because the configured device type and certificate type change what DeviceWrapper returns.
 */
package com.ralvalor.aircert.sdk.device;

import static com.ralvalor.aircert.sdk.config.AirCertConstant.*;
import static org.junit.Assert.*;

import com.ralvalor.aircert.Cards;
import com.ralvalor.aircert.sdk.AirCertSdk;
import com.ralvalor.aircert.sdk.config.AirCertConfig;
import com.ralvalor.cryptodev.CryptoDevInfo;
import com.ralvalor.cryptodev.CryptoDevType;

import org.bouncycastle.asn1.x500.X500Name;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DeviceWrapperTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Only the device type and certificate type vary; SM2, PIN 111111 and an empty server URL stay
     * fixed.
     */
    private static void init(int cardType, String certType) {
        AirCertSdk.init(RuntimeEnvironment.getApplication(), new AirCertConfig(cardType, ALG_TYPE_SM2, certType, "111111", ""));
    }

    @Test
    public void currentDevInfoIsTheConfiguredTypesCardOrNull() throws Exception {
        Cards.card(dir.getRoot(), "SimKey", "8650000000000009", "111111");
        Cards.card(dir.getRoot(), "SdCard", "8650000000000001", "111111");
        init(DEV_TYPE_TF_CARD, CERT_TYPE_SIGNATURE);
        CryptoDevInfo info = DeviceWrapper.getCurrentDevInfo();
        assertEquals(CryptoDevType.DEV_TYPE_SdCard, info.getType());
        assertEquals("8650000000000001", info.getCardId());
        init(DEV_TYPE_CHIP, CERT_TYPE_SIGNATURE);
        // No chip card exists, so the chip configuration yields null rather than falling back to
        // another device.
        assertNull(DeviceWrapper.getCurrentDevInfo());
    }

    @Test
    public void vhsmDevInfoIsSoftWithTheNetVhsmCardId() {
        // VHSM needs no card: the info is a Soft device whose card ID is the one NetVHSMHandle
        // reports.
        init(DEV_TYPE_VHSM, CERT_TYPE_SIGNATURE);
        CryptoDevInfo info = DeviceWrapper.getCurrentDevInfo();
        assertEquals(CryptoDevType.DEV_TYPE_Soft, info.getType());
        assertFalse(info.getCardId().isEmpty());
        assertEquals(info.getCardId(), NetVHSMHandle.getNetVhsmCardId(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void readsTheCertOfTheConfiguredType() throws Exception {
        File card = Cards.card(dir.getRoot(), "SdCard", "8650000000000001", "111111");
        // 002C and 0029 are container 0's signing and encryption certificate files (0x27 + 5 and
        // 0x27 + 2), given serials 10 and 11.
        cert(card, "002C", "sign", 10);
        cert(card, "0029", "enc", 11);
        // An empty certificate type reads the signing certificate, as CERT_TYPE_SIGNATURE does.
        String[][] cases = {{CERT_TYPE_SIGNATURE, "CN=sign"}, {CERT_TYPE_ENCRYPTION, "CN=enc"}, {"", "CN=sign"}};
        for (String[] c : cases) {
            init(DEV_TYPE_TF_CARD, c[0]);
            assertEquals(c[1], new DeviceWrapper().readCertFromContainer(CryptoDevType.DEV_TYPE_SdCard, 0).getSubjectCn());
        }
        new File(card, "002C").delete();
        // The loop left the certificate type at "". With the signing certificate deleted, the read
        // falls back to the encryption certificate, whose serial 11 reads back as hex "b".
        assertEquals("b", new DeviceWrapper().readCertFromContainer(CryptoDevType.DEV_TYPE_SdCard, 0).getSn());
        init(DEV_TYPE_TF_CARD, CERT_TYPE_SIGNATURE);
        // With the signature type set explicitly there is no fallback, so the missing signing
        // certificate gives null.
        assertNull(new DeviceWrapper().readCertFromContainer(CryptoDevType.DEV_TYPE_SdCard, 0));
    }

    @Test
    public void unknownTypesMapToMinusOneAndSoft() {
        assertEquals(DEV_TYPE_TF_CARD, DeviceWrapper.convertCardType(CryptoDevType.DEV_TYPE_SdCard.getType()));
        // UsbKey has no SDK counterpart, so it converts to -1.
        assertEquals(-1, DeviceWrapper.convertCardType(CryptoDevType.DEV_TYPE_UsbKey.getType()));
        assertEquals(CryptoDevType.DEV_TYPE_Soft, DeviceWrapper.getDeviceCryType(0));
    }

    private static void cert(File card, String fid, String cn, int sn) throws Exception {
        // Writes the DER bytes of a self-signed certificate with the given CN and serial as the
        // card file named by fid.
        Files.write(new File(card, fid).toPath(), Cards.selfSigned(new X500Name("CN=" + cn), sn));
    }
}
