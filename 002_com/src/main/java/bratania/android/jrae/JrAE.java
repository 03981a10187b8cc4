package bratania.android.jrae;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Lightweight encrypter for Android.
 */
public final class JrAE {

    // ---- Constants/Definition ------------------------------------------------------------------------------------

    public static final String TAG = "JRAE_B5D107CF_6.2.0";
    public static final String UUID = "d9a18c5b-9c3d-4a9a-a985-5233f6186480";

    public static final String LIB_NAME = "JR Android Encrypter";
    public static final String LIB_VERSION_NAME = "6.2.0";
    public static final Calendar RELEASE_DATE = new GregorianCalendar(2018, 5, 25);

    /**
     * The digest UID of SHA-1.
     */
    public static final String SHA1 = "SHA-1"; // NOSONAR
    /**
     * The digest UID of SHA-256.
     */
    public static final String SHA256 = "SHA-256";
    /**
     * The digest UID of SHA-384.
     */
    public static final String SHA384 = "SHA-384";
    /**
     * The digest UID of SHA-512.
     */
    public static final String SHA512 = "SHA-512";
    /**
     * The digest UID of SHA3-224.
     */
    public static final String SHA3_224 = "SHA3-224";
    /**
     * The digest UID of SHA3-256.
     */
    public static final String SHA3_256 = "SHA3-256";
    /**
     * The digest UID of SHA3-384.
     */
    public static final String SHA3_384 = "SHA3-384";
    /**
     * The digest UID of SHA3-512.
     */
    public static final String SHA3_512 = "SHA3-512";

    /**
     * This is considered <b>not</b> secure enough.
     */
    @SuppressWarnings("SpellCheckingInspection")
    public static final String MD5 = "MD5";

    public static final int BASE2 = 2;

    public static final int BASE8 = 8;
    public static final int BASE10 = 10;

    public static final int BASE16 = 16;

    public static final int BASE32 = 32;

    public static final int BASE36 = 36;

    public static final int BASE64 = 64;

    public static final String UTF8 = "UTF-8";

    // ---- Constants/Definition for Cipher -------------------------------------------------------------------------

    /**
     * This is the only transformation (currently).
     */
    private static final String TRANSFORMATION = "AES/CFB8/NoPadding";

    private static final String SECRET_KEY_SPEC_ALGORITHM = "AES";
    /**
     * This is one AES block (128 bits). getCipher hashes IVs of any other length down to it.
     */
    public static final int IV_LEN = 16;
    /**
     * This is a 256-bit AES key. getCipher hashes keys of any other length up or down to it.
     */
    public static final int SECRET_KEY_LEN = 32;

    /**
     * The default value is 1.
     *
     * @see #digest(String, byte[], int)
     */
    public static final int DEFAULT_ITERATION_COUNT = 1;

    // ---- Constants/Definition for streams
    private static final int IO_BUFFER_SIZE = 8 * 1024;

    // ==== Constructors ===================================================================================================

    private JrAE() {
    }

    // ==== Methods ========================================================================================================

