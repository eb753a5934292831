/*
 * Runs the whole apply flow, Apply.start, against soft cards that Cards creates under a temporary
 * folder and a local certificate server, and checks the result code handed to its callback. Where
 * a success or failure should leave a trace, the test checks that trace directly: it reads the
 * certificate back from the card through DeviceWrapper, or asks the server through CertService and
 * collects the asynchronous answer in a Reply. The last test uses the system properties to point
 * the flow at an empty card folder, a closed port and a refusing HTTP server, so that each early
 * failure occurs.
 */
package com.ralvalor.aircert.invoke;

import static com.ralvalor.cryptodev.CryptoDevType.DEV_TYPE_SdCard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralvalor.aircert.Cards;
import com.ralvalor.aircert.bean.UploadErrorInfo;
import com.ralvalor.aircert.device.CertDetailInfo;
import com.ralvalor.aircert.device.DeviceWrapper;
import com.ralvalor.aircert.net.CertService;
import com.ralvalor.aircert.net.HttpResponseCallBack;
import com.ralvalor.aircert.net_bean.BaseErrorResponse;
import com.ralvalor.aircert.net_bean.CommonResponse;
import com.ralvalor.aircert.request.QueryStateRequest;
import com.ralvalor.aircert.request.UploadErrorRequest;
import com.ralvalor.aircert.response.QueryStateResponse;
import com.ralvalor.aircert.response.UploadErrorReponse;
import com.ralvalor.aircert.util.CryptoDevTypeUtil;
import com.ralvalor.cryptodev.CryptoDevManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import stub.CertServer;

@RunWith(RobolectricTestRunner.class)
public class ApplyTest {
    /**
     * Card ID of every soft SdCard these tests create; CertService calls pass the same ID so that
     * they act for that card.
     */
    private static final String CARD = "8650000000000001";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CertServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Runs Apply.start and waits for its result code. */
    private static String apply() throws InterruptedException {
        // The callback may run on another thread; the AtomicReference makes the stored code
        // visible here, and null means no result has arrived yet.
        AtomicReference<String> result = new AtomicReference<>();
        Apply.start(result::set);
        Cards.await(() -> result.get() != null);
        return result.get();
    }

    /** A CertService callback that keeps the reply's result, or the refusal's error code. */
    private static class Reply<T extends CommonResponse> extends AtomicReference<String> implements HttpResponseCallBack<T> {
        /**
         * Each callback stores one string, which await returns. On success it is the reply's
         * result; otherwise it is text that names the failure, so a failed assertion shows which
         * path was taken.
         */
        public void onSuccessfulResponse(Call call, T response) {
            set(response.getResult());
        }

        /**
         * The "errCode " prefix keeps a server refusal from being mistaken for a result with the
         * same digits.
         */
        public void onFailResponse(Call call, BaseErrorResponse response) {
            set("errCode " + response.getErrCode());
        }

        public void onIoException(Call call, IOException e) {
            set(e.toString());
        }

        public void onOtherException(Exception e) {
            set(e.toString());
        }

        String await() throws InterruptedException {
            Cards.await(() -> get() != null);
            return get();
        }
    }

    @Test
    public void writesTheIssuedCertificateWhichTheServerKnowsAsNormal() throws Exception {
        Cards.card(tmp.getRoot(), "SdCard", CARD, "111111");
        server = Cards.server();

        assertEquals("0", apply());

        // Container 0 of the SdCard should hold the issued certificate; null would mean nothing
        // was written there.
        CertDetailInfo cert = DeviceWrapper.readCertFromContainer(DEV_TYPE_SdCard, 0);
        assertNotNull(cert);
        // The server names the DN's card type in OU: the DN was asked for the SdCard card.
        assertTrue(cert.subjectCn, cert.subjectCn.contains("OU=" + CryptoDevTypeUtil.convertCardType(DEV_TYPE_SdCard.getType())));
        // The server is queried by the serial read off the card; the test expects state "3" for a
        // freshly issued certificate.
        QueryStateRequest query = new QueryStateRequest();
        query.setSn(cert.sn);
        Reply<QueryStateResponse> state = new Reply<>();
        new CertService().queryState(query, CARD, state);
        assertEquals("3", state.await());
    }

