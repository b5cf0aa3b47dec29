/*
 * Shrinks a picture file by a power-of-two sampling factor until it fits within 480×800, then
 * writes it as a JPEG at quality 80.
 */
package com.galretec.pms.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 图片文件的处理
 */
public class FileAccessor {
	private static final int MAX_WIDTH = 480;
	private static final int MAX_HEIGHT = 800;

	/**
	 * 把图片缩小到手机屏幕大小（约480×800），以JPEG保存到destPath
	 * 
	 * @return destPath
	 * @throws IOException srcPath不是图片或无法写入destPath时
	 */
	public static String getSmallPicture(String srcPath, String destPath) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, options);
		int inSampleSize = 1;
		// Example: 1600×1200 tries 1 and 2, then stops at 4, giving 400×300. A file that is not a
		// picture leaves the loop at 1 and then fails below with a null bitmap.
		while (options.outWidth / inSampleSize > MAX_WIDTH || options.outHeight / inSampleSize > MAX_HEIGHT) {
			inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = inSampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
		if (bitmap == null) {
			throw new IOException("不是图片：" + srcPath);
		}
		try (OutputStream out = new FileOutputStream(destPath)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		} finally {
			// Recycling in finally frees the pixels even when opening or writing destPath fails.
			bitmap.recycle();
		}
		return destPath;
	}
}
