package bratania.jr_android_encrypter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A very simple lib for Android platform. It helps encrypt/decrypt files with
 * AES-256.
 *
 */
public class JrAndroidEncrypter
{

    /** The library name. It's {@code "JR Android Encrypter"}. */
    public static final String LIB_NAME         = "JR Android Encrypter";
    /** The library version name. It's {@code "2.1.0"}. */
    public static final String LIB_VERSION_NAME = "2.1.0";

    /** This constant presents for {@code "UTF-8"}. */
    public static final String UTF8   = "UTF-8";
    /** This constant presents for {@code "MD5"}. */
    public static final String MD5    = "MD5";
    /** This constant presents for {@code "SHA-1"}. */
    public static final String SHA1   = "SHA-1";
    /** This constant presents for {@code "SHA-256"}. */
    public static final String SHA256 = "SHA-256";
    /** This constant presents for {@code "SHA-384"}. */
    public static final String SHA384 = "SHA-384";
    /** This constant presents for {@code "SHA-512"}. */
    public static final String SHA512 = "SHA-512";

    /** Presents for {@code 1}: iterate only once. */
    public static final int DEFAULT_ITERATION_COUNT = 1;

    /** Length of IV key == {@code 16} bytes (128 bits). */
    public static final int IV_LEN = 16;
    /** Length of secret key == {@code 32} bytes (256 bits). */
    public static final int SECRET_KEY_LEN = 32;

    /**
     * This is only the read chunk size in decrypt; it changes how the data is split, never the
     * result.
     */
    private static final int IO_BUFFER_SIZE = 8192;

    /** The transformation. */
    private static final String TRANSFORMATION        = "AES/CFB8/NoPadding";
    /** The algorithm used to create {@link SecretKeySpec}. */
    private static final String SECRET_KEY_SPEC_ALGORITHM = "AES";

    /**
     * Encrypts data bytes, with first signature (certificate) of the specified
     * APK's signer. Use {@link #DEFAULT_ITERATION_COUNT} as {@code
     * iterationCount} if you're not care about this factor.
     * 
     * @param context
     * @param iterationCount
     * @param iv
     * @param dataBytes
     * @return
     */
    public static final byte[] encrypt(@NonNull Context context, int iterationCount, @NonNull byte[] iv,
            @NonNull byte[] dataBytes) {
        try {
            // With iterationCount of 1 or more, the key is a 32-byte SHA-256 digest and is used
            // directly. With 0 or less, the raw certificate bytes pass through and getCipher
            // hashes them once.
            return encrypt(messageDigest(SHA256, getFirstSignature(context), iterationCount), iv, dataBytes);
        } catch (NoSuchAlgorithmException e) {
            // This should never happen
            throw new RuntimeException(e);
        }
    }

