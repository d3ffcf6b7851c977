/*
 * Builds the annotation screen: newInstance puts the screenshot's Uri, which may be null, in the
 * arguments, and initViews reads it back, decodes the bitmap on an IO thread and hands the result,
 * or null, to a new presenter on the main thread.
 */
package com.instabug.bug.view.annotation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.instabug.bug.R;
import com.instabug.library.core.ui.InstabugBaseFragment;
import com.instabug.library.util.threading.PoolProvider;

import java.io.IOException;
import java.io.InputStream;

/** Shows the screenshot to annotate, read off the main thread, or that there is none. */
public class AnnotationFragment extends InstabugBaseFragment implements AnnotationView {
    private static final String KEY_SCREENSHOT = "screenshot_uri";

    public static AnnotationFragment newInstance(@Nullable Uri screenshotUri) {
        AnnotationFragment fragment = new AnnotationFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_SCREENSHOT, screenshotUri);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayout() {
        return R.layout.instabug_lyt_annotation;
    }

    @Override
    protected void initViews(View rootView, @Nullable Bundle savedInstanceState) {
        AnnotationPresenter presenter = new AnnotationPresenter(this);
        Uri screenshotUri = requireArguments().getParcelable(KEY_SCREENSHOT);
        // The context is read on the main thread while the fragment is attached, because the IO
        // task runs later.
        Context context = requireContext().getApplicationContext();
        PoolProvider.postIOTask(() -> {
            Bitmap bitmap = loadBitmap(context, screenshotUri);
            // The result is null when there was no Uri, the stream could not be opened or its data
            // could not be decoded.
            PoolProvider.postMainThreadTask(() -> presenter.onBitmapLoaded(bitmap));
        });
    }

    @Nullable
    private static Bitmap loadBitmap(Context context, @Nullable Uri uri) {
        // No Uri means no screenshot, so the resolver is not touched.
        if (uri == null) return null;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // decodeStream returns null for data it cannot decode, and try-with-resources closes
            // the stream in either case.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void showScreenshot(Bitmap screenshot) {
        ImageView image = (ImageView) findViewById(R.id.instabug_annotation_image);
        // If the layout has no such view, the bitmap is not shown and nothing fails.
        if (image != null) image.setImageBitmap(screenshot);
    }

    @Override
    public void onScreenshotUnavailable() {
        View message = findViewById(R.id.instabug_annotation_unavailable);
        if (message != null) message.setVisibility(View.VISIBLE);
    }
}
