/*
 * Test helpers that write plain files and RebornPackage archives under a directory, then read back
 * a file's text or the bytes a package stores for one entry, with all text handled as UTF-8.
 */
package online.brinedor.game;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

/** Writes the game files the tests serve or install. */
final class TestFiles {
    private TestFiles() {
    }

    /**
     * Missing parent directories are created first, so nested paths such as a/b/c.txt work, and an
     * existing file is overwritten.
     */
    static File write(File dir, String path, String text) throws IOException {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** A package holding, for each pair of arguments, an entry path and its text. */
    static File pack(File dir, String path, String... entries) throws Exception {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        RebornPackage pkg = new RebornPackage(file.getPath(), true);
        // Entries alternate path and text, so an odd count throws ArrayIndexOutOfBoundsException
        // on entries[i + 1].
        for (int i = 0; i < entries.length; i += 2) {
            byte[] data = entries[i + 1].getBytes(StandardCharsets.UTF_8);
            pkg.AddFile(entries[i], data, data.length, md5(data), false);
        }
        pkg.Flush();
        return file;
    }

    static String md5(byte[] data) throws Exception {
        // The signum 1 keeps the digest positive, and %032x zero-pads it, so the result is always
        // 32 hex digits, even when the first byte is below 0x10.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    /** The bytes a package stores for the entry with this path, or null. */
    static String entryText(File pack, String entryPath) throws Exception {
        RebornPackage pkg = new RebornPackage(pack.getPath(), false);
        for (RebornPackage.Entry entry : pkg.mEntries) {
            if (entry instanceof RebornPackage.FileEntry && entry.Path.equals(entryPath)) {
                // CompressedSize bytes are read raw from FileOffset, so the result is the entry's
                // bytes exactly as stored, decoded as UTF-8.
                byte[] data = new byte[entry.CompressedSize];
                try (java.io.RandomAccessFile in = new java.io.RandomAccessFile(pack, "r")) {
                    in.seek(entry.FileOffset);
                    in.readFully(data);
                }
                return new String(data, StandardCharsets.UTF_8);
            }
        }
        // Reached when no file entry has exactly this path.
        return null;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
