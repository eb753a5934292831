/*
 * Static helpers that reach crypto devices through CryptoDevManager, for importing certificates,
 * checking PINs, signing, reading certificates, clearing a container and verifying a certificate
 * against a root. Device operations first wait for any device scan to finish, then open a fresh
 * CryptoInstance for the given device type, make one or two calls on it and close it again.
 * Certificate strings are split on '#' into a Base64 sign certificate, encryption certificate, key
 * pair and project label before an import or a serial lookup. Certificate bytes are parsed into
 * CertDetailInfo with the platform X.509 factory, or with a Bouncy Castle provider when checking
 * against root.cer from the app assets. PINs default to AppConfig's stored PIN, and most int
 * results use 0 for success.
 */
package com.ralvalor.aircert.device;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.ralvalor.SafeKey.XDJA_FILE;
import com.ralvalor.aircert.config.AppConfig;
import com.ralvalor.aircert.sdk.util.FidUtil;
import com.ralvalor.cryptodev.CryptoDevInfo;
import com.ralvalor.cryptodev.CryptoDevManager;
import com.ralvalor.cryptodev.CryptoDevType;
import com.ralvalor.cryptodev.devapi.CryptoInstance;
import com.ralvalor.multichip.param.CertBean;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

public class DeviceWrapper {

    /**
     * 设备扫描是否完成，否则阻塞
     */
    private static void scanningDevice()
    {
        // Polls the manager every 100 ms until it reports no scan in progress; there is no
        // timeout, so a scan that never ends blocks the caller.
        boolean isScanningDevice = CryptoDevManager.getInstance().isScanning();
        while(isScanningDevice)
        {
            try {
                //如果阻塞，就休眠一段时间
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                // The interruption is only printed and the loop keeps polling; Thread.sleep clears
                // the thread's interrupt flag when it throws.
                e.printStackTrace();
            }
            isScanningDevice = CryptoDevManager.getInstance().isScanning();
        }
    }

    /**
     * 控制层调用获取各个设备信息
     */
    public static Map<Integer, CryptoDevInfo> getDevInfo()
    {
        // Waiting first means the list read below reflects a finished scan.
        scanningDevice();
        Map<Integer, CryptoDevInfo> infoMap = new HashMap<>();
        List<CryptoDevInfo> devList = DeviceWrapper.getDeviceList();
        if(devList != null && devList.size() > 0)
        {
            CryptoDevInfo devInfo;

            for(int i = 0; i < devList.size(); i++)
            {
                devInfo = devList.get(i);
                // Entries are keyed by the device type's integer code, so a second device of the
                // same type replaces the first, and types outside these four cases are dropped; a
                // non-empty list with no matching type yields an empty map, while no devices at
                // all yields null.
                switch(devInfo.getType())
                {
                    //安全卡设备
                    case  DEV_TYPE_SdCard:
                    {
                        infoMap.put(CryptoDevType.DEV_TYPE_SdCard.getType(), devInfo);
                        break;
                    }
                    //芯片托管设备
                    case DEV_TYPE_Chip:
                    {
                        infoMap.put(CryptoDevType.DEV_TYPE_Chip.getType(), devInfo);
                        break;
                    }
                    //SIM卡密钥文件
                    case DEV_TYPE_SimKey:
                    {
                        infoMap.put(CryptoDevType.DEV_TYPE_SimKey.getType(), devInfo);
                        break;
                    }
                    //内存密钥文件
                    case DEV_TYPE_Soft:
                    {
                        infoMap.put(CryptoDevType.DEV_TYPE_Soft.getType(), devInfo);
                        break;
                    }
                    default:break;
                }
            }
            return infoMap;
        }
        return null;
    }

    /**
     * 获取设备列表
     * @return 设备列表
     */
    private static List<CryptoDevInfo> getDeviceList(){
        List<CryptoDevInfo> devList =
                CryptoDevManager.getInstance().getCryptoDevInfos();
        // Assumes the manager returns a list rather than null; an empty list becomes null, so
        // callers only need a null check.
        if (devList.size() <= 0) {
            return null;
        }
        return devList;
    }