    @Test
    public void refusesACardWithACertificateOnTheCardOrOnTheServer() throws Exception {
        Cards.card(tmp.getRoot(), "SdCard", CARD, "111111");
        server = Cards.server();
        assertEquals("0", apply());

        // A second application on the same card stops at "-4" because the card already holds the
        // first certificate.
        assertEquals("-4", apply());
        assertEquals(0, DeviceWrapper.clearContainer(DEV_TYPE_SdCard));
        // Once clearContainer returns 0 the card is empty, but the server still knows the issued
        // certificate, so the refusal now comes back as ApplyErrorCode.CARD_CERT_EXIST.
        assertEquals(ApplyErrorCode.CARD_CERT_EXIST, apply());
    }

    @Test
    public void reportsAFailedCardWriteOnce() throws Exception {
        File card = Cards.card(tmp.getRoot(), "SdCard", CARD, "111111");
        // A directory named 002C sits where container 0's signing certificate file goes (0x27 + 5
        // in the soft card layout). The card's write of that file fails, while the encryption
        // certificate at 0029, written first, succeeds.
        assertTrue(new File(card, "002C").mkdir());
        server = Cards.server();

        assertEquals("-31", apply());

        // The report names the encryption certificate, which was written before the signing one failed.
        X509Certificate enc;
        try (FileInputStream in = new FileInputStream(new File(card, "0029"))) {
            enc = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        UploadErrorInfo info = new UploadErrorInfo();
        // BigInteger.toString(16) gives lowercase hex without leading zeros; for example, serial
        // 11 becomes "b".
        info.setSn(enc.getSerialNumber().toString(16));
        info.setStatus("1");
        info.setTime(System.currentTimeMillis());
        UploadErrorRequest report = new UploadErrorRequest();
        // The signature covers info.toString(), so every field is set before signing. Changing
        // info afterwards would leave the signature over different text.
        report.setSign(DeviceWrapper.signData(DEV_TYPE_SdCard, info.toString()));
        report.setInfo(info);
        Reply<UploadErrorReponse> result = new Reply<>();
        new CertService().uploadError(report, CARD, result);
        assertEquals("1", result.await());
    }

    @Test
    public void needsExactlyOneDeviceAndTheServer() throws Exception {
        // No card exists yet, so the folder this property names is empty and the reader finds no
        // device, giving "-2".
        System.setProperty(CryptoDevManager.CARD_DIR_PROPERTY, tmp.getRoot().getPath());
        assertEquals("-2", apply());

        Cards.card(tmp.getRoot(), "SdCard", CARD, "111111");
        File simKey = Cards.card(tmp.getRoot(), "SimKey", "8650000000000002", "111111");
        assertEquals("-3", apply());

        // A folder name without a "-" matches no device type in the soft reader, so the rename
        // hides the SimKey and leaves exactly one card.
        assertTrue(simKey.renameTo(new File(tmp.getRoot(), "gone")));
        int closed;
        // Port 0 lets the system pick a free port; closing the socket at once leaves a port with
        // no listener, so connecting to it fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        System.setProperty("aircert.server", "http://127.0.0.1:" + closed);
        assertEquals("-11", apply());

        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path answers HTTP 400 with an error body, so the server refuses any request the
        // flow makes.
        refusing.createContext("/", exchange -> {
            byte[] body = "{\"errCode\":\"4149\",\"message\":\"refused\"}".getBytes();
            exchange.sendResponseHeaders(400, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        refusing.start();
        System.setProperty("aircert.server", "http://127.0.0.1:" + refusing.getAddress().getPort());
        try {
            assertEquals(ApplyErrorCode.GET_DN_FAIL_RESPONSE, apply());
        } finally {
            // Stopping in finally frees the port even when the assertion fails; a delay of 0 means
            // stop does not wait for open exchanges.
            refusing.stop(0);
        }
    }
}
