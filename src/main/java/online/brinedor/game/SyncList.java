/*
 * Keeps file listings for a local data folder and brings it into line with a target listing. A
 * listing is built three ways: loaded from a binary cache file (readFile), parsed from a text
 * listing (readListing), or scanned from disk (actualize). processSync then compares this listing
 * with a target, deletes stale files, directories and package entries on disk, creates missing
 * directories, and returns the items still to download. The root folder is held in a static field
 * set by the constructor, so every instance and the static helpers share the last folder given.
 */
package online.brinedor.game;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Map keys are always relative paths, equal to each item's own path field.
 */
public class SyncList
{
	/**
	 * A plain file, or one entry inside a package when parent is set.
	 */
	public static class ListItem
	{
		public long timestamp;
		public long size;
		public long compressedSize;
		public long oldSize;
		public String hash;
		public String path;
		public String name;
		/**
		 * Null for standalone files; set to the owning package for entries read from a package.
		 */
		public PackageItem parent;
	}
	
	/**
	 * A .rpak package file, whose entries map holds the files stored inside it, keyed by inner
	 * path.
	 */
	public static class PackageItem extends ListItem
	{
		public Map<String, ListItem> entries;
		/**
		 * For scanned packages, the number of packages found before this one; for parsed listings,
		 * the value from the listing line.
		 */
		public long index;
		public long partSize;
		public long partsCount;
		public String originalPath;
		public RebornPackage pkg;
		
		public PackageItem()
		{
			entries = new HashMap<String, ListItem>();
		}
	}

    public Set<String> mDirsList = new HashSet<String>();
	public Map<String, ListItem> mEntries = new HashMap<String, ListItem>();
	/**
	 * Filled only by disk scans and not cleared between scans; actualize merges them into mEntries
	 * and mPackageList.
	 */
	public Map<String, ListItem> mRealEntries = new HashMap<String, ListItem>();
    public Set<String> mDirsToDelete = new HashSet<String>();
	public Set<String> mDirsToCreate = new HashSet<String>();
	public Map<String, ListItem> mEntriesToDownload = new HashMap<String, ListItem>();
	public Map<String, PackageItem> mPackageList = new HashMap<String, PackageItem>();
	public Map<String, PackageItem> mRealPackageList = new HashMap<String, PackageItem>();
	/**
	 * Static and overwritten by each constructor call, so the most recently built instance decides
	 * the folder for all.
	 */
	private static String msFilesDir;

    public SyncList(String sFilesDir)
    {
        msFilesDir = sFilesDir;
    }
	
	/**
	 * Streams the file through a DigestInputStream and returns its MD5 as lowercase hex.
	 */
	private String getFileHash(String filename) throws Exception
	{
		MessageDigest md = MessageDigest.getInstance("MD5");
		
		byte[] buffer = new byte[1];
		
		try (InputStream is = new FileInputStream(new File(filename)); DigestInputStream dis = new DigestInputStream(is, md))
		{
			while (dis.read(buffer) > 0);
		}
		
		// BigInteger with signum 1 treats the digest as positive, and %032x restores leading
		// zeros, so the result is always 32 characters.
		return String.format("%032x", new BigInteger(1, md.digest()));
	}

    public static String getFilesDirectory()
    {
        return msFilesDir + "/";
    }

