/*
 * Locates the configured crypto device through CryptoDevManager and reads certificates from its
 * containers. Device lookups first wait for any running scan, then either build a VHSM entry
 * locally or pick the scanned device whose type matches the configured card type. A certificate
 * read goes from container number to FID pair (FidUtil), from FID to raw bytes through a freshly
 * opened CryptoInstance, then from bytes to a CertDetailInfoBean by X.509 parsing. readCertBytes
 * and verifyPin each open their own instance and close it after a single call, so no device
 * session is kept between methods.
 */
package com.ralvalor.aircert.sdk.device;

import com.ralvalor.aircert.sdk.AirCertSdk;
import com.ralvalor.aircert.sdk.bean.CertDetailInfoBean;
import com.ralvalor.aircert.sdk.config.AirCertConstant;
import com.ralvalor.aircert.sdk.util.FidUtil;
import com.ralvalor.aircert.sdk.util.SdkLog;
import com.ralvalor.cryptodev.CryptoDevInfo;
import com.ralvalor.cryptodev.CryptoDevManager;
import com.ralvalor.cryptodev.CryptoDevType;
import com.ralvalor.cryptodev.devapi.CryptoInstance;
import com.ralvalor.cryptodev.driver.xdja.XdjaDevExtraInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"unused", "ConstantConditions"})
public class DeviceWrapper {

    public DeviceWrapper() {

    }

    /**
     * 获取当前配置的设备信息
     *
     * @return default null
     */
    public static CryptoDevInfo getCurrentDevInfo() {
        // VHSM is not found by scanning; its info is built locally, so this path never waits for a
        // scan.
        if (AirCertSdk.getsInstance().getAirCertConfig().getCardType() == AirCertConstant.DEV_TYPE_VHSM) {
            return getVhsmCryptoDev();
        }
        Map<Integer, CryptoDevInfo> devInfoMap = getDevInfo();
        // getDevInfo gives an empty map when the scan found none of the four known types.
        if (devInfoMap == null || devInfoMap.size() == 0) {
            return null;
        }
        // Map keys are CryptoDevType codes, so the configured DEV_TYPE is converted first; e.g.
        // DEV_TYPE_TF_CARD (2) becomes DEV_TYPE_SdCard and that type's code is looked up. A type
        // with no scanned device gives null.
        return devInfoMap.get(
                getDeviceCryType(AirCertSdk.getsInstance().getAirCertConfig().getCardType()).getType()
        );
    }

    // Builds the VHSM's CryptoDevInfo without touching the scan: the card id comes from
    // NetVHSMHandle, the driver name is the same ChipManagerDriver that getCryptoInstance uses,
    // and the Soft type is the one getDeviceCryType also gives VHSM.
    public static CryptoDevInfo getVhsmCryptoDev() {
        CryptoDevInfo vhsmInfo = new CryptoDevInfo();
        vhsmInfo.setCardId(NetVHSMHandle.getNetVhsmCardId(AirCertSdk.getsInstance().getContext()));
        vhsmInfo.setDriver("ChipManagerDriver");
        vhsmInfo.setType(CryptoDevType.DEV_TYPE_Soft);

        XdjaDevExtraInfo extraInfo = new XdjaDevExtraInfo();
        // 32 对应 netvhsm
        vhsmInfo.setPrivateData(extraInfo.setType(32));

        return vhsmInfo;
    }

    /**
     * 配置的设备类型转换为 CryptoDevType
     *
     * @param devType 设备类型
     * @return CryptoDevType
     */
    public static CryptoDevType getDeviceCryType(@AirCertConstant.DEV_TYPE int devType) {
        // VHSM and any unrecognised value both map to Soft, so an unknown configured type is
        // looked up as the soft device instead of failing.
        switch (devType) {
            case AirCertConstant.DEV_TYPE_CHIP:
                return CryptoDevType.DEV_TYPE_Chip;
            case AirCertConstant.DEV_TYPE_TF_CARD:
                return CryptoDevType.DEV_TYPE_SdCard;
            case AirCertConstant.DEV_TYPE_SIM_CARD:
                return CryptoDevType.DEV_TYPE_SimKey;
            case AirCertConstant.DEV_TYPE_VHSM:
                return CryptoDevType.DEV_TYPE_Soft;
            default:
                return CryptoDevType.DEV_TYPE_Soft;
        }
    }

