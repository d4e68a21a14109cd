/*
 * Stand-in for the game's update server, which is not part of this project and is not rebuilt:
 * it serves one folder of game files on localhost the way SyncDiff and SyncList read them. The
 * listing, the compression and the package parts are all computed from the folder on each request.
 */
package online.brinedor.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import online.brinedor.game.RebornPackage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;

/**
 * Serves under /launcher_mobile/:
 * launcher_version.txt and version.txt from the folder's top;
 * sync.lst, the listing of every other file and directory;
 * filesystem/PATH.compressed, a plain file as a 4-byte big-endian size and its zlib deflate;
 * filesystem/PACKAGE.bN, part N of a .rpak package cut into parts of partSize bytes;
 * filesystem/PACKAGE_rpakENTRY.compressed, an entry as a 4-byte big-endian size and the bytes the
 * package stores for it. Anything else is a 404.
 */
public class UpdateServer {
    private static final String PREFIX = "/launcher_mobile/";
    private static final Pattern PART = Pattern.compile("(.*\\.rpak)\\.b(\\d+)");

    private final File mFolder;
    private final int mPartSize;
    private volatile long mDelay;
    private HttpServer mServer;

    public UpdateServer(File folder, int partSize) {
        mFolder = folder;
        mPartSize = partSize;
    }

    /** Makes every filesystem answer wait this long, like a slow network. */
    public void setDelay(long millis) {
        mDelay = millis;
    }

    /** Listens on a free port of 127.0.0.1 and returns the address SyncDiff takes as its host. */
    public String start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        mServer.start();
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        try {
            if (path.startsWith(PREFIX)) body = answer(path.substring(PREFIX.length()));
        } catch (IOException e) {
            body = null;
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private byte[] answer(String name) throws IOException {
        if (name.equals("launcher_version.txt") || name.equals("version.txt")) {
            File file = new File(mFolder, name);
            return file.isFile() ? Files.readString(file.toPath()).trim().getBytes(StandardCharsets.UTF_8) : null;
        }
        if (name.equals("sync.lst")) return listing().getBytes(StandardCharsets.UTF_8);
        if (!name.startsWith("filesystem/")) return null;
        name = name.substring("filesystem/".length());
        sleep();

        Matcher part = PART.matcher(name);
        if (part.matches()) {
            File file = file(part.group(1));
            if (file == null) return null;
            byte[] data = Files.readAllBytes(file.toPath());
            int from = Integer.parseInt(part.group(2)) * mPartSize;
            return from < data.length || from == 0 ? Arrays.copyOfRange(data, from, Math.min(data.length, from + mPartSize)) : null;
        }
        if (!name.endsWith(".compressed")) return null;
        name = name.substring(0, name.length() - ".compressed".length());

        int split = name.indexOf(".rpak_rpak/");
        if (split >= 0) {
            File file = file(name.substring(0, split + ".rpak".length()));
            if (file == null) return null;
            String entryPath = name.substring(split + ".rpak_rpak".length());
            for (RebornPackage.Entry entry : new RebornPackage(file.getPath(), false).mEntries) {
                if (entry instanceof RebornPackage.FileEntry && entry.Path.equals(entryPath)) {
                    return sized(entry.Size, stored(file, entry));
                }
            }
            return null;
        }
        File file = file(name);
        if (file == null || name.endsWith(".rpak")) return null;
        byte[] data = Files.readAllBytes(file.toPath());
        return sized(data.length, deflate(data));
    }

    private File file(String relativePath) throws IOException {
        File file = new File(mFolder, relativePath);
        boolean inside = file.getCanonicalPath().startsWith(mFolder.getCanonicalPath() + File.separator);
        return inside && file.isFile() ? file : null;
    }

    private void sleep() {
        try {
            Thread.sleep(mDelay);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** sync.lst as SyncList.readListing parses it. */
    String listing() throws IOException {
        StringBuilder dirs = new StringBuilder("[directories]\n");
        StringBuilder entries = new StringBuilder("[entries]\n");
        StringBuilder packages = new StringBuilder();
        List<File> files = new ArrayList<>();
        walk(mFolder, dirs, files);
        int index = 0;
        for (File file : files) {
            String path = relative(file);
            if (path.equals("launcher_version.txt") || path.equals("version.txt")) continue;
            byte[] data = Files.readAllBytes(file.toPath());
            if (!file.getName().endsWith(".rpak")) {
                entries.append(String.format("%s %s %d %d %s\n", path, file.getName(), 4 + deflate(data).length, data.length, md5(data)));
                continue;
            }
            long parts = Math.max(1, (data.length + mPartSize - 1) / mPartSize);
            entries.append(String.format("%s %s %d %d %d %d %d\n", path, file.getName(), data.length, data.length, index, parts, mPartSize));
            packages.append("[rpak] ").append(index++).append('\n');
            for (RebornPackage.Entry entry : new RebornPackage(file.getPath(), false).mEntries) {
                if (entry instanceof RebornPackage.FileEntry) {
                    packages.append(String.format("%s %s %d %d %s\n", entry.Path, entry.Name, 4 + entry.CompressedSize, entry.CompressedSize, entry.Hash));
                }
            }
        }
        return dirs.append(entries).append(packages).toString();
    }

    private void walk(File dir, StringBuilder dirs, List<File> files) {
        File[] children = dir.listFiles();
        if (children == null) return;
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                dirs.append(relative(child)).append('\n');
                walk(child, dirs, files);
            } else {
                files.add(child);
            }
        }
    }

    private String relative(File file) {
        return mFolder.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
    }

    private static byte[] stored(File pack, RebornPackage.Entry entry) throws IOException {
        byte[] data = new byte[entry.CompressedSize];
        try (RandomAccessFile in = new RandomAccessFile(pack, "r")) {
            in.seek(entry.FileOffset);
            in.readFully(data);
        }
        return data;
    }

    private static byte[] sized(int size, byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(out);
        dos.writeInt(size);
        dos.write(data);
        return out.toByteArray();
    }

    private static byte[] deflate(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(out)) {
            deflater.write(data);
        }
        return out.toByteArray();
    }

    private static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
