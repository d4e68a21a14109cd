/*
 * Reads and edits a single-file archive laid out as a little-endian entry count and names length,
 * then 16-byte entry records, a block of null-terminated UTF-8 names and 32 hash bytes per entry,
 * followed by file data. ReadHeader rebuilds a tree of DirectoryEntry and FileEntry objects from
 * the flat record list, where each directory points at a contiguous run of child records. Edits
 * change the tree and write file bytes at once; Flush (or writeHeader set to true) then flattens
 * the tree back into mEntries with EnsureAllEntries and rewrites the header, first moving any file
 * data the grown header would cover. The public mutators lock on the package instance.
 */
package online.brinedor.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Stack;

public class RebornPackage
{
	/**
	 * Root directory; EnsureAllEntries always places it as record 0, which ReadHeader requires.
	 */
	public DirectoryEntry mRoot;
	/**
	 * Flat record list in header order; each directory's EntriesIndex refers to positions in it,
	 * so it is rebuilt from the tree before every header write.
	 */
	public List<Entry> mEntries;

	public String mPath;
	public String mName;
	/**
	 * Directory record: its children are the EntriesCount records starting at EntriesIndex in
	 * mEntries.
	 */
	public class DirectoryEntry extends Entry
	{
		public int EntriesCount;
		public int EntriesIndex;

		public List<DirectoryEntry> Directories = new LinkedList();
		public List<FileEntry> Files = new LinkedList();

		@Override
		public void Read(DataInputStream stream) throws IOException
		{
			// This int carries the directory flag, which ReadHeader has already tested to choose
			// this class.
			stream.readInt(); // type flag, not needed here
			// reverseBytes because DataInputStream reads big-endian while the archive stores ints
			// little-endian.
			EntriesCount = Integer.reverseBytes(stream.readInt());
			EntriesIndex = Integer.reverseBytes(stream.readInt());
			NameOffset = Integer.reverseBytes(stream.readInt());
		}

		@Override
		public void Write(DataOutputStream stream) throws IOException
		{
			// A nonzero top nibble in the first int is what marks a directory when read back.
			stream.writeInt(Integer.reverseBytes(0xF0000000)); // directory flag
			stream.writeInt(Integer.reverseBytes(EntriesCount));
			stream.writeInt(Integer.reverseBytes(EntriesIndex));
			stream.writeInt(Integer.reverseBytes(NameOffset));
		}

		/**
		 * Case-insensitive lookup by comparing the lowercased name with NameLower; linear scan,
		 * null when absent.
		 */
		public DirectoryEntry FindDirectory(String name)
		{
			name = name.toLowerCase();

			for (DirectoryEntry dir : Directories)
				if (dir.NameLower.equals(name))
					return dir;

			return null;
		}

		public FileEntry FindFile(String name)
		{
			name = name.toLowerCase();

			for (FileEntry file : Files)
				if (file.NameLower.equals(name))
					return file;

			return null;
		}
	}

	public abstract class Entry
	{
		public int Size; // masked with 0x0FFFFFFF on read
		public int CompressedSize;
		public int FileOffset;
		public int NameOffset;
		/**
		 * Must encode to exactly 32 UTF-8 bytes, since the hash block is read back at a fixed 32
		 * bytes per entry.
		 */
		public String Hash;
		public String Name;
		public String NameLower;
		/**
		 * Lowercased names joined with "/" from the root, e.g. "/data/a.bin"; the root's Path is
		 * "".
		 */
		public String Path;
		public DirectoryEntry Parent;
		public RebornPackage File;

		public abstract void Read(DataInputStream stream) throws IOException;

		public abstract void Write(DataOutputStream stream) throws IOException;
	}

	public class FileEntry extends Entry
	{
		@Override
		public void Read(DataInputStream stream) throws IOException
		{
			// The top four bits hold the type flag, so masking leaves sizes up to 0x0FFFFFFF.
			Size = Integer.reverseBytes(stream.readInt()) & 0x0FFFFFFF;
			CompressedSize = Integer.reverseBytes(stream.readInt());
			FileOffset = Integer.reverseBytes(stream.readInt());
			NameOffset = Integer.reverseBytes(stream.readInt());
		}

