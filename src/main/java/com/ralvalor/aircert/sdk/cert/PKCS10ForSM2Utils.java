/*
 * Builds a Base64 PKCS#10 certificate request for an SM2 key held in a crypto device container.
 * getP10RequestBC can first generate the key pair through generateSM2Keys. That method verifies
 * the PIN and generates a key, and on two specific result codes it creates the container and tries
 * again. The request path then reads the public key through SM2PubKey2PubKey, DER-encodes the
 * request info with Bouncy Castle and has the device sign it. The device's raw r||s signature is
 * re-encoded as an ASN.1 SEQUENCE before the request is assembled. Each of these steps opens its
 * own CryptoInstance from DeviceWrapper and closes it, so one request opens the device several
 * times.
 */
package com.ralvalor.aircert.sdk.cert;

import android.text.TextUtils;

import com.ralvalor.aircert.sdk.AirCertSdk;
import com.ralvalor.aircert.sdk.config.AirCertConstant;
import com.ralvalor.aircert.sdk.device.CertHelper;
import com.ralvalor.aircert.sdk.device.DeviceWrapper;
import com.ralvalor.aircert.sdk.util.FidUtil;
import com.ralvalor.aircert.sdk.util.SdkLog;
import com.ralvalor.cryptodev.CryptoDevManager;
import com.ralvalor.cryptodev.CryptoDevType;
import com.ralvalor.cryptodev.devapi.CryptoInstance;
import com.ralvalor.cryptodev.devapi.SM2Pubkey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;

public class PKCS10ForSM2Utils extends PKCS10Utils {

    private static final String TAG = "PKCS10ForSM2Utils";
    /**
     * Created eagerly. The field is public and not final, so getInstance rebuilds it if it has
     * been set to null.
     */
    public static PKCS10ForSM2Utils pkcs10ForSM2Utils = new PKCS10ForSM2Utils();

    public static PKCS10ForSM2Utils getInstance() {
        if (pkcs10ForSM2Utils == null) {
            pkcs10ForSM2Utils = new PKCS10ForSM2Utils();
        }
        return pkcs10ForSM2Utils;
    }

