import com.soldator.crypto.aesgcm.PLAesGcmCipher;

/** Encrypts each argument to Base64 and to hex with the default key, and decrypts both again. */
public class Example {
	public static void main(String[] args) {
		PLAesGcmCipher cipher = new PLAesGcmCipher();
		for (String text : args) {
			String base64 = cipher.encrypt(text, PLAesGcmCipher.ENCODE_BASE64);
			String hex = cipher.encrypt(text, PLAesGcmCipher.ENCODE_HEXA);
			System.out.println("text      : " + text);
			System.out.println("base64    : " + base64);
			System.out.println("hex       : " + hex);
			System.out.println("decrypted : " + cipher.decrypt(base64) + " / " + cipher.decrypt(hex, PLAesGcmCipher.ENCODE_HEXA));
		}
	}
}