	/**
	 * Resolves both paths canonically, so ".." segments and symlinks cannot place a path outside
	 * the root and still pass; an IOException counts as outside.
	 */
	private static boolean isInsideFilesDirectory(File file)
	{
		try
		{
			String sBase = new File(getFilesDirectory()).getCanonicalPath();
			
			if (!sBase.endsWith(File.separator))
			{
				// The trailing separator stops a sibling such as "/data/files2/x" from matching
				// base "/data/files/".
				sBase += File.separator;
			}
			
			return file.getCanonicalPath().startsWith(sBase);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	/**
	 * Reads the binary cache written by writeFile and adds its items to the current maps without
	 * clearing them; returns false if the file is missing or the first section is cut short.
	 */
	public boolean readFile(String sName)
	{
		File file = new File(getFilesDirectory() + "/" + sName);
		
		try (DataInputStream dis = new DataInputStream(new FileInputStream(file)))
		{
			
			// Layout: int count, then per file long timestamp, long size and UTF hash, path and
			// name.
			int iSize = dis.readInt();
			
			for (int iPos = 0; iPos < iSize; ++iPos)
			{
				ListItem item = new ListItem();
			
				item.timestamp = dis.readLong();
				item.size = dis.readLong();
				item.hash = dis.readUTF();
				item.path = dis.readUTF();
				item.name = dis.readUTF();
				
				// A later item with the same path replaces the earlier one.
				mEntries.put(item.path, item);
			}
			
			// Directory and package sections are optional in older files
			try
			{
				iSize = dis.readInt();
				
				for (int iPos = 0; iPos < iSize; ++iPos)
				{
					String sDirPath = dis.readUTF();
					
					mDirsList.add(sDirPath);
				}
				
				iSize = dis.readInt();
				
				for (int iPos = 0; iPos < iSize; ++iPos)
				{
					PackageItem item = new PackageItem();
					item.path = dis.readUTF();
					item.name = dis.readUTF();
					item.size = dis.readLong();
					
					int iEntriesSize = dis.readInt();
					
					for (int iEntryPos = 0; iEntryPos < iEntriesSize; ++iEntryPos)
					{
						ListItem entryItem = new ListItem();
						entryItem.size = dis.readLong();
						entryItem.hash = dis.readUTF();
						entryItem.path = dis.readUTF();
						entryItem.name = dis.readUTF();	
						// Package entries carry no timestamp in this format, so it stays 0.
						entryItem.parent = item;					
						item.entries.put(entryItem.path, entryItem);						
					}
					
					mPackageList.put(item.path, item);
				}				
			}
			catch (IOException io) {}
			
			dis.close();
			
			return true;
		}
		catch (IOException e)
		{
		}
		
		return false;
	}
	
	/**
	 * Writes the sections in the order readFile expects; package index, part fields and entry
	 * timestamps are not stored. I/O errors are ignored.
	 */
	public void writeFile(String sName)
	{
		File file = new File(getFilesDirectory() + "/" + sName);
		
		try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(file)))
		{
			
			dos.writeInt(mEntries.size());
			
			for (ListItem item : mEntries.values())
			{
				dos.writeLong(item.timestamp);
				dos.writeLong(item.size);
				dos.writeUTF(item.hash);
				dos.writeUTF(item.path);
				dos.writeUTF(item.name);
			}
			
			dos.writeInt(mDirsList.size());
			
			for (String dirPath : mDirsList)
			{				
				dos.writeUTF(dirPath);
			}
			
			dos.writeInt(mPackageList.size());
			
			// Per package: path, name, size, then an int entry count followed by each entry's
			// size, hash, path and name.
			for (PackageItem item : mPackageList.values())
			{
				dos.writeUTF(item.path);
				dos.writeUTF(item.name);
				dos.writeLong(item.size);
				
				int iSize = item.entries.size();
				
				dos.writeInt(iSize);
				
				for (ListItem entryItem : item.entries.values())
				{
					dos.writeLong(entryItem.size);
					dos.writeUTF(entryItem.hash);
					dos.writeUTF(entryItem.path);
					dos.writeUTF(entryItem.name);
					
					item.entries.put(entryItem.path, entryItem);
				}
			}
			
			dos.close();
		}
		catch (IOException e)
		{
		}
	}