    /**
     * 拆分证书串
     * @param type 设备类型
     * @param certStr 证书串
     * @return CertSKF
     */
    private static CertSKF splitCertStr(CryptoDevType type,String certStr )
    {
        // certStr must not be null; an empty string gives null, which importCert reports as -1 and
        // getSn as "".
        if(certStr.equals("") || certStr.length() <=0)
        {
            return null;
        }
        // Removes line breaks and the PEM header and footer so that each '#'-separated piece is
        // bare Base64 text.
        certStr = certStr.replaceAll("\r","");
        certStr = certStr.replaceAll("\n","");
        certStr = certStr.replaceAll("-----BEGIN CERTIFICATE-----","");
        certStr = certStr.replaceAll("-----END CERTIFICATE-----","");
        //集合信息以#分隔
        String [] pieces = certStr.split("#");
        CertSKF certSKF = new CertSKF();
        // Only exactly four pieces are decoded; any other count returns a CertSKF with nothing set
        // and the length not set to 4.
        switch (pieces.length) {
            case 4:
                //签名证书
                if (!TextUtils.isEmpty(pieces[0])) {
                    certSKF.setSignCert(Base64.decode(pieces[0].getBytes()));
                }
                //加密证书
                if (!TextUtils.isEmpty(pieces[1])) {
                    certSKF.setEnCodeCert(Base64.decode(pieces[1].getBytes()));
                }
                //密钥对
                if (!TextUtils.isEmpty(pieces[2])) {
                    certSKF.setKeyPair(Base64.decode(pieces[2].getBytes()));
                }
                //项目标签
                if (!TextUtils.isEmpty(pieces[3])) {
                    certSKF.setProjectLabel(pieces[3]);
                }
                certSKF.setLen(4);
                break;
            default:
                break;
        }
        return certSKF;
    }
    /**
     * 导入证书到 0 号容器
     * 签名证书&加密证书&密钥对将导入到同一容器的不同索引内。
     *
     * @param type 设备类型
     * @param certStr 证书内容
     * @return 返回0 代表成功；
     */
    public static int importCert(CryptoDevType type,String certStr){
        //证书串拆分获取签名证书、加密证书、密钥对
        CertSKF certSKF = splitCertStr(type, certStr);

        // Null means the input string was empty; an error code of 4 held by CertSKF is passed back
        // as -4.
        if (certSKF == null) {
            return -1;
        } else if (certSKF.getErrorCode() == 4) {
            return -4;
        }
        //获取PIN码
        String pin = AppConfig.getInstance().getPin();
        //pin验证角色
        int role = 1;
        //容器索引号
        int containerNo = 0;
        //导入双证证书
        CryptoInstance cryptoInstance = getCryptoInstance(type);
        if (cryptoInstance == null) {
            return -1;
        }
        // Signature certificate, encryption certificate and key pair all go to container 0,
        // protected by the configured PIN.
        CertBean bean = CertBean.createDoubleSM2CertSkf(role, pin, containerNo,
            certSKF.getSignCert(), certSKF.getEnCodeCert(), certSKF.getKeyPair());

        int importCertRet = cryptoInstance.importCert(bean);
        // The instance is closed before the result is checked, so it is released on both the
        // success and the failure path.
        cryptoInstance.close();
        if (importCertRet != 0) {
            return importCertRet;
        }

        //写项目标签
        int writeProjectLabelRet = writeProjectLabel(type, certSKF.getProjectLabel());

        if (writeProjectLabelRet != 0) {
            return writeProjectLabelRet;
        }

        return 0;
    }

    /**
     * 获取设备加密实例
     * @param type 设备类型
     * @return 设备加密实例句柄
     */
    protected static CryptoInstance getCryptoInstance(CryptoDevType type) {

        // Callers own the returned instance and must close it.
        scanningDevice();

        CryptoInstance cryptoDev;
        try {
            // Both a thrown exception and a null result from the manager are reported as null, and
            // so is a non-zero open() code.
            cryptoDev = CryptoDevManager.getInstance().createInstance("ChipManager-key", type);
        } catch(Exception e) {
            return null;
        }
        if (cryptoDev == null) {
            return null;
        }

        int result = cryptoDev.open();
        if (result != 0)
        {
            return null;
        }
        return cryptoDev;
    }

    /**
     * 写项目标签
     * @param type 设备类型
     * @param labStr 项目标签
     * @return 成功返回0
     */
    private static int writeProjectLabel(CryptoDevType type, String labStr){
        // Same two-byte file ID that createFile uses when it creates the label file.
        byte[] labelFid = {0, -97};
        CryptoInstance cryptoInstance =  getCryptoInstance(type);
        if(cryptoInstance == null)
        {
            return -1;
        }
        // Encodes with the platform default charset; labStr must not be null.
        byte[] labStrBytes = labStr.getBytes();

        int writeLabel = -1;

        //创建文件，如果创建成功或者已存在,则写文件
        int createRet = createFile(type);
        if (createRet == 0 || createRet == -23) {
            writeLabel = cryptoInstance.writeFile(labelFid, 0,
                    64 , labStrBytes);
        }
        cryptoInstance.close();
        return writeLabel;
    }

