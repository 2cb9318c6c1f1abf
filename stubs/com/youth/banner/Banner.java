/*
 * Stand-in for the youth Banner (no registry serves it), written from this app's calls: setImageLoader,
 * setImages, setDelayTime, setOnBannerListener, start. Shows the images in turn through the loader,
 * one every delay; a tap reports the index shown.
 */
package com.youth.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class Banner extends FrameLayout {
    private final ImageView imageView;
    private ImageLoader loader;
    private List<?> images = new ArrayList<>();
    private int delay = 2000;
    private int current;
    private OnBannerListener listener;

    /**
     * Keeps cycling while touched, unlike the youth Banner, which pauses autoplay on touch.
     */
    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            show(current + 1);
            postDelayed(this, delay);
        }
    };

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        setOnClickListener(v -> {
            if (listener != null && !images.isEmpty()) {
                listener.OnBannerClick(current);
            }
        });
    }

    public void setImageLoader(ImageLoader imageLoader) {
        loader = imageLoader;
    }

    public void setImages(List<?> imageUrls) {
        images = imageUrls;
    }

    public void setDelayTime(int delayTime) {
        delay = delayTime;
    }

    public void setOnBannerListener(OnBannerListener onBannerListener) {
        listener = onBannerListener;
    }

    /** Starts: shows the first image, then the next one every delay. */
    public void start() {
        removeCallbacks(next);
        show(0);
        postDelayed(next, delay);
    }

    private void show(int index) {
        if (!images.isEmpty()) {
            current = index % images.size();
            loader.displayImage(getContext(), images.get(current), imageView);
        }
    }
}