    /**
     * Parses a text listing made of sections opened by header lines; lines before any header count
     * as directories. The second argument is not read here.
     */
    public void readListing(String sData, String sTexFormat)
    {
        try (BufferedReader reader = new BufferedReader(new StringReader(sData)))
        {
            String sLine = reader.readLine();

            // 0 = directories, 1 = entries, 2 = [img] (its lines are skipped, as no case handles
            // 2), 3 = entries of one package.
            int iParsingStatus = 0;

            ArrayList<PackageItem> files = new ArrayList<PackageItem>();

            int iCurrentPackageIndex = 0;

            while(sLine != null)
            {
                if(sLine.indexOf("[directories]") == 0)
                {
                    iParsingStatus = 0;

                    sLine = reader.readLine();

                    continue;
                }

                if(sLine.indexOf("[entries]") == 0)
                {
                    iParsingStatus = 1;

                    sLine = reader.readLine();

                    continue;
                }

                if(sLine.indexOf("[img]") == 0)
                {
                    iParsingStatus = 2;

                    sLine = reader.readLine();

                    continue;
                }

                if(sLine.indexOf("[rpak]") == 0)
                {
                    // Skips the six-character header and one separator, so "[rpak] 3" selects
                    // package 3.
                    iCurrentPackageIndex = Integer.parseInt(sLine.substring(7));
                    iParsingStatus = 3;

                    sLine = reader.readLine();

                    continue;
                }

                switch(iParsingStatus)
                {
                    case 0:
                    {
                        mDirsList.add(sLine);
                    }
                    break;

                    case 1:
                    {
                        String[] split = sLine.split("\\s+");
                        // Lines with seven fields describe packages; lines with five or six
                        // describe plain files; shorter lines are ignored. The third field is not
                        // read.
                        if(split.length != 7)
                        {
                            if(split.length >= 5)
                            {
								ListItem item = new ListItem();
								
								item.path = split[0];
								item.name = split[1];
								item.size = Long.parseLong(split[3]);
								item.hash = split[4];
								item.timestamp = 0;
								
								mEntries.put(item.path, item);
							}
                            break;
                        }
                        // Fields: path, name, unused, size, index, parts count, part size.
                        PackageItem item = new PackageItem();
						
						item.path = split[0];
						item.name = split[1];
						item.size = Long.parseLong(split[3]);
						item.index = Long.parseLong(split[4]);
						item.partsCount = Long.parseLong(split[5]);
						item.partSize = Long.parseLong(split[6]);

                        files.add(item);
						
						mPackageList.put(item.path, item);
                    }
                    break;

                    case 3:
                    {
                        String[] split = sLine.split("\\s+");

                        // The index counts package lines in the order they appeared, starting at
                        // 0, not the index field read from those lines.
                        PackageItem item = files.get(iCurrentPackageIndex);
                        if(item != null && split.length >= 5)
                        {
                            ListItem entryItem = new ListItem();
							
							entryItem.path = split[0];
							entryItem.name = split[1];
							entryItem.size = Long.parseLong(split[3]);
							entryItem.hash = split[4];
							entryItem.parent = item;

                            item.entries.put(entryItem.path, entryItem);
                        }
                    }
                    break;
                }

                sLine = reader.readLine();
            }
        }
        catch (IOException e)
        {
        }
    }
	