    /**
     * 获取设备信息 包含设备的设备id、驱动信息
     *
     * @return default null
     */
    public static Map<Integer, CryptoDevInfo> getDevInfo() {
        // Waits for a running scan to finish so the device list is not read mid-scan.
        scanningDevice();

        Map<Integer, CryptoDevInfo> infoMap = new HashMap<>();
        List<CryptoDevInfo> devList = getDeviceList();

        // getDeviceList turns an empty list into null; both cases return an empty map, never null.
        if (devList == null || devList.size() <= 0) {
            return infoMap;
        }

        // Entries are keyed by type code, so when two devices share a type the later one in the
        // list replaces the earlier; any other type is dropped.
        for (CryptoDevInfo devInfo : devList) {
            switch (devInfo.getType()) {
                case DEV_TYPE_SdCard:
                    infoMap.put(CryptoDevType.DEV_TYPE_SdCard.getType(), devInfo);
                    break;
                case DEV_TYPE_Chip:
                    infoMap.put(CryptoDevType.DEV_TYPE_Chip.getType(), devInfo);
                    break;
                case DEV_TYPE_SimKey:
                    infoMap.put(CryptoDevType.DEV_TYPE_SimKey.getType(), devInfo);
                    break;
                case DEV_TYPE_Soft:
                    infoMap.put(CryptoDevType.DEV_TYPE_Soft.getType(), devInfo);
                    break;
                default:
                    break;
            }
        }
        return infoMap;
    }