    /**
     * 创建项目标签文件
     * @param type 设备类型
     * @return int
     */
    private static int createFile(CryptoDevType type ) {
        byte[] labelFid = {0, -97};
        // File descriptor for the label file: read and write ACL -15, room 0x200 (512), type 1,
        // and the shared label ID.
        XDJA_FILE file = new XDJA_FILE();
        file.read_Acl = -15;
        file.write_Acl = -15;
        file.room = 0x200;
        file.type = 1;
        file.id = labelFid;
        CryptoInstance cryptoInstance = getCryptoInstance( type);
        if ( cryptoInstance  == null){
            return -1;
        }

        int ret = cryptoInstance.createFile( file );
        cryptoInstance.close();
        return ret;
    }

    /**
     * 验证PIN码
     * @param type 设备类型
     * @param pinInput 输入的PIN码
     * @return 验证结果，成功返回0
     */
    public static int verifyPin(CryptoDevType type, String pinInput)
    {
        CryptoInstance cryptoInstance = getCryptoInstance(type);
        if(cryptoInstance == null)
        {
            return -1;
        }
        String pin;

        AppConfig appConfig = AppConfig.getInstance();
        // pinInput must not be null; an empty string falls back to the PIN stored in AppConfig.
        if (!pinInput.isEmpty()) {
            pin = pinInput;
        } else {
            pin = appConfig.getPin();
        }
        int result = cryptoInstance.verifyPIN(pin, 1);
        cryptoInstance.close();
        return result;
    }


    /**
     * 获取设备中的证书序列号 (内部接口)
     *
     * @param type 设备类型标识
     * @param certStr 证书串
     * @return 返回的序列号
     */
    public static String getSn(CryptoDevType type, String certStr) {

        //证书串拆分获取签名证书、加密证书、密钥对
        CertSKF certSKF = splitCertStr(type, certStr);
        // Works only on the string, without opening a device, and returns "" for empty input.
        if (certSKF == null) {
            return "";
        }

        //获取加密证书fid
        byte[][] fid = FidUtil.getCertFid(0);
        //读取加密证书信息
        byte[] encodeCert = certSKF.getEnCodeCert();
        int[] enCodeCertLen = new int[1];

        // A missing encryption certificate gives length 0, and readBytesToCert then returns null,
        // so the method returns "".
        enCodeCertLen[0] = encodeCert != null ? encodeCert.length : 0;

        CertDetailInfo info = readBytesToCert(fid[1], encodeCert, enCodeCertLen);
        if (info == null) {
            return "";
        }
        return info.sn;
    }