	/**
	 * Walks the tree depth-first with an explicit stack, recording every directory, and only when
	 * bMinimal is false records files into mRealEntries and packages into mRealPackageList.
	 */
	private void processFolder(String sFrom, boolean bMinimal)
	{
		LinkedList<String> dirs = new LinkedList<String>();

        dirs.push(sFrom);

        while(!dirs.isEmpty())
        {
            String currentDir = dirs.pop();
            File[] filesList = new File(currentDir).listFiles();
			
			if(filesList == null)
			{
				continue;
			}
			
            for(File file : filesList)
            {
                String path = file.getAbsolutePath();
                // Assumes each absolute path begins with the root plus one separator, e.g. root
                // "/d/files" and "/d/files/a/b.txt" give "a/b.txt".
                String relativePath = path.substring(msFilesDir.length() + 1);
				String name = file.getName();
					
				// These three root-level files are never listed, so sync never deletes or
				// downloads them.
				if(relativePath.equals("cr.bin") || relativePath.equals("version.txt") || relativePath.equals("config.json"))
				{
					continue;
				}

                if(file.isDirectory())
                {
                    mDirsList.add(relativePath);
                    dirs.push(path);
                    continue;
                }
				
				// Any name containing ".tmp" is deleted even in minimal mode, before the bMinimal
				// check.
				if(name.contains(".tmp"))
				{
					file.delete();
					continue;
				}

                if(bMinimal)
                {
                    continue;
                }
				
				if(name.contains(".rpak"))
				{
					try
					{
						RebornPackage pack = new RebornPackage(path, false);
						
						PackageItem item = new PackageItem();
						item.name = name;
						item.path = relativePath;
						item.size = file.length();
						// Gives packages 0, 1, 2… in scan order, which follows listFiles and is
						// not sorted.
						item.index = mRealPackageList.size();
						
						for (RebornPackage.Entry pakEntry : pack.mEntries)
						{
							if (pakEntry instanceof RebornPackage.FileEntry)
							{
								ListItem entryItem = new ListItem();
							
								entryItem.name = pakEntry.Name;
								entryItem.path = pakEntry.Path;
								// Both sizes use the compressed size, matching how entries are
								// compared against the target.
								entryItem.size = pakEntry.CompressedSize;
								entryItem.oldSize = pakEntry.CompressedSize;
								entryItem.hash = pakEntry.Hash;
								entryItem.parent = item;
						
								item.entries.put(entryItem.path, entryItem);
							}
						}
						
						// A package that fails to open is left out entirely, so sync will treat it
						// as absent.
						mRealPackageList.put(item.path, item);					
					} catch(Exception e) {}
				}
				else
				{
					ListItem item = new ListItem();
						
					item.path = relativePath;
					item.name = name;
					item.timestamp = file.lastModified();
					item.size = file.length();
					item.hash = "";

                    mRealEntries.put(item.path, item);
				}
            }
        }
	}
	
	/**
	 * Refreshes the listing from disk; minimal mode only adds directories and removes temp files.
	 */
	public void actualize(boolean bMinimal)
	{
		processFolder(getFilesDirectory(), bMinimal);
		
		if (bMinimal)
		{
			return;
		}
		
		// Paths are collected first and removed afterwards, since removing during the loop over
		// values would throw.
		Set<String> pathsToRemove = new HashSet<String>();
		
		for (ListItem item : mEntries.values())
		{
			if (!mRealEntries.containsKey(item.path))
			{
				pathsToRemove.add(item.path);
			}
		}
		
		for (String path : pathsToRemove)
		{
			mEntries.remove(path);
		}
		
		for (ListItem item : mRealEntries.values())
		{
			ListItem oldItem = mEntries.get(item.path);
			
			// An unchanged timestamp and size keeps the old item, including any hash it carried.
			if (oldItem != null && oldItem.timestamp == item.timestamp && oldItem.size == item.size)
			{
				continue;
			}
			
			try
			{
				// Scanned files get an empty hash, which makes processSync compare them by size
				// only.
				item.hash = "";
			}
			catch (Exception e)
			{
				mEntries.remove(item.path);
				Log.d("Sync", "Cannot calc hash for " + item.path);
				continue;
			}
			
			mEntries.put(item.path, item);
		}
		
		// Shares the scanned map itself, so later scans also change mPackageList.
		mPackageList = mRealPackageList;
	}
	
