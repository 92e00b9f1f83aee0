/*
 * Deletes folder trees through File.delete and ignores every result, so a file that cannot be
 * removed is simply left behind. deleteFolder clears the content with no patterns and then removes
 * the folder itself. deleteFolderContentExceptPattern walks the tree depth-first and deletes the
 * files before it tries their folder.
 */
package de.mirorix.saveoffline;

import java.io.File;

/**
 * Deletes folders recursively.
 */
public class FolderDeleter {

	/**
	 * Deletes the folder with everything in it.
	 */
	public static void deleteFolder(File folder) {
		// With no patterns nothing matches, so every file is deleted.
		deleteFolderContentExceptPattern(folder);
		if (folder != null) {
			folder.delete();
		}
	}

	/**
	 * Deletes the content of the folder recursively, except files whose name contains one of the
	 * patterns. The folder itself and subfolders that still hold kept files remain. A null or
	 * missing folder is ignored.
	 */
	public static void deleteFolderContentExceptPattern(File folder, String... patterns) {
		// listFiles returns null for a path that is not a folder or cannot be read, and that ends
		// the call.
		File[] files = folder == null ? null : folder.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				deleteFolderContentExceptPattern(file, patterns);
				// fails while the subfolder still holds kept files
				file.delete();
			} else if (!matches(file.getName(), patterns)) {
				file.delete();
			}
		}
	}

	private static boolean matches(String name, String[] patterns) {
		for (String pattern : patterns) {
			// A case-sensitive substring match: the pattern ".zip" keeps "tiles.zip" and also
			// "a.zip.tmp".
			if (name.contains(pattern)) {
				return true;
			}
		}
		return false;
	}
}
