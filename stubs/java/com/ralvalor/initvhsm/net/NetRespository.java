// Stand-in for the VHSM init library (not available here): registers the device with the VHSM
// server (here the certificate server stand-in) and fetches the VHSM library files into external
// storage, xdja/vhsm/net/.
package com.ralvalor.initvhsm.net;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class NetRespository {
    private static final String[] LIB_FILES = {"rand.bin", "vhsm.dat", "wbox.lib", "vhsm.lib"};
    private final String base;

    private NetRespository(String host, int port) {
        base = "http://" + host + ":" + port + "/vhsm/";
    }

    public static NetRespository create(Context context, String host, int port) {
        return new NetRespository(host, port);
    }

    /** 0 when the server registers the device, -1 otherwise. */
    public int init(String devId) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(base + "init").openConnection();
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(("{\"devId\":\"" + devId + "\"}").getBytes(StandardCharsets.UTF_8));
            }
            return connection.getResponseCode() == 200 ? 0 : -1;
        } catch (IOException e) {
            return -1;
        }
    }

    /** 0 when all four library files were fetched, -1 otherwise. */
    public static int initVhsmlibFile(Context context, String host, int port) {
        File dir = new File(Environment.getExternalStorageDirectory(), "xdja/vhsm/net");
        dir.mkdirs();
        NetRespository repository = new NetRespository(host, port);
        try {
            for (String name : LIB_FILES) {
                HttpURLConnection connection = (HttpURLConnection) new URL(repository.base + "lib/" + name).openConnection();
                if (connection.getResponseCode() != 200) {
                    return -1;
                }
                try (InputStream in = connection.getInputStream()) {
                    Files.copy(in, new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }
}
