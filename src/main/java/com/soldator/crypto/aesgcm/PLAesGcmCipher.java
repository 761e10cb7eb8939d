package com.soldator.crypto.aesgcm;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESFastEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Base64;

/**
 * AESGCM 암호 도우미
 */
public class PLAesGcmCipher {
	
	private boolean isDebug  = false;
	private byte[] mKey ;
	
	private static SecureRandom rand = new SecureRandom();
	private final int MAC_BITSIZE = 128;			// authentication tag size 
	private final int NONCE_BITSIZE = 96;			// IV size
	private final int ASSOCIATEDTEXT_BITSIZE = 112; // AAD size
	private final int PVKEY_BITSIZE = 256;			// key size
	
	public static final int ENCODE_BASE64 = 0;
	public static final int ENCODE_HEXA   = 1;
	
	private final String DEFAULT_BODY_CHARSET =  "UTF-8";
	private String mCharset = null ;
	
	// default key 값 
	private final String DEFAULT_PVKEY ="1234567890abcdefghijklmnopqrstuv";
	
	
	// default constructor 
	public PLAesGcmCipher() {
		setDefaultKey();
		mCharset = DEFAULT_BODY_CHARSET;
	}
	
	// custom key 설정 생성자.
	public PLAesGcmCipher(String key) {
		setKey(key);
		// 기본 body charset 설정
		mCharset = DEFAULT_BODY_CHARSET;
	}
	
	// set default key 
	private void setDefaultKey() {
		try {
			mKey = DEFAULT_PVKEY.getBytes(DEFAULT_BODY_CHARSET);
		} catch (UnsupportedEncodingException uee) {
			uee.printStackTrace();
		}
	}
	// 고유 key setting
	public void setKey(String key) {
		try {
			mKey = key.getBytes(DEFAULT_BODY_CHARSET);
		} catch (UnsupportedEncodingException uee) {
			uee.printStackTrace();
		}
	}
	// body charset setting
	public void setBodyCharset(String charset) {
		 mCharset = charset;
	}
	

	/** 주어진 문자열 정보를 AES GCM 방식으로 암호화한다. <br/>
	 * 암호화된 정보는 평문정보와 달리 디코딩(decoding)이 필요하다.<br/>
	 * 이때 디코딩을 위한 키는 최초 암호화 시 주어진 문자열을 그대로 사용하면 된다.
	 * 
	 * @param input 암호화를 진행할 문자열
	 * @return 암호화된 문자열 정보
	 */
	public String encrypt(String input) {
		return encrypt(input, ENCODE_BASE64);
	}
	
	/** 주어진 문자열 정보를 AES GCM 방식으로 암호화한다. <br/>
	 * 암호화된 정보는 평문정보와 달리 주어진 엔코딩(encoding) 방식에 따라 디코딩(decoding)이 필요하다.<br/>
	 * 이때 디코딩을 위한 키는 최초 암호화 시 주어진 문자열을 그대로 사용하면 된다.
	 * 
	 * @param input 암호화를 진행할 문자열
	 * @param encode 암호화된 문자열을 변환해서 사용할 방법
	 * {@link #ENCODE_BASE64 ENCODE_BASE64} 또는 {@link #ENCODE_HEXA ENCODE_HEXA} 
	 * @return 암호화된 문자열 정보
	 */
	public String encrypt(String input, int encode) {
		return encrypt(input, null, null, encode);
	}
	
	/** 주어진 문자열 정보를 AES GCM 방식으로 암호화한다. <br/>
	 * 암호화된 정보는 평문정보와 달리 디코딩(decoding)이 필요하다.<br/>
	 * 이때 디코딩을 위한 키는 최초 암호화 시 주어진 문자열을 그대로 사용하면 된다.
	 * 
	 * @param input 암호화를 진행할 문자열
	 * @param iv 암호화를 진행할 때 필요한 12bytes의 ASCII 문자열
	 * @return 암호화된 문자열 정보
	 */
	public String encrypt(String input, String iv) {
		return encrypt(input, iv, null, ENCODE_BASE64);
	}

