/*
 * Lets the user take a photo or pick one from the gallery, stores a shrunk copy in a directory
 * beside the public Pictures folder, uploads it over FTP and returns the uploaded file name to the
 * caller. onCreate fixes one timestamped capture file in tempFile, and both camera buttons give it
 * to the camera app as the output target. onActivityResult then dispatches by request code: 100 is
 * a gallery pick uploaded through UploadPhotos, 101 is a capture uploaded at once, 103 is a
 * capture only kept on the device, and 102 carries crop data. Every outcome ends in setResult,
 * with the extra photo_result holding the uploaded name on success and a cancelled result
 * otherwise. The string "N" carries failure from the upload task to returnResult.
 */
package com.galretec.pms.ui.base;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galretec.pms.util.FTPUtils;
import com.galretec.pms.util.FileAccessor;
import com.altetec.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 该Activity是选择上传图片时要加以选择的Activity
 * 
 */
public class CameraActivity extends BaseActivity implements View.OnClickListener {
	private static final int PHOTO_REQUEST_CUT = 3;// 结果
	private Button btn_take_photo0, btn_take_photo, btn_pick_photo, btn_cancel;

	private LinearLayout layout;
	private AlertDialog dialog;
	private ImageView imageView;
	/**
	 * Capture target chosen once in onCreate. Both camera requests write to this same path, and
	 * the 101 and 103 result handlers read it back.
	 */
	private File tempFile = null;
	private int crop = 300;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);
		findViewById();
		initView();
		// Derives the app directory by replacing "/Pictures" with "/00zqfp", so
		// /storage/emulated/0/Pictures becomes /storage/emulated/0/00zqfp. replaceAll treats the
		// pattern as a regex and replaces every occurrence.
		File myFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		String mAppPath = myFile.getAbsolutePath().replaceAll("/Pictures", "/00zqfp");
		File baseFile = new File(mAppPath);
		// mkdir creates only the last path level. The scan broadcast asks the media scanner to
		// index the new directory.
		if (!baseFile.exists()) {
			try {
				baseFile.mkdir();
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(baseFile.getAbsolutePath())));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The name is stamped once here as IMG_ followed by yyyyMMdd_HHmmss, so every capture
		// during this activity's life targets the same file.
		tempFile = new File(mAppPath, getPhotoFileName());
	}

	@Override
	public void onClick(View v) {

		// The two camera buttons differ only in request code, and that code decides in
		// onActivityResult whether the photo is uploaded (101) or only kept (103).
		switch (v.getId()) {
		
		case R.id.camera_btn_take_photo0:
			if (tempFile == null) {
				Log.d("error", "无法找到文件");
			}
			// 1、跳转至相机并保存返回图片
			Intent cameraintent0 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// EXTRA_OUTPUT makes the camera write the full image to tempFile instead of returning
			// it in the result Intent, which is why the result handlers read tempFile and not
			// data.
			cameraintent0.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(tempFile.getAbsolutePath())));
			startActivityForResult(cameraintent0, 103);
			break;
		case R.id.camera_btn_take_photo:
			if (tempFile == null) {
				Log.d("error", "无法找到文件");
			}
			// 1、跳转至相机并保存返回图片
			Intent cameraintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			cameraintent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(tempFile.getAbsolutePath())));
			startActivityForResult(cameraintent, 101);

			break;
		case R.id.camera_btn_pick_photo:
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			// The chosen image's Uri comes back under request code 100, where it is resolved to a
			// file path.
			startActivityForResult(intent, 100);
			break;
		case R.id.camera_btn_cancel:
			// Cancel and any unlisted view both close the activity with a cancelled result through
			// the "N" marker.
			returnResult("N");
			break;
		default:
			returnResult("N");
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Resolves the picked Uri to a filesystem path via the DATA column, because the upload
		// code works on paths rather than Uris.
		if (requestCode == 100 && resultCode != RESULT_CANCELED) {
			Uri selectedImage = data.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };

			Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
			String picturePath = null;
			// A null cursor leaves picturePath null, which sends control to the second lookup
			// below.
			if (cursor != null) {
				cursor.moveToFirst();

				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				picturePath = cursor.getString(columnIndex);
				cursor.close();
			}
			 if (picturePath != null&&picturePath!="") {
			// The dialog is kept in the inherited mAlertDialog so that UploadPhotos.onPostExecute
			// and onDestroy can dismiss it.
			mAlertDialog = showProgressDialog("", "图片上传中,请稍后", null);
			new UploadPhotos().execute(picturePath);
			 }else{
					try {
						// 路径为空时按content方式再查询一次
						if(selectedImage.getScheme().toString().compareTo("content")==0){
					        Cursor cursor1 = getContentResolver().query(selectedImage, new String[]{ MediaStore.Images.Media.DATA }, null, null, null);

					        if (cursor1 != null && cursor1.moveToFirst()) {
					            picturePath = cursor1.getString(0);
					            cursor1.close();
					        }
					    }
						mAlertDialog = showProgressDialog("", "图片上传中,请稍后", null);
						
						new UploadPhotos().execute(picturePath);
					} catch (Exception e) {
					}
			 }
			

		} else if (requestCode == 101 && resultCode != RESULT_CANCELED) {
			// Uploads tempFile off the main thread. A non-null result is the uploaded name and is
			// returned the same way as in returnResult, but without a progress dialog.
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					return uploadImage2(tempFile.getAbsolutePath());
				}

				@Override
				protected void onPostExecute(String result) {
					if (result != null) {
						showLongToast("图片上传成功！");
						// 返回任务列表照片到图片上传界面
						Intent intent = new Intent();
						intent.putExtra("photo_result", result);
						setResult(RESULT_OK, intent);
						finish();

					} else {
						// On failure the photo remains in tempFile, and scanning it makes it
						// visible in the gallery for a later upload. The result is set to
						// cancelled but the activity stays open.
						try {
							Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
							Uri uri = Uri.fromFile(tempFile);
							intent.setData(uri);
							sendBroadcast(intent);
						} catch (Exception e) {
						}
						showLongToast("由于网络原因图片上传失败，图片已保存至您的相册，请稍后上传至服务器。");
						setResult(RESULT_CANCELED);

					}
				}
			}.execute();
		} else if (requestCode == 102) {// 从裁剪得到的结果中获取图片的路径。
			// Crop data from startPhotoZoom; only sentPicToNext reads it.
			if (data != null)
				sentPicToNext(data);
		}else if (requestCode == 103 && resultCode != RESULT_CANCELED) {
			// Capture-only path: the photo is just indexed by the media scanner, the caller gets a
			// cancelled result and nothing is uploaded.
			try {
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri uri = Uri.fromFile(tempFile);
				intent.setData(uri);
				this.sendBroadcast(intent);
			} catch (Exception e) {
			}
			showLongToast("图片已保存至您的相册，请稍后上传至服务器。");
			setResult(RESULT_CANCELED);
			finish();
		}
	}


	/**
	 * 调用图片裁剪功能
	 * 
	 * @param uri
	 */
	private void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// Aspect 1:1 with output 300 by 300 asks for a 300x300 square. return-data true puts the
		// bitmap in the result's "data" extra, which sentPicToNext reads.
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("return-data", true);
		intent.putExtra("noFaceDetection", true);// noFaceDetection=true,让裁剪框不在面部识别
		startActivityForResult(intent, 102);
	}

	/**
	 * 保存裁剪之后的图片数据
	 * 
	 * @param picdata
	 */
	private void sentPicToNext(Intent picdata) {

		Bundle bundle = picdata.getExtras();
		if (bundle != null) {
			// Shows the cropped bitmap and JPEG-encodes it at quality 100 into memory. The encoded
			// bytes are only printed to standard output.
			Bitmap photo = bundle.getParcelable("data");
			if (photo != null)
				imageView.setImageBitmap(photo);
			// 1、将Bitmap转化为String型。
			ByteArrayOutputStream baos = null;
			try {
				baos = new ByteArrayOutputStream();
				photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				byte[] photodata = baos.toByteArray();
				System.out.println(photodata.toString());
			} catch (Exception e) {
				e.getStackTrace();
			} finally {
				if (baos != null) {
					try {
						baos.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		}
	}

	/**
	 * 获取保存图片的文件名
	 * 
	 * @return
	 */
	@SuppressLint("SimpleDateFormat")
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		// The quoted 'IMG' is literal text in the pattern. Two calls within the same second yield
		// the same name.
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}

	/**
	 * 获取保存图片的文件名
	 * 
	 * @return
	 */
	@SuppressLint("SimpleDateFormat")
	private String getSmallPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		// Same stamp with a ZQ prefix, so the shrunk upload copy sits beside the IMG capture in
		// the same directory instead of replacing it.
		SimpleDateFormat dateFormat = new SimpleDateFormat("'ZQ'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}

	@Override
	protected void findViewById() {
		btn_take_photo0 = (Button) this.findViewById(R.id.camera_btn_take_photo0);
		btn_take_photo = (Button) this.findViewById(R.id.camera_btn_take_photo);
		btn_pick_photo = (Button) this.findViewById(R.id.camera_btn_pick_photo);
		btn_cancel = (Button) this.findViewById(R.id.camera_btn_cancel);
		layout = (LinearLayout) findViewById(R.id.camera_pop_layout);
	}

	@Override
	protected void initView() {

		// Clicking the layout itself consumes the touch, so it does not reach onTouchEvent, which
		// would close the activity.
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLongToast("提示：点击窗口外部关闭窗口！");
			}
		});
		btn_cancel.setOnClickListener(this);
		btn_pick_photo.setOnClickListener(this);
		btn_take_photo.setOnClickListener(this);
		btn_take_photo0.setOnClickListener(this);
	}

	/**
	 * Connects over FTP, writes a shrunk copy of path as ZQ_ plus a timestamp into the app
	 * directory via FileAccessor.getSmallPicture, and uploads it. Returns the ZQ name on success,
	 * or null if setup or upload fails.
	 */
	private String uploadImage(String path) {
		FTPUtils ftp = FTPUtils.getInstance();
		try {
			// Returns null before touching any file when FTP setup fails or throws.
			if (ftp.initFTPSetting("203.0.113.10", 21, "ftp_user", "FTP_PASSWORD")) {
			} else {
				return null;

			}
		} catch (Exception e) {
			return null;
		}
		String uploadFileName = getSmallPhotoFileName();
		File myFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		String mAppPath = myFile.getAbsolutePath().replaceAll("/Pictures", "/00zqfp");
		File baseFile = new File(mAppPath);
		if (!baseFile.exists()) {
			try {
				baseFile.mkdir();
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(baseFile.getAbsolutePath())));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		File uploadImage = new File(mAppPath, uploadFileName);

		File fileSmall = null;
		try {

			System.out.println("uploadImage.getAbsolutePath():" + uploadImage.getAbsolutePath());
			String filePathStr = FileAccessor.getSmallPicture(path, uploadImage.getAbsolutePath());
			fileSmall = new File(filePathStr);
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(fileSmall.getAbsolutePath())));
		} catch (Exception e) {
			// If shrinking throws, the original file at path is uploaded instead.
			System.out.println("上传图片错误：" + e.toString());
			e.printStackTrace();
			fileSmall = new File(path);
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(fileSmall.getAbsolutePath())));
		}
		// uploadFile's return value serves only as a null check. On the normal path the remote
		// name is the local file name, which equals uploadFileName.
		String result = ftp.uploadFile(fileSmall.getAbsolutePath(), fileSmall.getName());

		if (result == null) {
			return null;

		}
		return uploadFileName;
	}

	/**
	 * Same steps as uploadImage, used for the 101 capture result. Its caller treats null as
	 * failure directly instead of mapping it to "N".
	 */
	private String uploadImage2(String path) {
		FTPUtils ftp = FTPUtils.getInstance();
		try {
			if (ftp.initFTPSetting("203.0.113.10", 21, "ftp_user", "FTP_PASSWORD")) {
			} else {
				return null;

			}
		} catch (Exception e) {
			return null;
		}
		String uploadFileName = getSmallPhotoFileName();
		File myFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		String mAppPath = myFile.getAbsolutePath().replaceAll("/Pictures", "/00zqfp");

		File baseFile = new File(mAppPath);
		if (!baseFile.exists()) {
			try {
				baseFile.mkdir();
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(mAppPath)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		File uploadImage = new File(mAppPath, uploadFileName);

		File fileSmall = null;
		try {

			System.out.println("uploadImage.getAbsolutePath():" + uploadImage.getAbsolutePath());
			String filePathStr = FileAccessor.getSmallPicture(path, uploadImage.getAbsolutePath());
			fileSmall = new File(filePathStr);
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(fileSmall.getAbsolutePath())));
		} catch (Exception e) {
			e.printStackTrace();
			fileSmall = new File(path);
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(fileSmall.getAbsolutePath())));
		}
		String result = ftp.uploadFile(fileSmall.getAbsolutePath(), fileSmall.getName());
		if (result == null) {
			return null;

		}
		return uploadFileName;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses any dialog still showing so it is not left attached to the destroyed activity.
		if (dialog != null) {
			dialog.dismiss();
		}
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}

	}

	/**
	 * Runs uploadImage in the background and maps both null and any exception to "N", so
	 * onPostExecute always receives a non-null string.
	 */
	class UploadPhotos extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String result = "N";
			try {
				result = uploadImage(params[0]);
				if (result == null) {
					result = "N";
				}

			} catch (Exception e) {

			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Both branches dismiss the dialog and pass the result to returnResult; only the toast
			// differs.
			if (!result.equals("N")) {
				mAlertDialog.dismiss();
				showLongToast("图片上传成功！");
				returnResult(result);
			} else {
				mAlertDialog.dismiss();
				showLongToast("由于网络原因，图片上传失败，请您在网络环境较好时重试。");
				returnResult(result);
			}

		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch the views leave unhandled, such as one outside the popup, closes the activity
		// as cancelled.
		returnResult("N");
		return true;
	}

	private void returnResult(String result) {
		// Any value other than "N" is an uploaded file name, returned as photo_result with
		// RESULT_OK. "N" returns RESULT_CANCELED with no data. Both branches finish the activity.
		if (!result.equals("N")) {
			Intent intent = new Intent();
			intent.putExtra("photo_result", result);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
