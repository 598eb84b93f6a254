package com.dordavan.sex.utils;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.dordavan.sex.AppConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtil {

    private static final String TAG = ImageUtil.class.getSimpleName();

    /**
     * The one temp file that the picker, the camera and the crop write (on external storage, so
     * those apps can write it); its directory is created.
     */
    public static File getCaptureTempFile() {
        File f = new File(AppConstants.IMAGES_PATH, "capture_temp.jpg");
        f.getParentFile().mkdirs();
        return f;
    }

    /**
     * Picks a picture from the gallery, cropped and written into out. -1 leaves the aspect or the
     * output size free; fixed scales the crop to the output size.
     */
    public static Intent getPhotoPickIntent(Uri out, boolean fixed, int aspectX, int aspectY, int outputX, int outputY) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("image/*");
        putCropExtras(intent, out, fixed, aspectX, aspectY, outputX, outputY);
        return intent;
    }

    public static Intent getCropImageIntent(Uri src, Uri out) {
        return getCropImageIntent(src, out, false, -1, -1, -1, -1);
    }

    /** Crops src into out; the arguments as in getPhotoPickIntent. */
    public static Intent getCropImageIntent(Uri src, Uri out, boolean fixed, int aspectX, int aspectY, int outputX,
            int outputY) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(src, "image/*");
        putCropExtras(intent, out, fixed, aspectX, aspectY, outputX, outputY);
        return intent;
    }

    private static void putCropExtras(Intent intent, Uri out, boolean fixed, int aspectX, int aspectY, int outputX,
            int outputY) {
        intent.putExtra("crop", "true");
        if (aspectX > 0 && aspectY > 0) {
            intent.putExtra("aspectX", aspectX);
            intent.putExtra("aspectY", aspectY);
        }
        if (outputX > 0 && outputY > 0) {
            intent.putExtra("outputX", outputX);
            intent.putExtra("outputY", outputY);
        }
        intent.putExtra("scale", fixed);
        intent.putExtra("scaleUpIfNeeded", fixed);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, out);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
    }

    /** null if the uri cannot be read or decoded. */
    public static Bitmap decodeUriAsBitmap(Uri uri, ContentResolver resolver) {
        try (InputStream in = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e(TAG, "decodeUriAsBitmap exception", e);
            return null;
        }
    }

    /**
     * The picture scaled down to fit maxWidth x maxHeight and JPEG-compressed to at most maxKB
     * (lowering the quality down to 10); null if it cannot be decoded.
     */
    public static Bitmap zipImage(String path, float maxWidth, float maxHeight, int maxKB) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while (opts.outWidth / (sample * 2) >= maxWidth && opts.outHeight / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
        if (bitmap == null) {
            return null;
        }
        float scale = Math.min(maxWidth / bitmap.getWidth(), maxHeight / bitmap.getHeight());
        if (scale < 1) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            bitmap.recycle();
            bitmap = scaled;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 90;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        while (out.size() > maxKB * 1024 && quality > 10) {
            quality -= 10;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        bitmap.recycle();
        byte[] bytes = out.toByteArray();
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** Writes the bitmap as JPEG to path (creating its directory); false on failure. */
    public static boolean saveJPEG(Bitmap bitmap, String path) {
        return save(bitmap, new File(path), Bitmap.CompressFormat.JPEG);
    }

    /** Writes the bitmap as PNG to file; false on failure or a null bitmap. */
    public static boolean savePNG(Bitmap bitmap, File file) {
        return save(bitmap, file, Bitmap.CompressFormat.PNG);
    }

    private static boolean save(Bitmap bitmap, File file, Bitmap.CompressFormat format) {
        if (bitmap == null) {
            return false;
        }
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, 90, out);
        } catch (IOException e) {
            Log.e(TAG, "save " + file + " exception", e);
            return false;
        }
    }

    /** The bitmap drawn into width x height with rounded corners; null for a null bitmap. */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float radius, int width, int height) {
        if (bitmap == null) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        RectF rect = new RectF(0, 0, width, height);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), rect, paint);
        return output;
    }

    /** Bitmap's rounding: (size * tdensity + sdensity / 2) / sdensity. */
    public static int scaleFromDensity(int size, int sdensity, int tdensity) {
        if (sdensity == 0 || tdensity == 0 || sdensity == tdensity) {
            return size;
        }
        return (size * tdensity + (sdensity >> 1)) / sdensity;
    }
}
