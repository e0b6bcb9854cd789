package com.io.iousd.util;

import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/** Small UI motions shared by sheets, folding lists and sync-driven refreshes. */
public final class Motion {

    private static final Set<Runnable> QUEUED =
            Collections.newSetFromMap(new IdentityHashMap<>());

    private Motion() {}

    /**
     * Wraps a content-change listener (run on the main thread): however many changes land before
     * the next frame, the listener redraws once, on that frame.
     */
    public static Runnable content(Runnable listener) {
        return () -> {
            if (!QUEUED.add(listener)) return;
            Choreographer.getInstance().postFrameCallback(t -> {
                QUEUED.remove(listener);
                listener.run();
            });
        };
    }

    /** The sheet's rows rise in one after another the first time it is drawn. */
    public static void autoReveal(BottomSheetDialog dialog) {
        if (dialog.getWindow() == null) return;
        View decor = dialog.getWindow().getDecorView();
        decor.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                View sheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
                // Waits for the sheet's content; set later than this call.
                if (!(sheet instanceof ViewGroup) || ((ViewGroup) sheet).getChildCount() == 0) return true;
                decor.getViewTreeObserver().removeOnPreDrawListener(this);
                View content = ((ViewGroup) sheet).getChildAt(0);
                if (!(content instanceof ViewGroup)) {
                    riseIn(content);
                    return true;
                }
                ViewGroup g = (ViewGroup) content;
                View[] rows = new View[g.getChildCount()];
                for (int i = 0; i < rows.length; i++) rows[i] = g.getChildAt(i);
                riseIn(rows);
                return true;
            }
        });
    }

    /** Visible views fade in from a little below, 30 ms apart (at most 240 ms of stagger). */
    public static void riseIn(View... views) {
        int n = 0;
        for (View v : views) {
            if (v == null || v.getVisibility() != View.VISIBLE) continue;
            v.setAlpha(0f);
            v.setTranslationY(DialogStyler.dp(v.getContext(), 12));
            v.animate().alpha(1f).translationY(0f)
                    .setStartDelay(Math.min(n++ * 30L, 240L)).setDuration(220)
                    .setInterpolator(new DecelerateInterpolator()).start();
        }
    }
}
