/*
 * Saves a Base64 PNG poster from the page to device storage, with only one save at a time.
 * savePoster checks the input and stores the image and callback. On Android Q and later it writes
 * straight into MediaStore under Pictures/Lumora. On older versions it opens the system
 * create-document picker, and onActivityResult resumes with the chosen URI. The write runs on its
 * own thread, and PosterResultTask brings the result back so finish can clear the state and answer
 * the callback.
 */
package cn.quasabex.mobile;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.IOException;
import java.io.OutputStream;

public final class PosterSaver {
	/**
	 * A non-null callback marks a save in progress. pendingImage keeps the data while the picker
	 * is open.
	 */
	private final Activity activity; private SaveCallback callback;private String pendingImage;
	public PosterSaver(Activity activity) {this.activity = activity;}
	/**
	 * 743 is the request code that savePoster uses. Only content URIs are written. A cancelled
	 * picker ends with no error and saved false, so the page gets {"saved":false} rather than an
	 * error.
	 */
	public final void onActivityResult(int request, int result, Intent data) {if (request != 743) return;if (callback != null) {Uri uri = data == null ? null : data.getData();String error = null;if (result == Activity.RESULT_OK && uri != null && "content".equals(uri.getScheme())) {String image = pendingImage;ContentResolver resolver = activity.getContentResolver();new Thread(() -> writePoster(this, uri, image, resolver), "poster-save").start();return;}if (result == Activity.RESULT_OK) error = "请选择可写入的位置。";finish(error, false);}}
	public final void savePoster(String image,SaveCallback callback) {
		// A second request is rejected through its own callback, and the stored state of the
		// running save is left untouched.
		if (this.callback != null) {callback.complete("请先完成上一次保存。", false);return;}
		// "iVBORw0KGgo" is the Base64 form of the PNG signature
		if (image == null || image.length() > 6_000_000 || !image.startsWith("iVBORw0KGgo")) {callback.complete("海报格式无效，请重新打开海报。", false);return;}
		pendingImage = image;this.callback = callback;
		// A null target tells writePoster to insert a new MediaStore entry instead of writing to a
		// picked document.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {ContentResolver resolver = activity.getContentResolver();new Thread(() -> writePoster(this, null, image, resolver), "poster-save").start();return;}
		// If no activity can handle the intent, the RuntimeException is caught and finish clears
		// the stored image and callback.
		try {activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/png").putExtra(Intent.EXTRA_TITLE,"Lumora-"+System.currentTimeMillis()+".png"),743);} catch (RuntimeException exception) {finish("无法打开系统文件选择器。", false);}
	}
	/**
	 * Decoding only the bounds checks for a 1080×1560 PNG without building a bitmap. IS_PENDING=1
	 * hides the new entry until its bytes are written, and the update that clears it must change
	 * exactly one row. On failure, only an entry this method inserted (target null) is deleted; a
	 * document the user picked stays as it is.
	 */
	public static void writePoster(PosterSaver saver, Uri target, String image, ContentResolver resolver) {boolean pending = false;Uri uri = target;try {byte[] bytes = Base64.decode(image, Base64.NO_WRAP);BitmapFactory.Options bounds = new BitmapFactory.Options();bounds.inJustDecodeBounds = true;BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);if (bounds.outWidth != 1080 || bounds.outHeight != 1560 || !"image/png".equals(bounds.outMimeType)) throw new IOException();ContentValues values = new ContentValues();if (uri == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {values.put(MediaStore.Images.Media.DISPLAY_NAME,"Lumora-"+System.currentTimeMillis()+".png");values.put(MediaStore.Images.Media.MIME_TYPE,"image/png");values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Lumora");values.put(MediaStore.Images.Media.IS_PENDING,1);uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);pending = uri != null;}if (uri == null) throw new IOException();try (OutputStream output = resolver.openOutputStream(uri)) {if (output == null) throw new IOException();output.write(bytes);}if (pending) {values.clear();values.put(MediaStore.Images.Media.IS_PENDING,0);if (resolver.update(uri,values,null,null) != 1) throw new IOException();}saver.activity.runOnUiThread(new PosterResultTask(saver, 0));return;} catch (IOException | RuntimeException exception) {if (target == null && uri != null) try {resolver.delete(uri,null,null);} catch (RuntimeException ignored) {}saver.activity.runOnUiThread(new PosterResultTask(saver, 1));}}
	public static void reportSaveFailure(PosterSaver saver) {saver.finish("海报保存失败，请检查手机存储空间。", false);}
	public static void reportSaveSuccess(PosterSaver saver) {saver.finish(null, true);}
	/**
	 * State is cleared before the callback runs, so the callback may start a new save. If the
	 * activity is destroyed, the reply is skipped but the state is still cleared.
	 */
	private void finish(String error, boolean saved) {SaveCallback current = callback; pendingImage = null; callback = null;if (!activity.isDestroyed()) current.complete(error, saved);}
}
