/*
 * Maps a container number to the two-byte file IDs that address its certificates and keys on the
 * device. Each container occupies a block of seven FIDs: for container 0 the signing cert is at
 * 0x2C, the encryption cert at 0x29 and the signing key pair at 0x2A and 0x2B, and each of these
 * moves up by 7 per container.
 */
package com.ralvalor.aircert.sdk.util;

import com.ralvalor.cryptodev.CryptoDevType;

public class FidUtil {
    public static byte[][] getCertFid(int containerNum) {
        // These rows are replaced below; only containers 0 to 6 are defined, and any other number,
        // negatives included, returns null.
        byte[][] certFids = new byte[2][2];
        if (containerNum == 0) {
            byte[] signFid = new byte[]{0x00, 0x2C};
            byte[] encFid = new byte[]{0x00, 0x29};
            certFids[0] = signFid;
            certFids[1] = encFid;
            return certFids;
        } else if (containerNum == 1) {
            byte[] signFid = new byte[]{0x00, 0x33};
            byte[] encFid = new byte[]{0x00, 0x30};
            certFids[0] = signFid;
            certFids[1] = encFid;
            return certFids;
        } else if (containerNum == 2) {
            // Worked case: container 2 gives 0x2C + 14 = 0x3A and 0x29 + 14 = 0x37.
            byte[] signFid = new byte[]{0x00, 0x3A};
            byte[] encFid = new byte[]{0x00, 0x37};
            certFids[0] = signFid;
            certFids[1] = encFid;
            return certFids;
        } else if (containerNum == 3) {
            byte[] signFid = new byte[]{0x00, 0x41};
            byte[] encFid = new byte[]{0x00, 0x3E};
            certFids[0] = signFid;
            certFids[1] = encFid;
            return certFids;
        } else if (containerNum == 4) {
            byte[] signFid = new byte[]{0x00, 0x48};
            byte[] encFid = new byte[]{0x00, 0x45};
            certFids[0] = signFid;
            certFids[1] = encFid;
            return certFids;
        } else if (containerNum == 5) {
            byte[] signFid = new byte[]{0x00, 0x4F};
            byte[] encFid = new byte[]{0x00, 0x4C};
            certFids[0] = signFid;
            certFids[1] = encFid;
            return certFids;
        } else if (containerNum == 6) {
            byte[] signFid = new byte[]{0x00, 0x56};
            byte[] encFid = new byte[]{0x00, 0x53};
            certFids[0] = signFid;
            certFids[1] = encFid;
            return certFids;
        } else {
            return null;
        }
    }

    /**
     * The signing key pair of a container: [0] public key FID, [1] private key FID. Each container
     * step adds 7, as in getCertFid.
     */
    public static byte[][] getKeyPairFid(int containerNum) {
        // There is no range check and the low byte is cast, so it wraps past 255; container 6
        // gives 0x54 and 0x55.
        return new byte[][]{{0x00, (byte) (0x2A + 7 * containerNum)}, {0x00, (byte) (0x2B + 7 * containerNum)}};
    }

    /**
     * The device type is ignored; every type gets the same FIDs.
     */
    public static byte[][] getKeyPairFid(CryptoDevType type, int containerNum) {
        return getKeyPairFid(containerNum);
    }

}