	/** 주어진 문자열 정보를 AES GCM 방식으로 암호화한다. <br/>
	 * 암호화된 정보는 평문정보와 달리 디코딩(decoding)이 필요하다.<br/>
	 * 이때 디코딩을 위한 키는 최초 암호화 시 주어진 문자열을 그대로 사용하면 된다.
	 * 
	 * @param input 암호화를 진행할 문자열
	 * @param iv 암호화를 진행할 때 필요한 12bytes의 ASCII 문자열
	 * @param encode 암호화된 문자열을 변환해서 사용할 방법
	 * {@link #ENCODE_BASE64 ENCODE_BASE64} 또는 {@link #ENCODE_HEXA ENCODE_HEXA} 
	 * @return 암호화된 문자열 정보
	 */
	public String encrypt(String input, String iv, int encode) {
		return encrypt(input, iv, null, encode);
	}

	/** 주어진 문자열 정보를 AES GCM 방식으로 암호화한다. <br/>
	 * 암호화된 정보는 평문정보와 달리 디코딩(decoding)이 필요하다.<br/>
	 * 이때 디코딩을 위한 키는 최초 암호화 시 주어진 문자열을 그대로 사용하면 된다.
	 * 
	 * @param input 암호화를 진행할 문자열
	 * @param iv 암호화를 진행할 때 필요한 12bytes의 ASCII 문자열
	 * @param aad 암호화를 진행할 때 필요한 14bytes의 ASCII 문자열
	 * @return 암호화된 문자열 정보
	 */
	public String encrypt(String input, String iv, String aad) {
		return encrypt(input, iv, aad, ENCODE_BASE64);
	}

	/** 주어진 문자열 정보를 AES GCM 방식으로 암호화한다. <br/>
	 * 암호화된 정보는 평문정보와 달리 주어진 엔코딩(encoding) 방식에 따라 디코딩(decoding)이 필요하다.<br/>
	 * 이때 디코딩을 위한 키는 최초 암호화 시 주어진 문자열을 그대로 사용하면 된다.
	 * 
	 * @param input 암호화를 진행할 문자열
	 * @param iv 암호화를 진행할 때 필요한 12bytes의 ASCII 문자열
	 * @param aad 암호화를 진행할 때 필요한 14bytes의 ASCII 문자열
	 * @param encode 암호화된 문자열을 변환해서 사용할 방법
	 * {@link #ENCODE_BASE64 ENCODE_BASE64} 또는 {@link #ENCODE_HEXA ENCODE_HEXA} 
	 * @return 암호화된 문자열 정보
	 */
	public String encrypt(String input, String iv, String aad, int encode) {
		byte[] nonce = new byte[NONCE_BITSIZE / 8]; 
        byte[] associatedText = new byte[ASSOCIATEDTEXT_BITSIZE / 8];
        byte[] out = null;
        String encryptedText = null;
        
		try {
			
	        if ( iv == null ) {
	            rand.nextBytes(nonce); 
	        }
	        else {
	        	if ( (iv.length()  == (nonce.length)) )  {
		        	nonce = iv.getBytes(DEFAULT_BODY_CHARSET);
	        	}
	        	else {
	        		System.out.println("input IV length invalid : " + (nonce.length / 8));
	        		return null;
	        	}
	        }
	        

	        if ( aad == null ) {
	        	associatedText = getTimeStamp().getBytes(DEFAULT_BODY_CHARSET);
	        }
	        else {
	        	if ( aad.length()  == (associatedText.length) ) { 
		        	associatedText = aad.getBytes(DEFAULT_BODY_CHARSET);
	        	}
	        	else {
	        		System.out.println("input AAD length invalid : " + (associatedText.length / 8));
	        		return null;
	        	}
	        }
	        
			out = encrypt(input, nonce, associatedText);
			
			switch (encode) {
			case ENCODE_BASE64:
				encryptedText = Base64.toBase64String(out);
				break;
			case ENCODE_HEXA:
				encryptedText = toHex(out, 0, out.length);
			default:
				break;
			}

		} catch (UnsupportedEncodingException uee) {
			uee.printStackTrace();
			encryptedText = null;
		} 
        
		return encryptedText;
	}
	
	
	
