/*
 * Runs CameraActivity under Robolectric against MediaStoreProvider, which is registered under
 * MediaStore.AUTHORITY before each test so the activity's media calls reach it. call records the
 * path the activity asks to scan and answers PICTURE_URI, and query hands that path back. A test
 * can therefore write a JPEG where the activity expects the photo and then deliver the camera
 * result. click, writeJpeg and PICTURE_URI are shared with CameraUploadTest and FileAccessorTest.
 */
package com.galretec.pms.ui.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;

import com.altetec.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Opens CameraActivity in its host, Robolectric: opening, closing, and keeping a photo in the album. */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

	static final Uri PICTURE_URI = Uri.parse("content://media/external/images/media/1");

	/** The phone's media store as the host plays it: one picture, at picturePath, as PICTURE_URI. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Null until call runs or a test sets it. query returns whatever it holds.
		 */
		String picturePath;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			picturePath = arg; // scan_file
			// Every call answers the same PICTURE_URI, so the capture intent's EXTRA_OUTPUT can be
			// checked against it.
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, PICTURE_URI);
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Ignores uri, projection and selection: every query yields one row whose DATA column
			// is picturePath, even when that is null.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { picturePath });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	MediaStoreProvider mediaStore;

	@Before
	public void registerMediaStore() {
		// A fresh provider is set up for each test, so picturePath never carries over between
		// tests.
		mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	}

	/** Writes a JPEG of the given size, as the camera would. */
	public static void writeJpeg(File file, int width, int height) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// A solid fill is enough for a valid picture; the tests depend only on its size and the
		// JPEG format.
		bitmap.eraseColor(0xFF3366CC);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** Taps a button and returns the activity that it starts for a result, checking its request code. */
	static ShadowActivity.IntentForResult click(Activity activity, int buttonId, int requestCode) {
		// performClick runs the button's listener synchronously, so any start for a result is
		// already recorded when the next line runs.
		activity.findViewById(buttonId).performClick();
		// Takes the next recorded start for a result off this activity's queue.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		return started;
	}

	@Test
	public void opensWithItsButtonsAndFolder() {
		CameraActivity activity = Robolectric.setupActivity(CameraActivity.class);
		assertNotNull(activity.findViewById(R.id.camera_btn_take_photo0));
		assertNotNull(activity.findViewById(R.id.camera_btn_take_photo));
		assertNotNull(activity.findViewById(R.id.camera_btn_pick_photo));
		assertNotNull(activity.findViewById(R.id.camera_btn_cancel));
		// The folder is expected beside the public Pictures directory, under the same parent, and
		// must already exist right after setup.
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		assertTrue(new File(pictures.getParentFile(), "00zqfp").isDirectory());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void cancelAndTouchOutsideCloseButTapOnPopUpDoesNot() {
		CameraActivity activity = Robolectric.setupActivity(CameraActivity.class);
		// A tap on the pop-up itself only shows the hint toast and keeps the activity open.
		activity.findViewById(R.id.camera_pop_layout).performClick();
		assertEquals("提示：点击窗口外部关闭窗口！", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		activity.findViewById(R.id.camera_btn_cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());

		// A fresh activity is needed because the first one is already finishing.
		CameraActivity touched = Robolectric.setupActivity(CameraActivity.class);
		long now = SystemClock.uptimeMillis();
		// A lone ACTION_DOWN at (5, 5) counts as a touch outside the pop-up and closes the screen
		// as cancelled.
		touched.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(touched).getResultCode());
		assertTrue(touched.isFinishing());
	}

	@Test
	public void takesAPhotoAndKeepsItInTheAlbum() throws IOException {
		CameraActivity activity = Robolectric.setupActivity(CameraActivity.class);
		// Request code 103 belongs to the take-and-keep button, unlike 101, which CameraUploadTest
		// uses for uploading.
		ShadowActivity.IntentForResult camera = click(activity, R.id.camera_btn_take_photo0, 103);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertEquals(PICTURE_URI, camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// picturePath was set by the provider's call while the click built the intent, so the
		// file's location comes from the activity.
		File photo = new File(mediaStore.picturePath);
		assertEquals("00zqfp", photo.getParentFile().getName());
		assertTrue(photo.getName(), photo.getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));

		// Writes the photo the camera would have saved, before delivering RESULT_OK.
		writeJpeg(photo, 640, 480);
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertEquals("图片已保存至您的相册，请稍后上传至服务器。", ShadowToast.getTextOfLatestToast());
		// Keeping a photo without uploading it still finishes the activity, with RESULT_CANCELED
		// after the toast.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancelledCameraLeavesThePopUpOpen() {
		CameraActivity activity = Robolectric.setupActivity(CameraActivity.class);
		ShadowActivity.IntentForResult camera = click(activity, R.id.camera_btn_take_photo0, 103);
		// Only the closing is checked: the pop-up stays open for another choice.
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
		assertFalse(activity.isFinishing());
	}
}
