package bratania.android.geohash12;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

/** This lib decodes/encodes between latitude/longitude and geohash of 12 characters.
 * 
 */
public final class Geohash12 {

	/** The libray's version name */
	public static final String LIB_VERSION_NAME = "4.1.0"; //NOJSDOC

	/** Release date is 2017/12/03 */
	public static final Calendar RELEASE_DATE = new GregorianCalendar(2017, 11, 3); //NOJSDOC

	/** Maximum latitude */
	public static final double MAX_LATITUDE = 90.0; //NOJSDOC

	/** Minimum latitude */
	public static final double MIN_LATITUDE = -MAX_LATITUDE; //NOJSDOC

	/** Maximum longitude */
	public static final double MAX_LONGITUDE = 180.0; //NOJSDOC

	/** Minimum longitude */
	public static final double MIN_LONGITUDE = -MAX_LONGITUDE; //NOJSDOC

	/** 12 */
	public static final int GEOHASH_LEN = 12; //NOJSDOC

	/** Number of bits in a geohash character */
	public static final int GEOBYTE_SIZE = 5; //NOJSDOC

	/** Geohash has 60 bits */
	public static final int GEOHASH_BITS = GEOHASH_LEN * GEOBYTE_SIZE; //NOJSDOC

	/** Index of the last bit in a geohash */
	public static final int GEOHASH_BITS_HI = GEOHASH_BITS - 1; //NOJSDOC

	/** Maximum number represented by a geohash with {@link #GEOHASH_LEN} characters. */
	public static final long MAX_INT_GEOHASH = 1152921504606846975L; //NOJSDOC

	/** Name of this library */
	public static final String LIB_NAME = "Geohash12"; //NOJSDOC

	/** ID of this library */
	public static final String UUID = "bc9e0bb5-4d58-4543-98c9-bb3defd351e4"; //NOJSDOC

	/** Tag for this library */
	public static final String TAG = "GH12_9DB4F976_" + LIB_VERSION_NAME; //NOJSDOC

	/** Embedded base32 digits. */
	public static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz"; //NOJSDOC

	private Geohash12() {
	}// private Geohash12()

	/** Decodes geohash to latitude and longitude.
	 * 
	 * @see #decode(String) */
	public static double[] decode(long geohash) {
		// Values above MAX_INT_GEOHASH decode as if every bit were 1, and negative values as if
		// every bit were 0.
		return decodeBits(decodeToBits(geohash));
	}

	/** Decodes geohash to latitude and longitude. May be used as follows:<br>
	 * <code>
	 * double[] latitudeLongitude = {@linkplain #decode(long)};<br>
	 * </code>where {@code latitudeLongitude[0]} is latitude and
	 * {@code latitudeLongitude[1]} is longitude.
	 * 
	 * @return array of 2 double values, first is latitude, second is longitude
	 * @see #decodeToBits(long) */
	public static double[] decodeBits(byte[] geohashBits) {
		double[] retVal = new double[2];

		double[][] minMax = new double[][] { { MIN_LATITUDE, MAX_LATITUDE },
		{ MIN_LONGITUDE, MAX_LONGITUDE }, };// double[][] minMax = new double[][] {

		// 0 for latitude, 1 for longitude:
		for (int i = 0; i < retVal.length; i++) {
			// i ^ 1 starts latitude (i = 0) at bit 1 and longitude (i = 1) at bit 0. A bit of 1
			// keeps the upper half of the range.
			for (int j = i ^ 1; j < geohashBits.length; j += 2) {
				double avg = (minMax[i][0] + minMax[i][1]) / 2;// avg = (MIN + MAX) / 2
				// it is a bit, so its value is either 0 or 1:
				if (geohashBits[j] == 1) {
					// from avg to MAX
					minMax[i][0] = avg;
				} else {
					// from avg to MIN
					minMax[i][1] = avg;
				}// if
			}// for (int j = i ^ 1; j < geohashBits.length; j += 2)
			// decode now:
			retVal[i] = (minMax[i][0] + minMax[i][1]) / 2;// arg = (MIN + MAX) / 2
		}// for (int i = 0; i < retVal.length; i++)

		return retVal;
	}// public static double[] decodeBits(byte[] geohashBits)

	/** Decodes a Base32-based geohash to latitude and longitude. May be used as follows:<br>
	 * <code>
	 * double[] latitudeLongitude = {@linkplain #decode(String)};<br>
	 * </code>where {@code latitudeLongitude[0]} is latitude and
	 * {@code latitudeLongitude[1]} is longitude.
	 * 
	 * @return array of 2 double values, first is latitude, second is longitude */
	public static double[] decode(String geohash) {
		return decodeBits(decodeToBits(geohash));
	}// public static double[] decode(String geohash)

