/*
 * Runs CertRepository.applyCert against a stub certificate server, or against a port with no
 * listener, and checks which callback fires: the issued certificate's details, or the failure type
 * passed to onException.
 */
package com.ralvalor.aircert.sdk.data;

import static com.ralvalor.aircert.sdk.config.AirCertConstant.*;
import static org.junit.Assert.*;

import com.ralvalor.aircert.sdk.AirCertSdk;
import com.ralvalor.aircert.sdk.bean.CertDetailInfoBean;
import com.ralvalor.aircert.sdk.config.AirCertConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import stub.CertServer;

@RunWith(RobolectricTestRunner.class)
public class CertRepositoryTest {
    private CertServer server;

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    /** Applies for phone against the server at port; the details, or the failure's type. */
    private static Object apply(int port, String phone) throws Exception {
        // Each call re-initialises the SDK with the server URL at the given port; the card type,
        // SM2, signature certificates and PIN 111111 stay fixed.
        AirCertSdk.init(RuntimeEnvironment.getApplication(),
                new AirCertConfig(DEV_TYPE_TF_CARD, ALG_TYPE_SM2, CERT_TYPE_SIGNATURE, "111111", "http://127.0.0.1:" + port));
        // Either callback completes the future, so get returns the bean or the boxed int type. If
        // no callback arrives, get throws a TimeoutException after 20 seconds.
        CompletableFuture<Object> result = new CompletableFuture<>();
        CertRepository.applyCert(phone, new HttpCallBack<CertDetailInfoBean>() {
            @Override
            public void onSuccessResponse(CertDetailInfoBean response) {
                result.complete(response);
            }

            @Override
            public void onException(int type, Exception ex) {
                result.complete(type);
            }
        });
        return result.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void anIssuedCertsDetailsOrTheServersRefusal() throws Exception {
        server = CertServer.start(0);
        CertDetailInfoBean details = (CertDetailInfoBean) apply(server.getPort(), "13800000000");
        assertEquals("CN=13800000000,O=aircert,C=CN", details.getSubjectCn());
        assertTrue(details.getSn().matches("[0-9a-f]+"));
        // The type arrives as an Integer and equals the boxed 2; an empty phone number draws the
        // server's refusal.
        assertEquals(2, apply(server.getPort(), ""));
    }

    @Test
    public void anUnreachableServerIsTypeOne() throws Exception {
        int port;
        // The socket is opened on a free port and closed at once, leaving nothing listening there;
        // the failed connection is expected as type 1.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        assertEquals(1, apply(port, "13800000000"));
    }
}
