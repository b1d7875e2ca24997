/*
 * Provides hybrid encryption: an RSA public key read from a raw resource wraps a random AES
 * session key, and that session key encrypts and decrypts payloads with AES/CBC. The order of use
 * is loadPublicKey, then createNewSessionKey or initKeysFromByteArrays, then encryptWithSessionKey
 * or decryptWithSessionKey. Most failures are printed and show up as null results, while
 * initKeysFromByteArrays throws on a wrong key length. The key, IV and wrapped key live in
 * instance fields, so each instance holds one session at a time.
 */
package com.torvirix.common.http;

import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;

import com.torvirix.common.R;

import java.io.FileInputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MobileEncryptor {
	//------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------- Statics
	//------------------------------------------------------------------------------------------

    private static final String CIPHER_PUBLIC_KEY = "RSA/ECB/PKCS1Padding";
    private static final String CIPHER_SESSION_KEY = "AES/CBC/PKCS5Padding";

    /**
     * Both the AES key and the IV must be 16 bytes, matching a 128-bit key and the AES block size.
     */
    public static final int DEFAULT_KEY_LEN = 16;
    //------------------------------------------------------------------------------------------
	//-------------------------------------------------------------------------- Private data
	//------------------------------------------------------------------------------------------

	private PublicKey mKey;
	/**
	 * RSA-encrypted key followed by IV, the blob for the other side; null until
	 * createNewSessionKey succeeds.
	 */
	private byte[] marEncryptedSessionKey;
	private SecretKeySpec mKeySpec;
	private IvParameterSpec mParamSpec;		

	//------------------------------------------------------------------------------------------
	//------------------------------------------------- Implementation of public interface
	//------------------------------------------------------------------------------------------
	
	public void loadPublicKey( Resources res ) {
		// Loads at most once per instance; a failed load leaves mKey null, so a later call tries
		// again.
		if( mKey == null ) {
			try {
				FileInputStream fis;
				PublicKey key;
				
            	AssetFileDescriptor fd = res.openRawResourceFd( R.raw.pkmusic );
            	int n = (int) fd.getLength();
            	fis = fd.createInputStream();
            	byte[] encodedPublicKey = new byte[n];
            	fis.read( encodedPublicKey );
            	fis.close();            	
            	KeyFactory keyFactory = KeyFactory.getInstance( "RSA" );
            	// The resource bytes are parsed as an X.509 SubjectPublicKeyInfo encoding of an
            	// RSA key.
            	X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec( encodedPublicKey );
            	key = keyFactory.generatePublic( publicKeySpec );

            	mKey = key;
            } catch( Exception ex ) {
            	ex.printStackTrace();
            }
		}
	}
	
	/**
	 * Clears the previous blob first, so a failure returns null rather than a stale key; on
	 * success the new key and IV are installed for session encryption.
	 */
	public byte[] createNewSessionKey() {
		marEncryptedSessionKey = null;
		try {
			KeyGenerator keygen = KeyGenerator.getInstance( "AES" );
			SecureRandom secrand = new SecureRandom();
			
	        keygen.init( 128, secrand );       	        
	        SecretKey seckey = keygen.generateKey();        	        
	        byte[] arCipherKey = seckey.getEncoded();        	        
	        // A second generated 128-bit key supplies the 16 IV bytes.
	        SecretKey ivkey = keygen.generateKey();
	        byte[] arCipherInitVector = ivkey.getEncoded();
	        
	        // Initialize raw keys from byte arrays
	        initKeysFromByteArrays( arCipherKey, arCipherInitVector );

	        // Encrypt the session key (consisting of the AES key and the IV for it)
	        marEncryptedSessionKey = encryptSessionKey( arCipherKey, arCipherInitVector );	        
		} catch( Exception ex ) {
			ex.printStackTrace();
		}
		
		return marEncryptedSessionKey;
	}
	
	public byte[] getEncryptedSessionKey() {
		return marEncryptedSessionKey;
	}
	
	/**
	 * Plaintext is key then IV, 16 + 16 = 32 bytes, under the PKCS#1 limit of modulus bytes minus
	 * 11, e.g. 245 for a 2048-bit key; returns null without a loaded public key.
	 */
	public byte[] encryptSessionKey( byte[] arCipherKey, byte[] arCipherInitVector ) {
		byte[] arPlaintextSessionKey = new byte[arCipherKey.length + arCipherInitVector.length];
		System.arraycopy( arCipherKey, 0, arPlaintextSessionKey, 0, arCipherKey.length );
		System.arraycopy( arCipherInitVector, 0, arPlaintextSessionKey, arCipherKey.length, arCipherInitVector.length );
		return encrypt( arPlaintextSessionKey );
	}

	/**
	 * Needs mKeySpec and mParamSpec set, otherwise init throws and null is returned; output is
	 * padded to a 16-byte multiple, e.g. 20 bytes encrypt to 32.
	 */
	public byte[] encryptWithSessionKey( byte[] arPlaintextBytes ) {
		byte[] arCiphertextBytes = null;
		try {
			Cipher cipher = Cipher.getInstance( MobileEncryptor.CIPHER_SESSION_KEY );
			cipher.init( Cipher.ENCRYPT_MODE, mKeySpec, mParamSpec );		    
			arCiphertextBytes = cipher.doFinal( arPlaintextBytes );			
		} catch( Exception ex ) {
			ex.printStackTrace();
		}		
		return arCiphertextBytes;
	}

	/**
	 * Uses the current key and IV, so it only undoes data encrypted under this session; a wrong
	 * key or bad padding yields null.
	 */
	public byte[] decryptWithSessionKey( byte[] arCiphertextBytes ) {
		byte[] arPlaintextBytes = null;
		try {
			Cipher cipher = Cipher.getInstance( MobileEncryptor.CIPHER_SESSION_KEY );
			cipher.init( Cipher.DECRYPT_MODE, mKeySpec, mParamSpec );		    
			arPlaintextBytes = cipher.doFinal( arCiphertextBytes );		   	
		} catch( Exception ex ) {
			ex.printStackTrace();
		}		
		return arPlaintextBytes;
	}
	
	public byte[] encrypt( byte[] arPlaintextBytes ) {
    	byte[] arCiphertextBytes = null;
    	// With no public key loaded, nothing is encrypted and null is returned.
    	if( mKey == null ) {
    		arCiphertextBytes = null;
    	} else {
	    	try {
	        	Cipher cipher = Cipher.getInstance( MobileEncryptor.CIPHER_PUBLIC_KEY );
	        	cipher.init( Cipher.ENCRYPT_MODE, mKey );		    
	        	arCiphertextBytes = cipher.doFinal( arPlaintextBytes );
            } catch( Exception ex ) {
            	ex.printStackTrace();
            }
    	}
    	return arCiphertextBytes;
	}
	
	//------------------------------------------------------------------------------------------
	//------------------------------------------- Auxiliary methods and private implementation
	//------------------------------------------------------------------------------------------	

	public void initKeysFromByteArrays( byte[] arCipherKey, byte[] arCipherInitVector ) {
		// Checked before either field is replaced, so a bad length leaves the previous session key
		// and IV in place.
		if( arCipherKey.length != DEFAULT_KEY_LEN || arCipherInitVector.length != DEFAULT_KEY_LEN ) {
			throw new RuntimeException( "Bad Key Length!" );
		}
        mKeySpec = new SecretKeySpec( arCipherKey, "AES" );			
        mParamSpec = new IvParameterSpec( arCipherInitVector );
	}
}
