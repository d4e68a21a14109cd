/*
 * Tests SyncList in a plain temporary files dir: parsing the sync.lst text format, the cr.bin
 * round trip, the scan of the files dir, and processSync. processSync changes the local dir to
 * match a target and returns what must be downloaded. listing() builds the target with files,
 * packages, lines that must be skipped and a directory that points outside the files dir.
 */
package online.brinedor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/** cr.bin, sync.lst, the scan of the files dir and what a sync does. */
public class SyncListTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File files;

    @Before
    public void makeFilesDir() throws Exception {
        files = tmp.newFolder("files");
    }

    private static String md5(String text) throws Exception {
        return TestFiles.md5(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Entry lines are path, name, a 0, size and MD5. Package lines instead give, after the size,
     * the number of their [rpak] section, a parts count and a part size, so w.rpak owns section 0
     * and new.rpak owns section 1. The too-few-fields and short lines must be skipped.
     */
    private String listing() throws Exception {
        return "[directories]\ndata\npacks\nnewdir\n../outside\n"
                + "[entries]\ndata/a.txt a.txt 0 4 " + md5("aaaa") + "\n"
                + "data/b.txt b.txt 0 3 " + md5("bbb") + "\n"
                + "data/new.txt new.txt 0 5 " + md5("new!!") + "\n"
                + "too few fields\n"
                + "packs/w.rpak w.rpak 0 100 0 1 64\n"
                + "packs/new.rpak new.rpak 0 50 1 2 32\n"
                + "[rpak] 0\n/a.txt a.txt 0 1 " + md5("a") + "\n/c.txt c.txt 0 1 " + md5("c") + "\nshort\n"
                + "[rpak] 1\n/n.txt n.txt 0 1 " + md5("n") + "\n";
    }

    @Test
    public void listingIsParsedAndSurvivesCrBin() throws Exception {
        SyncList list = new SyncList(files.getAbsolutePath());
        list.readListing(listing(), "");
        // Directories are kept as written, ../outside included; only processSync declines to
        // create it.
        assertEquals(Set.of("data", "packs", "newdir", "../outside"), list.mDirsList);
        assertEquals(Set.of("data/a.txt", "data/b.txt", "data/new.txt"), list.mEntries.keySet());
        assertEquals(md5("aaaa"), list.mEntries.get("data/a.txt").hash);
        SyncList.PackageItem pack = list.mPackageList.get("packs/w.rpak");
        assertEquals(100, pack.size);
        assertEquals(1, pack.partsCount);
        assertEquals(64, pack.partSize);
        assertEquals(Set.of("/a.txt", "/c.txt"), pack.entries.keySet());
        // Each package entry points back to its package through parent.
        assertSame(pack, pack.entries.get("/c.txt").parent);
        assertEquals(Set.of("/n.txt"), list.mPackageList.get("packs/new.rpak").entries.keySet());

        list.writeFile("cr.bin");
        SyncList read = new SyncList(files.getAbsolutePath());
        assertTrue(read.readFile("cr.bin"));
        assertEquals(list.mDirsList, read.mDirsList);
        assertEquals(4, read.mEntries.get("data/a.txt").size);
        assertEquals(md5("aaaa"), read.mEntries.get("data/a.txt").hash);
        assertEquals(md5("c"), read.mPackageList.get("packs/w.rpak").entries.get("/c.txt").hash);
        // readFile returns false for a file that is not there instead of throwing.
        assertFalse(new SyncList(files.getAbsolutePath()).readFile("missing.bin"));
    }

    @Test
    public void actualizeScansTheFilesDir() throws Exception {
        TestFiles.write(files, "cr.bin", "x");
        TestFiles.write(files, "version.txt", "1");
        TestFiles.write(files, "data/a.txt", "aaaa");
        File partial = TestFiles.write(files, "data/a.txt.tmp", "aa");
        TestFiles.pack(files, "packs/w.rpak", "a.txt", "a");
        SyncList local = new SyncList(files.getAbsolutePath());
        // The earlier listing with gone.txt checks that actualize replaces the entries with what
        // is on disk.
        local.readListing("[entries]\ngone.txt gone.txt 0 1 h\n", "");

        // The scan skips cr.bin and version.txt, deletes the leftover .tmp file and hashes each
        // package entry from its content.
        local.actualize(false);
        assertEquals(Set.of("data", "packs"), local.mDirsList);
        assertEquals(Set.of("data/a.txt"), local.mEntries.keySet());
        assertEquals(4, local.mEntries.get("data/a.txt").size);
        assertFalse(partial.exists());
        assertEquals(md5("a"), local.mPackageList.get("packs/w.rpak").entries.get("/a.txt").hash);
    }

    @Test
    public void processSyncDeletesCreatesAndListsWhatToFetch() throws Exception {
        TestFiles.write(files, "data/a.txt", "aaaa");
        TestFiles.write(files, "data/b.txt", "bb");
        File stale = TestFiles.write(files, "data/stale.txt", "s");
        new File(files, "old").mkdirs();
        File pack = TestFiles.pack(files, "packs/w.rpak", "a.txt", "a", "b.txt", "b");
        File victim = TestFiles.write(tmp.getRoot(), "victim.txt", "v");
        SyncList local = new SyncList(files.getAbsolutePath());
        local.actualize(false);
        // The extra ../victim.txt entry lies outside the files dir, and processSync must not
        // delete it even though target lacks it.
        local.readListing("[entries]\n../victim.txt victim.txt 0 1 h\n", "");
        SyncList target = new SyncList(files.getAbsolutePath());
        target.readListing(listing(), "");

        Set<String> fetch = new HashSet<>();
        for (SyncList.ListItem item : local.processSync(target)) fetch.add(item.path);
        // a.txt and /a.txt match their hashes and are skipped. b.txt differs in size, new.txt is
        // new and /c.txt is missing from w.rpak. new.rpak is listed whole by its path, while
        // package entries are listed by their inner path.
        assertEquals(Set.of("data/b.txt", "data/new.txt", "/c.txt", "packs/new.rpak"), fetch);
        // The local size of 2 is recorded on the target entry as oldSize.
        assertEquals(2, target.mEntries.get("data/b.txt").oldSize);

        // Files and directories absent from target are deleted, and directories only in target are
        // created except ../outside; b.txt is removed from inside w.rpak.
        assertFalse(stale.exists());
        assertFalse(new File(files, "old").exists());
        assertTrue(new File(files, "newdir").isDirectory());
        assertFalse(new File(tmp.getRoot(), "outside").exists());
        assertTrue(victim.exists());
        assertNull(TestFiles.entryText(pack, "/b.txt"));
        assertEquals("a", TestFiles.entryText(pack, "/a.txt"));
    }
}
