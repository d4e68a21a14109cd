/*
 * Tests RebornPackage and its .rpak files by writing packages through its own API and reading them
 * back with a new instance and TestFiles.entryText. The constructor's second argument is true for
 * a new file and false for an existing one. AddFile and DeleteFile with false wait for Flush,
 * while with true the change reaches the file at once. The last test writes raw headers and
 * expects the constructor to refuse them.
 */
package online.brinedor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** .rpak packages. */
public class RebornPackageTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Adds the text as UTF-8 with its MD5 and defers the write to Flush.
     */
    private static void add(RebornPackage pkg, String path, String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        pkg.AddFile(path, data, data.length, TestFiles.md5(data), false);
    }

    @Test
    public void nestedFilesSurviveFlushAndReopen() throws Exception {
        File file = new File(tmp.getRoot(), "world.rpak");
        RebornPackage pkg = new RebornPackage(file.getPath(), true);
        add(pkg, "top.txt", "top");
        add(pkg, "maps/Island.txt", "island");
        add(pkg, "maps/deep/b.txt", "bbbbbbbb");
        pkg.Flush();

        RebornPackage read = new RebornPackage(file.getPath(), false);
        // Lookups ignore case: island.txt finds the entry added as Island.txt. Name keeps that
        // spelling, while Path is lowercase and starts with a slash.
        RebornPackage.FileEntry island = read.mRoot.FindDirectory("maps").FindFile("island.txt");
        assertEquals("Island.txt", island.Name);
        assertEquals("/maps/island.txt", island.Path);
        assertEquals(6, island.Size);
        assertEquals(TestFiles.md5("island".getBytes(StandardCharsets.UTF_8)), island.Hash);
        assertEquals("island", TestFiles.entryText(file, "/maps/island.txt"));
        assertEquals("bbbbbbbb", TestFiles.entryText(file, "/maps/deep/b.txt"));
        assertEquals("top", TestFiles.entryText(file, "/top.txt"));
        // Six entries for three files show that mEntries holds directories as well as files.
        assertEquals(6, read.mEntries.size());
    }

    @Test
    public void sameNameInOtherCaseReplacesAndDeleteRemoves() throws Exception {
        File file = new File(tmp.getRoot(), "world.rpak");
        RebornPackage pkg = new RebornPackage(file.getPath(), true);
        add(pkg, "maps/a.txt", "old");
        add(pkg, "maps/keep.txt", "keep");
        pkg.Flush();

        pkg = new RebornPackage(file.getPath(), false);
        // The upper-case path replaces maps/a.txt rather than adding a second file, so maps still
        // holds two.
        add(pkg, "MAPS/A.TXT", "newer");
        pkg.Flush();
        RebornPackage read = new RebornPackage(file.getPath(), false);
        assertEquals(2, read.mRoot.FindDirectory("maps").Files.size());
        assertEquals("newer", TestFiles.entryText(file, "/maps/a.txt"));

        // A deferred delete reaches the file only on Flush, after which entryText returns null for
        // it.
        read.DeleteFile("maps/a.txt", false);
        read.Flush();
        assertNull(TestFiles.entryText(file, "/maps/a.txt"));
        assertEquals("keep", TestFiles.entryText(file, "/maps/keep.txt"));
    }

    @Test
    public void changesWithTheirOwnHeaderWriteSurviveReopen() throws Exception {
        File file = TestFiles.pack(tmp.getRoot(), "world.rpak", "maps/a.txt", "old", "maps/keep.txt", "keep");
        RebornPackage pkg = new RebornPackage(file.getPath(), false);
        byte[] data = "new".getBytes(StandardCharsets.UTF_8);
        pkg.AddFile("maps/a.txt", data, data.length, TestFiles.md5(data), true);
        pkg.AddFile("maps/b.txt", data, data.length, TestFiles.md5(data), true);
        // These are read without any Flush, so the true flag made each AddFile write its data and
        // header itself.
        assertEquals("new", TestFiles.entryText(file, "/maps/a.txt"));
        assertEquals("new", TestFiles.entryText(file, "/maps/b.txt"));

        pkg.DeleteFile("maps/keep.txt", true);
        assertNull(TestFiles.entryText(file, "/maps/keep.txt"));
        // A fresh instance sees a.txt and the new b.txt, and not keep.txt.
        assertEquals(2, new RebornPackage(file.getPath(), false).mRoot.FindDirectory("maps").Files.size());
    }

    /**
     * The timeout turns a hang on zero-length content into a failure.
     */
    @Test(timeout = 10000)
    public void emptyFileIsStored() throws Exception {
        File file = TestFiles.pack(tmp.getRoot(), "world.rpak", "empty.txt", "");
        assertEquals("", TestFiles.entryText(file, "/empty.txt"));
    }

    /**
     * Writes each value as a little-endian int, since reverseBytes undoes DataOutputStream's
     * big-endian order. It then adds 64 zero bytes, so the file does not end right after the
     * header.
     */
    private void assertRefused(int... header) throws Exception {
        File file = tmp.newFile();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            for (int value : header) out.writeInt(Integer.reverseBytes(value));
            out.write(new byte[64]);
        }
        // Only IOException counts as a refusal; any other exception escapes and fails the test.
        try {
            new RebornPackage(file.getPath(), false);
            fail("header accepted");
        } catch (IOException expected) {
        }
    }

    @Test
    public void corruptHeadersAreRefused() throws Exception {
        assertRefused(0, 0);
        assertRefused(2000000, 0);
        assertRefused(1, 100000);
        // A root that is a file, and a root that lists itself as its child.
        assertRefused(1, 1, 5, 5, 0, 0);
        assertRefused(1, 1, 0xF0000000, 1, 0, 0);
    }
}
