/*
 * Decodes an image file at a reduced sample size and turns it upright using its EXIF orientation
 * tag. readOrientation reads the tag and load maps it to a rotation. load then decodes the file
 * and, when a rotation applies, replaces the decoded bitmap with a rotated copy.
 */
package com.beldero.hear.lib.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;

import java.io.FileInputStream;
import java.io.IOException;

public class BitmapLoader {

  private static int readOrientation(String file) {
    // A file whose EXIF can't be read loads without rotation.
    int orientation = ExifInterface.ORIENTATION_NORMAL;
    try {
      ExifInterface exif = new ExifInterface(file);
      orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return orientation;
  }

  public static Bitmap load(String file, int sampleSize) {
    int orientation = readOrientation(file);
    int rotationInDegrees = 0;
    // Only the three pure rotations are handled; any other tag value, including mirrored ones,
    // leaves the image unrotated.
    if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
      rotationInDegrees = 90;
    }
    if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
      rotationInDegrees = 180;
    }
    if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
      rotationInDegrees = 270;
    }
    Bitmap original = null;
    Bitmap rotated = null;
    FileInputStream input = null;
    try {
      input = new FileInputStream(file);
      BitmapFactory.Options options = new BitmapFactory.Options();
      // inSampleSize shrinks each side during decoding; for example, 4 turns a 4000x3000 image
      // into about 1000x750.
      options.inSampleSize = sampleSize;
      original = BitmapFactory.decodeStream(input, null, options);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      BaseUtil.closeQuietly(input);
    }
    if (original != null && rotationInDegrees != 0) {
      int w = original.getWidth();
      int h = original.getHeight();
      Matrix mtx = new Matrix();
      mtx.postRotate(rotationInDegrees);
      // For 90 or 270 degrees the copy swaps width and height. The original is recycled
      // afterwards, so the caller receives only the rotated copy.
      rotated = Bitmap.createBitmap(original, 0, 0, w, h, mtx, true);
      original.recycle();
    } else {
      rotated = original;
    }
    return rotated;
  }
}
