package com.io.iousd.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import com.io.iousd.data.model.TodoSubtask;
import com.io.iousd.data.model.TodoTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Accès au stockage interne des photos ToDo.
 * L'image est copiée dans le stockage interne privé de l'app
 * (filesDir/todo_images/) et le chemin absolu est stocké dans le modèle.
 */
public final class TodoImageStorage {

    // JPEG qualité 80, grand côté max 1600px.
    private static final int MAX_DIMENSION = 1600;
    private static final int JPEG_QUALITY   = 80;

    private TodoImageStorage() {}

    /** Répertoire de stockage des images ToDo, créé à la demande. */
    private static File dir(Context ctx) {
        // Files under the app's private files directory are reachable only by this app.
        File d = new File(ctx.getFilesDir(), "todo_images");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /**
     * Copie l'image dont l'URI est fournie dans le stockage interne,
     * redimensionnée (max 1600px, aspect conservé) et recompressée en
     * JPEG qualité 80.
     * @return le chemin absolu du fichier créé, ou null en cas d'échec.
     */
    public static String copyToInternalStorage(Context ctx, Uri source) {
        try {
            // Decoding at reduced size comes first so the full-resolution bitmap is never held in
            // memory. Null means the URI could not be opened or decoded.
            Bitmap bmp = decodeDownscaled(ctx, source);
            if (bmp == null) return null;
            // Redresse l'image selon l'orientation EXIF.
            int degrees = readExifRotationDegrees(ctx, source);
            if (degrees != 0) {
                Matrix m = new Matrix();
                m.postRotate(degrees);
                Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0,
                        bmp.getWidth(), bmp.getHeight(), m, true);
                // Recycle the source only if a new bitmap came back; recycling the returned
                // instance would break the bitmap that is kept.
                if (rotated != bmp) bmp.recycle();
                bmp = rotated;
            }
            File out = new File(dir(ctx), System.currentTimeMillis() + ".jpg");
            try (OutputStream os = new FileOutputStream(out)) {
                bmp.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, os);
            }
            bmp.recycle();
            return out.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }

    /** Décode l'image en réduisant sa résolution (inSampleSize) avant
     *  tout traitement : on ne charge jamais l'image à pleine
     *  définition en mémoire. */
    private static Bitmap decodeDownscaled(Context ctx, Uri source) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // This first pass reads only the dimensions and allocates no pixels.
        bounds.inJustDecodeBounds = true;
        try (InputStream in = ctx.getContentResolver().openInputStream(source)) {
            if (in == null) return null;
            BitmapFactory.decodeStream(in, null, bounds);
        }
        int ow = bounds.outWidth, oh = bounds.outHeight;
        int largest = Math.max(ow, oh);
        int sample = 1;
        // Plus grande puissance de 2 qui laisse le grand côté
        // au moins égal à MAX_DIMENSION.
        while ((largest / (sample * 2)) >= MAX_DIMENSION) sample *= 2;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        // A fresh stream is needed because the bounds pass consumed the first one.
        try (InputStream in = ctx.getContentResolver().openInputStream(source)) {
            if (in == null) return null;
            Bitmap small = BitmapFactory.decodeStream(in, null, opts);
            if (small == null) return null;
            // Réduction finale exacte à MAX_DIMENSION (aspect conservé)
            // si le sample seul ne suffit pas encore.
            int w = small.getWidth(), h = small.getHeight();
            if (Math.max(w, h) > MAX_DIMENSION) {
                // Example: 2500x1875 gives ratio 0.64 and a result of 1600x1200.
                float ratio = (float) MAX_DIMENSION / Math.max(w, h);
                Bitmap scaled = Bitmap.createScaledBitmap(small,
                        Math.round(w * ratio), Math.round(h * ratio), true);
                // Same reason as for the rotation: never recycle the bitmap being returned.
                if (scaled != small) small.recycle();
                small = scaled;
            }
            return small;
        }
    }

    /** Lit l'orientation EXIF et renvoie la rotation correspondante en
     *  degrés (0, 90, 180 ou 270). */
    private static int readExifRotationDegrees(Context ctx, Uri source) {
        try (InputStream in = ctx.getContentResolver().openInputStream(source)) {
            if (in == null) return 0;
            ExifInterface exif = new ExifInterface(in);
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:  return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                // Only pure rotations are applied. Mirrored or transposed orientations fall
                // through to 0.
                default: return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /** Supprime le fichier image associé à un chemin, sans erreur si
     *  déjà absent. */
    public static void delete(String imagePath) {
        if (imagePath == null || imagePath.isEmpty()) return;
        // A missing file only makes delete() return false. Exceptions are swallowed so cleanup
        // never interrupts the caller.
        try { new File(imagePath).delete(); } catch (Exception ignored) {}
    }

    /** Supprime l'image de la tâche elle-même et de toutes ses
     *  sous-tâches. */
    public static void deleteAllFor(TodoTask task) {
        if (task == null) return;
        delete(task.getImagePath());
        // Subtasks without an image have a null or empty path, which delete() skips.
        for (TodoSubtask st : task.getSubtasks()) delete(st.getImagePath());
    }
}
