package com.ralvalor.aircert;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.ralvalor.cryptodev.CryptoDevManager;

import org.robolectric.Shadows;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stub.CertServer;

/** Test support: card folders for the device stand-in, the server stand-in, waiting on the main looper. */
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
}
