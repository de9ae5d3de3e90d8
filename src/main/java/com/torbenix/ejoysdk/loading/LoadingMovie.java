/*
 * Draws a decoded GIF that loops by elapsed time and stays centred at the largest scale that fits
 * the view. setResource replaces the movie and restarts its clock, and each onDraw picks the frame
 * for the elapsed time, then asks for another draw.
 */
package com.torbenix.ejoysdk.loading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.View;

import com.torbenix.ejoysdk.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * Plays a GIF resource (setResource) with android.graphics.Movie, looping and scaled to fit the
 * view. A resource that does not decode leaves the view empty.
 */
public class LoadingMovie extends View {
    private static final String TAG = "LoadingMovie";

    private Movie movie;
    private long movieStart = 0;

    public LoadingMovie(Context context) {
        super(context);
        // Movie draws through a software canvas.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public void setResource(int resId) {
        // Cleared first, so a failed decode leaves nothing drawn and a new GIF starts at its first
        // frame.
        movie = null;
        movieStart = 0;
        InputStream is = null;
        try {
            is = getResources().openRawResource(resId);
            movie = Movie.decodeStream(is);
        } catch (Exception e) {
            LogUtil.e(TAG, "decode gif failed: " + e.getMessage());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
        if (movie == null) {
            LogUtil.w(TAG, "resource is not a gif: " + resId);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        // 0 means not started; the first draw after setResource fixes the start time.
        if (movieStart == 0) {
            movieStart = now;
        }
        int duration = movie.duration();
        // Elapsed time wraps at the duration, e.g. 2500 ms into a 1000 ms GIF shows 500 ms; a zero
        // duration shows time 0.
        movie.setTime(duration > 0 ? (int) ((now - movieStart) % duration) : 0);

        // A 100x100 GIF in a 300x200 view gets min(3, 2) = 2 and is drawn 200x200 at left 50, top
        // 0.
        float scale = Math.min((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        float left = (getWidth() - movie.width() * scale) / 2f;
        float top = (getHeight() - movie.height() * scale) / 2f;
        // save and restore keep the translate and scale out of the rest of the view's drawing.
        canvas.save();
        canvas.translate(left, top);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
        // Keeps the animation running while the view shows.
        invalidate();
    }
}
