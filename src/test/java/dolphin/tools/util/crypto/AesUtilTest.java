/*
 * Checks AesUtil's AES helpers with plain JUnit, using a fixed 16-byte key and 14 bytes of data.
 * The tests cover ECB with PKCS5 padding round-tripping, mode and padding chosen by the caller,
 * and how bad input comes back: key problems as null, a block size that NoPadding cannot take as a
 * thrown exception.
 */
package dolphin.tools.util.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;

import javax.crypto.IllegalBlockSizeException;

import org.junit.Test;

public class AesUtilTest {
    /**
     * Sixteen ASCII bytes make an AES-128 key.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] DATA = "hello, dolphin".getBytes(StandardCharsets.UTF_8);

    @Test
    public void ecbEncryptThenDecryptGivesTheDataBack() throws Exception {
        byte[] encrypted = AesUtil.ecbEncrypt(DATA, KEY);
        assertEquals(16, encrypted.length); // PKCS5Padding fills the 14 bytes to one block
        assertArrayEquals(DATA, AesUtil.ecbDecrypt(encrypted, KEY));
    }

    @Test
    public void encryptAndDecryptUseTheModeAndPaddingPassedIn() throws Exception {
        // Exactly 16 bytes, one AES block, so NoPadding accepts it and the result stays 16 bytes.
        byte[] block = "0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);
        byte[] encrypted = AesUtil.encrypt(block, KEY, "ECB", "NoPadding");
        assertEquals(16, encrypted.length);
        assertArrayEquals(block, AesUtil.decrypt(encrypted, KEY, "ECB", "NoPadding"));
    }

    @Test
    public void badKeysGiveNullAndDataThatNoPaddingCannotTakeThrows() throws Exception {
        assertNull(AesUtil.ecbEncrypt(DATA, null));
        // Null keys and a 15-byte key, which is not a valid AES key length, give null instead of
        // throwing.
        assertNull(AesUtil.ecbEncrypt(DATA, new byte[15]));
        assertNull(AesUtil.ecbDecrypt(DATA, null));
        // Decrypting the 14-byte DATA, which is not a whole number of blocks, under a 32-byte key
        // also gives null.
        assertNull(AesUtil.ecbDecrypt(DATA, new byte[32]));
        byte[] otherKey = "fedcba9876543210".getBytes(StandardCharsets.US_ASCII);
        // Decrypting with a different 16-byte key gives null rather than wrong bytes.
        assertNull(AesUtil.ecbDecrypt(AesUtil.ecbEncrypt(DATA, KEY), otherKey));
        // NoPadding cannot take 14 bytes, and this exception propagates out of encrypt instead of
        // becoming null.
        assertThrows(IllegalBlockSizeException.class, () -> AesUtil.encrypt(DATA, KEY, "ECB", "NoPadding"));
    }
}