    /**
     * 扫描设备
     */
    private static void scanningDevice() {
        // Polls every 100 ms and returns only once the manager reports no scan running; there is
        // no time limit, so the calling thread is blocked for as long as the scan lasts.
        boolean isScanningDevice = CryptoDevManager.getInstance().isScanning();
        while (isScanningDevice) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt is only printed; polling goes on.
                e.printStackTrace();
            }
            isScanningDevice = CryptoDevManager.getInstance().isScanning();
        }
    }

    /**
     * 查询当前设备列表
     *
     * @return CryptoDevInfo
     */
    private static List<CryptoDevInfo> getDeviceList() {
        List<CryptoDevInfo> devList = CryptoDevManager.getInstance().getCryptoDevInfos();
        // An empty list becomes null so callers need only a null check.
        if (devList.size() <= 0) {
            return null;
        }

        return devList;
    }


    /**
     * 从设备中读取证书
     *
     * @param type          device type
     * @param containerNum container number
     * @return CertDetailInfoBean
     */
    public CertDetailInfoBean readCertFromContainer(CryptoDevType type, int containerNum) {
        // The configured cert type picks which FID of the pair to read; a value matching neither
        // type tries the signing cert first and falls back to the encryption cert only when that
        // read or parse gives null.
        String certType = AirCertSdk.getsInstance().getAirCertConfig().getCertType();
        // Index 0 holds the signing cert FID, index 1 the encryption cert FID.
        byte[][] certFids = FidUtil.getCertFid(containerNum);

        if (certType.equals(AirCertConstant.CERT_TYPE_SIGNATURE)) {
            return readCertFromFid(type, certFids[0]);
        } else if (certType.equals(AirCertConstant.CERT_TYPE_ENCRYPTION)) {
            return readCertFromFid(type, certFids[1]);
        } else {
            CertDetailInfoBean info = readCertFromFid(type, certFids[0]);
            if (info == null) {
                info = readCertFromFid(type, certFids[1]);
            }
            return info;
        }
    }

    private CertDetailInfoBean readCertFromFid(CryptoDevType type, byte[] fid) {
        // readCert fills this 2048-byte buffer; certBytesLen is a one-element array so the read
        // can hand back a length through it.
        byte[] certBytes = new byte[2048];
        int[] certBytesLen = new int[1];

        // Only the null check matters here; on success the returned array is certBytes itself.
        byte[] bytes = readCertBytes(type, fid, certBytes, certBytesLen);
        if (bytes == null)
            return null;

        return readBytesToCert(fid, certBytes, certBytesLen);
    }

    /**
     * 读取证书
     *
     * @param type          device type
     * @param fid        fid
     * @param cert_bytes 证书内容buffer
     * @param certLen    证书长度
     * @return bytes
     */
    public byte[] readCertBytes(CryptoDevType type, byte[] fid, byte[] cert_bytes, int[] certLen) {
        // The instance is opened here and closed right after the one read, before the result is
        // checked, so it is released on success and on error codes alike.
        CryptoInstance cryptoInstance = getCryptoInstance(type);
        if (cryptoInstance == null) {
            return null;
        }
        // 0 means success; any other code gives null.
        int result = cryptoInstance.readCert(fid, cert_bytes, certLen);
        cryptoInstance.close();

        if (result != 0) {
            return null;
        }

        return cert_bytes;
    }

    /**
     * byte转对象
     *
     * @param fid        fid
     * @param cert_bytes 证书内容buffer
     * @param certLen    证书长度
     * @return CertDetailInfoBean
     */
    private CertDetailInfoBean readBytesToCert(byte[] fid, byte[] cert_bytes, int[] certLen) {
        // An empty fid, buffer or length array gives null before any parsing.
        if (fid.length == 0 || cert_bytes.length == 0 || certLen.length == 0) {
            return null;
        }

        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd");
            // The whole 2048-byte buffer is parsed from its start; certLen is not used to cut it
            // and is only stored on the bean.
            ByteArrayInputStream bin = new ByteArrayInputStream(cert_bytes);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) cf.generateCertificate(bin);
            CertDetailInfoBean certDetailInfo = new CertDetailInfoBean();
            // Both issuer fields get the whole distinguished name, once as RFC 2253 text from
            // getIssuerX500Principal and once from the older getIssuerDN; the subject fields work
            // the same way.
            certDetailInfo.setIssuerOrg(cert.getIssuerX500Principal().getName());
            certDetailInfo.setIssuerCn(cert.getIssuerDN().getName());
            certDetailInfo.setSubjectOrg(cert.getSubjectX500Principal().getName());
            certDetailInfo.setSubjectCn(cert.getSubjectDN().getName());
            certDetailInfo.setAlg(cert.getSigAlgName());
            certDetailInfo.setVer(cert.getVersion());
            // The two FID bytes become the bean's certId, recording which file the cert came from,
            // e.g. 0x00 0x2C for container 0's signing cert.
            System.arraycopy(fid, 0, certDetailInfo.getCertId(), 0, 2);
            // Validity is shown as two yyyy.MM.dd dates joined by " - "; the Date values are kept
            // as well.
            certDetailInfo.setIndate(formatter.format(cert.getNotBefore()) + " - " + formatter.format(cert.getNotAfter()));
            certDetailInfo.setNotBefore(cert.getNotBefore());
            certDetailInfo.setNotAfter(cert.getNotAfter());
            // The serial is lowercase hex without leading zeros, e.g. 255 becomes "ff".
            certDetailInfo.setSn(cert.getSerialNumber().toString(16));
            certDetailInfo.setCertLen(certLen);
            bin.close();
            return certDetailInfo;
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 得到设备操作实例
     *
     * @param type device type
     * @return CryptoInstance
     */
    public static CryptoInstance getCryptoInstance(CryptoDevType type) {
        // Returns an opened instance or null; the caller owns it and must close it, as
        // readCertBytes and verifyPin do. Like getDevInfo, it waits for any scan first.
        scanningDevice();

        CryptoInstance crypto;
        try {
            // Creation exceptions are logged and turned into null, so callers see a single failure
            // signal.
            crypto = CryptoDevManager.getInstance().createInstance("ChipManagerDriver", type);
        } catch (Exception ex) {
            SdkLog.loge("220 DeviceWrapper getCryptoInstance : " + ex.getMessage());
            ex.printStackTrace();
            return null;
        }

        if (crypto == null) {
            return null;
        }

        // A non-zero open result is a failure and gives null.
        int result = crypto.open();
        if (result != 0) {
            return null;
        }

        return crypto;
    }


    /**
     * 验证PIN码
     *
     * @param type         device type
     * @param containerNum container number, whose role the PIN is verified for
     * @param passwd       the PIN; empty uses the configured one
     * @return 0 when verified
     */
    public static int verifyPin(CryptoDevType type, int containerNum, String passwd) {
        // -1 means no instance could be opened; otherwise the device's verifyPIN code is returned,
        // and the role checked comes from the container number through CertHelper.getRole.
        CryptoInstance cryptoInstance = getCryptoInstance(type);
        if (cryptoInstance == null) {
            return -1;
        }
        String pin = passwd.isEmpty() ? CertHelper.getPin() : passwd;
        int result = cryptoInstance.verifyPIN(pin, CertHelper.getRole(containerNum));
        cryptoInstance.close();
        return result;
    }

    /**
     * convert card type
     *
     * @param type card type
     * @return converted type, -1 if unknown
     */
    public static int convertCardType(int type) {
        // Maps another numbering of card types: 0 gives DEV_TYPE_SIM_CARD (3) and 1 gives
        // DEV_TYPE_TF_CARD (2); 3 and 5 give the bare values 6 and 7, which match no DEV_TYPE
        // constant; 2, 4 and anything else give -1.
        switch (type) {
            case 0:
                return AirCertConstant.DEV_TYPE_SIM_CARD;
            case 1:
                return AirCertConstant.DEV_TYPE_TF_CARD;
            case 3:
                return 6;
            case 5:
                return 7;
            default:
                return -1;
        }
    }
}
