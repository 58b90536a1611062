/*
 * Signs and verifies UTF-8 text with RSA keys given as encoded strings, loading the key through
 * KeyLoader on every call and returning the signature through Base64Codec.encode. Any failure in
 * loading, signing or verifying becomes an SDKError with code -258, and the original exception is
 * not kept.
 */
package cn.uc.paysdk.upgrade.util;

import cn.uc.paysdk.face.commons.SDKError;

import java.io.ByteArrayInputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

public class RsaSigner {
    public static final String SIGN_ALGORITHM = "";

    /**
     * A null key string, or a null key returned by KeyLoader, throws inside the try and so also
     * surfaces as SDKError.
     */
    public static String sign(String content, String privateKey)
            throws SDKError {
        try {
            PrivateKey priKey = KeyLoader.loadPrivateKey(
                    "RSA", new ByteArrayInputStream(privateKey.getBytes()));
            Signature signature = Signature.getInstance(SIGN_ALGORITHM);
            signature.initSign(priKey);
            signature.update(content.getBytes("utf-8"));
            byte[] signed = signature.sign();
            return new String(Base64Codec.encode(signed));
        } catch (Exception e) {
            throw new SDKError("Signature occur error!", -258);
        }
    }

    /**
     * A signature that doesn't match returns false; only exceptions, such as an undecodable
     * signature or a bad key, become SDKError.
     */
    public static boolean verify(String content, String sign, String publicKey)
            throws SDKError {
        try {
            PublicKey pubKey = KeyLoader.loadPublicKey(
                    "RSA", new ByteArrayInputStream(publicKey.getBytes()));
            byte[] signed = Base64Codec.decode(sign);
            Signature signature = Signature.getInstance(SIGN_ALGORITHM);
            signature.initVerify(pubKey);
            signature.update(content.getBytes("utf-8"));
            return signature.verify(signed);
        } catch (Exception e) {
            throw new SDKError("Verify data occur error!", -258);
        }
    }
}
