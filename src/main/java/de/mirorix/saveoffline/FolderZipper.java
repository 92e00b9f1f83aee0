/*
 * Writes a folder tree into a zip file, depth-first through addToZip, naming each entry by its
 * path from the folder's own name down. Only regular files become entries, so empty folders leave
 * no trace. Any IOException, including one raised while closing, is logged and removes the
 * incomplete zip.
 */
package de.mirorix.saveoffline;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips a tile folder into an archive osmdroid can read: the entries are named
 * '&lt;folder name&gt;/z/x/y.png', and osmdroid looks tiles up under the tile source's name.
 */
public class FolderZipper {

	/**
	 * Zips the folder into zipFile, creating the zip's parent folder. On failure the partial zip
	 * is deleted.
	 */
	public static void zipFolderToFile(File zipFile, File folder) {
		zipFile.getParentFile().mkdirs();
		try {
			ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
			try {
				// The folder's own name is the first path element: a folder 'mapnik' holding
				// 12/2170/1415.png gives the entry 'mapnik/12/2170/1415.png'.
				addToZip(zip, folder, folder.getName());
			} finally {
				// Closing in finally flushes the buffer and writes the zip's central directory;
				// without it the archive is unreadable.
				zip.close();
			}
		} catch (IOException e) {
			Log.e("FolderZipper", "zipFolderToFile(): " + e);
			zipFile.delete();
		}
	}

	private static void addToZip(ZipOutputStream zip, File file, String entryName) throws IOException {
		// listFiles is non-null only for folders, so this result chooses between recursing and
		// copying a file.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				addToZip(zip, child, entryName + "/" + child.getName());
			}
		} else if (file.isFile()) {
			zip.putNextEntry(new ZipEntry(entryName));
			FileInputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				// Copies in 8 KB chunks until read reports the end of the file.
				while ((count = in.read(buffer)) > 0) {
					zip.write(buffer, 0, count);
				}
			} finally {
				in.close();
			}
			zip.closeEntry();
		}
	}
}
