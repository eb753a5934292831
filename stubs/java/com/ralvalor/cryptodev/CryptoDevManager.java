// Stand-in for the crypto device library (not available here): a soft card reader. Its cards are
// the folders "<Type>-<cardId>" (e.g. SdCard-8650000000000001) under the directory named by the
// system property cryptodev.dir; see CryptoInstance for what a card folder holds.
package com.ralvalor.cryptodev;

import com.ralvalor.cryptodev.devapi.CryptoInstance;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CryptoDevManager {
    public static final String CARD_DIR_PROPERTY = "cryptodev.dir";
    private static final CryptoDevManager manager = new CryptoDevManager();

    public static CryptoDevManager getInstance() {
        return manager;
    }

    /** Folders are read on each call, so there is never a scan in progress. */
    public boolean isScanning() {
        return false;
    }

    public List<CryptoDevInfo> getCryptoDevInfos() {
        List<CryptoDevInfo> infos = new ArrayList<>();
        for (File card : cards()) {
            CryptoDevInfo info = new CryptoDevInfo();
            info.setType(typeOf(card));
            info.setCardId(card.getName().split("-", 2)[1]);
            infos.add(info);
        }
        return infos;
    }

    /** An instance on the first card of this type, or null when there is none. */
    public CryptoInstance createInstance(String driverName, CryptoDevType type) {
        for (File card : cards()) {
            if (typeOf(card) == type) {
                return new CryptoInstance(card, card.getName().split("-", 2)[1]);
            }
        }
        return null;
    }

    private static List<File> cards() {
        List<File> cards = new ArrayList<>();
        String dir = System.getProperty(CARD_DIR_PROPERTY);
        File[] files = dir == null ? null : new File(dir).listFiles(File::isDirectory);
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (typeOf(file) != null) {
                    cards.add(file);
                }
            }
        }
        return cards;
    }

    private static CryptoDevType typeOf(File card) {
        String[] name = card.getName().split("-", 2);
        for (CryptoDevType type : CryptoDevType.values()) {
            if (name.length == 2 && type.name().equals("DEV_TYPE_" + name[0])) {
                return type;
            }
        }
        return null;
    }

    public String getErrorText(int code) {
        switch (code) {
            case CryptoInstance.NOT_OPEN: return code + ":card not present";
            case CryptoInstance.PIN_WRONG: return code + ":wrong PIN";
            case CryptoInstance.PIN_NOT_VERIFIED: return code + ":PIN not verified";
            case CryptoInstance.FILE_NOT_FOUND: return code + ":file not found";
            case CryptoInstance.WRITE_FAILED: return code + ":write failed";
            case CryptoInstance.CONTAINER_NOT_FOUND: return code + ":container not found";
            case CryptoInstance.BAD_DATA: return code + ":bad data";
            case CryptoInstance.FILE_EXISTS: return code + ":file exists";
            default: return code + ":unknown error";
        }
    }
}