	/** Decodes geohash to bits, from left to right. Bit {@code 0} will be the most significant
	 * bit.<br>
	 * The byte array returned always has the length of {@link #GEOHASH_BITS}.<br>
	 * 
	 * @return byte array with length of {@link #GEOHASH_BITS} */
	public static byte[] decodeToBits(long geohash) {
		byte[] retVal = new byte[GEOHASH_BITS];
		// MAX_INT_GEOHASH is 2^60 - 1, the largest value 60 bits can hold.
		if (geohash > MAX_INT_GEOHASH) {
			Arrays.fill(retVal, (byte) 1);
		} else {
			for (int i = GEOHASH_BITS_HI; geohash > 0; i--) {
				retVal[i] = (byte) (geohash % 2);
				geohash >>= 1;
			}// for (int i = GEOHASH_BITS_HI; geohash > 0; i--)
		}// if (geohash > MAX_INT_GEOHASH)
		return retVal;
	}// public static byte[] decodeToBits(long geohash)

	/** Decodes the specified geohash to bits, from left to right.
	 * 
	 * @return byte array with length of {@code geohash.length() * }{@value #GEOBYTE_SIZE} */
	public static byte[] decodeToBits(String geohash) {
		int len = geohash.length();
		byte[] retVal = new byte[len * GEOBYTE_SIZE];
		for (int i = 0; i < len; i++) {
			int sval = BASE32.indexOf(geohash.charAt(i));
			for (int j = GEOBYTE_SIZE; j > 0; j--) {
				retVal[i * GEOBYTE_SIZE + j - 1] = (byte) (sval % 2);
				sval = sval >> 1;
			}// for (int j = GEOBYTE_SIZE; j > 0; j--)
		}// for (int i = 0; i < len; i++)
		return retVal;
	}// public static byte[] decodeToBits(String geohash)

	/** Encodes latitude and longitude to a Base32-based geohash. */
	public static String encode(double latitude, double longitude) {
		byte[] hashAsBits = new byte[GEOHASH_BITS];
		encodeInt(latitude, longitude, hashAsBits);
		StringBuilder retval = new StringBuilder();
		// Each group of 5 bits forms one BASE32 index, first bit weighted 16. For example,
		// 1,0,1,1,0 gives 22, which is 'q'.
		for (int i = 0; i < GEOHASH_LEN; i++) {
			int val = 0;
			for (int j = 0; j < GEOBYTE_SIZE; j++) {
				byte bt = hashAsBits[i * GEOBYTE_SIZE + j];
				if (bt != 0) {
					val += bt * (1L << (GEOBYTE_SIZE - j - 1));
				}// if (bt != 0)
			}// for (int j = 0; j < GEOBYTE_SIZE; j++)
			retval.append(BASE32.charAt(val));
		}// for (int i = 0; i < GEOHASH_LEN; i++)
		return retval.toString();
	}// public static String encode(double latitude, double longitude)

	/** Encodes latitude and longitude to {@link Long} number. */
	public static long encodeInt(double latitude, double longitude) {
		return encodeInt(latitude, longitude, null);
	}// public static long encodeInt(double latitude, double longitude)

	/** Encodes latitude, longitude to number, and optionally store its value to
	 * {@code hashAsBits}, as bits. */
	public static long encodeInt(double latitude, double longitude, byte[] hashAsBits) {
		// Row 0 is longitude because the first bit of a geohash always splits longitude.
		double[][] minMax = new double[][] { { MIN_LONGITUDE, MAX_LONGITUDE },
		{ MIN_LATITUDE, MAX_LATITUDE }
		};// double[][] minMax = new double[][]

		double[] args = new double[] { longitude, latitude };

		boolean store_bits = (hashAsBits != null && hashAsBits.length == GEOHASH_BITS);

		long retVal = 0;

		// each pass of the inner loop handles two geohash characters
		for (int index = 0, i = 0; i < GEOHASH_LEN / 2; i++) {
			// index flips after every bit, so longitude and latitude alternate. Each of the 6
			// outer passes covers 10 bits, for 60 in total.
			for (int j = 0; j < GEOBYTE_SIZE * 2; j++, index = index ^ 1) {
				double avg = (minMax[index][0] + minMax[index][1]) / 2;// avg = (MIN + MAX) / 2

				int b_index = i * GEOBYTE_SIZE * 2 + j;// bit_index
				// compare <=:
				if (args[index] <= avg) {
					minMax[index][1] = avg;
					if (store_bits) hashAsBits[b_index] = 0;
				} else {
					minMax[index][0] = avg;
					if (store_bits) hashAsBits[b_index] = 1;
					// Bit b_index counts from the most significant end. For example, b_index 0
					// adds 2^59 and b_index 59 adds 1.
					retVal += 1L << (GEOHASH_BITS_HI - b_index);
				}// if (args[index] <= avg)
			}// for (int j = 0; j < GEOBYTE_SIZE * 2; j++, index = index ^ 1)
		}// for (int index = 0, i = 0; i < GEOHASH_LEN / 2; i++)

		return retVal;
	}// public static long encodeInt(double latitude, double longitude, byte[] hashAsBits)

}// public class Geohash12