    /**
     * Returns the Base64 DER request when all steps succeed. It returns "" when dn is empty, no
     * device instance is available, the public key cannot be read or encoding fails. It returns
     * null when device signing fails, and "errorCode" plus the error text when key generation
     * returns anything other than 0 or -1. Callers must check for both null and empty results.
     */
    @Override
    public String getP10RequestBC(CryptoDevType type, int containerNum, String dn, boolean isApplyCert) {
        SdkLog.loge("PKCS10ForSM2Utils getP10RequestBC");
        if (TextUtils.isEmpty(dn)) {
            return "";
        }

        if (isApplyCert) {
            int keyResult = generateSM2Keys(type, containerNum);

            // -1 is also what generateSM2Keys returns when it cannot open a device instance, so
            // that case, like success, still goes on to read the container's public key.
            if (keyResult != 0 && keyResult != -1) {
                return "errorCode" + CryptoDevManager.getInstance().getErrorText(keyResult);
            }
        }

        CryptoInstance cryptoInstance = DeviceWrapper.getCryptoInstance(type);
        if (cryptoInstance == null) {
            return "";
        }
        //获取公钥
        byte[] pub = SM2PubKey2PubKey(type, containerNum);
        // SM2PubKey2PubKey opens and closes its own instance, so this one must still be closed
        // here before returning.
        if (pub == null) {
            SdkLog.loge("生成SM2公钥异常");
            cryptoInstance.close();
            return "";
        }

        // The algorithm OID and its parameter OID together form the subject key's
        // AlgorithmIdentifier; pub, the 65-byte uncompressed point, becomes the key's bit string.
        ASN1ObjectIdentifier eccOID = new ASN1ObjectIdentifier("1.2.840.10045.2.1");
        ASN1ObjectIdentifier sm2OID = new ASN1ObjectIdentifier("1.2.156.10197.1.301");

        SubjectPublicKeyInfo spi = new SubjectPublicKeyInfo(new AlgorithmIdentifier(eccOID, sm2OID), pub);
        X500Name x500Name = new X500Name(dn);

        //生成CertificationRequestInfo实例  Attribute是存放扩展项，此处为null
        CertificationRequestInfo requestInfo = new CertificationRequestInfo(x500Name, spi, null);

        // These DER bytes of the request info are what the device signs, because a PKCS#10
        // signature covers exactly this encoding.
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        DEROutputStream derOutStream = new DEROutputStream(outStream);
        try {
            derOutStream.writeObject(requestInfo);
        } catch (IOException e) {
            e.printStackTrace();
        }

        byte[] certInfoBytes = outStream.toByteArray();

        //签名
        byte[] signData = new byte[64];
        // signData has room for a 64-byte r||s value. signDataLen receives the length the device
        // actually wrote, and the split below relies on it.
        int[] signDataLen = new int[1];

        // Element 0 holds the public key file id and element 1 the private key file id for this
        // container.
        byte[][] keyPair = FidUtil.getKeyPairFid(type, containerNum);
        byte[] pubFid = keyPair[0];
        byte[] priFid = keyPair[1];
        //SM2证书签名 包含SM3
        int signResult = cryptoInstance.SM2Sign(pubFid, priFid, 1, certInfoBytes, certInfoBytes.length, signData, signDataLen);
        // The instance is closed before the result is checked, so it is released whether signing
        // succeeds or not.
        cryptoInstance.close();
        if (signResult != 0)
            return null;

        // The request carries the signature DER-encoded as SEQUENCE { r, s }; the device gives r||s.
        int half = signDataLen[0] / 2;
        // For a 64-byte result half is 32, so bytes 0..31 become r and bytes 32..63 become s.
        // Passing signum 1 keeps a value whose top bit is set positive instead of negative.
        DERBitString dbs;
        try {
            dbs = new DERBitString(new DERSequence(new ASN1Encodable[]{
                    new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(signData, 0, half))),
                    new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(signData, half, signDataLen[0])))}));
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }

        //生成签名算法标识符实例
        DefaultSignatureAlgorithmIdentifierFinder algorithmIdentifierFinder = new DefaultSignatureAlgorithmIdentifierFinder();
        // Maps the name to the SM3-with-SM2 signature algorithm identifier, which has to match the
        // algorithm the device used above.
        AlgorithmIdentifier signIdentifier = algorithmIdentifierFinder.find("SM3WITHSM2");

        //这边对上面做一个整合，生成Certificationrequest的ASN1实例
        CertificationRequest cr = new CertificationRequest(requestInfo, signIdentifier, dbs);

        //实例化请求过程所产生的类实例
        PKCS10CertificationRequest request = new PKCS10CertificationRequest(cr);

        // getEncoded gives the DER form of the whole request, which Bouncy Castle's Base64 encodes
        // without line breaks.
        try {
            byte[] buffer = request.getEncoded();
            return new String(Base64.encode(buffer));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }


    /**
     * 产生SM2密钥
     */
    private int generateSM2Keys(CryptoDevType type, int containerNum) {
        SdkLog.loge("PKCS10ForSM2Utils generateSM2Keys");
        // Returned unchanged when no device instance can be opened, a value getP10RequestBC treats
        // as non-fatal.
        int genSm2KeysPairResult = -1;
        String passwd = "";
        CryptoInstance cryptoInstance = DeviceWrapper.getCryptoInstance(type);
        if (cryptoInstance == null) {
            SdkLog.loge("PKCS10ForSM2Utils generateSM2Keys : ");
            return genSm2KeysPairResult;
        }
        // A non-zero PIN result is returned as is and no key generation is tried.
        int pinResult = DeviceWrapper.verifyPin(type, containerNum, passwd);
        if (pinResult == 0) {
            genSm2KeysPairResult = genSM2KeyPair(cryptoInstance, type, containerNum);
            // Only for these two result codes is the container created, using the role and PIN
            // from CertHelper, and key generation retried once. Any other non-zero code is
            // returned without a retry.
            if (genSm2KeysPairResult == 2030 || genSm2KeysPairResult == 2041) {
                //P10请求前，使用密钥编号来创建容器，有结果才生成密钥，再生成P10
                int createContainerResult = cryptoInstance.createContainer(CertHelper.getRole(containerNum), CertHelper.getPin(), containerNum, passwd);
                if (createContainerResult == 0) {
                    // 创建容器成功，则需要生成密钥
                    genSm2KeysPairResult = genSM2KeyPair(cryptoInstance, type, containerNum);
                } else {
                    // If container creation fails, the first key generation code is returned, not
                    // the creation code.
                    cryptoInstance.close();
                    return genSm2KeysPairResult;
                }
            }

            // Every path that opened the instance closes it before returning.
            cryptoInstance.close();
        } else {
            genSm2KeysPairResult = pinResult;
            cryptoInstance.close();
        }

        return genSm2KeysPairResult;
    }

    /**
     * 生成SM2密钥对
     */
    private int genSM2KeyPair(CryptoInstance cryptoInstance, CryptoDevType type, int containerNum) {
        SdkLog.logi("PKCS10ForSM2Utils genSM2KeyPair");
        int genSm2KeysPairResult;

        // An exchange key pair is generated only when the rule for the configured algorithm type
        // is "单证" and a certificate type is set that differs from the signature type. An empty
        // type, the signature type or any other rule falls back to a signing key pair.
        if (CertHelper.getCertRule(AirCertSdk.getsInstance().getAirCertConfig().getAlgType()).equals("单证")) {
            //单证生成交换密钥
            if (!TextUtils.isEmpty(AirCertSdk.getsInstance().getAirCertConfig().getCertType()) &&
                    (!AirCertSdk.getsInstance().getAirCertConfig().getCertType().equals(AirCertConstant.CERT_TYPE_SIGNATURE))) {
                genSm2KeysPairResult = cryptoInstance.genExchangeSM2KeyPair(containerNum);
            } else {
                //单证生成签名密钥
                genSm2KeysPairResult = cryptoInstance.genSignSM2KeyPair(containerNum);
            }
        } else {
            //双证生成签名密钥
            genSm2KeysPairResult = cryptoInstance.genSignSM2KeyPair(containerNum);
        }

        return genSm2KeysPairResult;
    }


    /**
     * 读取SM2公钥并转为非压缩格式（0x04 || X || Y）的字节数组
     */
    public byte[] SM2PubKey2PubKey(CryptoDevType type, int containerNum) {
        SM2Pubkey pubKey = new SM2Pubkey();
        //获取公钥
        byte[][] pubFid = FidUtil.getKeyPairFid(type, containerNum);
        CryptoInstance cryptoInstance = DeviceWrapper.getCryptoInstance(type);
        if (cryptoInstance == null) {
            return null;
        }
        // Only the public key file id, element 0, is needed to read the key.
        int result = cryptoInstance.readSM2Pubkey(pubFid[0], pubKey);
        // Closed before the result is checked, so a failed read still releases the device.
        cryptoInstance.close();

        if (result != 0) {
            return null;
        }

        // The buffer is fixed at 65 bytes, so X and Y together must be 64 bytes. With 32-byte
        // coordinates, X fills bytes 1..32 and Y fills bytes 33..64; longer coordinates make
        // arraycopy throw.
        byte[] pub = new byte[65];
        pub[0] = 0x04;
        System.arraycopy(pubKey.getX(), 0, pub, 1, pubKey.getX().length);
        System.arraycopy(pubKey.getY(), 0, pub, pubKey.getX().length + 1, pubKey.getY().length);

        return pub;
    }


    private void checkP10(CryptoDevType type, String p10) {
        if (p10 == null || p10.equals(""))
            return;

        try {
            byte[] bs = Base64.decode(p10);
            PKCS10CertificationRequest re = new PKCS10CertificationRequest(bs);
            CertificationRequest request = re.toASN1Structure();
            CertificationRequestInfo cerReqInfo = request.getCertificationRequestInfo();
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            DEROutputStream derOutStream = new DEROutputStream(outStream);
            try {
                derOutStream.writeObject(cerReqInfo);
            } catch (IOException e) {
                e.printStackTrace();
            }

            byte[] certInfoBytes = outStream.toByteArray();

            byte[] signature = re.getSignature();
            SubjectPublicKeyInfo info = re.getSubjectPublicKeyInfo();
            DERBitString keyInfo = info.getPublicKeyData();
            byte[] bytes = keyInfo.getBytes();

            byte[] x = new byte[32];
            byte[] y = new byte[32];
            System.arraycopy(bytes, 1, x, 0, x.length);
            System.arraycopy(bytes, x.length + 1, y, 0, y.length);

            SM2Pubkey pubkey = new SM2Pubkey();
            pubkey.setX(x);
            pubkey.setY(y);

            byte[] pubFid = new byte[]{0x00, 0x00};
            CryptoInstance cryptoInstance = DeviceWrapper.getCryptoInstance(type);
            int ret = -1;
            if (cryptoInstance != null) {
                ret = cryptoInstance.SM2SignVerify(pubFid, 1, pubkey, certInfoBytes, certInfoBytes.length, signature);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
