/*
 * Static helpers that start the camera, gallery picker and system crop screen through
 * startActivityForResult, and turn a returned image Uri into a Bitmap or a file path. Results
 * arrive in the calling activity's onActivityResult under the given request code. getPath tries,
 * in order, a file Uri, three document providers, and finally a plain content query of the _data
 * column.
 */
package com.quarevan.cheshishangcheng.utils;

import java.io.InputStream;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * 拍照、图库选图和裁剪工具类
 */
public class PhotoUtils {

	/**
	 * 拍照，照片写入imageUri
	 */
	public static void takePicture(Activity activity, Uri imageUri, int requestCode) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The grant flags let the camera app read and write imageUri when it is a content Uri.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * 打开图库选图
	 */
	public static void openPic(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * 裁剪图片，结果写入desUri
	 * @param orgUri 原图
	 * @param desUri 裁剪后的图片
	 * @param aspectX X方向比例
	 * @param aspectY Y方向比例
	 * @param width 输出宽度
	 * @param height 输出高度
	 */
	public static void cropImageUri(Activity activity, Uri orgUri, Uri desUri, int aspectX, int aspectY,
			int width, int height, int requestCode) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		// From Android 7 (N) shared Uris are content Uris, so the crop app needs a read grant on
		// orgUri.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		intent.setDataAndType(orgUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", aspectX);
		intent.putExtra("aspectY", aspectY);
		intent.putExtra("outputX", width);
		intent.putExtra("outputY", height);
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, desUri);
		// With return-data false the crop app writes to desUri instead of returning a bitmap in
		// the Intent extras.
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * 读取uri对应的图片，失败返回null
	 */
	public static Bitmap getBitmapFromUri(Uri uri, Context context) {
		try {
			// openInputStream throws for an unreadable Uri, and decodeStream returns null for data
			// that is not an image; both cases end in null.
			InputStream in = context.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 把图库返回的uri转成文件路径
	 */
	public static String getPath(Context context, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		if (DocumentsContract.isDocumentUri(context, uri)) {
			String docId = DocumentsContract.getDocumentId(uri);
			// Example: the docId "primary:DCIM/a.jpg" splits into "primary" and "DCIM/a.jpg"; a
			// media docId "image:42" gives the id 42.
			String[] split = docId.split(":");
			// The part after the colon is appended to the primary external storage root, whatever
			// volume the first part names.
			if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
				// 外部存储：primary:路径
				return Environment.getExternalStorageDirectory() + "/" + split[1];
			} else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
				// 下载目录
				Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
						Long.valueOf(docId));
				// For downloads the whole docId is read as a numeric id and appended to the public
				// downloads Uri before the _data query.
				return getDataColumn(context, contentUri, null, null);
			} else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
				// 媒体库：image:id
				return getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						MediaStore.Images.Media._ID + "=?", new String[] { split[1] });
			}
		}
		// Any other Uri, including a plain content Uri from the gallery, is queried directly for
		// its _data column.
		return getDataColumn(context, uri, null, null);
	}

	/**
	 * 查询_data列得到文件路径
	 */
	private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA },
					selection, selectionArgs, null);
			// moveToFirst is false for an empty result, which falls through to null, as does any
			// exception.
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				// Closing in finally releases the cursor on every path, including the early return
				// above.
				cursor.close();
			}
		}
		return null;
	}
}
