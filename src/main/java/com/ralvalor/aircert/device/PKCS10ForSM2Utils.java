/*
 * Builds Base64 PKCS#10 certificate requests for SM2 keys held on a crypto device reached through
 * DeviceWrapper. getP10RequestBC runs the whole flow in one call: optional key generation in
 * container 0, reading the public key, DER-encoding the request info, signing it on the device,
 * and turning the raw r||s signature into DER before the final encoding. The BLE flow is split
 * into two calls that share the requestInfo field: sendBleWaitSignData builds and encodes the
 * request info from the inherited BLE public key, and getBlePkcs10 later joins it with a signature
 * supplied by the caller. generateSM2Keys and SM2PubKey2PubKey each open their own CryptoInstance
 * and close it before returning.
 */
package com.ralvalor.aircert.device;

import android.text.TextUtils;
import android.util.Log;

import com.ralvalor.aircert.config.AppConfig;
import com.ralvalor.aircert.sdk.util.FidUtil;
import com.ralvalor.cryptodev.CryptoDevManager;
import com.ralvalor.cryptodev.CryptoDevType;
import com.ralvalor.cryptodev.devapi.CryptoInstance;
import com.ralvalor.cryptodev.devapi.SM2Pubkey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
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
    /**
     * Eagerly created shared instance; it is public and non-final, so getInstance recreates it
     * only if something has set it to null.
     */
    public static PKCS10ForSM2Utils pkcs10ForSM2Utils = new PKCS10ForSM2Utils();
    /**
     * Request info kept between sendBleWaitSignData and getBlePkcs10; getP10RequestBC builds a
     * local of the same name and never touches this field.
     */
    private CertificationRequestInfo requestInfo;

    public static PKCS10ForSM2Utils getInstance() {
        if (pkcs10ForSM2Utils == null) {
            pkcs10ForSM2Utils = new PKCS10ForSM2Utils();
        }
        return pkcs10ForSM2Utils;
    }

    /**
     * Returns the Base64 DER request, or "" on an empty dn, no device instance, an unreadable
     * public key or a signing failure; a key-generation failure returns "errorCode" followed by
     * the device's error text instead.
     */
    @Override
    public String getP10RequestBC(CryptoDevType type, String dn, boolean isApplyCert) {
        if (TextUtils.isEmpty(dn)) {
            return "";
        }

        // 是否需要生成 SM2 密钥对
        if (isApplyCert) {
            int keyResult = generateSM2Keys(type);
            // -1 is let through because generateSM2Keys returns it when no instance opened, and
            // the instance check below then returns "".
            if (keyResult != 0 && keyResult != -1) {
                return "errorCode" + CryptoDevManager.getInstance().getErrorText(keyResult);
            }
        }

        CryptoInstance cryptoInstance = DeviceWrapper.getCryptoInstance(type);
        if (cryptoInstance == null) {
            return "";
        }

        //get SM2 公钥
        byte[] pub = SM2PubKey2PubKey(type);
        // SM2PubKey2PubKey opens and closes its own instance, so this one is still open here and
        // must be closed on this early return.
        if (pub == null) {
            cryptoInstance.close();
            return "";
        }

        // 公钥信息
        ASN1ObjectIdentifier eccOID = new ASN1ObjectIdentifier(PKCS10Utils.OID_CURVE);
        ASN1ObjectIdentifier sm2OID = new ASN1ObjectIdentifier(PKCS10Utils.OID_SM2);

        // The two OIDs become the algorithm and its parameters, and the 65-byte 0x04||X||Y point
        // becomes the key bit string.
        SubjectPublicKeyInfo spi = new SubjectPublicKeyInfo(new AlgorithmIdentifier(eccOID, sm2OID), pub);
        // 主题信息
        X500Name x500Name = new X500Name(dn);
        CertificationRequestInfo requestInfo = new CertificationRequestInfo(x500Name, spi, null);

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        DEROutputStream derOutStream = new DEROutputStream(outStream);
        try {
            // These DER bytes are what gets signed. The same requestInfo goes into the request below,
            // so the signed bytes and the encoded request info match.
            derOutStream.writeObject(requestInfo);
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] certInfoBytes = outStream.toByteArray();
        Log.e("jff", "92 PKCS10ForSM2Utils getP10RequestBC : "+certInfoBytes.length);

        // Signing uses key pair fid 0, the same slot SM2PubKey2PubKey read the public key from, so
        // the signing key matches the key placed in spi.
        byte[] signData = getNoBleSignData(cryptoInstance, certInfoBytes);
        // Closed right after signing, since nothing below uses the device.
        cryptoInstance.close();
        if (signData == null) {
            return "";
        }
        DERBitString dbs = new DERBitString(signData);

        // Bouncy Castle's default finder maps the SM3WITHSM2 name to its signature algorithm
        // identifier.
        AlgorithmIdentifier signIdentifier = new DefaultSignatureAlgorithmIdentifierFinder().find("SM3WITHSM2");
        CertificationRequest cr = new CertificationRequest(requestInfo, signIdentifier, dbs);
        PKCS10CertificationRequest request = new PKCS10CertificationRequest(cr);

        try {
            byte[] buffer = request.getEncoded();
            return new String(Base64.encode(buffer));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * First half of the BLE flow: encodes request info from the key set through setBlePubKey and
     * stores it in requestInfo for getBlePkcs10; an empty dn returns without changing requestInfo.
     */
    public void sendBleWaitSignData(String dn){
        if (TextUtils.isEmpty(dn)) {
            return;
        }
        byte[] pub = getBlePubKey();
        // 公钥信息
        ASN1ObjectIdentifier eccOID = new ASN1ObjectIdentifier(PKCS10Utils.OID_CURVE);
        ASN1ObjectIdentifier sm2OID = new ASN1ObjectIdentifier(PKCS10Utils.OID_SM2);
        SubjectPublicKeyInfo spi = new SubjectPublicKeyInfo(new AlgorithmIdentifier(eccOID, sm2OID), pub);

        // 主题信息
        X500Name x500Name = new X500Name(dn);

        requestInfo = new CertificationRequestInfo(x500Name, spi, null);

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        DEROutputStream derOutStream = new DEROutputStream(outStream);
        try {
            derOutStream.writeObject(requestInfo);
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] certInfoBytes = outStream.toByteArray();
        getBlePkcsSignData(certInfoBytes);
    }

    /**
     * Call only after sendBleWaitSignData, because it reuses the requestInfo set there. A null or
     * empty signature returns "".
     */
    public String getBlePkcs10(byte[] signData){
        if(signData == null || (signData!= null && signData.length ==0)){
            return "";
        }
        // The signature goes in exactly as given, without the r||s to DER SEQUENCE step that
        // getNoBleSignData applies.
        DERBitString dbs = new DERBitString(signData);
        AlgorithmIdentifier signIdentifier = new DefaultSignatureAlgorithmIdentifierFinder().find("SM3WITHSM2");
        CertificationRequest cr = new CertificationRequest(requestInfo, signIdentifier, dbs);
        PKCS10CertificationRequest request = new PKCS10CertificationRequest(cr);

        try {
            byte[] buffer = request.getEncoded();
            String p10 = new String(Base64.encode(buffer));
            Log.e("jff", "178 PKCS10ForSM2Utils getBleP10RequestBC 生成 p10 : "+p10);
            return p10;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Signs with key pair fid 0 and returns the DER SEQUENCE of r and s, or null when device
     * signing or the encoding fails.
     */
    private byte[] getNoBleSignData(CryptoInstance cryptoInstance, byte[] certInfoBytes) {
        // SM2 签名数据
        byte[] signData = new byte[64];
        // 签名数据 长度
        int[] signDataLen = new int[1];

        byte[][] keyPair = FidUtil.getKeyPairFid(0);
        byte[] pubFid = keyPair[0];
        byte[] priFid = keyPair[1];
        // signDataLen[0] receives the number of bytes the device wrote into the 64-byte signData
        // buffer.
        int signResult = cryptoInstance.SM2Sign(pubFid, priFid, 1, certInfoBytes, certInfoBytes.length,
                signData, signDataLen);
        if (signResult != 0) {
            return null;
        }
        // The request carries the signature DER-encoded as SEQUENCE { r, s }; the device gives r||s.
        int half = signDataLen[0] / 2;
        // For 64 bytes half is 32, so r is bytes 0–31 and s bytes 32–63; BigInteger with signum 1
        // reads each as unsigned, so a first byte of 0x80 or more does not make it negative.
        try {
            return new DERSequence(new ASN1Encodable[]{
                    new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(signData, 0, half))),
                    new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(signData, half, signDataLen[0])))}).getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            return null;
        }
    }

    // Intentionally does nothing
    private void getBlePkcsSignData(byte[] certInfoBytes) {
    }

    /**
     * Ensures container 0 has a signing SM2 key pair: verifies an empty-string PIN, generates the
     * pair, and on 2030 or 2041 creates the container and tries once more. Returns -1 with no
     * instance, the PIN result if verification fails, otherwise the last generation result; a
     * failed create returns the first generation code, not the create code.
     */
    private int generateSM2Keys(CryptoDevType type) {

        int genSm2KeysPairResult = -1;

        CryptoInstance cryptoInstance = DeviceWrapper.getCryptoInstance(type);

        if (cryptoInstance == null) {
            return genSm2KeysPairResult;
        }

        int containerId = 0;

        int pinResult = DeviceWrapper.verifyPin(type, "");

        if (pinResult == 0) {
            genSm2KeysPairResult = genSM2KeyPair(cryptoInstance, containerId);
            // container missing: create it and retry
            if (genSm2KeysPairResult == 2030 || genSm2KeysPairResult == 2041) {
                // The container is created with the PIN from AppConfig, not the empty string
                // verified above.
                int createResult = cryptoInstance.createContainer(1, AppConfig.getInstance().getPin(), containerId, "");
                if (createResult == 0) {
                    genSm2KeysPairResult = genSM2KeyPair(cryptoInstance, containerId);
                } else {
                    cryptoInstance.close();
                    return genSm2KeysPairResult;
                }
            }

            cryptoInstance.close();

            return genSm2KeysPairResult;
        } else {
            cryptoInstance.close();
            return pinResult;
        }
    }

    private int genSM2KeyPair(CryptoInstance cryptoInstance, int containerId) {
        return cryptoInstance.genSignSM2KeyPair(containerId);
    }

    /**
     * Reads the public key at fid 0 and returns it as a 65-byte uncompressed point, or null when
     * no instance opens or the read fails.
     */
    private byte[] SM2PubKey2PubKey(CryptoDevType type) {
        int result;
        SM2Pubkey pubKey = new SM2Pubkey();

        byte[][] pubFid = FidUtil.getKeyPairFid(0);
        CryptoInstance cryptoInstance = DeviceWrapper.getCryptoInstance(type);
        if (cryptoInstance != null) {
            result = cryptoInstance.readSM2Pubkey(pubFid[0], pubKey);
            cryptoInstance.close();

            if (result != 0) {
                return null;
            }
        } else {
            return null;
        }
        // 0x04 marks the uncompressed form; with 32-byte coordinates X fills bytes 1–32 and Y
        // bytes 33–64, giving 1 + 32 + 32 = 65.
        byte[] pub = new byte[65];
        pub[0] = 0x04;

        System.arraycopy(pubKey.getX(), 0, pub, 1, pubKey.getX().length);
        System.arraycopy(pubKey.getY(), 0, pub, pubKey.getX().length + 1, pubKey.getY().length);

        return pub;
    }

    /**
     * Reverses getP10RequestBC's output: decodes and parses the request, re-encodes its request
     * info and has the device verify the signature over it with the key taken from the request.
     */
    private void checkP10(CryptoDevType type, String p10) {
        if (p10 == null || p10.equals("")) {
            return;
        }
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

            // Expects the 65-byte 0x04||X||Y layout that SM2PubKey2PubKey builds: X from bytes
            // 1–32, Y from bytes 33–64.
            byte[] x = new byte[32];
            byte[] y = new byte[32];
            System.arraycopy(bytes, 1, x, 0, x.length);
            System.arraycopy(bytes, x.length + 1, y, 0, y.length);

            SM2Pubkey pubkey = new SM2Pubkey();
            pubkey.setX(x);
            pubkey.setY(y);

            byte[] pubFid = new byte[2];
            pubFid[0] = 0;
            pubFid[1] = 0;

            int ret = -1;
            CryptoInstance cryptoInstance = DeviceWrapper.getCryptoInstance(type);
            if (cryptoInstance != null) {
                ret = cryptoInstance.SM2SignVerify(pubFid, 1, pubkey, certInfoBytes, certInfoBytes.length, signature);
            }

        } catch (Exception e) {
            // Bad Base64, an unparsable request or a key shorter than 65 bytes ends up here and is
            // only printed.
            e.printStackTrace();
        }
    }
}
