package dolphin.tools.util.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {
	/**
	 * 使用AES算法进行ECB模式加密 不使用或者不知道填充模式默认使用PKCS5Padding
	 * 
	 * @param data
	 *            需要加密的数据
	 * @param key
	 *            加密秘钥
	 * @return 加密后的结果，秘钥为空或长度不是16时返回null
	 * @throws Exception
	 *             出现异常后抛出异常
	 */
	public static byte[] ecbEncrypt(byte[] data, byte[] key) throws Exception {
		return ecbEncrypt(data, key, "PKCS5Padding");
	}

	/**
	 * 使用AES算法进行ECB模式加密
	 * 
	 * @param data
	 *            需要加密的数据
	 * @param key
	 *            加密秘钥
	 * @param padding
	 *            数据的填充模式 使用的填充模式要和加密解密都一致
	 * @return 加密后的结果，秘钥为空或长度不是16时返回null
	 * @throws Exception
	 *             出现异常后抛出异常
	 */
	public static byte[] ecbEncrypt(byte[] data, byte[] key, String padding)
			throws Exception {
		return encrypt(data, key, "ECB", padding);
	}

	/**
	 * 使用AES算法加密数据
	 * 
	 * @param data
	 *            需要加密的数据
	 * @param key
	 *            加密秘钥 长度目前只支持16位
	 * @param mode
	 *            加密模式
	 * @param padding
	 *            填充模式
	 * @return 加密后的结果，秘钥为空或长度不是16时返回null
	 * @throws Exception
	 *             出现异常后抛出异常
	 */
	public static byte[] encrypt(byte[] data, byte[] key, String mode,
			String padding) throws Exception {
		// A bad key gives null here, but any other failure in this method is thrown to the caller.
		if (null == key)
			return null;
		if (key.length != 16) {
			return null;
		}
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		// The transformation is assembled as "AES/" + mode + "/" + padding, so decrypting needs
		// the same mode and padding.
		Cipher c = Cipher.getInstance("AES/" + mode + "/" + padding);
		c.init(Cipher.ENCRYPT_MODE, skeySpec);
		// With PKCS5Padding the output is always the next whole multiple of 16 bytes, for example
		// 20 bytes become 32 and 16 bytes become 32.
		return c.doFinal(data);
	}

	/**
	 * AES 128 ECB 解密 默认使用填充模式为PKCS5Padding
	 * 
	 * @param data
	 *            需要解密的数据
	 * @param key
	 *            秘钥
	 * @return 解密的结果，出现错误返回null
	 */
	public static byte[] ecbDecrypt(byte[] data, byte[] key) {

		return ecbDecrypt(data, key, "PKCS5Padding");
	}

	/**
	 * @param data
	 *            需要解密的数据
	 * @param key
	 *            秘钥
	 * @param padding
	 *            填充模式
	 * @return 解密的结果 如果解密出现异常，返回null
	 */
	public static byte[] ecbDecrypt(byte[] data, byte[] key, String padding) {
		return decrypt(data, key, "ECB", padding);
	}

	/**
	 * AES算法进行数据解密，目前仅支持长度为16位长度的秘钥
	 * 
	 * @param data
	 *            需要解密的数据
	 * @param key
	 *            解密所使用的秘钥
	 * @param mode
	 *            加密模式
	 * @param padding
	 *            填充模式
	 * @return 解密的结果 如果解密出现异常，返回null
	 */
	public static byte[] decrypt(byte[] data, byte[] key, String mode,
			String padding) {
		try {
			if (null == key)
				return null;
			if (key.length != 16) {
				return null;
			}

			SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
			Cipher c = Cipher.getInstance("AES/" + mode + "/" + padding);
			c.init(Cipher.DECRYPT_MODE, skeySpec);
			// A wrong key or a length that is not a multiple of 16 fails here, and the caller only
			// sees null.
			try {
				return c.doFinal(data);
			} catch (Exception E) {
				System.out.println(E.toString());
				return null;
			}
		} catch (Exception E) {
			// An unknown mode or padding ends here and also gives null.
			System.out.println(E.toString());
		}
		return null;
	}
}
