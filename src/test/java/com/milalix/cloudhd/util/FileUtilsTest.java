/*
 * Checks that FileUtils.cleanDirectory leaves the ClouHD folder on external storage alone while
 * its files total at most Config.MAX_CACHED_DATA bytes, and deletes every file once they exceed
 * it.
 */
package com.milalix.cloudhd.util;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    private static void write(File file, int size) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }

    @Test
    public void cleanDirectoryEmptiesTheFolderOnlyPastTheLimit() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "ClouHD");
        folder.mkdirs();
        write(new File(folder, "a.jpg"), Config.MAX_CACHED_DATA / 2);
        write(new File(folder, "b.jpg"), Config.MAX_CACHED_DATA / 2);

        FileUtils.cleanDirectory();
        assertEquals(2, folder.listFiles().length);

        // For an even limit the two halves make exactly the limit and are kept; one more byte goes
        // past it and empties the folder.
        write(new File(folder, "c.jpg"), 1);
        FileUtils.cleanDirectory();
        assertEquals(0, folder.listFiles().length);
    }
}
