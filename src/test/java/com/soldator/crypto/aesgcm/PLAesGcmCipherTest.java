/*
 * Tests an AES-GCM cipher whose output decodes to a 14-byte ASCII digit header used as AAD, then a
 * 12-byte ASCII IV, then ciphertext with a 16-byte tag. The tests cover default and given IV and
 * AAD, Base64 and lowercase hex, null on bad input or failed authentication, key matching, body
 * charset, and decryption by the JDK's own AES/GCM cipher.
 */
package com.soldator.crypto.aesgcm;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class PLAesGcmCipherTest {

	/**
	 * Mixes Hangul and ASCII so the plaintext byte count depends on the charset.
	 */
	private static final String TEXT = "안녕하세요 AES-GCM";
	/**
	 * Twelve ASCII characters, the IV length the layout reserves.
	 */
	private static final String IV = "abcdefghijkl";
	private static final String AAD = "20261217120000";
	/**
	 * Thirty-two characters, giving a 256-bit AES key as UTF-8 bytes.
	 */
	private static final String KEY = "0123456789abcdefghijklmnopqrstuv";

	@Test
	void base64WithDefaultKeyHasFreshIvAndTimeStampEachCall() {
		PLAesGcmCipher cipher = new PLAesGcmCipher();
		String first = cipher.encrypt(TEXT);
		String second = cipher.encrypt(TEXT, PLAesGcmCipher.ENCODE_BASE64);

		// Two encryptions of one text must differ, so the header or IV changes between calls.
		assertNotEquals(first, second);
		byte[] raw = Base64.getDecoder().decode(first);
		// For TEXT, UTF-8 gives 5 Hangul times 3 plus 8 ASCII, or 23 bytes, so 14 + 12 + 23 + 16 =
		// 65.
		assertEquals(14 + 12 + TEXT.getBytes(StandardCharsets.UTF_8).length + 16, raw.length);
		assertTrue(new String(raw, 0, 14, StandardCharsets.US_ASCII).matches("\\d{14}"));
		assertEquals(TEXT, cipher.decrypt(first));
		assertEquals(TEXT, cipher.decrypt(second, PLAesGcmCipher.ENCODE_BASE64));
	}

	@Test
	void hexIsLowerCaseOfTheSameLayoutAndDecrypts() {
		PLAesGcmCipher cipher = new PLAesGcmCipher();
		String hex = cipher.encrypt(TEXT, IV, AAD, PLAesGcmCipher.ENCODE_HEXA);
		byte[] raw = Base64.getDecoder().decode(cipher.encrypt(TEXT, IV, AAD));

		StringBuilder expected = new StringBuilder();
		for (byte b : raw) {
			expected.append(String.format("%02x", b));
		}
		assertEquals(expected.toString(), hex);
		assertEquals(TEXT, cipher.decrypt(hex, PLAesGcmCipher.ENCODE_HEXA));
	}

	@Test
	void callersIvAndAadAreUsedAsGiven() {
		PLAesGcmCipher cipher = new PLAesGcmCipher();
		String withBoth = cipher.encrypt(TEXT, IV, AAD);
		byte[] raw = Base64.getDecoder().decode(withBoth);

		assertEquals(AAD + IV, new String(raw, 0, 26, StandardCharsets.US_ASCII));
		// The same IV and AAD give the same output, so nothing else varies per call.
		assertEquals(withBoth, cipher.encrypt(TEXT, IV, AAD));
		byte[] ivOnly = Base64.getDecoder().decode(cipher.encrypt(TEXT, IV));
		// Without an AAD the header still fills 14 bytes, so the IV starts at offset 14.
		assertEquals(IV, new String(ivOnly, 14, 12, StandardCharsets.US_ASCII));
		assertEquals(TEXT, cipher.decrypt(cipher.encrypt(TEXT, IV, PLAesGcmCipher.ENCODE_HEXA), PLAesGcmCipher.ENCODE_HEXA));
	}

	@Test
	void ivOrAadOfWrongLengthGivesNull() {
		PLAesGcmCipher cipher = new PLAesGcmCipher();
		// Five characters, and the next IV has thirteen; the AAD below has ten digits instead of
		// fourteen.
		assertNull(cipher.encrypt(TEXT, "short"));
		assertNull(cipher.encrypt(TEXT, IV + "x", PLAesGcmCipher.ENCODE_HEXA));
		assertNull(cipher.encrypt(TEXT, IV, "2026121712"));
	}

	@Test
	void decryptGivesNullForNullTamperedOrWrongKey() {
		PLAesGcmCipher cipher = new PLAesGcmCipher();
		byte[] raw = Base64.getDecoder().decode(cipher.encrypt(TEXT));

		assertNull(cipher.decrypt(null));
		// Flips a bit in the header, the first IV byte and the last tag byte; each must fail
		// authentication.
		for (int index : new int[] { 0, 14, raw.length - 1 }) {
			byte[] tampered = raw.clone();
			tampered[index] ^= 1;
			assertNull(cipher.decrypt(Base64.getEncoder().encodeToString(tampered)), "byte " + index);
		}
		PLAesGcmCipher other = new PLAesGcmCipher(KEY);
		assertNull(other.decrypt(Base64.getEncoder().encodeToString(raw)));
	}

	@Test
	void onlyTheKeyThatEncryptsDecrypts() {
		// Keys of 16, 24 and 32 characters select AES-128, AES-192 and AES-256.
		for (String key : new String[] { "0123456789abcdef", "0123456789abcdefghijklmn", KEY }) {
			String encrypted = new PLAesGcmCipher(key).encrypt(TEXT);
			PLAesGcmCipher other = new PLAesGcmCipher();
			assertNull(other.decrypt(encrypted), key);
			other.setKey(key);
			assertEquals(TEXT, other.decrypt(encrypted), key);
		}
	}

	@Test
	void bodyCharsetSetsTheBytesThatAreEncrypted() {
		for (String charset : new String[] { "EUC-KR", "UTF-16" }) {
			PLAesGcmCipher cipher = new PLAesGcmCipher();
			cipher.setBodyCharset(charset);
			String encrypted = cipher.encrypt(TEXT);

			int length = Base64.getDecoder().decode(encrypted).length;
			// EUC-KR gives 10 + 8 = 18 body bytes; UTF-16 gives a 2-byte byte-order mark plus 13
			// characters times 2, so 28.
			assertEquals(14 + 12 + TEXT.getBytes(Charset.forName(charset)).length + 16, length, charset);
			assertEquals(TEXT, cipher.decrypt(encrypted), charset);
		}
	}

	@Test
	void jdkAesGcmDecryptsTheOutput() throws Exception {
		byte[] raw = Base64.getDecoder().decode(new PLAesGcmCipher(KEY).encrypt(TEXT, IV, AAD));

		Cipher jdk = Cipher.getInstance("AES/GCM/NoPadding");
		jdk.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"),
				new GCMParameterSpec(128, IV.getBytes(StandardCharsets.US_ASCII)));
		jdk.updateAAD(AAD.getBytes(StandardCharsets.US_ASCII));
		// Skips the 26 header and IV bytes; the JDK expects ciphertext and tag together.
		byte[] plain = jdk.doFinal(Arrays.copyOfRange(raw, 26, raw.length));
		assertEquals(TEXT, new String(plain, StandardCharsets.UTF_8));
	}
}