    /**
     * Decrypt the given encrypted bytes, using the SHA-256 hash of this package's first signature as the secret key.
     *
     * @param context        application context.
     * @param iterationCount to hash.
     * @param iv             to use.
     * @param encrypted      to decrypt.
     * @param checksum       to verify the decrypted bytes by SHA-1 algorithm, may be null.
     * @return the plaintext bytes.
     * @deprecated use {@link #decrypt(byte[], byte[], byte[], byte[])}.
     */
    @Deprecated
    public static byte[] decrypt(Context context,
                                 int iterationCount,
                                 byte[] iv,
                                 byte[] encrypted,
                                 byte[] checksum)
            throws RuntimeException {
        // The key comes only from the first signing certificate of the running package. Data
        // encrypted under one signing key cannot be decrypted after the app is signed with
        // another.
        byte[] signature = getFirstSignature(context);
        try {
            // With iterationCount of 0 or less the raw signature bytes pass through unhashed.
            // getCipher then hashes them with SHA-256 because their length is not 32.
            return decrypt(digest(SHA256, signature, iterationCount), iv, encrypted, checksum);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Decrypt the given encrypted bytes, using given combination of secret key
     * and IV. If the checksum is specified, it will verify the sum first, if
     * it does not match, returns null.
     *
     * @param sk       secret key to use.
     * @param iv       to use.
     * @param ctxt     to decrypt.
     * @param checksum to verify the decrypted bytes by SHA-1 algorithm.<br>
     *                 If the checksum is not null, then the size of this data must be
     *                 20 bytes (160 bits), i.e. the size of a SHA-1 sum.
     * @return the plaintext bytes. If the given checksum does not match the
     * checksum of the plaintext, returns null.
     * @throws RuntimeException if encounters NoSuchAlgorithmException or IOException.
     */
    public static byte[] decrypt(byte[] sk,
                                 byte[] iv,
                                 byte[] ctxt,
                                 byte[] checksum)
            throws RuntimeException {
        // The cipher is built before the try, so a getCipher failure propagates directly and no
        // stream is left to close.
        CipherInputStream in = new CipherInputStream(new ByteArrayInputStream(ctxt),
                                                     getCipher(Cipher.DECRYPT_MODE, sk, iv));
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                MessageDigest digest = MessageDigest.getInstance(SHA1);
                byte[] buf = new byte[IO_BUFFER_SIZE];
                int len;
                // read returns -1 at end of input. With CFB8 and no padding, the plaintext is
                // exactly as long as ctxt.
                while ((len = in.read(buf)) >= 0) {
                    out.write(buf, 0, len);
                    digest.update(buf, 0, len);
                }
                // The SHA-1 is taken over the whole plaintext as it streams. A null checksum skips
                // verification. A mismatch yields null rather than an exception, and a checksum
                // that is not 20 bytes can never match.
                if (checksum == null ||
                    // Verify the incoming checksum
                    // and checksum of the plaintext.
                    Arrays.equals(digest.digest(), checksum)) {
                    return out.toByteArray();
                }
                return null;
            } finally {
                out.close();
            }
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                // An exception thrown from this finally replaces any value or exception from the
                // try body.
                in.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * A wrap of {@link CRC32}.
     *
     * @param bytes to check sum.
     * @return the CRC-32 value.
     */
    public static long crc32(final byte[] bytes) {
        CRC32 x = new CRC32();
        x.update(bytes);
        return x.getValue();
    }

    /**
     * Hashes the given bytes, using the given digest type.
     *
     * @param digestType  this can be one of {@link #SHA3_224},
     *                    {@link #SHA3_256}, {@link #SHA3_384},
     *                    {@link #SHA3_512}, {@link #SHA256},
     *                    {@link #SHA512} or other digests that
     *                    are available on the system.
     * @param bytes       to digest.
     * @param iterCount   number of iterations. For more security and to increase
     *                    the time taken to compute the hashed password, set
     *                    up this value larger.
     * @param resultAsHex whether the returned result is converted to hex string.
     * @return digest the hashed bytes, or their hex string.
     * @throws NoSuchAlgorithmException if the corresponding digest algorithm
     *                                  is not available.
     */
    public static Object digest(String digestType, byte[] bytes,
                                int iterCount, boolean resultAsHex)
            throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(digestType);

        // Each round hashes the previous round's output, because digest() resets md. For example,
        // iterCount 2 gives H(H(bytes)). With iterCount 0 or less, the input array itself is
        // returned.
        byte[] digest = bytes;
        for (int i = 0; i < iterCount; ++i) {
            md.update(digest);
            digest = md.digest();
        }
        if (resultAsHex) {
            // BigInteger(1, ...) reads the bytes as unsigned, and the width pads back the leading
            // zeros it drops. SHA-256 gives "%064x", so a digest starting 00 0f prints as
            // "000f...".
            return String.format("%0" + (md.getDigestLength() * 2) + "x", new BigInteger(1, digest));
        }
        return digest;
    }

    public static byte[] digest(String digestType, byte[] bytes, int iterCount)
            throws NoSuchAlgorithmException {
        // With resultAsHex false, digest only ever returns the byte[] branch.
        return (byte[]) digest(digestType, bytes, iterCount, false);
    }

    public static byte[] digest(String digestType, byte[] bytes)
            throws NoSuchAlgorithmException {
        return digest(digestType, bytes, DEFAULT_ITERATION_COUNT);
    }

    /**
     * Encrypt the given bytes, using the SHA-256 hash of this package's first signature as the secret key.
     *
     * @param context        application context.
     * @param iterationCount to hash.
     * @param iv             to use.
     * @param ptxt           to encrypt.
     * @return the encrypted bytes.
     * @deprecated use {@link #encrypt(byte[], byte[], byte[])}.
     */
    @Deprecated
    public static byte[] encrypt(Context context,
                                 int iterationCount,
                                 byte[] iv,
                                 byte[] ptxt)
            throws RuntimeException {
        byte[] signature = getFirstSignature(context);
        try {
            return encrypt(digest(SHA256, signature, iterationCount), iv, ptxt);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Encrypt the given bytes with provided secret key and IV.
     *
     * @param sk   secret key to use.
     * @param iv   to use.
     * @param ptxt plaintext to encrypt.
     * @return the encrypted bytes.
     * @throws RuntimeException wrapping any error encountered.
     */
    public static byte[] encrypt(byte[] sk, byte[] iv, byte[] ptxt)
            throws RuntimeException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                // The cipher is created inside the try, so key or IV errors are also wrapped in
                // RuntimeException.
                CipherOutputStream cipherOut = new CipherOutputStream(out, getCipher(Cipher.ENCRYPT_MODE,
                                                                                     sk, iv));
                try {
                    cipherOut.write(ptxt);
                } finally {
                    // close finishes the cipher and flushes its last bytes into out. It must run
                    // before toByteArray, or the output can come back short.
                    cipherOut.close();
                }
                return out.toByteArray();
            } finally {
                out.close();
            }
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * This gives a form like <code>d4:1d:8c:d9:8f:..</code>.
     *
     * @param hexDigest a correct hex form of a digest.
     * @return formatted digest.
     */
    public static String formatHexDigestAsFingerprint(CharSequence hexDigest) {
        StringBuilder builder = new StringBuilder(hexDigest);
        // The input needs an even length. n pairs need n - 1 colons, so "abcd" gets one colon and
        // becomes "ab:cd".
        int cnt = builder.length() / 2 - 1;
        for (int i = 1; i <= cnt; ++i) {
            // After i - 1 colons are inserted, the end of the i-th pair sits at 2i + (i - 1) = 3i
            // - 1.
            builder.insert(i * 3 - 1, ':');
        }
        return builder.toString();
    }

    /**
     * Gets cipher object with provided mode, secret key and IV.<br>
     * <br>
     * If the given secret key is smaller than or bigger than 256 bits, the
     * secret key will be computed SHA-256 to gain a 256-bits key.<br>
     * <br>
     * If the given IV is is smaller than or bigger than 128 bits, the IV will
     * be computed MD5 to gain a 128-bits IV.
     *
     * @param mode <ul>
     *             <li>{@link Cipher#ENCRYPT_MODE}</li>
     *             <li>{@link Cipher#DECRYPT_MODE}</li>
     *             </ul>
     * @param sk   secret key to use.
     * @param iv   to use.
     * @return the cipher object.
     * @throws RuntimeException to wrap error(s), such as:
     *                          <ul>
     *                          <li>{@link NoSuchAlgorithmException}</li>
     *                          <li>{@link NoSuchPaddingException}</li>
     *                          <li>{@link InvalidKeyException}</li>
     *                          <li>{@link InvalidAlgorithmParameterException}</li>
     *                          </ul>
     */
    public static Cipher getCipher(int mode, byte[] sk, byte[] iv) throws RuntimeException {
        Cipher cipher;
        try {
            // CFB8 is a stream mode, so no padding is needed and the ciphertext length always
            // equals the plaintext length.
            cipher = Cipher.getInstance(TRANSFORMATION);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (NoSuchPaddingException e) {
            throw new RuntimeException(e);
        }
        SecretKeySpec secretKeySpec;
        try {
            // A 32-byte key is used as is (AES-256). Any other length, 16 included, is replaced by
            // its SHA-256, so a 16-byte key does not give AES-128.
            secretKeySpec = new SecretKeySpec(sk.length != SECRET_KEY_LEN ?
                                                      digest(JrAE.SHA256, sk) : sk,
                                              SECRET_KEY_SPEC_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        try {
            cipher.init(mode, secretKeySpec,
                        new IvParameterSpec(iv.length != IV_LEN ? digest(MD5, iv) : iv));
            return cipher;
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Gets cipher object with provided mode and IV. The secret key is the SHA-256 hash, iterated
     * {@code iterCount} times, of the first signature of this package.
     *
     * @param context   application context.
     * @param mode      {@link Cipher#ENCRYPT_MODE} or {@link Cipher#DECRYPT_MODE}.
     * @param iterCount the number of hash iterations applied to the signature to generate the
     *                  final secret key bytes.
     * @param iv        to use.
     * @return the cipher object.
     * @throws RuntimeException to wrap {@link NoSuchAlgorithmException} and other errors.
     * @see #getCipher(int, byte[], byte[])
     */
    @SuppressWarnings("JavaDoc")
    public static Cipher getCipher(Context context,
                                   int mode,
                                   int iterCount,
                                   byte[] iv) throws RuntimeException {
        try {
            // This builds the same key as the deprecated encrypt and decrypt. It therefore
            // interoperates with them only when iterCount matches.
            return getCipher(mode, digest(SHA256, getFirstSignature(context), iterCount), iv);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] getFirstSignature(Context context) throws RuntimeException {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(),
                                                        PackageManager.GET_SIGNATURES);
            // Only signatures[0] is read, and any further signers are ignored.
            return packageInfo.signatures[0].toByteArray();
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * This uses {@link #crc32(byte[])} and uses {@link String#format(String, Object...)} to format the result sum.
     *
     * @param bytes to check sum.
     * @return the formatted sum.
     */
    public static String hexCrc32(final byte[] bytes) {
        // A CRC-32 fits in 32 bits, so 8 hex digits always suffice. For example, 0x1a2b prints as
        // "00001a2b".
        return String.format("%08x", crc32(bytes));
    }

    /**
     * This uses {@link #digest(String, byte[], int, boolean)} and casts the result to {@link java.lang.String}.
     */
    public static String hexDigest(String digestType, byte[] bytes, int iterCount)
            throws NoSuchAlgorithmException {
        return (String) digest(digestType, bytes, iterCount, true);
    }

    public static String hexDigest(String digestType, byte[] bytes)
            throws NoSuchAlgorithmException {
        return hexDigest(digestType, bytes, DEFAULT_ITERATION_COUNT);
    }

    /**
     * Gets the digested bytes then convert it into hex form ({@code [0-9a-f]+}).
     *
     * @param messageDigest to compute.
     * @return the hex form of bytes.
     */
    public static String hexDigest(MessageDigest messageDigest) {
        // digest() consumes and resets messageDigest, so a second call hashes an empty input.
        return String.format("%0" + (messageDigest.getDigestLength() * 2) + "x", new BigInteger(1,
                                                                                                messageDigest.digest()));
    }

    public static String hexDigestAsFingerprint(String digestAlgorithm, byte[] bytes, int iterCount)
            throws NoSuchAlgorithmException {
        return formatHexDigestAsFingerprint(hexDigest(digestAlgorithm, bytes, iterCount));
    }

    /**
     * Gets "fingerprint form" which uses colon ":" between every two characters. Those characters are returned by the
     * digest algorithm. (Example: 8a:ef:c0:89...)
     *
     * @param digestAlgorithm to compute.
     * @param bytes           to check sum.
     * @return the formatted digested bytes.
     */
    public static String hexDigestAsFingerprint(String digestAlgorithm, byte[] bytes)
            throws NoSuchAlgorithmException {
        return hexDigestAsFingerprint(digestAlgorithm, bytes, DEFAULT_ITERATION_COUNT);
    }

    /**
     * Gets "fingerprint form" which uses colon ":" between every two characters. Those characters are returned by the
     * digest algorithm. (Example: 8a:ef:c0:89...)
     *
     * @param messageDigest to compute.
     * @return the formatted digested bytes.
     */
    public static String hexDigestAsFingerprint(MessageDigest messageDigest) {
        return formatHexDigestAsFingerprint(hexDigest(messageDigest));
    }
}