    /**
     * 证书字节转X509证书信息
     *
     * @param fid 证书FID
     * @param certBuf 证书内容
     * @param certLen 证书长度
     * @return 证书信息，失败返回null
     */
    private static CertDetailInfo readBytesToCert(byte[] fid, byte[] certBuf, int[] certLen) {

        // A null buffer or an empty fid, buffer or length array gives null; fid also needs at
        // least two bytes for the copy into certId below.
        if (certBuf == null
                || fid.length == 0
                || certBuf.length == 0
                || certLen.length == 0)
        {
            return null;
        }

        try {
                // Date-only pattern for indate, giving text shaped like "yyyy.MM.dd - yyyy.MM.dd".
                SimpleDateFormat formatter = new SimpleDateFormat ("yyyy.MM.dd");
                ByteArrayInputStream bin = new ByteArrayInputStream(certBuf);
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                // certLen is not used to trim the buffer; the factory reads one certificate from
                // the start of certBuf and ignores what follows, such as unused space in a
                // 2048-byte read buffer.
                X509Certificate cert = (X509Certificate) cf.generateCertificate(bin);

                CertDetailInfo certDetailInfo = new CertDetailInfo ( );
                // The "Org" and "Cn" fields both receive the whole distinguished name, from the
                // X500Principal API and from the older DN API respectively.
                certDetailInfo.issuerOrg = cert.getIssuerX500Principal ( ).getName ( );
                certDetailInfo.issuerCn = cert.getIssuerDN ( ).getName ( );
                certDetailInfo.subjectOrg =  cert.getSubjectX500Principal ( ).getName ( );
                certDetailInfo.subjectCn = cert.getSubjectDN ( ).getName ( );
                certDetailInfo.alg = cert.getSigAlgName ( );
                certDetailInfo.ver = cert.getVersion ( );
                System.arraycopy (fid,0,certDetailInfo.certId,0, 2 );

                certDetailInfo.indate = formatter.format (cert.getNotBefore ()) + " - " + formatter.format (cert.getNotAfter ());

                certDetailInfo.notBefore =  cert.getNotBefore ( ) ;
                certDetailInfo.notAfter  =  cert.getNotAfter ( ) ;
                // Serial number as lowercase hex without leading zeros, for example 255 becomes
                // "ff".
                certDetailInfo.sn = cert.getSerialNumber ().toString(16);
                // Stores the caller's array itself, so later writes to it show in the result.
                certDetailInfo.certLen = certLen;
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
     * 签名数据
     *
     * @param type 设备类型
     * @param str: 待签名数据
     * @return Base64之后的数据
     */
    public static String signData(CryptoDevType type, String str) {

        // str must not be null; an empty string gives null without touching the device.
        if (str.equals("")){
            return null;
        }

        //获签名公私钥的fid
        byte[][] keyPair = FidUtil.getKeyPairFid(0);
        byte[] pubFid = keyPair[0];
        byte[] priFid = keyPair[1];

        int[] signDataLen = new int[1];
        byte[] certInfoBytes = str.getBytes();
        CryptoInstance  cryptoInstance = getCryptoInstance(type);
        if (cryptoInstance == null) {
            return null;
        }

        AppConfig appConfig = AppConfig.getInstance();

        //验证PIN码
        int ret = verifyPin(type, appConfig.getPin());
        if (ret != 0) {
            cryptoInstance.close();
            // On PIN failure the result is "errorCode" followed by the manager's error text rather
            // than null, so callers must check this prefix as well as null.
            return "errorCode" + CryptoDevManager.getInstance().getErrorText(ret);
        }
  
        //签名结果缓存
        byte[] signData = new byte[64];
        ret = cryptoInstance.SM2Sign(pubFid,priFid,1,
                                        certInfoBytes,
                                        certInfoBytes.length,
                                        signData,
                                        signDataLen);
        cryptoInstance.close();

        // The copy runs before the result is checked; if signing fails and leaves the length at 0,
        // the copy is empty and null is returned; a length over 64 would make the copy throw.
        byte[] data = new byte[signDataLen[0]];
        System.arraycopy(signData, 0, data, 0, data.length);
        if (ret == 0) {
            // Base64 text of exactly signDataLen[0] bytes of signature.
            return new String(Base64.encode(data));
        }
        return null;
    }

    /**
     * 获取设备卡号
     * 卡号是指硬件 SIM 卡或者安全 SD 卡的卡号
     *
     * @param type 设备类型
     * @return 若设备卡号为空，则返回 null；
     */
    public static String getCardNum(CryptoDevType type){
        CryptoInstance cryptoInstance = getCryptoInstance(type);
        if(cryptoInstance == null)
        {
            return null;
        }

        // Whatever the device reports is passed through; null is also returned when the device
        // cannot be opened.
        String cardId = cryptoInstance.getCardId();
        cryptoInstance.close();

        return cardId;
    }

    /**
     * 清空容器
     * @param type 设备类型
     * @return 成功返回0
     */
    public static int clearContainer(CryptoDevType type)
    {
        CryptoInstance cryptoInstance = getCryptoInstance(type);
        if(cryptoInstance == null)
        {
            return -1;
        }

        byte[] labelFid = {0, -97};

        AppConfig appConfig = AppConfig.getInstance();

        //验证PIN码
        int ret = cryptoInstance.verifyPIN(appConfig.getPin(), 1);
        if (ret == 0) {
            // Passes role 1, the PIN and 0, the same role and container number that importCert
            // uses.
            ret = cryptoInstance.clearContainer(1, appConfig.getPin(), 0);
        }
        cryptoInstance.close();

        return ret;
    }

    /**
     * 获取容器中的证书
     * @param type 设备类型
     * @param containerNo 容器索引号
     * @return 证书对象
     */
    public static CertDetailInfo readCertFromContainer(CryptoDevType type, int containerNo) {
        byte[][] certFid = FidUtil.getCertFid(containerNo);

        // Reads the first FID of the container's certificate FID pair.
        return readCertFromFid(type, certFid[0]);
    }

    /**
     * 根据FID读取证书
     * @param type 类型
     * @param fid 证书FID
     * @return 证书对象
     */
    private static CertDetailInfo readCertFromFid(CryptoDevType type, byte[] fid)
    {
        // Certificates larger than this 2048-byte buffer cannot be read through this path.
        byte[] certBuf = new byte[2048];
        int[] certLen = new int[1];

        // The returned array is certBuf itself; only its null-ness is checked here.
        byte[] bytes = readCertBytes(type, fid, certBuf, certLen);
        if( bytes == null )
        {
            return null;
        }
        return readBytesToCert(fid, certBuf, certLen);
    }

    /**
     * @param type 设备类型
     * @param certBuf 证书Buf
     * @param certLen 证书长度
     * @param fid 证书FID
     * @return 证书字节流
     **/
    public static byte[] readCertBytes(CryptoDevType type, byte[] fid,
        byte[] certBuf, int[] certLen)
    {
        CryptoInstance cryptoInstance = getCryptoInstance(type);
        if ( cryptoInstance == null){
            return null;
        }
        // On success the caller's certBuf holds the certificate and certLen[0] its length; the
        // caller's buffer is returned.
        int result = cryptoInstance.readCert(fid, certBuf, certLen);
        cryptoInstance.close();

        if (result != 0)
        {
            return null;
        }
        return certBuf;
    }

    /**
     * 验证证书链
     * @param context 验证要运用的上下文
     * @param type 设备类型
     * @param containerNo 容器索引号
     * @return 返回对应的验证结果
     */
    public static boolean verifyCertByRoot(Context context, CryptoDevType type, int containerNo) {
        boolean result = false;
        BouncyCastleProvider provider = new BouncyCastleProvider();

        // Replaces any provider registered as "BC" with a new instance appended at the end of the
        // process-wide provider list, which affects other code in the process.
        Security.removeProvider("BC");
        Security.addProvider(provider);

        X509Certificate cert = getX509Certificate(readCertFromType(type, containerNo), provider);
        // The root certificate comes from the app's assets file root.cer through AppConfig's
        // context.
        X509Certificate root = getX509Certificate(readRootCertFromAssets("root.cer"), provider);

        if (cert == null || root == null){
            return false;
        }

        Principal principalIssuer = cert.getIssuerDN();
        Principal principalSubject = root.getSubjectDN();

        // The certificate's issuer DN must equal the root's subject DN before the signature is
        // checked; a mismatch gives false.
        if (!principalIssuer.equals(principalSubject)) {
            result = false;
        } else {
            try {
                // Only the signature under the root public key is checked here; any exception
                // keeps the result false.
                cert.verify(root.getPublicKey());
                result = true;
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (NoSuchProviderException e) {
                e.printStackTrace();
            } catch (SignatureException e) {
                e.printStackTrace();
            }
        }
           return result;
    }

    /**
     * 获取容器中的证书
     *
     * @param containerNo 容器号
     * @param type 设备类型
     */
    private static InputStream readCertFromType(CryptoDevType type ,int containerNo)
    {
        byte[][] fid = FidUtil.getCertFid(containerNo);
        byte[] certBuf = new byte[2048];
        int[] certLen = new int[1];

        CryptoInstance cryptoInstance = getCryptoInstance(type);
        if ( cryptoInstance == null){
            return null;
        }

        int result = -1;
        result = cryptoInstance.readCert(fid[0], certBuf, certLen);
        // Both reads use the same buffer and length, so the second read overwrites the first and
        // its result code replaces the first, leaving only the fid[1] certificate for the caller.
        result = cryptoInstance.readCert(fid[1], certBuf, certLen);

        cryptoInstance.close();
        if (result == 0) {
            // Wraps the whole 2048-byte buffer, trailing unused bytes included.
            return new ByteArrayInputStream(certBuf);
        }

        return null;
    }

    /**
     * 转X509证书
     *
     * @param provider 证书提供者
     * @return X509Certificate
     * @param is 证书输入流
     */
    public static X509Certificate getX509Certificate(InputStream is, BouncyCastleProvider provider) {
        CertificateFactory cf = null;
        X509Certificate certificate = null;
        if (is == null){
            return null;
        }

        // The stream is closed whether parsing succeeds or not.
        try (InputStream in = is) {
            // Uses the given provider object directly, so parsing does not depend on looking it up
            // by name.
            cf = CertificateFactory.getInstance("X.509", provider);
            certificate = (X509Certificate) cf.generateCertificate(in);
            return certificate;
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 读取assets中的根证书
     * @param fileName 文件名
     * @return InputStream
     */
    public static InputStream readRootCertFromAssets( String fileName){
        // Needs AppConfig's context to be set; the caller owns the returned stream, and
        // getX509Certificate closes it.
        Context context = AppConfig.getInstance().getContext();
        AssetManager assetManager = context.getAssets();
        InputStream rootCert = null;
        try {
            rootCert = assetManager.open(fileName);
        } catch (IOException e) {
            // A missing or unreadable asset is printed and null is returned, which
            // getX509Certificate turns into a null certificate.
            e.printStackTrace();
        }
        return rootCert;
    }
}
