// Stand-in for the VHSM library (not available here): a virtual security module kept in memory
// for the life of the process. Its serial number is random per process, and its card id is
// derived from the serial number.
package com.ralvalor.vhsm.base;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VHSMBase {
    public static final int OP_QUERY = 1;
    public static final int OP_INIT = 11;
    public static final int OP_STATE = 30;
    public static final int NOT_INITIALIZED = 0x0A000001;
    public static final int BAD_PARAM = 0x0A000002;

    private static final String SERIAL = String.format("%032x", new BigInteger(128, new SecureRandom()));
    private static VHSM_SERVER_INFO serverInfo;
    private static boolean initialized;

    public int GetVersion(byte[] buf, int[] len) {
        return put("1.0", buf, len);
    }

    public int GetDateTime(byte[] buf, int[] len) {
        return put(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()), buf, len);
    }

    public int GetSerialNumber(byte[] buf, int[] len) {
        return put(SERIAL, buf, len);
    }

    /** The card id: sixteen decimal digits of the serial number's SHA-256. */
    public int GetCardIdBySerialNumber(byte[] serial, int serialLen, byte[] buf, int[] len) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(java.util.Arrays.copyOf(serial, serialLen));
            BigInteger id = new BigInteger(1, digest).mod(BigInteger.TEN.pow(16));
            return put(String.format("%016d", id), buf, len);
        } catch (NoSuchAlgorithmException e) {
            return BAD_PARAM;
        }
    }

    public int SetServerInfo(VHSM_SERVER_INFO info) {
        if (info.ip[0] == 0 || info.port <= 0) {
            return BAD_PARAM;
        }
        serverInfo = info;
        return 0;
    }

    /** OP_STATE and OP_QUERY answer 0 once set up; OP_INIT sets it up for a phone and signature. */
    public int InitVHSM(int op, VHSM_INIT_PARAM param) {
        if (op == OP_INIT) {
            if (serverInfo == null || param == null || param.phone[0] == 0 || param.signature[0] == 0) {
                return BAD_PARAM;
            }
            initialized = true;
            return 0;
        }
        if (op == OP_STATE || op == OP_QUERY) {
            return initialized ? 0 : NOT_INITIALIZED;
        }
        return BAD_PARAM;
    }

    private static int put(String value, byte[] buf, int[] len) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, buf, 0, bytes.length);
        len[0] = bytes.length;
        return 0;
    }
}
