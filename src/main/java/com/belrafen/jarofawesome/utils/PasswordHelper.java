/*
 * Hashes passwords with PBKDF2 (HMAC-SHA1, 20000 iterations, 160-bit output) under a fresh 16-byte
 * random salt, and saves the hash and salt through AppSettings, one pair for each value of
 * isForDatabase. Verification reloads the saved salt, rehashes the candidate with it and compares
 * the bytes with the saved hash. When isForDatabase is false, a successful store or match also
 * turns on the private filter and sets the refresh flags of the jar, calendar, list, files and
 * stats screens. Crypto exceptions are printed: verification then returns false, and storing saves
 * nothing.
 */
package com.belrafen.jarofawesome.utils;

import android.content.Context;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

class PasswordHelper {

    /**
     * Returns true only when the candidate, hashed with the saved salt, gives exactly the saved
     * hash, so the salt and hash must come from the same storePassword call for this flag.
     */
    static boolean verifyPassword(Context context, String unsafePassword, boolean isForDatabase) {
        try {
            byte[] saltFromDB = AppSettings.loadPasswordSalt(context, isForDatabase);
            byte [] passHashFromDB = AppSettings.loadPasswordHash(context, isForDatabase);
            byte [] pass = hashPassword(unsafePassword, saltFromDB);
            // Arrays.equals compares length and every byte, so the 20-byte result must match the
            // saved hash completely.
            boolean matched = Arrays.equals(passHashFromDB,pass);
            if (matched && !isForDatabase){
                // enable the private filter and mark all screens for refresh
                AppSettings.privateFilterEnabled = true;
                AppSettings.jarNeedsRefresh = true;
                AppSettings.calendarNeedsRefresh = true;
                AppSettings.listNeedsRefresh = true;
                AppSettings.filesNeedRefresh = true;
                AppSettings.statsNeedsRefresh = true;
            }
            return matched;
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Each call draws a new salt, so storing the same password twice saves different hashes;
     * verification still works because the salt is saved with its hash.
     */
    static void storePassword(Context context, String unsafePassword, boolean isForDatabase) {
        try {
            byte[] salt = generateSalt();
            byte [] pass = hashPassword(unsafePassword, salt);
            AppSettings.savePassword(context, pass, salt, isForDatabase);
            if (!isForDatabase) {
                AppSettings.privateFilterEnabled = true;
                AppSettings.jarNeedsRefresh = true;
                AppSettings.calendarNeedsRefresh = true;
                AppSettings.listNeedsRefresh = true;
                AppSettings.filesNeedRefresh = true;
                AppSettings.statsNeedsRefresh = true;
            }
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deterministic for a given password and salt, which is what lets verifyPassword recompute and
     * compare; the result is 160 bits, that is 20 bytes.
     */
    private static byte[] hashPassword(final String password, final byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
        final int ITERATIONS = 20000;
        final int KEY_LENGTH = 160; // SHA-1 with 160 bit
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_LENGTH);
        SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        return f.generateSecret(spec).getEncoded();
    }

    private static byte[] generateSalt() throws NoSuchAlgorithmException {
        final int SALT_BYTE_SIZE = 16;
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        byte[] salt = new byte[SALT_BYTE_SIZE];
        random.nextBytes(salt);
        return salt;
    }

}