    /**
     * Encrypts the data bytes.
     * <ul>
     * <li>{@code secretKeyBytes}: will be hash with {@link #SHA256} into an
     * array of {@link #SECRET_KEY_LEN} bytes to use as actual secret key.</li>
     * <li>{@code ivBytes}: will be hash with {@link #MD5} into an array of
     * {@link #IV_LEN} bytes to use as actual IV.</li>
     * </ul>
     * 
     * But if the length of these arrays match the specified constants
     * (remember? The constants are {@link #IV_LEN} and {@link #SECRET_KEY_LEN}
     * ), their hashes won't be calculated.
     *
     * @param secretKeyBytes
     * @param ivBytes
     * @param dataBytes
     * @return the encrypted data bytes.
     */
    public static final byte[] encrypt(@NonNull byte[] secretKeyBytes, @NonNull byte[] ivBytes,
            @NonNull byte[] dataBytes) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try {
                CipherOutputStream cipherOutputStream = new CipherOutputStream(byteArrayOutputStream,
                        getCipher(Cipher.ENCRYPT_MODE, secretKeyBytes, ivBytes));
                try {
                    cipherOutputStream.write(dataBytes);
                } finally {
                    // Closing runs the cipher's final step, so the buffer may only be read after
                    // this close.
                    cipherOutputStream.close();
                }
                // Closing a ByteArrayOutputStream has no effect, so toByteArray still works and
                // the second close in finally does no harm.
                byteArrayOutputStream.close();
                return byteArrayOutputStream.toByteArray();

            } finally {
                byteArrayOutputStream.close();
            }

        } catch (Throwable e) {
            // Every failure, including one from getCipher, comes out as an unchecked exception.
            // This method never returns null.
            throw new RuntimeException(e);
        }
    }// encrypt()

    /**
     * Decrypts data bytes, with first signature (certificate) of the specified
     * APK's signer. Use {@link #DEFAULT_ITERATION_COUNT} as {@code
     * iterationCount} if you're not care about this factor.
     * 
     * @param context
     * @param iterationCount
     * @param iv
     * @param encryptedDataBytes
     * @param rawDataSha1
     * @return
     */
    public static final byte[] decrypt(@NonNull Context context, int iterationCount, @NonNull byte[] iv,
            @NonNull byte[] encryptedDataBytes, @Nullable byte[] rawDataSha1) {
        try {
            return decrypt(messageDigest(SHA256, getFirstSignature(context), iterationCount), iv,
                    encryptedDataBytes, rawDataSha1);
        } catch (NoSuchAlgorithmException e) {
            // This should never happen
            throw new RuntimeException(e);
        }
    }

    /**
     * Decrypts encrypted data into original data.
     * <ul>
     * <li>{@code secretKeyBytes}: will be hash with {@link #SHA256} into an
     * array of {@link #SECRET_KEY_LEN} bytes to use as actual secret key.</li>
     * <li>{@code ivBytes}: will be hash with {@link #MD5} into an array of
     * {@link #IV_LEN} bytes to use as actual IV.</li>
     * </ul>
     * 
     * But if the length of these arrays match the specified constants
     * (remember? The constants are {@link #IV_LEN} and {@link #SECRET_KEY_LEN}
     * ), their hashes won't be calculated.
     *
     * @param secretKeyBytes
     * @param ivBytes
     * @param dataBytes
     * @param rawDataSha1
     *            if this param not {@code null} (means that it's <b>optional</b>),
     *            decryption process will make sure that decrypted data has the
     *            same {@code SHA-1} hash with raw data's. If not, this method
     *            returns {@code null}. In other words, this hash is used to check
     *            whether correct secret key was used, to decrypt right data.
     * @see #decrypt(Context, int, byte[], byte[], byte[])
     * @return the decrypted data as a byte array. Or {@code null} if decryption
     *         process failed.
     */
    public static final byte[] decrypt(@NonNull byte[] secretKeyBytes, @NonNull byte[] ivBytes,
            @NonNull byte[] dataBytes, @Nullable byte[] rawDataSha1) {
        // The cipher is built outside the try, so a failure here is thrown before any stream
        // exists that would need closing.
        CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(dataBytes),
                getCipher(Cipher.DECRYPT_MODE, secretKeyBytes, ivBytes));
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try {
                MessageDigest messageDigest = MessageDigest.getInstance(SHA1);
                byte[] buffer = new byte[IO_BUFFER_SIZE];
                int len;
                // The loop stops only at -1. Every chunk goes to both the output and the SHA-1
                // digest, so the hash covers exactly the returned bytes.
                while ((len = cipherInputStream.read(buffer)) >= 0) {
                    byteArrayOutputStream.write(buffer, 0, len);
                    messageDigest.update(buffer, 0, len);
                }

                // CFB decryption does not fail on a wrong key or IV. Without a hash it returns
                // scrambled bytes instead of null.
                if (rawDataSha1 == null) return byteArrayOutputStream.toByteArray();
                // Null is returned only when the SHA-1 of the decrypted bytes differs from
                // rawDataSha1. That must be the 20-byte SHA-1 of the original plaintext.
                return Arrays.equals(messageDigest.digest(), rawDataSha1) ? byteArrayOutputStream
                        .toByteArray() : null;
            } finally {
                byteArrayOutputStream.close();
            }

        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                cipherInputStream.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

    }// decrypt()

    /**
     * This uses the same key derivation as the Context-based encrypt and decrypt, so ciphers from
     * here work on the same data when iterationCount and IV match.
     */
    public static final Cipher getCipher(@NonNull Context context, int mode, int iterationCount, byte[] ivBytes) {
        try {
            return getCipher(mode, messageDigest(SHA256, getFirstSignature(context), iterationCount), ivBytes);
        } catch (NoSuchAlgorithmException e) {
            // This should never happen
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates and initializes a cipher with the given mode, secret key and IV.
     *
     * @param mode
     * @param secretKeyBytes
     * @param ivBytes
     * @return
     */
    public static final Cipher getCipher(int mode, @NonNull byte[] secretKeyBytes, @NonNull byte[] ivBytes) {
        try {
            // CFB8 with no padding makes the ciphertext exactly as long as the plaintext, so any
            // data length, including zero, works.
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);

            SecretKeySpec secretKeySpec;
            try {
                // Only the 16, 24 and 32 bytes AES keys are allowed for
                // encryption and decryption.
                // This comply this rule.
                secretKeySpec = new SecretKeySpec(
                        secretKeyBytes.length == SECRET_KEY_LEN ? secretKeyBytes : messageDigest(SHA256,
                                secretKeyBytes), SECRET_KEY_SPEC_ALGORITHM);
            } catch (NoSuchAlgorithmException e) {
                // This should never happen
                throw new RuntimeException(e);
            }

            try {
                // Only an IV of exactly 16 bytes is used as is. Any other length, for example 8
                // bytes, is replaced by its 16-byte MD5 hash.
                cipher.init(mode, secretKeySpec, new IvParameterSpec(ivBytes.length == IV_LEN ? ivBytes
                        : messageDigest(MD5, ivBytes)));
            } catch (NoSuchAlgorithmException e) {
                // This should never happen
                throw new RuntimeException(e);
            }
            // Each call builds and initializes a new Cipher, so callers never share cipher state.
            return cipher;

        } catch (NoSuchAlgorithmException e) {
            // This should never happen
            throw new RuntimeException(e);
        } catch (NoSuchPaddingException e) {
            // This should never happen
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            // This should never happen
            throw new RuntimeException(e);
        } catch (InvalidAlgorithmParameterException e) {
            // This should never happen
            throw new RuntimeException(e);
        }
    }

    /**
     * Gets first signature (certificate) of the specified APK's signer.
     *
     * @param context
     * @return the first signature (certificate), as a {@code byte[]} array.
     */
    public static final byte[] getFirstSignature(@NonNull Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            // Only the first certificate is used. Signing the app with a different certificate
            // changes the derived key, and data encrypted earlier no longer decrypts.
            return packageInfo.signatures[0].toByteArray();
        } catch (PackageManager.NameNotFoundException e) {
            // This should never happen
            throw new RuntimeException(e);
        }
    }

    /**
     * Computes the {@code messageDigest} of the specified {@code algorithm}.
     *
     * @param algorithm
     * @param dataBytes
     * @return the message digest as a {@code byte[]} array.
     * @throws NoSuchAlgorithmException 
     */
    public static final byte[] messageDigest(@NonNull String algorithm, @NonNull byte[] dataBytes)
            throws NoSuchAlgorithmException {
        // This runs a single round, the same as DEFAULT_ITERATION_COUNT.
        return messageDigest(algorithm, dataBytes, 1);
    }

    /**
     * Computes the {@code messageDigest} of the specified {@code algorithm}.
     *
     * @param algorithm
     * @param dataBytes
     * @param iterationCount
     *            number of iterations to process the final data. Use
     *            {@link #DEFAULT_ITERATION_COUNT} if you don't care about this
     *            number. It should be safe to use equal to that constant.
     * @return the message digest as a {@code byte[]} array.
     * @throws NoSuchAlgorithmException 
     */
    public static final byte[] messageDigest(@NonNull String algorithm, @NonNull byte[] dataBytes,
            int iterationCount) throws NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
        // Each round hashes the previous digest; digest() resets the state between rounds. For
        // example, SHA-256 with a count of 2 gives SHA-256(SHA-256(data)), 32 bytes. A count of 0
        // or less returns dataBytes unchanged.
        for (int i = 0; i < iterationCount; i++) {
            messageDigest.update(dataBytes);
            dataBytes = messageDigest.digest();
        }
        return dataBytes;
    }

    private JrAndroidEncrypter() {
    }
}
