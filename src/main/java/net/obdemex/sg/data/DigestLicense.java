/*
 * Builds and checks a device-bound license string for a digest. encode hashes the digest's
 * languages and container ids into a 4-hex-digit signature and appends the end date as 8 hex
 * digits of whole days since the epoch. It then XORs the result digit by digit with an 8-character
 * device id. decode undoes the XOR with the same device id and splits the text back, and verify
 * throws SecurityException when the date has passed or the signature no longer matches.
 */
package net.obdemex.sg.data;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obdemex.sg.log.SGLog;

public class DigestLicense {
	private static final int tokenSize = 4;
	private static final int device_id_length = 8;
	/**
	 * Milliseconds per day (86,400,000). End dates are kept as whole days.
	 */
	private static final long MS_IN_DAY = 60 * 60 * 24 * 1000L;
	
	private String digestSignature = null;
	private long endDate = 0;
	
	private DigestLicense(String digestSignature, long endDate) {
		super();
		this.digestSignature = digestSignature;
		this.endDate = endDate;
	}

	public String getDigestSignature() {
		return digestSignature;
	}

	public long getEndDate() {
		return endDate;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((digestSignature == null) ? 0 : digestSignature.hashCode());
		result = prime * result + (int) (endDate ^ (endDate >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DigestLicense other = (DigestLicense) obj;

		if (digestSignature == null) {
			if (other.digestSignature != null)
				return false;
		} else if (!digestSignature.equals(other.digestSignature))
			return false;
		if (endDate != other.endDate)
			return false;
		return true;
	}
	
	/**
	 * Expects 12 hex digits. After the XOR, digits 0-3 are the signature and digits 4-11 the hex
	 * day count, which is scaled back to milliseconds, so the end date is the start of that day.
	 */
	public static DigestLicense decode(final String text, final Context context) {
		String device_id = getDeviceId(context, device_id_length);
		String decodedText = strHexXOR(text, device_id);
		
		String digestSignature = decodedText.substring(0, tokenSize);
		
		int shortenedEndDate = Integer.parseInt(decodedText.substring(tokenSize, tokenSize * 3), 16);
		long endDate = shortenedEndDate * MS_IN_DAY;
		return new DigestLicense(digestSignature, endDate);
	}

	public static String encode(final Digest digest, final long endDate, final Context context) {
		String device_id = getDeviceId(context, device_id_length);
		Map<String, List<Integer>> digestData = getDigestSignatureData(digest);
		
		return encode(digestData, endDate, device_id);
	}
	
	public static String encode(final Map<String, List<Integer>> digest, final long endDate, final String device_id) {
		StringBuilder builder = new StringBuilder();

		builder.append(getDigestSignature(digest));
		
		// Integer division drops the time of day, e.g. 1.5 days in ms gives day 1, hex "1", padded
		// to "00000001".
		int shortenedEndDate = (int)(endDate / MS_IN_DAY);
		
		String hexDate = Integer.toHexString(shortenedEndDate);
		
		for ( int i = 0 ; i < device_id_length - hexDate.length() ; i++ ) {
			builder.append('0');
		}
		builder.append(hexDate);
		
		String encodedText = strHexXOR(builder.toString(), device_id);
		
		return encodedText;
	}
	
	/**
	 * XORs two hex strings digit by digit, wrapping the shorter one, so the result is as long as
	 * the longer. Both strings must hold only hex digits, or parseInt throws
	 * NumberFormatException. Applying it twice with the same key restores the input, which lets
	 * decode reuse it.
	 */
	private static String strHexXOR(final String str1, final String str2) {
		int len = Math.max(str1.length(), str2.length());
		StringBuilder result = new StringBuilder();
		for ( int i = 0 ; i < len ; i++ ) {
			int c1 = Integer.parseInt(Character.toString(str1.charAt(i % str1.length())), 16);
			int c2 = Integer.parseInt(Character.toString(str2.charAt(i % str2.length())), 16);
			int c = c1 ^ c2;
			
			result.append(Integer.toHexString(c));
		}
		return result.toString();
	}
	
	public void verify(final Digest digest) {
		verifyWithDate(digest, System.currentTimeMillis());
	}

	public void verifyWithDate(final Digest digest, final long date) {
		// A time equal to the end date still passes; only a later one throws.
		if ( date > endDate ) {
			throw new SecurityException("License is expired");
		} else {
			String ekdigestSignature = getDigestSignature(getDigestSignatureData(digest));
			if ( !ekdigestSignature.equals(this.digestSignature) ) {
				throw new SecurityException("Wrong digest signature");
			}
		}
	}
	
	/**
	 * Sorts the languages and each id list (in place, in the given lists) so the signature does
	 * not depend on order. E.g. {en:[3], de:[5,2]} builds "de25en3", whose MD5 hex is cut to its
	 * first 4 digits.
	 */
	private static String getDigestSignature(Map<String, List<Integer>> digest) {
		List<String> langs = new ArrayList<String>(digest.keySet());
		Collections.sort(langs);
		
		StringBuilder strBuff = new StringBuilder();
		for ( String lang : langs ) {
			strBuff.append(lang);
			List<Integer> cids = digest.get(lang);
			Collections.sort(cids);
			for ( Integer cid : cids ) 
				strBuff.append(cid);
		}
		String digestSignature = md5(strBuff.toString()).substring(0, tokenSize);
		
		return digestSignature;
	}
	
	private static Map<String, List<Integer>> getDigestSignatureData(final Digest digest) {
		
		Map<String, List<Integer>> result = new HashMap<String, List<Integer>>();
		
		List<String> langs = new ArrayList<String>(digest.getLangs());
		for ( String lang : langs ) {
			List<Integer> cids = digest.getContainersForLang(lang);
			result.put(lang, cids);
		}
		return result;
	}

	/**
	 * Returns lowercase hex with two digits per byte, or an empty string if MD5 is unavailable.
	 */
	private static final String md5(String s) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			StringBuilder hexString = new StringBuilder();
			for (byte messageByte : messageDigest) {
				String h = Integer.toHexString(0xFF & messageByte);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			SGLog.e("", "", e);
		}
		return "";
	}

	public static String getDeviceId(final Context context) {
		return getDeviceId(context, device_id_length);
	}
	
	/**
	 * Falls back to a fixed hash when ANDROID_ID is empty. For a positive length, pads with 'F'
	 * and cuts to that length, e.g. "abc" becomes "abcFFFFF" for 8.
	 */
	private static String getDeviceId(final Context context, final int length) {
		String android_id = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if ( TextUtils.isEmpty(android_id) ) {
			android_id = md5("EXCURSIA");
		}
		
		if ( length > 0 ) {
			while ( android_id.length() < length ) {
				android_id += 'F';
			}
			android_id = android_id.substring(0, length);
		}
		
		return android_id;
	}
}