		@Override
		public void Write(DataOutputStream stream) throws IOException
		{
			// Written unmasked, so Size must stay below 0x10000000 or the record would read back
			// as a directory.
			stream.writeInt(Integer.reverseBytes(Size));
			stream.writeInt(Integer.reverseBytes(CompressedSize));
			stream.writeInt(Integer.reverseBytes(FileOffset));
			stream.writeInt(Integer.reverseBytes(NameOffset));
		}
	}

	/**
	 * Byte length of the names block; GetHeaderBlockCount needs it to find where file data begins.
	 */
	private int mNamesLength = 0;
	private File mFile;

	/**
	 * Four little-endian ints per record.
	 */
	static int ENTRY_SIZE = 16;

	/**
	 * With create, makes the file if missing and writes a header holding only an empty root;
	 * otherwise parses the existing header, throwing IOException on malformed values.
	 */
	public RebornPackage(String path, boolean create) throws IOException
	{
		mPath = path;
		mFile = new File(mPath);

		if (create) mFile.createNewFile();

		if (create) WriteNewArchive();
		else ReadHeader();
	}

	public void WriteNewArchive() throws IOException
	{
		EnsureAllEntries();
		WriteHeader();
	}

	/**
	 * Collects bytes up to a zero terminator and decodes them as UTF-8; throws EOFException if the
	 * stream ends first.
	 */
	private static String ReadString(DataInputStream stream) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		for(;;) {
			byte b = stream.readByte();
			if (b == 0) break;
			bytes.write(b);
		}

		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	// Sort and fill "mEntries", walking the directory tree
	private void EnsureAllEntries()
	{
		// Create
		if (mEntries == null)
		{
			// On first use creates the empty root so a new archive still has one record.
			mEntries = new LinkedList();
			mRoot = new DirectoryEntry();
			mRoot.Name = "";
			mRoot.Path = "";
		}

		// Do our sorty thing
		Stack<DirectoryEntry> stack = new Stack();
		List<Entry> allEntries = new LinkedList();
		mEntries.clear();
		// Root goes first, at index 0, where ReadHeader expects it.
		mEntries.add(mRoot);
		stack.push(mRoot);

		while (!stack.isEmpty())
		{
			DirectoryEntry parent = stack.pop();
			// Example: root holding directories "b", "a" and file "c" gets EntriesIndex 1 and
			// count 3, and records 1..3 become a, b, c. The stack then pops b before a, so b's
			// children start at index 4.
			parent.EntriesCount = parent.Directories.size() + parent.Files.size();
			parent.EntriesIndex = mEntries.size();

			allEntries.clear();
			allEntries.addAll(parent.Directories);
			allEntries.addAll(parent.Files);
			// Sorts case-sensitively on Name, while lookups compare NameLower.
			Collections.sort(allEntries, (a, b) -> a.Name.compareTo(b.Name));

			for (Entry entry : allEntries)
			{
				mEntries.add(entry);

				if (entry instanceof DirectoryEntry)
				{
					stack.push((DirectoryEntry)entry);
				}
			}
		}
	}

