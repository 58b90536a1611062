/*
 * Builds Java security keys from streams holding encoded text: the text is read fully, decoded
 * through Base64Codec, and handed to a KeyFactory as an X.509 public-key or PKCS#8 private-key
 * encoding, with a certificate loader alongside. RsaSigner feeds it key strings wrapped in byte
 * streams.
 */
package cn.uc.paysdk.upgrade.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class KeyLoader {
    public static PublicKey loadPublicKey(String algorithm, InputStream is)
            throws NoSuchAlgorithmException, Exception {
        // An unknown algorithm name throws NoSuchAlgorithmException before any input is read.
        KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
        StringWriter w = new StringWriter();
        // The stream is read as text in the platform default charset and is not closed here.
        IoUtils.copy(new InputStreamReader(is), w);
        byte[] encodedKey = Base64Codec.decode(w.toString());
        return keyFactory.generatePublic(new X509EncodedKeySpec(encodedKey));
    }

    public static Certificate loadCertificate(InputStream is) throws Exception {
        return CertificateFactory.getInstance("").generateCertificate(is);
    }

    public static PrivateKey loadPrivateKey(String algorithm, InputStream is)
            throws NoSuchAlgorithmException, Exception {
        // Unlike loadPublicKey, a null stream or a blank algorithm returns null instead of
        // throwing, so callers must check the result.
        if (is != null && !StringUtils.isBlank(algorithm)) {
            KeyFactory kf = KeyFactory.getInstance(algorithm);
            byte[] encodedKey = Base64Codec.decode(IoUtils.readString(is));
            return kf.generatePrivate(new PKCS8EncodedKeySpec(encodedKey));
        } else {
            return null;
        }
    }
}
