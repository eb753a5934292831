// Stand-in for the crypto device library (not available here): a session on one soft card.
// A card is a folder: the file "pin" holds the user PIN, each FID is a file named by its four hex
// digits, and "container<n>" marks a created container. Container n's FIDs run from 0x27 + 7n:
// exchange public, exchange private, encryption cert, signing public, signing private, signing
// cert. Keys are SM2 (public key file X||Y, private key file d); signatures are 64 bytes r||s
// over SM3 with the default user ID. A verified PIN holds for the card until a wrong one is given.
package com.ralvalor.cryptodev.devapi;

import com.ralvalor.SafeKey.XDJA_FILE;
import com.ralvalor.multichip.param.CertBean;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CryptoInstance {
    public static final int NOT_OPEN = 2001;
    public static final int PIN_WRONG = 2010;
    public static final int PIN_NOT_VERIFIED = 2012;
    public static final int FILE_NOT_FOUND = 2020;
    public static final int WRITE_FAILED = 2021;
    public static final int CONTAINER_NOT_FOUND = 2030;
    public static final int BAD_DATA = 2040;
    public static final int FILE_EXISTS = -23;

    private static final X9ECParameters SM2_CURVE = GMNamedCurves.getByName("sm2p256v1");
    private static final ECDomainParameters DOMAIN = new ECDomainParameters(SM2_CURVE.getCurve(), SM2_CURVE.getG(), SM2_CURVE.getN(), SM2_CURVE.getH());
    /** Cards whose PIN has been verified. */
    private static final Set<String> verified = ConcurrentHashMap.newKeySet();

    private final File card;
    private final String cardId;
    private boolean opened;

    public CryptoInstance(File card, String cardId) {
        this.card = card;
        this.cardId = cardId;
    }

    public int open() {
        opened = card.isDirectory();
        return opened ? 0 : NOT_OPEN;
    }

    public void close() {
        opened = false;
    }

    public String getCardId() {
        return cardId;
    }

    public int verifyPIN(String pin, int role) {
        if (!opened) {
            return NOT_OPEN;
        }
        byte[] cardPin = read("pin");
        if (pin != null && cardPin != null && pin.equals(new String(cardPin, StandardCharsets.UTF_8).trim())) {
            verified.add(card.getAbsolutePath());
            return 0;
        }
        verified.remove(card.getAbsolutePath());
        return PIN_WRONG;
    }

    public int createContainer(int role, String pin, int containerNo, String name) {
        int ret = verifyPIN(pin, role);
        if (ret != 0) {
            return ret;
        }
        try {
            new File(card, "container" + containerNo).createNewFile();
            return 0;
        } catch (IOException e) {
            return WRITE_FAILED;
        }
    }

    public int genSignSM2KeyPair(int containerNo) {
        return genKeyPair(containerNo, 0x2A);
    }

    public int genExchangeSM2KeyPair(int containerNo) {
        return genKeyPair(containerNo, 0x27);
    }

    public int readSM2Pubkey(byte[] fid, SM2Pubkey pubkey) {
        byte[] xy = opened ? read(name(fid)) : null;
        if (xy == null) {
            return opened ? FILE_NOT_FOUND : NOT_OPEN;
        }
        pubkey.setX(java.util.Arrays.copyOfRange(xy, 0, 32));
        pubkey.setY(java.util.Arrays.copyOfRange(xy, 32, 64));
        return 0;
    }

    public int SM2Sign(byte[] pubFid, byte[] priFid, int alg, byte[] data, int len, byte[] signature, int[] signatureLen) {
        int ret = ready();
        if (ret != 0) {
            return ret;
        }
        byte[] d = read(name(priFid));
        if (d == null || read(name(pubFid)) == null) {
            return FILE_NOT_FOUND;
        }
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
        signer.init(true, new ParametersWithRandom(new ECPrivateKeyParameters(new BigInteger(1, d), DOMAIN), new SecureRandom()));
        signer.update(data, 0, len);
        try {
            byte[] sig = signer.generateSignature();
            System.arraycopy(sig, 0, signature, 0, sig.length);
            signatureLen[0] = sig.length;
            return 0;
        } catch (CryptoException e) {
            return BAD_DATA;
        }
    }

    public int SM2SignVerify(byte[] pubFid, int alg, SM2Pubkey pubkey, byte[] data, int len, byte[] signature) {
        ECPoint q = SM2_CURVE.getCurve().createPoint(new BigInteger(1, pubkey.getX()), new BigInteger(1, pubkey.getY()));
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
        signer.init(false, new ECPublicKeyParameters(q, DOMAIN));
        signer.update(data, 0, len);
        return signer.verifySignature(signature) ? 0 : BAD_DATA;
    }

    public int readCert(byte[] fid, byte[] certBuf, int[] certLen) {
        byte[] cert = opened ? read(name(fid)) : null;
        if (cert == null) {
            return opened ? FILE_NOT_FOUND : NOT_OPEN;
        }
        if (cert.length > certBuf.length) {
            return BAD_DATA;
        }
        System.arraycopy(cert, 0, certBuf, 0, cert.length);
        certLen[0] = cert.length;
        return 0;
    }

    public int createFile(XDJA_FILE file) {
        if (!opened) {
            return NOT_OPEN;
        }
        File f = new File(card, name(file.id));
        if (f.exists()) {
            return FILE_EXISTS;
        }
        return write(name(file.id), new byte[file.room]);
    }

    /** Writes len bytes of data (zero-padded) at offset into an existing file. */
    public int writeFile(byte[] fid, int offset, int len, byte[] data) {
        if (!opened) {
            return NOT_OPEN;
        }
        File f = new File(card, name(fid));
        if (!f.isFile()) {
            return FILE_NOT_FOUND;
        }
        if (offset + len > f.length()) {
            return BAD_DATA;
        }
        try (RandomAccessFile file = new RandomAccessFile(f, "rw")) {
            file.seek(offset);
            file.write(java.util.Arrays.copyOf(data, len));
            return 0;
        } catch (IOException e) {
            return WRITE_FAILED;
        }
    }

    /** Stores the certificates, and the encryption key pair that keyPair carries, in the container. */
    public int importCert(CertBean bean) {
        int ret = verifyPIN(bean.pin, bean.role);
        if (ret == 0) {
            ret = container(bean.containerNo);
        }
        if (ret == 0 && bean.keyPair != null) {
            byte[] d = read(name(fid(bean.containerNo, 0x2B)));
            if (d == null) {
                return FILE_NOT_FOUND;
            }
            SM2Engine engine = new SM2Engine();
            engine.init(false, new ECPrivateKeyParameters(new BigInteger(1, d), DOMAIN));
            try {
                byte[] encKey = engine.processBlock(bean.keyPair, 0, bean.keyPair.length);
                ret = storeKeyPair(bean.containerNo, 0x27, new BigInteger(1, encKey));
            } catch (InvalidCipherTextException e) {
                return BAD_DATA;
            }
        }
        if (ret == 0 && bean.encCert != null) {
            ret = write(name(fid(bean.containerNo, 0x29)), bean.encCert);
        }
        if (ret == 0 && bean.signCert != null) {
            ret = write(name(fid(bean.containerNo, 0x2C)), bean.signCert);
        }
        return ret;
    }

    /** Deletes the container's keys and certificates. */
    public int clearContainer(int role, String pin, int containerNo) {
        int ret = verifyPIN(pin, role);
        for (int i = 0; ret == 0 && i < 7; i++) {
            File f = new File(card, name(fid(containerNo, 0x27 + i)));
            if (f.exists() && !f.delete()) {
                ret = WRITE_FAILED;
            }
        }
        return ret;
    }

    private int genKeyPair(int containerNo, int pubBase) {
        int ret = ready();
        if (ret == 0) {
            ret = container(containerNo);
        }
        if (ret != 0) {
            return ret;
        }
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(DOMAIN, new SecureRandom()));
        AsymmetricCipherKeyPair keyPair = generator.generateKeyPair();
        return storeKeyPair(containerNo, pubBase, ((ECPrivateKeyParameters) keyPair.getPrivate()).getD());
    }

    private int storeKeyPair(int containerNo, int pubBase, BigInteger d) {
        ECPoint q = DOMAIN.getG().multiply(d).normalize();
        int ret = write(name(fid(containerNo, pubBase)),
                Arrays.concatenate(q.getAffineXCoord().getEncoded(), q.getAffineYCoord().getEncoded()));
        return ret != 0 ? ret : write(name(fid(containerNo, pubBase + 1)), BigIntegers.asUnsignedByteArray(32, d));
    }

    private int ready() {
        if (!opened) {
            return NOT_OPEN;
        }
        return verified.contains(card.getAbsolutePath()) ? 0 : PIN_NOT_VERIFIED;
    }

    private int container(int containerNo) {
        return new File(card, "container" + containerNo).exists() ? 0 : CONTAINER_NOT_FOUND;
    }

    private static byte[] fid(int containerNo, int base) {
        return new byte[]{0x00, (byte) (base + 7 * containerNo)};
    }

    private static String name(byte[] fid) {
        return String.format("%02X%02X", fid[0] & 0xFF, fid[1] & 0xFF);
    }

    private byte[] read(String name) {
        File f = new File(card, name);
        try {
            return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    private int write(String name, byte[] data) {
        try {
            Files.write(new File(card, name).toPath(), data);
            return 0;
        } catch (IOException e) {
            return WRITE_FAILED;
        }
    }
}
