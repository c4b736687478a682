/*
 * Checks the content provider for the br.com.raltarix.tv.updates authority. It exposes the cached
 * file tv-colombo-update.apk from the app cache directory under the public name tv-colombo.apk. It
 * serves read-only descriptors, OpenableColumns metadata and the APK MIME type, and refuses other
 * paths, write modes and every change.
 */
package br.com.raltarix.tv;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateProviderTest {
    /**
     * The single path the provider answers for.
     */
    private static final Uri APK = Uri.parse("content://br.com.raltarix.tv.updates/tv-colombo.apk");

    @Test
    public void servesTheCachedUpdateReadOnly() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Writes a three-byte file into the cache so the size and contents can be checked exactly.
        Files.write(new File(context.getCacheDir(), "tv-colombo-update.apk").toPath(), new byte[]{'P', 'K', 3});
        ContentResolver resolver = context.getContentResolver();
        // Reading through the descriptor yields exactly the cached bytes.
        try (InputStream input = new ParcelFileDescriptor.AutoCloseInputStream(resolver.openFileDescriptor(APK, "r"))) {
            assertArrayEquals(new byte[]{'P', 'K', 3}, input.readAllBytes());
        }
        // The query returns a row whose display name is the public name, not the cache file's
        // name, and whose size is 3.
        try (Cursor cursor = resolver.query(APK, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("tv-colombo.apk", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("application/vnd.android.package-archive", resolver.getType(APK));
    }

    @Test
    public void otherPathsModesAndWritesAreRefused() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri other = Uri.parse("content://br.com.raltarix.tv.updates/other.apk");
        // An unknown path throws IllegalArgumentException for both query and open.
        assertThrows(IllegalArgumentException.class, () -> resolver.query(other, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.openFileDescriptor(other, "r"));
        // The right path opened in read-write mode throws FileNotFoundException, so writing
        // through a descriptor is refused.
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(APK, "rw"));
        // Insert, update and delete all throw UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(APK, new ContentValues()));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(APK, new ContentValues(), null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(APK, null, null));
    }
}