	/**
	 * Compares this local listing with targetList, changes disk to match where it can, and returns
	 * the target's items that must still be fetched.
	 */
	public Set<ListItem> processSync(SyncList targetList)
	{
		String sFilesDirectory = getFilesDirectory();
	
		Set<String> dirsToRemove = new HashSet<String>();
		Set<String> pathsToRemove = new HashSet<String>();
	
		Set<ListItem> items = new HashSet<ListItem>();
	
		// Directories absent from the target are only marked here; they are deleted after files so
		// they may already be empty.
		for(String dir : mDirsList)
		{
			if(!targetList.mDirsList.contains(dir))
            {
                dirsToRemove.add(dir);
            }
		}

        for(String dir : targetList.mDirsList)
		{
			if(!mDirsList.contains(dir))
            {
                File dirFile = new File(sFilesDirectory + dir);
                // Target paths come from outside data, so each is checked to stay under the root
                // before any disk change.
                if(!isInsideFilesDirectory(dirFile))
                {
                    continue;
                }
                dirFile.mkdirs();
                mDirsList.add(dir);
            }
		}
	
		for (ListItem item : mEntries.values())
		{
			// A local config.json is never deleted, even when the target omits it.
			if (targetList.mEntries.get(item.path) == null && !item.path.contains("config.json"))
			{
				pathsToRemove.add(item.path);
			}
		}
		
		// Packages missing from the target are deleted whole; packages present in both have their
		// surplus inner entries removed in place.
		for (PackageItem item : mPackageList.values())
		{
			if (!targetList.mPackageList.containsKey(item.path))
			{
				pathsToRemove.add(item.path);
				continue;
			}
			
			PackageItem targetItem = targetList.mPackageList.get(item.path);
			ArrayList<String> files = new ArrayList<String>();
			
			for (ListItem entry : item.entries.values())
			{
				if (!targetItem.entries.containsKey(entry.path))
				{
					files.add(entry.path);
				}
			}
			
			if (files.isEmpty())
			{
				continue;
			}
			
			if (!isInsideFilesDirectory(new File(sFilesDirectory + item.path)))
			{
				continue;
			}
			
			try
			{
				// Reopens the package on disk, deletes each surplus entry, then flushes once so
				// the file is written after all deletions.
				RebornPackage pkg = new RebornPackage(sFilesDirectory + item.path, false);
				
				for (String sFilePath : files)
				{
					pkg.DeleteFile(sFilePath, false);
				}
				
				pkg.Flush();
			} catch(Exception e) {}
		}
		
		// File.delete removes plain files; a directory is removed only when empty.
		for (String path : pathsToRemove)
		{
			File removeFile = new File(sFilesDirectory + path);
			
			if (isInsideFilesDirectory(removeFile))
			{
				removeFile.delete();
			}
		}

        // Directories are also dropped from mDirsList even when the delete on disk fails or is
        // refused.
        for(String dir : dirsToRemove)
        {
            mDirsList.remove(dir);

            File dirFile = new File(sFilesDirectory + dir);

            if(isInsideFilesDirectory(dirFile))
            {
                dirFile.delete();
            }
        }
		
		for (ListItem item : targetList.mEntries.values())
		{
			ListItem oldItem = mEntries.get(item.path);
			
			// A file is fetched when new or resized, or when a local hash exists and differs; an
			// empty local hash skips the hash test.
			if (oldItem == null || oldItem.size != item.size || (!oldItem.hash.isEmpty() && !oldItem.hash.equals(item.hash)))
			{	
				// Records the local size for callers, e.g. 0 for a new file, or 1200 when a local
				// 1200-byte file is replaced.
				item.oldSize = oldItem == null ? 0 : oldItem.size;
			
				items.add(item);
			}
		}
		
		for (PackageItem item : targetList.mPackageList.values())
		{
			PackageItem oldItem = mPackageList.get(item.path);
			
			// A package with no local copy is returned whole, not entry by entry.
			if (oldItem == null)
			{
				items.add(item);
				continue;
			}
			
			for (ListItem entry : item.entries.values())
			{
				ListItem oldEntry = oldItem.entries.get(entry.path);
				
				// Package entries are compared by hash only; an entry with the same hash but
				// another size is not fetched.
				if (oldEntry == null || !oldEntry.hash.equals(entry.hash))
				{	
					items.add(entry);
				}
			}
		}
		
		// Holds the target's own objects, so changes to them, such as oldSize, are visible through
		// targetList.
		return items;
	}
}
