package com.cyvotro.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import com.cyvotro.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Reads a picked or captured picture into bytes and makes the scaled, rotated JPEG that is shown
 * and uploaded as a profile icon.
 */
public class ImageHelper {

	/**
	 * Reads the image at path (a content: or file: URI, or a plain file path). The map holds the
	 * encoded bytes under "bytes"; null when the image cannot be read.
	 */
	public HashMap<String, Object> getImageBytesForPath(String path, Context context) {
		try {
			Uri uri = Uri.parse(path);
			// A path without a scheme is opened as a plain file; content: and file: URIs go
			// through the ContentResolver.
			InputStream in = uri.getScheme() == null ? new FileInputStream(path)
					: context.getContentResolver().openInputStream(uri);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Copies in 8192-byte chunks until read returns -1, so the array holds exactly the
			// bytes read, whatever the image size.
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			HashMap<String, Object> mediaData = new HashMap<String, Object>();
			mediaData.put("bytes", out.toByteArray());
			return mediaData;
		} catch (IOException e) {
			Log.e("cyvotro", "image read failed " + path + " " + e);
			return null;
		}
	}

	/**
	 * Decodes bytes, scales the image to the given width (keeping its proportions), turns it by
	 * rotation degrees and returns it as JPEG. With scaleDownOnly an image already narrower than
	 * width keeps its size.
	 */
	public byte[] createThumbnail(byte[] bytes, String width, String rotation, boolean scaleDownOnly) {
		Bitmap source = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		// The scale is the target width over the source width. For example, width "300" on a
		// 1200x900 image gives 0.25, which makes it 300x225.
		float scale = Float.parseFloat(width) / source.getWidth();
		// Only enlargement is capped. With scaleDownOnly, a 200-pixel-wide image asked for 300
		// keeps scale 1.
		if (scaleDownOnly && scale > 1) {
			scale = 1;
		}
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		// The rotation comes after the scale, so width refers to the unrotated image: at 90
		// degrees the 300 ends up as the height. createBitmap moves the rotated result back into
		// positive coordinates.
		matrix.postRotate(Integer.parseInt(rotation));
		// The last argument, true, filters the pixels while scaling.
		Bitmap thumbnail = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
}
