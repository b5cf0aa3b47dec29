/*
 * Checks FileAccessor.getSmallPicture on a large JPEG and on a file that holds text, using
 * writeJpeg from CameraActivityTest.
 */
package com.galretec.pms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import com.galretec.pms.ui.base.CameraActivityTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileAccessorTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void shrinksALargePhotoToFitTheScreen() throws IOException {
		File photo = temp.newFile("photo.jpg");
		// 1600×1200 is sampled by 4 down to 400×300. The assertions below check only the bounds
		// and the format, not exact sizes.
		CameraActivityTest.writeJpeg(photo, 1600, 1200);
		String dest = new File(temp.getRoot(), "small.jpg").getAbsolutePath();

		assertEquals(dest, FileAccessor.getSmallPicture(photo.getAbsolutePath(), dest));
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes bounds only, which reads the size and MIME type without loading pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(dest, options);
		assertEquals("image/jpeg", options.outMimeType);
		assertTrue(options.outWidth + "x" + options.outHeight, options.outWidth <= 480 && options.outHeight <= 800);
		// A failed decode would not report positive sizes, so this rules out an unreadable output
		// file.
		assertTrue(options.outWidth > 0 && options.outHeight > 0);
	}

	@Test
	public void throwsForAFileThatIsNoPicture() throws IOException {
		File text = temp.newFile("note.jpg");
		// The .jpg name doesn't matter: the decoder sees text and returns null, and
		// getSmallPicture throws IOException.
		Files.write(text.toPath(), "no picture".getBytes());
		assertThrows(IOException.class,
				() -> FileAccessor.getSmallPicture(text.getAbsolutePath(), new File(temp.getRoot(), "small.jpg").getAbsolutePath()));
	}
}