	/* 실제  암호화를 진행하는 부분 */
	private byte[] encrypt(String input, byte[] iv, byte[] aad) {
		KeyParameter key = null;
		AEADParameters params = null;
		GCMBlockCipher gcm = null;
		byte[] plainText = null;
		byte[] cipherText = null, out = null;
		String encryptText = null;
		
		try {
		
			plainText = input.getBytes(mCharset);
			if (isDebug) {
				System.out.println("-------------------- Start Encrypt --------------------");
				System.out.println("-- Input String : " + input);
			}
			key = new KeyParameter(mKey);
			if (isDebug) {
				System.out.println("-- IV : "+ new String(iv));
				System.out.println("-- IV(base64) : "+ Base64.toBase64String(iv));
				System.out.println("-- AAD : "+ new String(aad));
			}

            params = new AEADParameters(key, MAC_BITSIZE, iv , aad);
			
            gcm = new GCMBlockCipher(new AESFastEngine());
            gcm.init( true, params);
            int outsize =gcm.getOutputSize(plainText.length);
           
            cipherText = new byte[outsize]; 
            int len =gcm.processBytes(plainText,0,plainText.length, cipherText,0);
            gcm.doFinal(cipherText, len);
            

            // 출력 형식: AAD(14) + IV(12) + 암호문(태그 포함)
            out = new byte[aad.length + iv.length + cipherText.length];
            System.arraycopy(aad, 0, out, 0, aad.length);
            System.arraycopy(iv, 0, out, aad.length, iv.length);
            System.arraycopy(cipherText, 0, out, aad.length + iv.length, cipherText.length);
            if(isDebug) System.out.println("-- Encrypt Byte Length : "  + out.length);

		} catch (IllegalStateException ise) {
			ise.printStackTrace();
			encryptText = null;
		} catch (InvalidCipherTextException icte) {
			icte.printStackTrace();
			encryptText = null;
		} catch (UnsupportedEncodingException uee) {
			uee.printStackTrace();
			encryptText = null;
		}

		
		if(isDebug) {
			System.out.println("-- Encrypted Text : " + encryptText);
			System.out.println("-------------------- End Encrypt --------------------\n");
		}
        
		return out;
	}
	

	
	/** 주어진 암호화된 문자열 정보를 평문화한다. <br/>
	 * 암호화된 정보는 평문정보와 달리 디코딩(decoding)이 필요하다.<br/>
	 * 평문화 시 필요한 키 정보는 암호화 시 사용된  문자열 정보를 그대로 사용하면 된다.
	 * 
	 * @param input 암호화된 문자열 정보
	 * @return 평문화된 문자열 정보
	 */
	public String decrypt(String input) {
        return decrypt(input, ENCODE_BASE64);
	}
	
	
	/** 주어진 암호화된 문자열 정보를 평문화한다. <br/>
	 * 암호화된 정보는 평문정보와 달리 디코딩(decoding) 방법에 따라 디코딩(decoding) 과정이 필요하다.<br/>
	 * 평문화 시 필요한 키 정보는 암호화 시 사용된 문자열 정보를 그대로 사용하면 된다.
	 * 
	 * @param input 암호화된 문자열 정보
	 * @param encode 암호화된 문자열이 변환된 방법
	 * {@link #ENCODE_BASE64 ENCODE_BASE64} 또는 {@link #ENCODE_HEXA ENCODE_HEXA} 
	 * @return 평문화된 문자열 정보
	 */
	public String decrypt(String input, int encode) {
		
		byte[] encryptedMsg =  null, aad = new byte[ASSOCIATEDTEXT_BITSIZE / 8], nonce =new byte[NONCE_BITSIZE / 8];
        String decryptText = null;
        
        if (isDebug) {
        	System.out.println("-------------------- Start Decrypt --------------------");
        	System.out.println("-- Input String : " + input);
        }
        
		try {
			
			if( input == null) {
				return null;
			}

			switch (encode) {
				case ENCODE_BASE64:
					encryptedMsg = Base64.decode(input);
					break;
				case ENCODE_HEXA:
					encryptedMsg = fromHex(input);
				default:
					break;
			}
			
			if (isDebug)System.out.println("-- byte length : " + encryptedMsg.length );
			
			int cipherTextLen = encryptedMsg.length-nonce.length-aad.length;
			if (cipherTextLen < 0) {
				return null;
			}
			byte[] cipherText = new byte[ cipherTextLen ];
			KeyParameter key = new KeyParameter(mKey);
			System.arraycopy(encryptedMsg, 0, aad, 0, aad.length);
			System.arraycopy(encryptedMsg, aad.length, nonce, 0, nonce.length);
	
	        System.arraycopy(encryptedMsg, aad.length + nonce.length, cipherText, 0, cipherTextLen);
	        
			if (isDebug) {
				System.out.println("-- AAD : " + Base64.toBase64String(aad));
				System.out.println("-- IV(base64) : "+ Base64.toBase64String(nonce));
				System.out.println("-- IV : "+ new String(nonce));
				System.out.println("-- CT(base64) : " + Base64.toBase64String(cipherText));
			}
	        AEADParameters params = new AEADParameters(key, MAC_BITSIZE, nonce , aad);
	        
	        GCMBlockCipher gcm = new GCMBlockCipher(new AESFastEngine());
	        gcm.init(false, params);
	            
	        int outsize =gcm.getOutputSize(cipherText.length);
	        byte[] out = new byte[outsize]; 
	        int len =gcm.processBytes(cipherText,0,cipherText.length, out,0);
	        gcm.doFinal(out, len);
	        
	        decryptText = new String(out, mCharset);
	        
			
		} catch (IllegalStateException ise) {
			ise.printStackTrace();
		} catch (InvalidCipherTextException icte) {
			icte.printStackTrace();
		} catch (UnsupportedEncodingException uee) {
			uee.printStackTrace();
		}
		
		if (isDebug) {
			System.out.println("-- Decrypt : " + decryptText);
			System.out.println("-------------------- End Decrypt --------------------\n");
		}
	            
	    return decryptText;
	}

	
	// yyyyMMddHHmmss 형식의 14byte(14 bytes ASCII) 타임스탬프 문자열 생성
	private String getTimeStamp() {
		DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		return df.format(new Date());
		
	}
	