	private void ReadHeader() throws IOException
	{
		DataInputStream headerR = new DataInputStream(new FileInputStream(mFile));

		// The two leading ints must be there.
		if (mFile.length() < 8)
		{
			headerR.close();
			throw new IOException("file too short!");
		}

		// Load entries
		int entryCount = Integer.reverseBytes(headerR.readInt());
		mNamesLength = Integer.reverseBytes(headerR.readInt());

		if (entryCount > 1000000)
		{
			headerR.close();
			throw new IOException("entryCount too big!");
		}

		if (entryCount < 1)
		{
			headerR.close();
			throw new IOException("entryCount invalid!");
		}

		if (mNamesLength < 0 || mNamesLength > mFile.length())
		{
			headerR.close();
			throw new IOException("namesLength invalid!");
		}

		// The three header blocks are read back to back in file order into separate buffers.
		byte[] entriesData = new byte[ENTRY_SIZE * entryCount];
		headerR.read(entriesData);

		byte[] namesData = new byte[mNamesLength];
		headerR.read(namesData);

		byte[] hashData = new byte[entryCount * 32];
		headerR.read(hashData);
		headerR.close();

		DataInputStream entriesR = new DataInputStream(new ByteArrayInputStream(entriesData));
		DataInputStream namesR = new DataInputStream(new ByteArrayInputStream(namesData));
		DataInputStream hashR = new DataInputStream(new ByteArrayInputStream(hashData));
		mEntries = new LinkedList();

		for (int i = 0; i < entryCount; i++)
		{
			// Is this entry a file or a folder?
			entriesR.reset();
			// reset returns to the buffer start (a ByteArrayInputStream's default mark is 0) so
			// skip lands on record i; this repeats below because reading the type consumed the int
			// that Read expects.
			entriesR.skip(ENTRY_SIZE * i);
			int type = Integer.reverseBytes(entriesR.readInt());
			boolean IsDir = (type & 0xF0000000) != 0;

			Entry entry;
			entriesR.reset();
			entriesR.skip(ENTRY_SIZE * i);

			if (IsDir) entry = new DirectoryEntry();
				else entry = new FileEntry();

			entry.Read(entriesR);
			namesR.reset();
			// NameOffset is a byte offset into the names block; several records may share one
			// name.
			namesR.skip(entry.NameOffset);
			entry.Name = ReadString(namesR);
			entry.NameLower = entry.Name.toLowerCase();

			hashR.reset();
			hashR.skip(i * 32);
			byte[] hashBuf = new byte[32];
			hashR.read(hashBuf);
			// Directories read back the 32 zero bytes written for them.
			entry.Hash = new String(hashBuf, StandardCharsets.UTF_8);

			entry.File = this;

			mEntries.add(entry);
		}

		// Assign Parent/Path and such
		if (!(mEntries.get(0) instanceof DirectoryEntry))
			throw new IOException("root entry is not a directory!");
		mRoot = (DirectoryEntry)mEntries.get(0);
		mRoot.Path = "";
		Stack<DirectoryEntry> stack = new Stack<>();
		stack.push(mRoot);

		while (!stack.isEmpty())
		{
			DirectoryEntry parent = stack.pop();
			// Keeps every child index inside mEntries; e.g. with 5 records, index 3 and count 2
			// passes, count 3 fails.
			if (parent.EntriesIndex < 0 || parent.EntriesCount < 0 || parent.EntriesCount > mEntries.size() - parent.EntriesIndex)
				throw new IOException("directory entry range invalid!");
			int index = parent.EntriesIndex;
			int end = parent.EntriesIndex + parent.EntriesCount;

			while (index < end)
			{
				Entry entry = mEntries.get(index);
				// Each record may have one parent and the root none, which stops a cyclic header
				// from looping forever.
				if (entry == mRoot || entry.Parent != null)
					throw new IOException("entry referenced more than once!");
				entry.Parent = parent;

				if (entry instanceof DirectoryEntry)
				{
					DirectoryEntry dir = (DirectoryEntry)entry;
					dir.Path = parent.Path + "/" + dir.NameLower;
					parent.Directories.add(dir);
					stack.push(dir);
				}
				else
				{
					entry.Path = parent.Path + "/" + entry.NameLower;
					parent.Files.add((FileEntry)entry);
				}

				index++;
			}
		}
	}

	// Returns the header names data and NameOffset's
	private byte[] GetHeaderNamesData() throws IOException
	{
		ByteArrayOutputStream headerNamesMS = new ByteArrayOutputStream();
		DataOutputStream headerNamesW = new DataOutputStream(headerNamesMS);
		HashMap<String, Integer> remember = new HashMap<>(); // Avoid writing the same strings
		byte[] nameBuffer;

		for (Entry entry : mEntries)
		{
			String name = entry.Name;
			int offset;

			// Equal names share one offset; e.g. two directories named "data" both point at the
			// first copy.
			if (remember.containsKey(name))
			{
				offset = remember.get(name);
				entry.NameOffset = offset;
			}
			else
			{
				// Taken before writing, so the offset points at the name's first byte.
				offset = headerNamesMS.size();
				entry.NameOffset = offset;
				remember.put(name, offset);
				nameBuffer = name.getBytes(StandardCharsets.UTF_8);
				headerNamesW.write(nameBuffer);
				headerNamesW.write(0);
			}
		}

		return headerNamesMS.toByteArray();
	}

