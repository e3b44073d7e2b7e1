/*
 * Encrypts a file into a self-describing backup part and decrypts such a part back, reporting the
 * outcome as an int code instead of throwing. Both public methods build or parse the same header,
 * pass its salt and IV to newCipher, and give the whole header to the cipher as associated data
 * before any file bytes. They then stream the body through transform. Only the static constants
 * are shared, and every call makes its own key and cipher, so calls need no order. On any failure
 * the output file is deleted after its stream has closed.
 */
package com.belrafen.jarofawesome.utils;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts the parts of a local backup.
 *
 * A part is a header (the magic "JAWB", a format version byte, a random 16-byte salt and a random
 * 12-byte IV) followed by the AES-GCM encrypted file with its 16-byte tag; the header is
 * authenticated with it. The AES key is derived by PBKDF2 from the class's own passphrase and the
 * salt.
 *
 * Both methods return a negative number on success, or a single-digit error code: 0 the input file
 * does not exist, 1 reading or writing failed, 2 the input is not a backup part, 3 the part has a
 * format version this class does not know, 4 the part is damaged or was not written by this class,
 * 5 the cipher is not available.
 */
public class FileCipher {

    private static final char[] passphrase = "jar-of-awesome/backup-part".toCharArray();
    private static final byte[] magic = {'J', 'A', 'W', 'B'};
    private static final byte version = 1;
    private static final int saltLength = 16;
    private static final int ivLength = 12;
    private static final int tagBits = 128;
    private static final int iterations = 10000;
    private static final int keyBits = 256;
    /**
     * 4 + 1 + 16 + 12 = 33 bytes: the version sits at offset 4, the salt at offsets 5 to 20 and
     * the IV at offsets 21 to 32.
     */
    private static final int headerLength = magic.length + 1 + saltLength + ivLength;

    private static final int DONE = -1;
    private static final int ERROR_NO_INPUT = 0;
    private static final int ERROR_IO = 1;
    private static final int ERROR_NOT_A_PART = 2;
    private static final int ERROR_VERSION = 3;
    private static final int ERROR_DAMAGED = 4;
    private static final int ERROR_CIPHER = 5;

    public static int encryptFile(File in, File out) {
        if (!in.exists()) return ERROR_NO_INPUT;
        // A fresh random salt gives each part its own derived key, and a fresh IV goes with it, so
        // encrypting the same file twice gives two different parts.
        SecureRandom random = new SecureRandom();
        byte[] header = new byte[headerLength];
        System.arraycopy(magic, 0, header, 0, magic.length);
        header[magic.length] = version;
        byte[] salt = new byte[saltLength];
        byte[] iv = new byte[ivLength];
        random.nextBytes(salt);
        random.nextBytes(iv);
        System.arraycopy(salt, 0, header, magic.length + 1, saltLength);
        System.arraycopy(iv, 0, header, magic.length + 1 + saltLength, ivLength);

        int result;
        try (InputStream input = new FileInputStream(in); OutputStream output = new FileOutputStream(out)) {
            Cipher cipher = newCipher(Cipher.ENCRYPT_MODE, salt, iv);
            // GCM takes associated data only before update is first called, so the header must go
            // in here. This binds magic, version, salt and IV to the tag, and a change to any
            // header byte makes decryption fail.
            cipher.updateAAD(header);
            output.write(header);
            transform(cipher, input, output);
            result = DONE;
        } catch (IOException e) {
            result = ERROR_IO;
        } catch (GeneralSecurityException e) {
            result = ERROR_CIPHER;
        }
        // Runs after the try-with-resources has closed both streams, so a half-written part is
        // removed instead of being left behind.
        if (result != DONE) out.delete();
        return result;
    }

    public static int decryptFile(File in, File out) {
        if (!in.exists()) return ERROR_NO_INPUT;
        // The smallest possible part is the 33-byte header plus the 16-byte tag (128 / 8), so 49
        // bytes. Anything shorter, including an empty file, is rejected without being opened.
        if (in.length() < headerLength + tagBits / 8) return ERROR_NOT_A_PART;

        int result;
        try (DataInputStream input = new DataInputStream(new FileInputStream(in))) {
            byte[] header = new byte[headerLength];
            input.readFully(header);
            // These early returns come before the output stream is opened, so no output file
            // exists that would need deleting.
            if (!Arrays.equals(Arrays.copyOf(header, magic.length), magic)) return ERROR_NOT_A_PART;
            if (header[magic.length] != version) return ERROR_VERSION;
            byte[] salt = Arrays.copyOfRange(header, magic.length + 1, magic.length + 1 + saltLength);
            byte[] iv = Arrays.copyOfRange(header, magic.length + 1 + saltLength, headerLength);

            try (OutputStream output = new FileOutputStream(out)) {
                Cipher cipher = newCipher(Cipher.DECRYPT_MODE, salt, iv);
                cipher.updateAAD(header);
                transform(cipher, input, output);
                result = DONE;
            } catch (AEADBadTagException e) {
                result = ERROR_DAMAGED;
            } catch (GeneralSecurityException e) {
                result = ERROR_CIPHER;
            }
        } catch (EOFException e) {
            result = ERROR_NOT_A_PART;
        } catch (IOException e) {
            result = ERROR_IO;
        }
        // Decrypted bytes are written as update returns them, so out may already hold data when
        // the tag check fails; deleting it leaves no unverified output.
        if (result != DONE) out.delete();
        return result;
    }

    private static Cipher newCipher(int mode, byte[] salt, byte[] iv) throws GeneralSecurityException {
        // The key is derived anew from the salt on every call, 10000 PBKDF2 rounds giving 256
        // bits, so a part only decrypts with the salt stored in its own header.
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        byte[] key = factory.generateSecret(new PBEKeySpec(passphrase, salt, iterations, keyBits)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(tagBits, iv));
        return cipher;
    }

    private static void transform(Cipher cipher, InputStream input, OutputStream output)
            throws IOException, GeneralSecurityException {
        byte[] buffer = new byte[8192];
        int read;
        // update may return null when too little input has built up to give output, hence the
        // check. In encrypt mode doFinal writes the last bytes and appends the 16-byte tag; in
        // decrypt mode it verifies the tag.
        while ((read = input.read(buffer)) != -1) {
            byte[] chunk = cipher.update(buffer, 0, read);
            if (chunk != null) output.write(chunk);
        }
        output.write(cipher.doFinal());
    }
}
