package com.io.iousd.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Photo files of the wallet, recipes and feedback under filesDir/&lt;dir&gt;: copied from a picked
 * Uri, downloaded from a synced URL, or shrunk into a temporary copy for upload.
 * The download and upload helpers block: call them off the main thread.
 */
public final class WalletImageStorage {

    private static final String DEFAULT_DIR = "wallet_images";
    // Upload copies: long side at most 1280 px, JPEG quality 75.
    private static final int UPLOAD_MAX = 1280;
    private static final int UPLOAD_QUALITY = 75;

    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();

    private WalletImageStorage() {}

    private static File dir(Context ctx, String name) {
        File d = new File(ctx.getFilesDir(), name);
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /**
     * Same downscale, EXIF turn and JPEG as the to-do photos (TodoImageStorage), then moved into
     * filesDir/dirName. Returns the absolute path, or null on failure.
     */
    public static String copyToInternalStorage(Context ctx, Uri source, String dirName) {
        String copied = TodoImageStorage.copyToInternalStorage(ctx, source);
        if (copied == null) return null;
        File from = new File(copied);
        File to = new File(dir(ctx, dirName), from.getName());
        if (from.renameTo(to)) return to.getAbsolutePath();
        from.delete();
        return null;
    }

    /** A smaller JPEG copy in the cache for upload (the caller deletes it); null on failure. */
    public static File compressForUpload(Context ctx, String path) {
        if (path == null || !new File(path).exists()) return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        int largest = Math.max(bounds.outWidth, bounds.outHeight);
        if (largest <= 0) return null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        // The largest power of two that keeps the long side at or above UPLOAD_MAX.
        while (largest / (opts.inSampleSize * 2) >= UPLOAD_MAX) opts.inSampleSize *= 2;
        Bitmap bmp = BitmapFactory.decodeFile(path, opts);
        if (bmp == null) return null;
        int w = bmp.getWidth(), h = bmp.getHeight();
        if (Math.max(w, h) > UPLOAD_MAX) {
            float ratio = (float) UPLOAD_MAX / Math.max(w, h);
            Bitmap scaled = Bitmap.createScaledBitmap(bmp, Math.round(w * ratio), Math.round(h * ratio), true);
            if (scaled != bmp) bmp.recycle();
            bmp = scaled;
        }
        File out = null;
        try {
            out = File.createTempFile("upload_", ".jpg", ctx.getCacheDir());
            try (OutputStream os = new FileOutputStream(out)) {
                if (!bmp.compress(Bitmap.CompressFormat.JPEG, UPLOAD_QUALITY, os)) throw new IOException();
            }
            return out;
        } catch (IOException e) {
            if (out != null) out.delete();
            return null;
        } finally {
            bmp.recycle();
        }
    }

    /** Downloads into the wallet photo folder. */
    public static String downloadToInternalStorage(Context ctx, String url) {
        return downloadToInternalStorage(ctx, url, DEFAULT_DIR);
    }

    /** Downloads url into filesDir/dirName; returns the local path, or null on any failure. */
    public static String downloadToInternalStorage(Context ctx, String url, String dirName) {
        if (url == null || url.isEmpty()) return null;
        File out = null;
        try (Response response = HTTP.newCall(new Request.Builder().url(url).build()).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) return null;
            out = File.createTempFile("img_", ".jpg", dir(ctx, dirName));
            try (InputStream in = body.byteStream(); OutputStream os = new FileOutputStream(out)) {
                byte[] buf = new byte[16384];
                for (int n; (n = in.read(buf)) != -1; ) os.write(buf, 0, n);
            }
            return out.getAbsolutePath();
        } catch (IOException | IllegalArgumentException e) {
            // A half-written file is never left behind; the next sync retries.
            if (out != null) out.delete();
            return null;
        }
    }

    public static void delete(String path) {
        TodoImageStorage.delete(path);
    }
}
