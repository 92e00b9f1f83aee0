/*
 * Checks the offline settings screen, which totals and deletes offline maps, media and cached
 * content, and FolderDeleter's pattern-keeping deletion, on real files in Robolectric's external
 * storage, files and cache folders. showsSizes builds its expected texts with
 * MyProgressDialog.bytesToString, so the test follows that method's formatting.
 */
package de.mirorix.alpregio.BadHindelang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import de.mirorix.host.AppTestBase;
import de.mirorix.saveoffline.FolderDeleter;
import de.mirorix.utils.MyProgressDialog;

public class OfflineSettingsActivityTest extends AppTestBase {

	/**
	 * Writes size zero bytes, creating missing parent folders first.
	 */
	private static File file(File dir, String name, int size) throws IOException {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(new byte[size]);
		}
		return f;
	}

	private static boolean shows(OfflineSettingsActivity a, int id, String text) {
		return text.equals(((TextView) a.findViewById(id)).getText().toString());
	}

	private static boolean showsSizes(OfflineSettingsActivity a, long maps, long images, long content) {
		return shows(a, R.id.offlineSettingsSDMaps, "Offline-Karten belegen " + MyProgressDialog.bytesToString(maps) + " Speicherplatz.")
				&& shows(a, R.id.offlineSettingsSDImages, "Bilder und Medieninhalte belegen " + MyProgressDialog.bytesToString(images) + " Speicherplatz.")
				&& shows(a, R.id.offlineSettingsPhoneContent, "Inhalte belegen " + MyProgressDialog.bytesToString(content) + " Speicherplatz.");
	}

	@Test
	public void showsTheSizesAndDeletesAllButTheIdLists() throws IOException {
		File sd = Environment.getExternalStorageDirectory();
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		file(sd, "osmdroid/offline_01-08-2026_10-00-00.zip", 30000);
		file(sd, "AlpRegio/cached-i2002a", 2000);
		file(sd, "AlpRegio/http%3A%2F%2Fwww.outdooractive.com%2Fmedia%2Faudio%2F2001.wav", 16044);
		file(files, "details-2002", 4000);
		file(files, "saveOfflineSet", 10);
		file(files, "oids-302", 300);
		file(files, "lastmodified-302", 30);
		// Expected totals: maps 30000 from the osmdroid zip; images 2000 plus 16044, so 18044,
		// from the AlpRegio folder; content 4000 plus 10, so 4010, from details-2002 and
		// saveOfflineSet, while oids-302 and lastmodified-302 add nothing.
		OfflineSettingsActivity a = Robolectric.buildActivity(OfflineSettingsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), OfflineSettingsActivity.class)).setup().get();
		// the id lists count for nothing
		assertTrue(waitUntil(() -> showsSizes(a, 30000, 18044, 4010), 10000));

		// The delete button empties both external folders but keeps the folders themselves, and in
		// the files folder keeps only the id lists and their time stamps.
		a.findViewById(R.id.offlineSettingsButton01).performClick();
		assertTrue(waitUntil(() -> showsSizes(a, 0, 0, 0), 10000));
		String[] left = files.list();
		Arrays.sort(left);
		assertEquals(Arrays.asList("lastmodified-302", "oids-302"), Arrays.asList(left));
		assertEquals(0, new File(sd, "AlpRegio").list().length);
		assertEquals(0, new File(sd, "osmdroid").list().length);
	}

	@Test
	public void folderDeleterKeepsFilesMatchingAPatternAndTheirFolders() throws IOException {
		File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "root");
		file(root, "a/oids-201", 1);
		file(root, "a/b/tiles.lastmodified", 1);
		file(root, "a/c/details-1001", 1);
		file(root, "details-2001", 1);
		// Patterns match anywhere in a file name, as tiles.lastmodified shows; folders holding a
		// kept file stay, a/c becomes empty and goes, and details-2001 at the top is deleted.
		FolderDeleter.deleteFolderContentExceptPattern(root, "oids", "lastmodified");
		assertTrue(new File(root, "a/oids-201").exists() && new File(root, "a/b/tiles.lastmodified").exists());
		assertEquals(Arrays.asList("a"), Arrays.asList(root.list()));
		assertTrue(!new File(root, "a/c").exists());
		// without patterns everything goes, and a missing folder is no error
		FolderDeleter.deleteFolderContentExceptPattern(root);
		// With no pattern nothing is kept, but root itself remains.
		assertEquals(0, root.list().length);
		// A folder that does not exist passes without an exception.
		FolderDeleter.deleteFolderContentExceptPattern(new File(root, "missing"), "oids");
	}
}
