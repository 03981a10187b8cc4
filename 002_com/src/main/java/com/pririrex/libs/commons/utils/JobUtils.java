package com.pririrex.libs.commons.utils;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.work.Data;

import java.util.ArrayList;

/**
 * Utilities for jobs.
 * 
 */
public class JobUtils {
	
	private JobUtils() {
	}
	
	/**
	 * Converts {@link Bundle} to {@link Data}.
	 * 
	 * @param transientExtras
	 * @param transientExtrasWhichCannotBeConverted
	 *            the list of values which cannot be inserted into
	 *            {@link Data}.
	 * @return the converted data.
	 */
	public static Data convert(Bundle transientExtras, ParcelableData transientExtrasWhichCannotBeConverted) {
		final Data.Builder result = new Data.Builder();
		Object value;
		// Nulls are dropped, and Parcelable values go to the side container since Data can't hold
		// them. A Byte is kept as an int (Data of WorkManager 1.0 holds no bytes). Types matching no
		// branch, byte[] among them, are dropped silently.
		for (String key : transientExtras.keySet()) {
			value = transientExtras.get(key);
			if (value == null)
				continue;
			
			if (value instanceof Parcelable)
				transientExtrasWhichCannotBeConverted.put(key, (Parcelable) value);
			else if (value instanceof Parcelable[])
				transientExtrasWhichCannotBeConverted.put(key, (Parcelable[]) value);
			else if (value instanceof ArrayList && ((ArrayList<?>) value).size() > 0 && ((ArrayList<?>) value).get(0) instanceof Parcelable) {
				@SuppressWarnings({ "unchecked" })
				final ArrayList<Parcelable> tmpList = (ArrayList<Parcelable>) value;
				transientExtrasWhichCannotBeConverted.put(key, tmpList);
			} else if (value instanceof Boolean)
				result.putBoolean(key, ((Boolean) value).booleanValue());
			else if (value instanceof boolean[])
				result.putBooleanArray(key, (boolean[]) value);
			else if (value instanceof Byte)
				result.putInt(key, ((Byte) value).byteValue());
			else if (value instanceof Integer)
				result.putInt(key, ((Integer) value).intValue());
			else if (value instanceof int[])
				result.putIntArray(key, (int[]) value);
			else if (value instanceof Long)
				result.putLong(key, ((Long) value).longValue());
			else if (value instanceof long[])
				result.putLongArray(key, (long[]) value);
			else if (value instanceof Float)
				result.putFloat(key, ((Float) value).floatValue());
			else if (value instanceof float[])
				result.putFloatArray(key, (float[]) value);
			else if (value instanceof Double)
				result.putDouble(key, ((Double) value).doubleValue());
			else if (value instanceof double[])
				result.putDoubleArray(key, (double[]) value);
			else if (value instanceof String)
				result.putString(key, (String) value);
			else if (value instanceof String[]) {
				result.putStringArray(key, (String[]) value);
			}
		}//for each value from Bundle
		
		return result.build();
	}//convert()
	
	/**
	 * Creates a job {@code tag} based on specified {@code name}.
	 * 
	 * @param name
	 * @return the job tag.
	 */
	public static String createTag(String name) {
		return createTag(name, null, null);
	}
	
	/**
	 * Creates a job {@code tag} for specified {@code name} and {@code uri}.
	 * 
	 * @param name
	 * @param uri
	 * @return the job tag.
	 */
	public static String createTag(String name, String uri) {
		return createTag(name, null, uri);
	}
	
	/**
	 * Creates a job {@code tag} for specified {@code name} and {@code source}.
	 * 
	 * @param name
	 * @param source
	 * @return the job tag.
	 */
	public static String createTag(String name, int[] source) {
		return createTag(name, source, null);
	}
	
	/**
	 * Creates a job {@code tag} for specified {@code name}, {@code source} and
	 * {@code uri}.
	 * <p>
	 * The name is cut to its last {@code 50} characters, and the uri is cut so
	 * that the tag does not grow past {@code 100} characters.
	 * </p>
	 * 
	 * @param name
	 * @param source
	 * @param uri
	 * @return the job tag.
	 */
	public static String createTag(String name, int[] source, String uri) {
		// Reversing, cutting, then reversing again at the end keeps the last 50 characters of
		// name. For example, a 60-character name keeps characters 10 to 59.
		StringBuilder result = new StringBuilder(new StringBuilder(name).reverse().toString().substring(0, Math.min(50, name.length())));
		
		if (source != null) {
			for (int n : source) {
				// Each number is preceded by a comma and a closing comma follows, giving ",1,2,"
				// between name and uri.
				result.append(",").append(n);
			}
			result.append(",");
		}
		
		if (!TextUtils.isEmpty(uri))
			result.append(new StringBuilder(uri).reverse().toString().substring(0, Math.max(0, Math.min(100 - result.length(), uri.length()))));
		
		return result.reverse().toString();
	}
	
}//class JobUtils
