// Stand-in for the certificate server (not available here): a small HTTP server on loopback that
// answers the app's and the SDK's calls. Its CA key and certificate are in stubs/ca/ (the
// certificate is also the app's assets/root.cer and res/raw/truststore). It issues real SM2
// certificates, keeps each serial's state in memory, and has one path of its own,
// /airIssue-api/stub/revoke {sn}, that revokes a serial (state "1"). For the VHSM library's
// stand-in it registers devices (/vhsm/init) and hands out library files (/vhsm/lib/<name>).
package stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ralvalor.aircert.bean.CertState;
import com.ralvalor.aircert.bean.UploadErrorInfo;
import com.ralvalor.aircert.invoke.ApplyErrorCode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Base64;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CertServer {
    private static final String CERT = "/airIssue-api/v1/cert/";
    /** The card type codes that CryptoDevTypeUtil.convertCardType gives. */
    private static final List<String> CARD_TYPES = Arrays.asList("2", "3", "6", "7");
    private static final List<String> VHSM_FILES = Arrays.asList("rand.bin", "vhsm.dat", "wbox.lib", "vhsm.lib");
    private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
    private static final ECDomainParameters DOMAIN = new ECDomainParameters(SM2.getCurve(), SM2.getG(), SM2.getN(), SM2.getH());
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    private final HttpServer server;
    private final PrivateKey caKey;
    private final X509CertificateHolder caCert;
    private final SecureRandom random = new SecureRandom();
    /** Serial (lowercase hex) to CertState code. */
    private final Map<String, String> states = new ConcurrentHashMap<>();
    /** Card number to the serial of its signing certificate. */
    private final Map<String, String> cardCerts = new ConcurrentHashMap<>();
    /** Serial of a card's signing or encryption certificate to the card's signing key. */
    private final Map<String, ECPublicKeyParameters> cardKeys = new ConcurrentHashMap<>();
    private final Set<String> reports = ConcurrentHashMap.newKeySet();
    private final Set<String> vhsmDevices = ConcurrentHashMap.newKeySet();

    private interface Call {
        Object answer(JSONObject request, String cardNum) throws Exception;
    }

    /** A refusal with one of ApplyErrorCode's codes. */
    private static class Refused extends Exception {
        final String errCode;

        Refused(String errCode, String message) {
            super(message);
            this.errCode = errCode;
        }
    }

    private CertServer(int port) throws Exception {
        File ca = new File(System.getProperty("aircert.ca", "stubs/ca"));
        try (PEMParser key = new PEMParser(new FileReader(new File(ca, "ca.key")));
             PEMParser cert = new PEMParser(new FileReader(new File(ca, "ca.cer")))) {
            caKey = new JcaPEMKeyConverter().setProvider(BC).getPrivateKey((PrivateKeyInfo) key.readObject());
            caCert = (X509CertificateHolder) cert.readObject();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        route(CERT + "dn", this::dn);
        route(CERT + "apply", this::apply);
        route(CERT + "error", this::error);
        route(CERT + "state", (request, cardNum) -> reply(states.getOrDefault(request.getString("sn"), CertState.NOT_EXIST)));
        route(CERT + "application", this::application);
        route("/airIssue-api/stub/revoke", this::revoke);
        route("/vhsm/init", this::vhsmInit);
        server.createContext("/vhsm/lib/", this::vhsmLib);
        server.start();
    }

    /** Starts the server on a loopback port; 0 takes a free one. */
    public static CertServer start(int port) throws Exception {
        return new CertServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private Object dn(JSONObject request, String cardNum) throws Refused {
        String cardType = checkCard(request, cardNum);
        return reply("0").fluentPut("message", "CN=" + cardNum + ",OU=" + cardType + ",O=aircert,C=CN");
    }

    private Object apply(JSONObject request, String cardNum) throws Exception {
        checkCard(request, cardNum);
        String held = cardCerts.get(cardNum);
        if (held != null && CertState.NORMAL.equals(states.get(held))) {
            throw new Refused(ApplyErrorCode.CARD_CERT_EXIST, "card already holds a certificate");
        }
        PKCS10CertificationRequest p10;
        ECPublicKeyParameters cardKey;
        try {
            p10 = new PKCS10CertificationRequest(Base64.decode(request.getString("p10")));
            cardKey = new ECPublicKeyParameters(
                    SM2.getCurve().decodePoint(p10.getSubjectPublicKeyInfo().getPublicKeyData().getBytes()), DOMAIN);
            if (!p10.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(p10.getSubjectPublicKeyInfo()))) {
                throw new Refused(ApplyErrorCode.P10_FROMAT_ERROR, "P10 signature does not verify");
            }
        } catch (Refused e) {
            throw e;
        } catch (Exception e) {
            throw new Refused(ApplyErrorCode.P10_FROMAT_ERROR, "bad P10: " + e);
        }
        try {
            X509CertificateHolder sign = issue(p10.getSubject(), p10.getSubjectPublicKeyInfo(),
                    KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
            // The encryption key pair is made here; its private key goes to the card encrypted to
            // the card's signing key.
            AsymmetricCipherKeyPair encKey = newKeyPair();
            X509CertificateHolder enc = issue(p10.getSubject(), publicKeyInfo(encKey), KeyUsage.keyEncipherment | KeyUsage.dataEncipherment);
            SM2Engine engine = new SM2Engine();
            engine.init(true, new ParametersWithRandom(cardKey, random));
            byte[] d = BigIntegers.asUnsignedByteArray(32, ((ECPrivateKeyParameters) encKey.getPrivate()).getD());
            byte[] envelope = engine.processBlock(d, 0, d.length);
            cardCerts.put(cardNum, sn(sign));
            cardKeys.put(sn(sign), cardKey);
            cardKeys.put(sn(enc), cardKey);
            return new JSONObject().fluentPut("cert", Base64.toBase64String(sign.getEncoded()) + "#"
                    + Base64.toBase64String(enc.getEncoded()) + "#" + Base64.toBase64String(envelope) + "#aircert");
        } catch (Exception e) {
            throw new Refused(ApplyErrorCode.CERT_ISSUE_FAILE, "issue failed: " + e);
        }
    }

    /** A card's report of a failed write, signed with its signing key; a repeat answers "1". */
    private Object error(JSONObject request, String cardNum) throws Refused {
        UploadErrorInfo info = request.getObject("info", UploadErrorInfo.class);
        ECPublicKeyParameters cardKey = info == null ? null : cardKeys.get(info.getSn());
        boolean signed;
        try {
            signed = cardKey != null && verify(cardKey, info.toString().getBytes(StandardCharsets.UTF_8),
                    Base64.decode(request.getString("sign")));
        } catch (Exception e) {
            signed = false;
        }
        if (!signed) {
            throw new Refused(ApplyErrorCode.NO_AUTHORITY, "report not signed by the certificate's card");
        }
        return reply(reports.add(info.getSn() + "/" + info.getStatus()) ? "0" : "1");
    }

    /** The SDK's application by phone number: a certificate on a key made here. */
    private Object application(JSONObject request, String cardNum) throws Exception {
        String phone = request.getString("phone");
        if (phone == null || phone.isEmpty()) {
            throw new Refused(ApplyErrorCode.NO_AUTHORITY, "no phone number");
        }
        X509CertificateHolder cert = issue(new X500Name("CN=" + phone + ",O=aircert,C=CN"), publicKeyInfo(newKeyPair()),
                KeyUsage.digitalSignature);
        return new JSONObject().fluentPut("sn", sn(cert))
                .fluentPut("subjectCn", cert.getSubject().toString())
                .fluentPut("issuerCn", cert.getIssuer().toString())
                .fluentPut("alg", "SM3withSM2")
                .fluentPut("ver", cert.getVersionNumber())
                .fluentPut("notBefore", cert.getNotBefore().getTime())
                .fluentPut("notAfter", cert.getNotAfter().getTime());
    }

    private Object revoke(JSONObject request, String cardNum) throws Refused {
        String sn = request.getString("sn");
        if (states.replace(sn == null ? "" : sn, CertState.REVOKE_SUCCESS) == null) {
            throw new Refused(ApplyErrorCode.NO_AUTHORITY, "unknown serial");
        }
        return reply("0");
    }

    private Object vhsmInit(JSONObject request, String cardNum) throws Refused {
        String devId = request.getString("devId");
        if (devId == null || devId.isEmpty()) {
            throw new Refused(ApplyErrorCode.NO_AUTHORITY, "no device id");
        }
        vhsmDevices.add(devId);
        return reply("0");
    }

    private void vhsmLib(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/vhsm/lib/".length());
        if (vhsmDevices.isEmpty() || !VHSM_FILES.contains(name)) {
            send(exchange, 404, new byte[0]);
            return;
        }
        byte[] file = new byte[256];
        random.nextBytes(file);
        send(exchange, 200, file);
    }

    private String checkCard(JSONObject request, String cardNum) throws Refused {
        if (cardNum == null || cardNum.isEmpty()) {
            throw new Refused(ApplyErrorCode.NO_AUTHORITY, "no card number");
        }
        String cardType = request.getString("cardType");
        if (!CARD_TYPES.contains(cardType)) {
            throw new Refused(ApplyErrorCode.card_type_error, "unknown card type " + cardType);
        }
        return cardType;
    }

    private X509CertificateHolder issue(X500Name subject, SubjectPublicKeyInfo key, int keyUsage) throws Exception {
        BigInteger serial = new BigInteger(63, random).add(BigInteger.ONE);
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(caCert.getSubject(), serial,
                new Date(now - 60_000L), new Date(now + 365L * 86_400_000L), subject, key);
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
        X509CertificateHolder cert = builder.build(new JcaContentSignerBuilder("SM3withSM2").setProvider(BC).build(caKey));
        states.put(sn(cert), CertState.NORMAL);
        return cert;
    }

    private AsymmetricCipherKeyPair newKeyPair() {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(DOMAIN, random));
        return generator.generateKeyPair();
    }

    private static SubjectPublicKeyInfo publicKeyInfo(AsymmetricCipherKeyPair keyPair) {
        return new SubjectPublicKeyInfo(
                new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, GMObjectIdentifiers.sm2p256v1),
                ((ECPublicKeyParameters) keyPair.getPublic()).getQ().getEncoded(false));
    }

    private static String sn(X509CertificateHolder cert) {
        return cert.getSerialNumber().toString(16);
    }

    /** A report's SM2 signature as 64 bytes r||s over SM3 with the default user ID. */
    private static boolean verify(ECPublicKeyParameters key, byte[] data, byte[] signature) {
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
        signer.init(false, key);
        signer.update(data, 0, data.length);
        return signer.verifySignature(signature);
    }

    private static JSONObject reply(String result) {
        return new JSONObject().fluentPut("result", result);
    }

    private void route(String path, Call call) {
        server.createContext(path, exchange -> {
            int status = 200;
            Object answer;
            try (InputStream in = exchange.getRequestBody()) {
                JSONObject request = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                answer = call.answer(request == null ? new JSONObject() : request,
                        exchange.getRequestHeaders().getFirst("cardNum"));
            } catch (Refused e) {
                status = 400;
                answer = new JSONObject().fluentPut("errCode", e.errCode).fluentPut("message", e.getMessage());
            } catch (Exception e) {
                status = 500;
                answer = new JSONObject().fluentPut("errCode", ApplyErrorCode.UNKNOWN_EXCEPTION).fluentPut("message", e.toString());
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            send(exchange, status, JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8));
        });
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