	// Returns the hash entry data
	private byte[] GetHeaderHashData() throws IOException
	{
		ByteArrayOutputStream headerHashMS = new ByteArrayOutputStream();
		DataOutputStream headerHashW = new DataOutputStream(headerHashMS);

		for (Entry entry : mEntries)
		{
			if (entry instanceof DirectoryEntry)
			{
				// Directories get 32 zero bytes so every entry keeps a fixed-size slot.
				headerHashW.write(new byte[32]);
				continue;
			}

			headerHashW.write(entry.Hash.getBytes(StandardCharsets.UTF_8));
		}

		return headerHashMS.toByteArray();
	}

	// Returns the header entry data
	private byte[] GetHeaderEntriesData() throws IOException
	{
		ByteArrayOutputStream headerEntriesMS = new ByteArrayOutputStream();
		DataOutputStream headerEntriesW = new DataOutputStream(headerEntriesMS);

		for (Entry entry : mEntries)
			entry.Write(headerEntriesW);

		return headerEntriesMS.toByteArray();
	}

	/**
	 * Returns the FileEntry with the smallest FileOffset strictly greater than offset, or null
	 * when none.
	 */
	private Entry FindFirstFileAfter(int offset)
	{
		Entry result = null;

		for (Entry entry : mEntries)
		{
			if (entry instanceof FileEntry && entry.FileOffset > offset && (result == null || entry.FileOffset < result.FileOffset))
				result = entry;
		}

		return result;
	}

	private int FindHole(int size, int exclStart, int exclEnd)
	{
		int bestHoleOffset = 0;
		int bestHoleSize = -1;
		List<Entry> fileArray = new LinkedList();

		// Get all files, sorted by file offset.
		for (Entry entry : mEntries)
			if (entry instanceof FileEntry) fileArray.add(entry);
		Collections.sort(fileArray, (a, b) -> a.FileOffset - b.FileOffset);

		for (int i = 1; i < fileArray.size(); i++)
		{
			Entry last = fileArray.get(i - 1);
			Entry now = fileArray.get(i);

			int lastEnd = last.FileOffset + last.CompressedSize;
			int nowBeg = now.FileOffset;

			if (nowBeg > exclStart && lastEnd < exclEnd) continue;
			if (lastEnd >= nowBeg) continue;

			int holeSize = nowBeg - lastEnd;
			if (holeSize < size) continue;

			if (holeSize < bestHoleSize)
			{
				bestHoleOffset = lastEnd;
				bestHoleSize = holeSize;
			}
		}

		return bestHoleOffset;
	}

	/**
	 * With no file data, returns the header's end so the first file lands right after the header.
	 */
	private int FindEndBlock()
	{
		int endBlock = 0;

		for (Entry entry : mEntries)
			if (entry instanceof FileEntry)
			{
				int end = entry.FileOffset + entry.CompressedSize;
				if (end > endBlock) endBlock = end;
			}

		if (endBlock == 0) return GetHeaderBlockCount();
		return endBlock;
	}

	private void RelocateFile(RandomAccessFile w, Entry entry, int newPos) throws IOException
	{
		// Bytes still to copy.
		int end = entry.CompressedSize;
		int fileOffset = entry.FileOffset;

		// Overlapping source and target ranges are left alone
		if (newPos + end > fileOffset && newPos < fileOffset + end)
		{
			return;
		}

		// Save old pos and write file with new pos
		long old = w.getFilePointer();
		long inpos = fileOffset;
		long outpos = newPos;
		byte[] buffer = new byte[16 * 1024];
		while (end > 0)
		{
			w.seek(inpos);
			// One RandomAccessFile serves both ends, so it seeks to the source before each 16 KiB
			// read and to the target before each write.
			int read = w.read(buffer, 0, Math.min(end, buffer.length));
			w.seek(outpos);
			w.write(buffer, 0, read);
			end -= read;
			inpos += read;
			outpos += read;
		}
		// Restores the pointer so the caller's position is unchanged.
		w.seek(old);

		entry.FileOffset = newPos;
	}

