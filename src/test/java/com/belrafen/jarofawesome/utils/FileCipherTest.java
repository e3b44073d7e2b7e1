/*
 * Checks FileCipher's file-to-file encryption round trip and its error results. On success,
 * encryptFile and decryptFile return a negative number; on failure they return a digit from 0 to
 * 9, and the tests accept any digit. All files live in a JUnit TemporaryFolder, so each test
 * starts with an empty folder and leaves nothing behind.
 */
package com.belrafen.jarofawesome.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

public class FileCipherTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File fileWith(String name, byte[] content) throws IOException {
        // newFile throws if the name already exists, so each name may be used once per test.
        File file = folder.newFile(name);
        Files.write(file.toPath(), content);
        return file;
    }

    private static boolean contains(byte[] data, byte[] part) {
        // Tries every offset at which part still fits; the plain scan is fast enough for the
        // 100,000-byte file used here.
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) return true;
        }
        return false;
    }

    @Test
    public void aPartDecryptsBackToTheOriginalFile() throws IOException {
        byte[] content = new byte[100_000];
        // The fixed seed gives the same content on every run, so a failure can be repeated.
        new Random(7).nextBytes(content);
        byte[] marker = "SQLite format 3 -- my notes".getBytes(StandardCharsets.UTF_8);
        // A readable marker at offset 500 in random data gives the test something known to search
        // for in the output.
        System.arraycopy(marker, 0, content, 500, marker.length);
        File plain = fileWith("db", content);
        File part = new File(folder.getRoot(), "JarAwesome0.bkp");
        File restored = new File(folder.getRoot(), "restored");

        assertTrue(FileCipher.encryptFile(plain, part) < 0);
        byte[] encrypted = Files.readAllBytes(part.toPath());
        // The marker must not appear anywhere in the output, showing the bytes were transformed
        // and not copied.
        assertFalse(contains(encrypted, marker));

        assertTrue(FileCipher.decryptFile(part, restored) < 0);
        // The round trip must give back all 100,000 bytes exactly.
        assertArrayEquals(content, Files.readAllBytes(restored.toPath()));
    }

    @Test
    public void theSameFileEncryptsDifferentlyEachTime() throws IOException {
        File plain = fileWith("meta", "1700000000000-42".getBytes(StandardCharsets.UTF_8));
        File first = new File(folder.getRoot(), "a.bkp");
        File second = new File(folder.getRoot(), "b.bkp");
        assertTrue(FileCipher.encryptFile(plain, first) < 0);
        assertTrue(FileCipher.encryptFile(plain, second) < 0);
        // The two outputs of the same input must differ, yet the second one still decrypts to the
        // original text below.
        assertFalse(Arrays.equals(Files.readAllBytes(first.toPath()), Files.readAllBytes(second.toPath())));

        File restored = new File(folder.getRoot(), "meta2");
        assertTrue(FileCipher.decryptFile(second, restored) < 0);
        assertEquals("1700000000000-42", new String(Files.readAllBytes(restored.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aFileThatIsNotAPartGivesAnErrorDigit() throws IOException {
        // Plain text that encryptFile did not produce.
        File notAPart = fileWith("notes.csv", ("date;title;text\n20240301;A good day;Sunny walk with friends\n"
                + "20240302;Another one;Coffee\n").getBytes(StandardCharsets.UTF_8));
        File out = new File(folder.getRoot(), "out");
        int result = FileCipher.decryptFile(notAPart, out);
        assertTrue(result >= 0 && result <= 9);
        // A failed decrypt leaves no output file behind.
        assertFalse(out.exists());

        // A file of only four bytes.
        File tooShort = fileWith("short.bkp", new byte[]{'J', 'A', 'W', 'B'});
        result = FileCipher.decryptFile(tooShort, out);
        assertTrue(result >= 0 && result <= 9);
    }

    @Test
    public void aDamagedPartGivesAnErrorDigitAndNoOutput() throws IOException {
        byte[] content = new byte[5000];
        new Random(3).nextBytes(content);
        File plain = fileWith("prefs.xml", content);
        File part = new File(folder.getRoot(), "JarAwesome1.bkp");
        assertTrue(FileCipher.encryptFile(plain, part) < 0);

        byte[] encrypted = Files.readAllBytes(part.toPath());
        // Flipping one bit in the middle must be detected: decryption returns an error digit and
        // writes no output.
        encrypted[encrypted.length / 2] ^= 0x01;
        File damaged = fileWith("damaged.bkp", encrypted);
        File out = new File(folder.getRoot(), "out");
        int result = FileCipher.decryptFile(damaged, out);
        assertTrue(result >= 0 && result <= 9);
        assertFalse(out.exists());
    }

    @Test
    public void aMissingInputGivesAnErrorDigit() {
        File missing = new File(folder.getRoot(), "missing.bkp");
        File out = new File(folder.getRoot(), "out");
        int decrypt = FileCipher.decryptFile(missing, out);
        // Both directions report a missing input with a digit, and neither creates the output
        // file.
        int encrypt = FileCipher.encryptFile(missing, out);
        assertTrue(decrypt >= 0 && decrypt <= 9);
        assertTrue(encrypt >= 0 && encrypt <= 9);
        assertFalse(out.exists());
    }
}
