/*
 * Runs the upload paths of CameraActivity end to end against an Apache FtpServer on the loopback
 * address. startServer registers the same MediaStoreProvider as CameraActivityTest and starts the
 * server on a free port, with one writable user whose home is a temporary folder. It then sets
 * ftp.host and ftp.port, which FTPUtils.initFTPSetting prefers over the host and port it is given.
 * Each upload test delivers a photo, pumps the main looper until a toast appears, and then checks
 * the server's folder and the activity's result.
 */
package com.galretec.pms.ui.base;

import static com.galretec.pms.ui.base.CameraActivityTest.PICTURE_URI;
import static com.galretec.pms.ui.base.CameraActivityTest.click;
import static com.galretec.pms.ui.base.CameraActivityTest.writeJpeg;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;

import com.altetec.R;
import com.galretec.pms.util.FTPUtils;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;

/** Uploads through CameraActivity to a real FTP server on 127.0.0.1, which ftp.host / ftp.port point at. */
@RunWith(RobolectricTestRunner.class)
public class CameraUploadTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private FtpServer server;
	private File home;
	private CameraActivityTest.MediaStoreProvider mediaStore;

	@Before
	public void startServer() throws IOException, FtpException {
		mediaStore = Robolectric.setupContentProvider(CameraActivityTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
		home = temp.newFolder("ftp");
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 lets the system choose a free port; the actual one is read back after start.
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("ftp_user");
		user.setPassword("FTP_PASSWORD");
		user.setHomeDirectory(home.getAbsolutePath());
		// WritePermission lets the user store files in home.
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		server = factory.createServer();
		server.start();
		System.setProperty("ftp.host", "127.0.0.1");
		// Read after server.start(), when the listener is bound and reports its real port.
		System.setProperty("ftp.port", String.valueOf(factory.getListener("default").getPort()));
	}

	@After
	public void stopServer() {
		server.stop();
		// System properties last for the whole JVM, so they are cleared to keep later tests from
		// connecting to a stopped server.
		System.clearProperty("ftp.host");
		System.clearProperty("ftp.port");
	}

	/** Asserts that the activity handed back the one picture that the server now holds, smaller than photo. */
	private void assertUploaded(Activity activity, long photoSize) {
		// There must be exactly one file, since home is a new temporary folder and the upload
		// wrote once.
		File[] uploaded = home.listFiles();
		assertEquals(1, uploaded.length);
		assertTrue(uploaded[0].getName(), uploaded[0].getName().matches("ZQ_\\d{8}_\\d{6}\\.jpg"));
		// Non-empty and smaller than the JPEG that was written, so what was stored is not a copy
		// of the original file.
		assertTrue(uploaded[0].length() > 0 && uploaded[0].length() < photoSize);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The result intent's photo_result extra must name the remote file.
		assertEquals(uploaded[0].getName(), shadowOf(activity).getResultIntent().getStringExtra("photo_result"));
		assertTrue(activity.isFinishing());
	}

	/** Runs the main looper until the upload in the background has shown its toast, for at most ten seconds. */
	private static void awaitUpload() throws InterruptedException {
		// 200 rounds of 50 ms cap the wait at ten seconds. idle runs the tasks the background work
		// posted to the main thread, including its toast. The loop ends early once any toast
		// exists; if none appears, it returns quietly and the assertions that follow fail.
		for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void takesAPhotoAndUploadsIt() throws Exception {
		CameraActivity activity = Robolectric.setupActivity(CameraActivity.class);
		ShadowActivity.IntentForResult camera = click(activity, R.id.camera_btn_take_photo, 101);
		File photo = new File(mediaStore.picturePath);
		writeJpeg(photo, 1600, 1200);
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// Checked right after delivery: the activity must still be open while the upload runs off
		// the main thread.
		assertFalse("the upload must not hold the main thread", activity.isFinishing());
		awaitUpload();
		assertEquals("图片上传成功！", ShadowToast.getTextOfLatestToast());
		assertUploaded(activity, photo.length());
	}

	@Test
	public void unreachableServerLeavesThePopUpOpen() throws Exception {
		// Binding port 0 and then closing the socket yields a port that nothing listens on, so the
		// connection is refused. This overrides the port set in startServer, and stopServer clears
		// it.
		try (ServerSocket free = new ServerSocket(0)) {
			System.setProperty("ftp.port", String.valueOf(free.getLocalPort()));
		}
		CameraActivity activity = Robolectric.setupActivity(CameraActivity.class);
		ShadowActivity.IntentForResult camera = click(activity, R.id.camera_btn_take_photo, 101);
		writeJpeg(new File(mediaStore.picturePath), 1600, 1200);
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
		awaitUpload();
		assertEquals("由于网络原因图片上传失败，图片已保存至您的相册，请稍后上传至服务器。", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		// After a failure the pop-up stays open with RESULT_CANCELED, and the server's folder
		// stays empty.
		assertFalse(activity.isFinishing());
		assertArrayEquals(new File[0], home.listFiles());
	}

	@Test
	public void picksAPhotoFromTheAlbumAndUploadsIt() throws Exception {
		CameraActivity activity = Robolectric.setupActivity(CameraActivity.class);
		// Request code 100 belongs to the album button, which launches ACTION_PICK on external
		// images.
		ShadowActivity.IntentForResult gallery = click(activity, R.id.camera_btn_pick_photo, 100);
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.intent.getData());

		File photo = temp.newFile("album.jpg");
		writeJpeg(photo, 1600, 1200);
		// Picking makes no call to the provider, so picturePath is set directly. The activity
		// finds the file by querying PICTURE_URI, which is given as the result data.
		mediaStore.picturePath = photo.getAbsolutePath();
		shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(PICTURE_URI));
		awaitUpload();
		assertUploaded(activity, photo.length());
	}

	@Test
	public void wrongPasswordIsRefused() throws IOException {
		// The host and port passed here are replaced by the ftp.host and ftp.port properties from
		// startServer. The call therefore logs in to the local server, which refuses the wrong
		// password, and initFTPSetting returns false.
		assertFalse(FTPUtils.getInstance().initFTPSetting("203.0.113.10", 21, "ftp_user", "WRONG_PASSWORD"));
	}
}
