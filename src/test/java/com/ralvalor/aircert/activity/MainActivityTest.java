/*
 * Robolectric tests of MainActivity: it boots with its views, shows the signing certificate serial
 * found on a card folder, and queries certificate state from CertServer. Cards points the card
 * directory and the server address through system properties, so these are set before the activity
 * is created. The server is stopped after each test that started one.
 */
package com.ralvalor.aircert.activity;

import static com.ralvalor.cryptodev.CryptoDevType.DEV_TYPE_SdCard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.widget.TextView;

import com.ralvalor.aircert.AirCertApplication;
import com.ralvalor.aircert.Cards;
import com.ralvalor.aircert.common.R;
import com.ralvalor.aircert.config.AppConfig;
import com.ralvalor.aircert.device.DeviceWrapper;
import com.ralvalor.aircert.net.HttpClientHelper;
import com.ralvalor.cryptodev.CryptoDevManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import stub.CertServer;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private CertServer server;

    @Before
    public void noCardYet() {
        // MainActivity keeps card type and number in static fields, which would otherwise carry
        // over from the previous test.
        MainActivity.cardType = null;
        MainActivity.cardNum = null;
        // Without a card directory no card is visible until a test makes one.
        System.clearProperty(CryptoDevManager.CARD_DIR_PROPERTY);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Creates a fresh activity on each call, so the text reflects the card contents at that
     * moment.
     */
    private static String shownSn() {
        return ((TextView) Robolectric.setupActivity(MainActivity.class).findViewById(R.id.card_sn)).getText().toString();
    }

    @Test
    public void bootsThroughTheManifestApplicationAndFindsItsViews() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertSame(AirCertApplication.class, RuntimeEnvironment.getApplication().getClass());
        assertNotNull(AppConfig.getInstance().getContext());
        for (int id : new int[]{R.id.apply, R.id.bt_sync, R.id.query_state, R.id.card_sn, R.id.bt_state,
                R.id.cert_content, R.id.bt_apply_success, R.id.bt_sn}) {
            assertNotNull(activity.findViewById(id));
        }
        // With no card folder, the serial view stays empty.
        assertEquals("", ((TextView) activity.findViewById(R.id.card_sn)).getText().toString());
    }

    @Test
    public void showsTheSimKeySigningCertificateSerialOrNoCertificate() throws Exception {
        File card = Cards.card(dir.getRoot(), "SimKey", "8650000000000002", "111111");
        // The card exists, but it holds no certificate file yet.
        assertEquals("卡内无证书", shownSn());
        // Once DER is written to file 002C, it is shown as the signing certificate, with serial
        // 0xabc123 as lowercase hex abc123.
        Files.write(new File(card, "002C").toPath(), Cards.selfSigned(new X500Name("CN=t"), 0xabc123));
        assertEquals("加密设备签名证书sn：\nabc123", shownSn());
    }

    @Test
    public void queryShowsTheStateAndClearsARevokedCertificate() throws Exception {
        Cards.card(dir.getRoot(), "SdCard", "8650000000000001", "111111");
        server = Cards.server();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.apply).performClick();
        // Applying finishes asynchronously, so the test runs the looper until container 0 yields a
        // certificate.
        Cards.await(() -> DeviceWrapper.readCertFromContainer(DEV_TYPE_SdCard, 0) != null);

        activity.findViewById(R.id.query_state).performClick();
        Cards.await(() -> ShadowToast.getTextOfLatestToast() != null);
        // A freshly issued certificate is reported with state "3".
        assertEquals("3", ShadowToast.getTextOfLatestToast());

        String sn = DeviceWrapper.readCertFromContainer(DEV_TYPE_SdCard, 0).sn;
        // Revokes the certificate by its serial through CertServer's revoke endpoint, outside the
        // app.
        Request revoke = new Request.Builder()
                .url("http://127.0.0.1:" + server.getPort() + "/airIssue-api/stub/revoke")
                .post(RequestBody.create("{\"sn\":\"" + sn + "\"}", MediaType.get("application/json")))
                .build();
        try (Response response = HttpClientHelper.getOkHttpClient().newCall(revoke).execute()) {
            assertEquals(200, response.code());
        }
        // After revocation, the next query must lead to the certificate being removed, so
        // container 0 reads back null.
        activity.findViewById(R.id.query_state).performClick();
        Cards.await(() -> DeviceWrapper.readCertFromContainer(DEV_TYPE_SdCard, 0) == null);
    }
}