	/**
	 * Moves every file that starts after the entry's offset (0 when entry is null) and before
	 * offset + size to the end of the data. Example: the header needs 300 bytes and a file sits at
	 * 200 with 50 bytes; it moves to max(end of data, 300).
	 */
	private void EnsureSpace(RandomAccessFile w, Entry entry, int size) throws IOException
	{
		// Find first file that is located right after the header
		int fileOffset = 0;
		int endBlock;

		if (entry != null)
		{
			fileOffset = entry.FileOffset;
		}

		endBlock = fileOffset + size;
		Entry fileAfter = FindFirstFileAfter(fileOffset);

		// Move every file inside the needed range to the end of the data
		while (fileAfter != null && fileAfter.FileOffset < endBlock)
		{
			int fileAfterSize = fileAfter.CompressedSize;

			// At least the range's end, or an empty file at the end of the data would stay in place.
			int newPos = Math.max(FindEndBlock(), endBlock);

			RelocateFile(w, fileAfter, newPos);
			// Searches again from the start, as the moved file now lies past the range and the
			// next file inside it may be any remaining one.
			fileAfter = FindFirstFileAfter(fileOffset);
		}
	}

	// Returns where the file data begins in the package
	private int GetHeaderBlockCount()
	{
		// Example: 3 entries with 20 bytes of names give 8 + 48 + 20 + 96 = 172.
		int block = 8;
		// Header region
		block += mEntries.size() * ENTRY_SIZE;
		// Names region
		block += mNamesLength;
		// Hash region
		block += mEntries.size() * 32;
		return block;
	}

	private void WriteHeader() throws IOException
	{
		RandomAccessFile w = new RandomAccessFile(mFile, "rw");
		byte[] headerNames = GetHeaderNamesData();
		// Set before GetHeaderBlockCount, which sizes the header from it.
		mNamesLength = headerNames.length;
		byte[] headerHash = GetHeaderHashData();
		// Moves file data out of the region the new header will occupy, which may change
		// FileOffset values.
		EnsureSpace(w, null, GetHeaderBlockCount());
		// Built after EnsureSpace so the records carry the moved offsets.
		byte[] headerEntries = GetHeaderEntriesData();

		w.seek(0);
		w.writeInt(Integer.reverseBytes(mEntries.size()));
		w.writeInt(Integer.reverseBytes(mNamesLength));
		w.write(headerEntries);
		w.write(headerNames);
		w.write(headerHash);
		w.close();
	}

	/**
	 * New data goes after the end of the existing file data.
	 */
	private void InsertFileSpace(Entry entry)
	{
		// Find a place to put it.
		entry.FileOffset = 0;

		if (entry.FileOffset == 0)
		{
			// Append after the last file's data
			entry.FileOffset = FindEndBlock();
		}
	}

	/**
	 * Returns an existing child whose name matches ignoring case; otherwise links a new directory
	 * into the tree and rebuilds mEntries, leaving the header unwritten until Flush.
	 */
	public DirectoryEntry CreateDirectory(DirectoryEntry parent, String name)
	{
		synchronized(this) {
			String nameLower = name.toLowerCase();

			// If there already is a directory here, then we're money.
			for (DirectoryEntry dir : parent.Directories)
				if (Objects.equals(dir.NameLower, nameLower))
					return dir;
			
			DirectoryEntry entry = new DirectoryEntry();
			entry.Parent = parent;
			entry.Name = name;
			entry.NameLower = entry.Name.toLowerCase();
			entry.File = this;
			entry.Path = parent.Path + "/" + entry.NameLower;
			parent.Directories.add(entry);
			
			EnsureAllEntries();
			
			return entry;
		}
	}
	
	/**
	 * Splits at the last "/": the directories before it are found or created and the rest is the
	 * file name, e.g. "data/maps/a.bin" gives parent "/data/maps" and name "a.bin".
	 */
	public boolean AddFile(String filePath, byte[] data, int size, String hash, boolean writeHeader) throws IOException
	{
		synchronized(this) {
			DirectoryEntry parent = GetDirectoryFromFilePath(filePath, true);
			int slash = filePath.lastIndexOf("/");
			String name = slash != -1 ? filePath.substring(slash + 1) : filePath;

			return AddFile(parent, name, data, size, hash, writeHeader);
		}
	}
	
