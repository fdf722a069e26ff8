package com.renrirex.ruanruo.utils;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAUtil {

    /**
     * Encrypts with an X.509 (Base64) public key, block by block, since the data may be longer
     * than one RSA block. The padding is named because Android's plain "RSA" means no padding.
     */
    public static byte[] encryptByPublicKey(byte[] data, String base64Key) throws Exception {
        X509EncodedKeySpec spec = new X509EncodedKeySpec(Base64.decode(base64Key));
        RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(spec);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // PKCS#1 v1.5 takes at most the key length minus 11 bytes per block.
        int blockSize = (key.getModulus().bitLength() + 7) / 8 - 11;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < data.length; offset += blockSize) {
            out.write(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
        }
        return out.toByteArray();
    }
}