	 private final char hexDigits[] = {
			 '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
	 };
	 
	// Encoded Data Byte Buffer를 HEX String 값으로 변경한다.
	private String toHex(byte[] encData, int offset, int length) {

			char buf[] = new char[length * 2];
		
			int j = 0;
			
			for (int i = offset; i < offset + length; i++) {
				int k = encData[i];
				buf[j++] = hexDigits[(k >>> 4) & 0x0f];
				buf[j++] = hexDigits[k & 0x0f];
			}

			return new String(buf);
	 }
	
	 /** hexa 문자열을 byte 배열로 변환한다.
	 * @param hex hexa 문자열
	 */
	private byte[] fromHex(String hex) {  
	
			 int len = hex.length();
			 byte[] buf = new byte[((len + 1) / 2)];
	
			 int i = 0, j = 0;
			 if ((len % 2) == 1) {
				 buf[j++] = (byte) fromDigit(hex.charAt(i++));
			 }
	
			 while (i < len) {
				 buf[j++] = (byte) ((fromDigit(hex.charAt(i++)) << 4) | fromDigit(hex.charAt(i++)));
			 }
			 return buf;
	 }

	 private int fromDigit(char ch) {
		 
		 int digit = 0;
		 if( ch >= '0' && ch <= '9') digit = ch - '0';
		 if( ch >= 'A' && ch <= 'F') digit = ch - 'A' + 10;
		 if( ch >= 'a' && ch <= 'f') digit = ch - 'a' + 10;
		 return digit;
	 }
}