	/**
	 * Writes data to the archive at once and the header only when writeHeader is true; size is
	 * stored as Size and data.length as CompressedSize.
	 */
	public boolean AddFile(DirectoryEntry parent, String name, byte[] data, int size, String hash, boolean writeHeader) throws IOException
	{
		synchronized(this) {
			String nameLower = name.toLowerCase();

			for (Entry entry : parent.Files)
			{
				if (Objects.equals(entry.NameLower, nameLower))
				{
					// Replace an existing file with the same name
					DeleteEntry(entry, false);
					break;
				}
			}

			FileEntry entry = new FileEntry();

			entry.Size = size;
			entry.CompressedSize = data.length;
			entry.FileOffset = 0; // Set by InsertFileSpace
			entry.Name = name;
			entry.NameLower = entry.Name.toLowerCase();
			entry.Path = parent.Path + "/" + entry.NameLower;
			entry.Hash = hash;
			entry.Parent = parent;

			entry.File = this;

			// Linked into the tree so the next EnsureAllEntries keeps it.
			parent.Files.add(entry);
			mEntries.add(entry);

			// Find a place to put it.
			InsertFileSpace(entry);

			// Write
			RandomAccessFile w = new RandomAccessFile(mFile, "rw");
			w.seek(entry.FileOffset);
			w.write(data, 0, data.length);
			w.close();

			if (writeHeader) Flush();

			return true;
		}
	}
	
	public DirectoryEntry GetDirectoryFromFilePath(String filePath, boolean create)
	{
		synchronized(this) {
			// The last segment is the file name and is dropped; empty segments from leading or
			// doubled slashes are skipped, so "/a//b/x" walks a then b, and a path without "/"
			// yields the root.
			String[] names = filePath.split("/");

			if (names.length > 0) names = Arrays.copyOfRange(names, 0, names.length - 1);
			DirectoryEntry dir = mRoot;

			for (String path : names)
			{
				if (path.isEmpty()) continue;
				DirectoryEntry found = dir.FindDirectory(path);

				if (found == null)
				{
					if (!create) return null;
					found = CreateDirectory(dir, path);
				}

				dir = found;
			}

			return dir;
		}
	}
	
	public void DeleteFile(String filePath, boolean writeHeader) throws IOException
	{
		synchronized(this) {
			int slash = filePath.lastIndexOf("/");
			String name = slash != -1 ? filePath.substring(slash + 1) : filePath;

			DirectoryEntry parent = GetDirectoryFromFilePath(filePath, false);

			// A missing directory or file makes the call a no-op.
			if (parent == null) return;

			FileEntry entry = parent.FindFile(name);

			if (entry == null) return;

			DeleteEntry(entry, false);

			if (writeHeader) Flush();
		}
	}
	
	/**
	 * Detaches children depth-first, then unlinks the entry from its parent; the record leaves
	 * mEntries only when EnsureAllEntries rebuilds it, and its file bytes are not overwritten.
	 */
	public void DeleteEntry(Entry entry, boolean writeHeader) throws IOException
	{
		synchronized(this) {
			// Delete all sub entries.
			RebornPackage rpk = entry.File;
			DirectoryEntry dir = entry instanceof DirectoryEntry ? (DirectoryEntry)entry : null;
			FileEntry file = entry instanceof FileEntry ? (FileEntry)entry : null;
			
			if (dir != null)
			{
				// Iterate over copies, children remove themselves from these lists
				for (DirectoryEntry child : new LinkedList<>(dir.Directories))
					DeleteEntry(child, writeHeader);
				
				for (FileEntry child : new LinkedList<>(dir.Files))
					DeleteEntry(child, writeHeader);
			}

			// The root has no parent, so it stays while its children are removed.
			if (entry.Parent == null) return;

			// Remove ourselves
			if (dir != null) entry.Parent.Directories.remove(dir);
			if (file != null) entry.Parent.Files.remove(file);

			if (writeHeader)
			{
				rpk.EnsureAllEntries();
				rpk.WriteHeader();
			}
		}
	}
	
	/**
	 * Rebuilds the record order from the tree, then rewrites the header to match.
	 */
	public void Flush() throws IOException
	{
		synchronized(this) {
			// Update all relevant entries.
			EnsureAllEntries();

			// Write header
			WriteHeader();
		}
	}
}
