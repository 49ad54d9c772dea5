/*
 * Wraps JCA ciphers for three schemes. RSA and AES turn text into Base64 strings and back, while
 * DESede works on raw byte arrays. Text for RSA and AES is encoded as UTF-16LE before encryption
 * and decoded the same way afterwards, so both sides must use that charset; DESede uses the
 * platform default charset. Keys come from the Generate methods or are rebuilt from encoded bytes
 * by the Convert methods, and the small holder classes carry generated keys between calls. No
 * method keeps state, so each call builds a fresh Cipher.
 */
package com.briremex.helpers;

import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

	/**
	 * Mutable holder for an RSA key pair filled by GenerateRSAKeys; the public half feeds
	 * GetRSAEncodedString and the private half GetRSADecodedString.
	 */
	public static class RSAKeys {
		private PublicKey mPublicKey;
		private PrivateKey mPrivateKey;

		public PublicKey getPublicKey() {
			return mPublicKey;
		}

		public PrivateKey getPrivateKey() {
			return mPrivateKey;
		}

		public void setPublicKey(PublicKey value) {
			mPublicKey = value;
		}

		public void setPrivateKey(PrivateKey value) {
			mPrivateKey = value;
		}
	}
	
	/**
	 * Holder for a generated triple-DES key, which can be passed directly to GetDESedeEncodedByte
	 * and GetDESedeDecodedString.
	 */
	public static class DESedeKey {
		private Key mKey;

		public Key getKey() {
			return mKey;
		}

		public void setKey(Key mKey) {
			this.mKey = mKey;
		}
		
	}
	
	/**
	 * Holds an AES key and IV as Base64 text rather than raw bytes; callers must Base64-decode
	 * both before passing them to the AES methods, which take byte arrays.
	 */
	public static class AESKeys {
		private String mKey;
		private String mIV;

		public String getKey() {
			return mKey;
		}

		public String getIV() {
			return mIV;
		}

		public void setKey(String value) {
			mKey = value;
		}

		public void setIV(String value) {
			mIV = value;
		}
	}
	
    /**
     * @param	stringToEncode
     * @throws 	NoSuchAlgorithmException 
     * @throws 	NoSuchPaddingException 
     * @throws 	InvalidKeyException 
     * @throws 	IllegalBlockSizeException 
     * @throws 	BadPaddingException 
     * @throws 	UnsupportedEncodingException 
     * @throws 	InvalidKeySpecException 
     */
    public static String GetRSAEncodedString(String stringToEncode, PublicKey publicKey) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException, InvalidKeySpecException {
       	RSAPublicKey mRSAPublicKey;
        Cipher mCipher;
    	
        // The cast throws ClassCastException when a public key of another algorithm is supplied.
        mRSAPublicKey = (RSAPublicKey) publicKey;
        // Plain "RSA" leaves mode and padding to the provider, so GetRSADecodedString must run
        // where "RSA" resolves to the same transformation. One doFinal encrypts a single block, so
        // the UTF-16LE bytes (two per character for most text) must fit in one block; a 2048-bit
        // key allows at most 256 bytes, less the padding overhead.
        mCipher = Cipher.getInstance("RSA");
        mCipher.init(Cipher.ENCRYPT_MODE, mRSAPublicKey);
        
        // Base64.DEFAULT breaks long output into lines; the matching decode call skips those line
        // breaks.
        return Base64.encodeToString(mCipher.doFinal(stringToEncode.getBytes("UTF-16LE")), Base64.DEFAULT);
    }
    
    /**
     * Decodifica la stringa
     * @param	stringToDecode
     * @param	privateKey
     * @throws 	NoSuchAlgorithmException 
     * @throws 	NoSuchPaddingException 
     * @throws 	InvalidKeyException 
     * @throws 	IllegalBlockSizeException 
     * @throws 	BadPaddingException 
     * @throws 	UnsupportedEncodingException 
     * @throws 	InvalidKeySpecException 
     */
    public static String GetRSADecodedString(String stringToDecode, PrivateKey privateKey) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException, InvalidKeySpecException {
        Cipher mCipher = Cipher.getInstance("RSA");
        mCipher.init(Cipher.DECRYPT_MODE, privateKey);
        // Reverses GetRSAEncodedString: Base64-decode, decrypt with the private key, then read the
        // plaintext bytes as UTF-16LE.
        return new String(mCipher.doFinal(Base64.decode(stringToDecode, Base64.DEFAULT)), "UTF-16LE");
    }
	
    /**
     * Converte la stringa in Byte&Base64 codificato
     * @param	stringToEncode
     * @throws 	NoSuchAlgorithmException 
     * @throws 	NoSuchPaddingException
     * @throws 	InvalidKeyException 
     * @throws 	InvalidAlgorithmParameterException 
     * @throws 	IllegalBlockSizeException 
     * @throws 	BadPaddingException 
     * @throws 	UnsupportedEncodingException 
     */
    public static String GetAESEncodedString(String stringToEncode, byte[] key, byte[] IV) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
       	Cipher mCipher;
       	SecretKeySpec mSecretKeySpec;
    	
        // CBC needs a 16-byte IV and a 16, 24 or 32 byte key; GenerateAESKeys produces 16 bytes
        // for each. Example: 5 characters become 10 UTF-16LE bytes, which PKCS7 pads to one
        // 16-byte block, so the output encodes 16 bytes as 24 Base64 characters.
        mCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        mSecretKeySpec = new SecretKeySpec(key, "AES");
        // The IV is not written into the output, so the caller must keep the same key and IV to
        // decrypt with GetAESDecodedString.
        mCipher.init(Cipher.ENCRYPT_MODE, mSecretKeySpec, new IvParameterSpec(IV));
        
        return Base64.encodeToString(mCipher.doFinal(stringToEncode.getBytes("UTF-16LE")), Base64.DEFAULT);
    }
    
    /**
     * Decodifica la stringa (codificata in AES & Base64)
     * @param	stringToDecode
     * @param	key
     * @param	IV
     * @throws 	NoSuchAlgorithmException 
     * @throws 	NoSuchPaddingException 
     * @throws 	InvalidKeyException 
     * @throws 	InvalidAlgorithmParameterException 
     * @throws 	IllegalBlockSizeException 
     * @throws 	BadPaddingException 
     * @throws 	UnsupportedEncodingException 
     */
    public static String GetAESDecodedString(String stringToDecode, byte[] key, byte[] IV) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
        Cipher mCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        SecretKeySpec mSecretKeySpec = new SecretKeySpec(key, "AES");
        mCipher.init(Cipher.DECRYPT_MODE, mSecretKeySpec, new IvParameterSpec(IV));
        // A wrong key or IV usually fails the padding check with BadPaddingException rather than
        // returning text.
        return new String(mCipher.doFinal(Base64.decode(stringToDecode, Base64.DEFAULT)), "UTF-16LE");
    }

    /**
     * Converte la stringa in Byte codificati
     * @throws 	InvalidKeyException 
     * @throws 	BadPaddingException 
     * @throws 	IllegalBlockSizeException 
     * @throws 	NoSuchAlgorithmException 
     * @throws 	NoSuchPaddingException 
     * @throws 	UnsupportedEncodingException 
     */
    public static byte[] GetDESedeEncodedByte(String stringToEncode, Key key) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException, NoSuchPaddingException, UnsupportedEncodingException {
        Cipher mCipher;
        
        // Plain "DESede" leaves mode and padding to the provider and no IV is passed, so
        // decryption must use the same provider defaults.
        mCipher = Cipher.getInstance("DESede");
        mCipher.init(Cipher.ENCRYPT_MODE, key);
        // getBytes() uses the platform default charset, unlike the RSA and AES methods. The result
        // is raw ciphertext, not Base64, and GetDESedeDecodedString decodes it with the default
        // charset too.
        return mCipher.doFinal(stringToEncode.getBytes());
    }
    
    /**
     * Decodifica i Byte codificati in String
     * @throws 	InvalidKeySpecException 
     * @throws 	UnsupportedEncodingException 
     * @throws 	BadPaddingException 
     * @throws 	IllegalBlockSizeException 
     * @throws 	InvalidKeyException 
     * @throws 	NoSuchPaddingException 
     * @throws 	NoSuchAlgorithmException 
     */
    public static String GetDESedeDecodedString(byte[] stringToDecode, Key key) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException, UnsupportedEncodingException {
        Cipher mCipher;
        
        mCipher = Cipher.getInstance("DESede");
        mCipher.init(Cipher.DECRYPT_MODE, key);
        return new String(mCipher.doFinal(stringToDecode));
    }
    
    /**
     * Generate RSA keys for PUBlic encryption (java type)
     * @throws NoSuchAlgorithmException 
     */
    public static RSAKeys GenerateRSAKeys() throws NoSuchAlgorithmException {
    	RSAKeys mRSAKeys = new RSAKeys();
    	KeyPairGenerator mKeyPairGenerator = KeyPairGenerator.getInstance("RSA");
    	KeyPair mKeypair;
    	
    	// The 2048-bit modulus bounds how much text GetRSAEncodedString can encrypt in one call.
    	mKeyPairGenerator.initialize(2048);
    	mKeypair = mKeyPairGenerator.genKeyPair();
    	
    	mRSAKeys.setPrivateKey(mKeypair.getPrivate());
    	mRSAKeys.setPublicKey(mKeypair.getPublic());
    	
    	return mRSAKeys;
    }
    

    /**
     * Converte l'array di byte in un oggetto Key da utilizzare per lo schema di cryptazione DESede
     * @param 	data
     * @throws 	InvalidKeyException 
     * @throws 	NoSuchAlgorithmException 
     * @throws 	InvalidKeySpecException 
     */
    public static Key ConvertIntoDESedeKey(byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
        DESedeKeySpec mDESedeKeySpec;
        SecretKeyFactory mSecretKeyFactory;

        // DESedeKeySpec reads the first 24 bytes of data and throws InvalidKeyException when fewer
        // are given.
        mDESedeKeySpec = new DESedeKeySpec(data);
        mSecretKeyFactory = SecretKeyFactory.getInstance("DESede");
        
        return mSecretKeyFactory.generateSecret(mDESedeKeySpec);
    }
    
    /**
     * Converte l'array di byte in un oggetto Key da utilizzare per lo schema di cryptazione RSA
     * @param 	data
     * @throws 	InvalidKeySpecException 
     * @throws 	NoSuchAlgorithmException 
     * @throws 	IOException 
     * @throws 	NoSuchPaddingException 
     */
    public static PrivateKey ConvertIntoRSAPrivateKey(byte[] data) throws InvalidKeySpecException, NoSuchAlgorithmException, IOException, NoSuchPaddingException {
        PKCS8EncodedKeySpec mPKCS8EncodedKeySpec;
        KeyFactory mKeyFactory;

        // Expects DER-encoded PKCS#8 bytes, not PEM text; other encodings raise
        // InvalidKeySpecException.
        mPKCS8EncodedKeySpec = new PKCS8EncodedKeySpec(data);
        mKeyFactory = KeyFactory.getInstance("RSA");
        
        return mKeyFactory.generatePrivate(mPKCS8EncodedKeySpec);
    }
    
    /**
     * MD5
     * @param	stringToConvert
     * @throws 	NoSuchAlgorithmException 
     */
    public static String md5(String stringToConvert) throws NoSuchAlgorithmException {
        MessageDigest mMessageDigest;
        byte[] mByte;
        StringBuilder mStringBuilder;

        mMessageDigest = MessageDigest.getInstance("MD5");
        // Hashes the default-charset bytes of the string; the 16 digest bytes are then written as
        // lowercase hex.
        mMessageDigest.update(stringToConvert.getBytes());
        mByte = mMessageDigest.digest();
        mStringBuilder = new StringBuilder();
        
        for (int i = 0; i < mByte.length; ++i) {
        	// Masking with 0xFF turns the signed byte into the range 0 to 255 before formatting,
        	// so byte -1 becomes 255 and prints as ff instead of a negative value.
        	mStringBuilder.append(Integer.toHexString(mByte[i] & 0xFF));
        }
        
        return mStringBuilder.toString();
    }
    
    /**
     * Genera le chiavi AES e IV
     */
    public static AESKeys GenerateAESKeys() {
    	// Makes two passes that each draw 16 independent random bytes; each value is stored as
    	// Base64 text.
    	SecureRandom mRandom = new SecureRandom();
    	AESKeys mAESKey = new AESKeys();
    	
    	for(int i = 1; i <= 2; i++) { // 1=IV, 2=key
	    	// Each cast keeps only the low 8 bits of a random int, giving 16 bytes: the size of an
	    	// AES-128 key and of the AES block used as the IV.
	    	byte[] randomByte = new byte[]{
	    			(byte)mRandom.nextInt(),(byte)mRandom.nextInt(),
	    			(byte)mRandom.nextInt(),(byte)mRandom.nextInt(),
	    			(byte)mRandom.nextInt(),(byte)mRandom.nextInt(),
	    			(byte)mRandom.nextInt(),(byte)mRandom.nextInt(),
	    			(byte)mRandom.nextInt(),(byte)mRandom.nextInt(),
	    			(byte)mRandom.nextInt(),(byte)mRandom.nextInt(),
	    			(byte)mRandom.nextInt(),(byte)mRandom.nextInt(),
	    			(byte)mRandom.nextInt(),(byte)mRandom.nextInt()
				};

	    	// i runs 1 then 2, so the odd first pass sets the IV and the even second pass sets the
	    	// key.
	    	if(i % 2 == 0) {
	    		mAESKey.setKey(Base64.encodeToString(randomByte, Base64.DEFAULT));
	    	} else {
	    		mAESKey.setIV(Base64.encodeToString(randomByte, Base64.DEFAULT));
	    	}
    	}
    	
    	return mAESKey;
    }

    /**
     * Genera la chiave DESede
     * @throws NoSuchAlgorithmException 
     */
    public static DESedeKey GenerateDESedeKey() throws NoSuchAlgorithmException {
    	DESedeKey mDESedeKey = new DESedeKey();
    	// KeyGenerator picks the provider's default DESede key size.
    	mDESedeKey.setKey(KeyGenerator.getInstance("DESede").generateKey());
    	return mDESedeKey;
    }

}
