/*
 * Wraps one byte array and applies chained transforms to it in place: Base64 encode or decode,
 * encryption or decryption through MobileEncryptor, and gzip or gunzip. Each transform replaces
 * the held bytes and returns this, so the order of calls is the order of the steps. For example,
 * new Encoding(json).gzip().toBase64() is read back with fromBase64().gunzip(). The String and
 * JSON constructors take UTF-8 bytes, and getBytes or toString return the current result.
 */
package com.torvirix.common.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.Base64;

import com.torvirix.common.http.MobileEncryptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class Encoding {

	private byte[] marDataBytes;

	public Encoding(byte[] arDataBytes) {
		marDataBytes = arDataBytes;
	}

	public Encoding(String strData) {
		try {
			marDataBytes = strData.getBytes(ENCODING_UTF8);
		} catch (Exception ex) {
			// Never happens
		}
	}

	public Encoding(JSONObject jsonElement) {
		try {
			marDataBytes = jsonElement.toString().getBytes(ENCODING_UTF8);
		} catch (Exception ex) {
			// Should never happen
		}
	}

	public Encoding(JSONArray jsonElement) {
		try {
			marDataBytes = jsonElement.toString().getBytes(ENCODING_UTF8);
		} catch (Exception ex) {
			// Should never happen
		}
	}

	// TRANSFORMS -----------------------------------------------------------
	public Encoding toBase64() {
		// NO_WRAP leaves out line breaks, so the output is one unbroken Base64 line; fromBase64
		// uses the same flag.
		marDataBytes = Base64.encode(marDataBytes, Base64.NO_WRAP);
		return this;
	}

	public Encoding fromBase64() {
		marDataBytes = Base64.decode(marDataBytes, Base64.NO_WRAP);
		return this;
	}

	public Encoding encrypt(byte[] arCipherKey, byte[] arCipherInitVector) {
		MobileEncryptor me = new MobileEncryptor();
		me.initKeysFromByteArrays(arCipherKey, arCipherInitVector);
		return encrypt(me);
	}

	/**
	 * Loads the public key from the app resources and creates a fresh session key before
	 * encrypting, so each call of this overload encrypts with a new session key held in me.
	 */
	public Encoding encrypt(MobileEncryptor me, Context context) {
		Resources res = context.getResources();
		me.loadPublicKey(res);
		me.createNewSessionKey();

		return encrypt(me);
	}

	public Encoding encrypt(MobileEncryptor me) {
		marDataBytes = me.encryptWithSessionKey(marDataBytes);
		return this;
	}

	public Encoding decrypt(byte[] arCipherKey, byte[] arCipherInitVector) {
		MobileEncryptor me = new MobileEncryptor();
		me.initKeysFromByteArrays(arCipherKey, arCipherInitVector);
		return decrypt(me);
	}

	public Encoding decrypt(MobileEncryptor me) {
		marDataBytes = me.decryptWithSessionKey(marDataBytes);
		return this;
	}

	public Encoding gzip() {
		GZIPOutputStream gos = null;
		ByteArrayOutputStream baos = null;

		try {
			baos = new ByteArrayOutputStream(marDataBytes.length);
			gos = new GZIPOutputStream(baos);
			gos.write(marDataBytes);
		} catch (Exception ex) {}
		finally {
			if (gos != null) {
				try { gos.close(); } catch (Exception e) { }
			}
			if (baos != null) {
				try { baos.close(); } catch (Exception e) { }
			}
		}

		// The bytes are read only after the finally block has closed the GZIP stream, because
		// closing is what writes the gzip trailer; reading before the close would give an
		// incomplete stream.
		if (baos != null) {
			marDataBytes = baos.toByteArray();
		}

		return this;
	}

	public Encoding gunzip() {
		GZIPInputStream gis = null;
		ByteArrayOutputStream baos = null;
		ByteArrayInputStream bais = null;

		byte[] arBuffer = new byte[2048];

		try {
			baos = new ByteArrayOutputStream();
			bais = new ByteArrayInputStream(marDataBytes);
			gis = new GZIPInputStream(bais);

			int nActualReadCount;
			// read returns -1 at the end of the stream, which ends the loop. The result is
			// assigned only after a full read, so corrupt or non-gzip input leaves the held bytes
			// unchanged.
			while ((nActualReadCount = gis.read(arBuffer)) > 0) {
				baos.write(arBuffer, 0, nActualReadCount);
			}

			marDataBytes = baos.toByteArray();
		} catch (Exception ex) {}
		finally {
			if (gis != null) {
				try { gis.close(); } catch (Exception e) { }
			}
			if (bais != null) {
				try { bais.close(); } catch (Exception e) { }
			}
			if (baos != null) {
				try { baos.close(); } catch (Exception e) { }
			}
		}

		return this;
	}

	// OUTPUT ---------------------------------------------------------------
	public byte[] getBytes() {
		return marDataBytes;
	}

	@Override
	public String toString() {
		String strData = null;

		try {
			strData = new String(marDataBytes, ENCODING_UTF8);
		} catch (Exception ex) {
			// Never happens
		}

		return strData;
	}

	// STATICS --------------------------------------------------------------
	private static final String ENCODING_UTF8 = "utf-8";

}
