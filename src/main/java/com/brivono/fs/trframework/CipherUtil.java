/*
 * AES helpers for the framework: strings are encrypted with AES-CBC and zero-byte padding,
 * optionally gzipped first, and carried as Base64, while a separate 8-byte feedback mode built on
 * single-block AES encrypts raw buffers through a 16-byte register that the caller owns. deriveKey
 * builds 16-byte keys by running a CBC-MAC over a caller string plus the phone model, keyed by a
 * built-in seed, with an IV taken from a per-installation GUID kept in SharedPreferences. Most
 * failures are logged through FrameworkLogger and reported as a null result instead of an
 * exception, so callers must check for null.
 */
package com.brivono.fs.trframework;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class CipherUtil
{
	/**
	 * Supplies the string that getContextKey feeds to deriveKey; changing it changes every key
	 * derived from it.
	 */
	private static String getFixedSecret()
	{
		return "905A9545-63A0-45D2-B29B-6AF3BBCD5EC5";
	}

	/**
	 * Converts str with CodecUtil.toLatin1Bytes, gzips the bytes when isCompressed is set, then
	 * AES-CBC encrypts them with zero-byte padding and Base64-encodes the result;
	 * decryptFromBase64 with the same key, IV and flag reverses it.
	 */
	static String encryptString(byte[] key, byte[] initVector, String str, boolean isCompressed)
	{
		byte[] bytes = CodecUtil.toLatin1Bytes(str);
		// The flag must match on both sides, because decryptToString uses it to choose both the
		// padding mode and whether to gunzip.
		if (isCompressed)
		{
			bytes = GzipUtils.compress(bytes);
		}
		return encryptToBase64(key, initVector, bytes);
	}

	static String encryptToBase64(byte[] key, byte[] initVector, byte[] bytes)
	{
		byte[] encrypted = aesCbcEncrypt(key, initVector, bytes);
		// NO_WRAP keeps the output on one line, matching the NO_WRAP decode in decryptFromBase64.
		return Base64.encodeToString(encrypted, Base64.NO_WRAP);
	}

	/**
	 * Uncompressed data is decrypted with ZeroBytePadding so trailing zero padding is stripped;
	 * compressed data is decrypted with NoPadding, leaving any padding zeros after the gzip stream
	 * for the decompressor, and the input must then be a whole number of 16-byte blocks. The plain
	 * bytes are finally read as a C-style string by CodecUtil.readCString.
	 */
	static String decryptToString(byte[] key, byte[] initVector, byte[] bytes, boolean isCompressed)
	{
		byte[] decrypted = aesCbcCrypt(key, initVector, bytes, !isCompressed);
		if (isCompressed)
		{
			decrypted = com.brivono.fs.trframework.GzipUtils.decompress(decrypted);
		}
		// Reached with null when decryption failed on the uncompressed path, or when decompression
		// returned null.
		if (decrypted == null)
		{
			return null;
		}
		return CodecUtil.readCString(decrypted, 0, decrypted.length);
	}

	/**
	 * Returns len fresh bytes from SecureRandom; zero gives an empty array and a negative len
	 * throws NegativeArraySizeException.
	 */
	static byte[] randomBytes(int len)
	{
		SecureRandom random = new SecureRandom();
		byte[] bytes = new byte[len];
		random.nextBytes(bytes);
		return bytes;
	}

	/**
	 * Derives the key for this installation and phone model from the built-in secret; null
	 * whenever deriveKey fails.
	 */
	static byte[] getContextKey(Context context)
	{
		String secret = getFixedSecret();
		return deriveKey(context, secret);
	}

	/**
	 * Builds a 16-byte key as the CBC-MAC of inputString plus the phone model, using the first 16
	 * UTF-8 bytes of the derivation seed as AES key and the first 16 bytes of the installation
	 * GUID as IV. Because the GUID is created on first use and stored in app preferences, a new
	 * GUID after the app's data is cleared gives a different key, and anything encrypted under the
	 * old one can no longer be decrypted. Any null step makes the whole result null.
	 */
	static byte[] deriveKey(Context context, String inputString)
	{
		String staticSalt1 = getDerivationSeed();
		byte[] key1 = getKeyPrefix(staticSalt1, 16);
		if (key1 == null)
		{
			return null;
		}
		String staticSalt2 = getInstallationGuid(context);
		// A random UUID string has 36 ASCII characters, so a GUID from getInstallationGuid passes
		// the longer-than-16 check in getKeyPrefix.
		byte[] key2 = getKeyPrefix(staticSalt2, 16);
		if (key2 == null)
		{
			return null;
		}
		String deviceSecret = PhoneInfo.getModel(context);
		// Appending the model ties the key to the device model as well as to the installation and
		// the caller's string.
		inputString += deviceSecret;
		byte[] inputBytes = CodecUtil.toUtf8Bytes(inputString);
		if (inputBytes == null)
		{
			return null;
		}
		// cbcMac rejects input whose length is not a multiple of the key length, so the bytes are
		// brought to a multiple of the 16-byte key1 first.
		byte[] xoredBytes = ByteReader.padToMultiple(inputBytes, key1);
		// key1 is the AES key and key2 the IV; cbcMac returns the last 16 bytes of the CBC
		// ciphertext, which become the derived key.
		byte[] derivedKey = cbcMac(xoredBytes, key1, key2);
		return derivedKey;
	}

	/**
	 * UTF-16LE writes two bytes per BMP character with no byte order mark, e.g. "A" gives 41 00. A
	 * null str or an encoding failure is logged and yields null.
	 */
	static byte[] toUtf16LeBytes(String str)
	{
		byte[] bytes = null;
		try
		{
			bytes = str.getBytes("UTF-16LE");

			byte[] arr = bytes;
			bytes = new byte[arr.length];
			ByteReader.copyBytes(arr, 0, bytes, 0, bytes.length);
		}
		catch (Exception e)
		{
			FrameworkLogger.logErrorThrowable(CipherUtil.class, "unicodeBytesWithoutBom", e);
			bytes = null;
		}
		return bytes;
	}

	/**
	 * Returns the first prefixCount UTF-8 bytes of str, or null when encoding fails or the
	 * encoding is not strictly longer than prefixCount, so a string of exactly prefixCount bytes
	 * is rejected too.
	 */
	private static byte[] getKeyPrefix(String str, int prefixCount)
	{
		byte[] bytes = CodecUtil.toUtf8Bytes(str);
		if (bytes == null || bytes.length <= prefixCount)
		{
			return null;
		}
		byte[] prefixBytes = new byte[prefixCount];
		ByteReader.copyBytes(bytes, 0, prefixBytes, 0, prefixBytes.length);
		return prefixBytes;
	}

	/**
	 * Returns the 32-byte SHA-256 digest; null input returns null without logging, and a provider
	 * failure is logged and returns null.
	 */
	static byte[] sha256(byte[] bytes)
	{
		byte[] hashedBytes = null;
		try
		{
			if (bytes != null)
			{
				MessageDigest digest = MessageDigest.getInstance("SHA-256");
				hashedBytes = digest.digest(bytes);
			}
		}
		catch (Exception ex)
		{
			FrameworkLogger.logErrorThrowable(CipherUtil.class, "sha256", ex);
		}
		return hashedBytes;
	}

	/**
	 * The provider's default AES transformation pads, so doFinal can return more bytes than it was
	 * given; only the first bytes.length bytes are kept, giving one encrypted block for the
	 * 16-byte register the feedback methods pass in. Failures are logged and return null.
	 */
	private static byte[] aesEncryptBlock(byte[] key, byte[] bytes)
	{
		byte[] source = null;
		try
		{
			SecretKeySpec keySpec = new SecretKeySpec(key, 0, key.length, "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec);
			source = cipher.doFinal(bytes);
			byte[] encryptedBytes = new byte[bytes.length];
			System.arraycopy(source, 0, encryptedBytes, 0, encryptedBytes.length);
			return encryptedBytes;
		}
		catch (Exception e)
		{
			FrameworkLogger.logErrorThrowable(CipherUtil.class, "aesBlockEncrypt", e);
			return null;
		}
	}

	// Mixes the key, the initial vector and the length-prefixed device id into a 16-byte IV
	static byte[] deriveIv(byte[] key, byte[] initVector, String deviceId)
	{
		// Adds the signed bytes of IV and key; the mask keeps the rotation count in 0..127 even
		// when the sum is negative, e.g. 300 & 127 = 44 and -5 & 127 = 123.
		int byteSum = 0;
		for (byte currentByte : initVector)
		{
			byteSum += (int) currentByte;
		}
		for (byte currentByte : key)
		{
			byteSum += (int) currentByte;
		}
		byte[] ivBuffer = ByteReader.rotateBits(initVector, byteSum & 127);

		// The 16-byte mix block holds a zero byte, the device id length as one byte, then the id
		// written by ByteReader.writeString with a limit of 14.
		byte[] vector = new byte[16];
		int position = 0;
		position += ByteReader.writeUInt8(vector, position, 0);
		position += ByteReader.writeUInt8(vector, position, deviceId.length());
		ByteReader.writeString(vector, position, deviceId, 14);

		// key[i] and vector[i] share the index, so initVector must be no longer than key or than
		// the 16-byte mix block.
		for (int i = 0; i < initVector.length; i++)
		{
			ivBuffer[i] ^= key[i];
			ivBuffer[i] ^= vector[i];
		}
		// The copy needs ivBuffer to hold at least 16 bytes.
		byte[] iv = new byte[16];
		System.arraycopy(ivBuffer, 0, iv, 0, iv.length);
		return iv;
	}

	// 8-byte cipher feedback: the upper half of each encrypted register block is the keystream
	static byte[] encryptFeedback(byte[] key, byte[] guid, byte[] bytes, int len)
	{
		// numBlocks is the index of the last 8-byte chunk: len 16 gives 1 (chunks 0 and 1), len 17
		// gives 2 (a partial third chunk), and len 0 gives -1, so nothing is encrypted and an
		// empty array returns.
		byte[] encryptedBytes = new byte[len];
		int blockLen = guid.length;
		int numBlocks = len / 8;
		if (len % 8 == 0)
		{
			numBlocks--;
		}
		for (int block = 0; block <= numBlocks; block++)
		{
			// guid is the register and is changed in place, so after the call the caller's array
			// holds the final state; it must be at least 16 bytes, as the loop writes positions 8
			// to 15.
			byte[] buffer = new byte[blockLen];
			ByteReader.copyBytes(guid, 0, buffer, 0, buffer.length);
			byte[] encryptedBuffer = aesEncryptBlock(key, buffer);
			for (int i = 0; i < 8; i++)
			{
				// The next register is the upper 8 bytes of this AES output followed by the 8
				// ciphertext bytes just produced, with zeros where the input ran out;
				// decryptFeedback rebuilds the same register from the ciphertext.
				guid[i] = encryptedBuffer[8 + i];
				int pos = 8 * block + i;
				if (pos < len)
				{
					// The lower 8 bytes of the AES output are the keystream XORed with the
					// plaintext.
					guid[8 + i] = (byte)(bytes[pos] ^ encryptedBuffer[i]);
					encryptedBytes[pos] = guid[8 + i];
				}
				else
				{
					guid[8 + i] = 0;
				}
			}
		}
		return encryptedBytes;
	}

	/**
	 * Shared by all CBC paths: the key must be a valid AES length, the IV 16 bytes, and NoPadding
	 * needs whole 16-byte blocks; any failure from getInstance, init or doFinal is logged and
	 * returns null.
	 */
	private static byte[] aesCipher(byte[] key, byte[] initVector, byte[] bytes, int encryptMode, String transform)
	{
		try
		{
			SecretKeySpec keySpec = new SecretKeySpec(key, 0, key.length, "AES");
			IvParameterSpec ivSpec = new IvParameterSpec(initVector, 0, initVector.length);
			Cipher cipher = Cipher.getInstance(transform);
			cipher.init(encryptMode, keySpec, ivSpec);
			return cipher.doFinal(bytes);
		}
		catch (Exception e)
		{
			FrameworkLogger.logErrorThrowable(CipherUtil.class, "aesCrypto", e);
		}
		return null;
	}

	/**
	 * Its first 16 UTF-8 bytes become the AES key of the CBC-MAC in deriveKey.
	 */
	private static String getDerivationSeed()
	{
		return "AC44F0A1-1B35-455F-8141-123785934C69";
	}

	/**
	 * Returns the random UUID kept in the app's private preferences, creating and committing one
	 * on first call, so repeated calls return the same value until the app's data is cleared. Any
	 * exception is logged and null is returned.
	 */
	static String getInstallationGuid(Context context)
	{
		String guid = null;
		try
		{
			SharedPreferences prefs = context.getSharedPreferences("TRFrameworkInternalPrefs", 0);
			String storedGuid = null;
			if (prefs.contains("TRFrameworkInstallationGuid"))
			{
				storedGuid = prefs.getString("TRFrameworkInstallationGuid", null);
			}
			if (storedGuid == null)
			{
				storedGuid = UUID.randomUUID().toString();
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("TRFrameworkInstallationGuid", storedGuid);
				// commit writes synchronously rather than in the background, before the GUID is
				// handed back for key derivation.
				editor.commit();
			}
			guid = storedGuid;
		}
		catch (Exception e)
		{
			FrameworkLogger.logErrorThrowable(CipherUtil.class, "installationGuid", e);
		}
		return guid;
	}

	static String decryptFromBase64(byte[] key, byte[] initVector, String str, boolean isCompressed)
	{
		// Android's Base64.decode throws IllegalArgumentException on malformed input, and it is
		// not caught here.
		byte[] bytes = Base64.decode(str, Base64.NO_WRAP);
		return decryptToString(key, initVector, bytes, isCompressed);
	}

	/**
	 * Hashes the UTF-16LE bytes of str; a null from toUtf16LeBytes passes through sha256 as null.
	 */
	static byte[] unicodeSha256(String str)
	{
		try
		{
			byte[] lowBytes = toUtf16LeBytes(str);
			return sha256(lowBytes);
		}
		catch (Exception e)
		{
			FrameworkLogger.logErrorThrowable(CipherUtil.class, "unicodeSha256", e);
			return null;
		}
	}

	/**
	 * Always zero-byte padding, so the ciphertext length is a multiple of 16.
	 */
	static byte[] aesCbcEncrypt(byte[] key, byte[] initVector, byte[] bytes)
	{
		return aesCbcZeroPadCrypt(key, initVector, bytes, Cipher.ENCRYPT_MODE);
	}

	// Inverse of encryptFeedback: the ciphertext bytes are fed back into the register
	static byte[] decryptFeedback(byte[] key, byte[] guid, byte[] encryptedBytes, int bytesToDecrypt)
	{
		byte[] decryptedBytes = new byte[bytesToDecrypt];
		int blockLen = guid.length;

		int numBlocks = bytesToDecrypt / 8;
		// Same block count rule as encryptFeedback, so both sides run the same number of AES steps
		// for a given length.
		if (bytesToDecrypt % 8 == 0)
		{
			numBlocks--;
		}
		for (int block = 0; block <= numBlocks; block++)
		{
			byte[] buffer = new byte[blockLen];
			ByteReader.copyBytes(guid, 0, buffer, 0, buffer.length);
			byte[] encryptedBuffer = aesEncryptBlock(key, buffer);

			for (int i = 0; i < 8; i++)
			{
				// Past the end of the data the register gets a zero byte, as in encryptFeedback,
				// so the encrypt and decrypt registers stay identical.
				byte encryptedByte = 0;
				int pos = 8 * block + i;
				if (pos < bytesToDecrypt)
				{
					encryptedByte = encryptedBytes[pos];
					decryptedBytes[pos] = (byte)(encryptedBuffer[i] ^ encryptedByte);
				}
				// The register advances with ciphertext, not plaintext, which is what makes this
				// the inverse of encryptFeedback.
				guid[i] = encryptedBuffer[8 + i];
				guid[8 + i] = encryptedByte;
			}
		}
		return decryptedBytes;
	}

	/**
	 * Only decrypts despite its name: with isZeroPadded trailing zero padding is stripped; without
	 * it NoPadding returns every decrypted byte and requires whole 16-byte blocks.
	 */
	static byte[] aesCbcCrypt(byte[] key, byte[] initVector, byte[] bytes, boolean isZeroPadded)
	{
		if (isZeroPadded)
		{
			return aesCbcZeroPadCrypt(key, initVector, bytes, Cipher.DECRYPT_MODE);
		}
		return aesCipher(key, initVector, bytes, Cipher.DECRYPT_MODE, "AES/CBC/NoPadding");
	}

	/**
	 * Returns the last key.length bytes of the zero-padded CBC encryption of bytes, or null after
	 * logging when a precondition fails. The do-while(false) acts as a breakable block: each
	 * failed check sets msg and breaks to the shared log-and-return-null tail. Example: 32 input
	 * bytes with a 16-byte key and IV pass every check and the final 16 ciphertext bytes are
	 * returned.
	 */
	static byte[] cbcMac(byte[] bytes, byte[] key, byte[] initVector)
	{
		String msg = "";
		do
		{
			if (key == null || initVector == null || bytes == null)
			{
				msg = " **** ALERT **** CBC-MAC assumes non nil key and initial vector!";
				break;
			}
			// Empty input passes this check, since only a non-empty length is tested against the
			// key length.
			if (bytes.length > 0 && key.length > 0 && bytes.length % key.length != 0)
			{
				msg = String.format(Locale.US, " **** ALERT **** CBC-MAC assumes input data to be non-zero and a multiple of the key length, key length: %d, input length: %d", key.length, bytes.length);
				break;
			}
			if (key.length != initVector.length)
			{
				msg = String.format(Locale.US, " **** ALERT **** CBC-MAC assumes key length and iv length to be the same, key length: %d, iv length: %d", key.length, initVector.length);
				break;
			}
			byte[] source = aesCbcEncrypt(key, initVector, bytes);
			byte[] encryptedBytes = new byte[key.length];
			ByteReader.copyBytes(source, source.length - encryptedBytes.length, encryptedBytes, 0, encryptedBytes.length);
			return encryptedBytes;
		}
		while (false);
		FrameworkLogger.logDebug(CipherUtil.class, "cbcMac", msg);
		return null;
	}

	/**
	 * Used both for encryption and for zero-padded decryption.
	 */
	private static byte[] aesCbcZeroPadCrypt(byte[] key, byte[] initVector, byte[] bytes, int encryptMode)
	{
		return aesCipher(key, initVector, bytes, encryptMode, "AES/CBC/ZeroBytePadding");
	}

	/**
	 * Static helpers only; not instantiable.
	 */
	private CipherUtil()
	{
	}
}
