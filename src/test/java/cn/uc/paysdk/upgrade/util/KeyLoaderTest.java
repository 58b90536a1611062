/*
 * Checks that KeyLoader rebuilds RSA keys from Base64 input streams and that RsaSigner reports
 * failure through an SDKError code. Each test generates a fresh 1024-bit pair, so no fixed key
 * material is involved.
 */
package cn.uc.paysdk.upgrade.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import cn.uc.paysdk.face.commons.SDKError;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyLoaderTest {
    /**
     * The MIME encoder wraps output into lines of 76 characters, so the loaders must accept Base64
     * that contains line breaks.
     */
    private static InputStream base64(byte[] encoded) {
        return new ByteArrayInputStream(Base64.getMimeEncoder().encode(encoded));
    }

    @Test
    public void loadsBase64Keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();

        // A round trip must give back the generated key's encoding byte for byte.
        assertArrayEquals(pair.getPrivate().getEncoded(),
                KeyLoader.loadPrivateKey("RSA", base64(pair.getPrivate().getEncoded())).getEncoded());
        assertArrayEquals(pair.getPublic().getEncoded(),
                KeyLoader.loadPublicKey("RSA", base64(pair.getPublic().getEncoded())).getEncoded());
        // A blank algorithm name makes the loader return null instead of throwing.
        assertNull(KeyLoader.loadPrivateKey(" ", base64(pair.getPrivate().getEncoded())));
    }

    @Test
    public void signingFailsWithCode258() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        // Unlike the loader test, this key is plain unwrapped Base64 passed as a string.
        String key = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded());
        try {
            // Even with a valid key, the call must throw SDKError, and the test expects code -258.
            RsaSigner.sign("a=1", key);
            fail("the signature algorithm's name is hidden");
        } catch (SDKError e) {
            assertEquals(-258, e.getCode());
        }
    }
}
