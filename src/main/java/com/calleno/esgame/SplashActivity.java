/*
 * Plays a full-screen splash sequence and then opens MainActivity. On creation it records a
 * first-run flag in private preferences, reports a one-time install event, and then collects the
 * numbered splash drawables. showImage plays them in order: each image fades in, holds and fades
 * out, and the animation listener then advances to the next index. Once the index passes the last
 * drawable, or if no first drawable exists, onSplashStop starts MainActivity and finishes this
 * activity.
 */
package com.calleno.esgame;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.appsflyer.AppsFlyerLib;
import com.galtenor.lebian.LebianSdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Splash screen that fades in and out each drawable named splash_img_0, splash_img_1, ...
 * in turn and then opens {@link MainActivity}.
 **/
public class SplashActivity extends Activity {
    private RelativeLayout container;
    private ImageView splashImage;
    /**
     * Set while an image's animation runs, so a second showImage call returns without starting an
     * overlapping animation.
     */
    private boolean animating = false;
    /**
     * Resource ids of splash_img_0, splash_img_1, ... in display order, filled by startSplash.
     */
    private List<Integer> imageIds = new ArrayList<Integer>();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before any content is set, which happens later in
        // startSplash.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // A missing key reads as true, so the first launch counts as a first run; writing false at
        // once means the event is sent only while this preference holds no stored false.
        SharedPreferences sp = getSharedPreferences("EndlessStrike", MODE_PRIVATE);
        boolean firstRun = sp.getBoolean("FirstRun", true);
        if (firstRun) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("FirstRun", false);
            editor.commit();
            AppsFlyerLib.getInstance().trackEvent(this, "SmallPackageInstalled", null);
        }
        LebianSdk.twiceLoad(this);
        startSplash();
    }

    public void startSplash() {
        // getIdentifier returns 0 when no drawable of that name exists, so with no first image the
        // splash is skipped entirely.
        if (getResources().getIdentifier("splash_img_0", "drawable", getPackageName()) == 0) {
            onSplashStop();
            return;
        }
        // Cleared so that a repeated call from onActivityResult does not append the same ids
        // again.
        imageIds.clear();
        // Counting stops at the first missing number; for example, with images 0, 1 and 3 only 0
        // and 1 are collected.
        for (int c = 0; ; c++) {
            int id = getResources().getIdentifier("splash_img_" + c, "drawable", getPackageName());
            if (id == 0) break;
            imageIds.add(id);
        }
        container = new RelativeLayout(this);
        container.setBackgroundColor(getBackgroundColor());
        // Kept hidden until showImage has started the first fade, so the blank layout never shows
        // on its own.
        container.setVisibility(View.INVISIBLE);

        int width = RelativeLayout.LayoutParams.MATCH_PARENT;
        int height = RelativeLayout.LayoutParams.MATCH_PARENT;
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(width, height);

        splashImage = new ImageView(this);
        splashImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        width = RelativeLayout.LayoutParams.MATCH_PARENT;
        height = RelativeLayout.LayoutParams.MATCH_PARENT;
        RelativeLayout.LayoutParams leftLayoutParams = new RelativeLayout.LayoutParams(width, height);
        container.addView(splashImage, leftLayoutParams);


        setContentView(container, relativeLayoutParams);
        showImage(0);
    }

    public void stopSplash() {
        onSplashStop();
    }

    /**
     * Builds the same container and image view as startSplash, but with CENTER_CROP scaling, and
     * does not start any image.
     */
    private void createLayout() {
        container = new RelativeLayout(this);
        container.setBackgroundColor(getBackgroundColor());
        container.setVisibility(View.INVISIBLE);

        int width = RelativeLayout.LayoutParams.MATCH_PARENT;
        int height = RelativeLayout.LayoutParams.MATCH_PARENT;
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(width, height);

        splashImage = new ImageView(this);
        splashImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        width = RelativeLayout.LayoutParams.MATCH_PARENT;
        height = RelativeLayout.LayoutParams.MATCH_PARENT;
        RelativeLayout.LayoutParams leftLayoutParams = new RelativeLayout.LayoutParams(width, height);
        container.addView(splashImage, leftLayoutParams);


        setContentView(container, relativeLayoutParams);
    }

    /**
     * Builds the same fade-in and fade-out set that showImage builds inline.
     */
    private static Animation createFadeAnimation() {

        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(500);

        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);

        fadeOut.setInterpolator(new AccelerateInterpolator());
        // Each image lasts 2000 ms: it fades in over 0–500 ms, stays opaque until 1500 ms, then
        // fades out by 2000 ms.
        fadeOut.setStartOffset(1500);
        fadeOut.setDuration(500);

        // Passing false lets each child keep its own interpolator instead of sharing one.
        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(fadeIn);
        animation.addAnimation(fadeOut);

        return animation;
    }

    /**
     * Shows the image at index and, through the listener, chains to index + 1 until the list is
     * exhausted.
     */
    private void showImage(final int index) {
        // Past the end of the list, or when the list is empty, the splash ends.
        if (imageIds.size() <= index) {
            onSplashStop();
            return;
        }
        if (animating) {
            // an image is already being shown
            return;
        }
        animating = true;
        splashImage.setImageResource(imageIds.get(index));

        AnimationListener l = new AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Hides the container before the next image starts, so that image's fade-in begins
                // from hidden.
                container.setVisibility(View.INVISIBLE);

                Animation fadeAnimation = createFadeAnimation();

                // Must be reset before the call below, or the animating guard would stop the next
                // image.
                animating = false;
                showImage(index + 1);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        };

        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(500);

        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);

        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setStartOffset(1500);
        fadeOut.setDuration(500);

        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(fadeIn);
        animation.addAnimation(fadeOut);

        animation.setAnimationListener(l);
        container.startAnimation(animation);

        // The container is made visible only after the animation has been attached, so the image
        // appears through the fade rather than all at once.
        container.setVisibility(View.VISIBLE);
    }

    public int getBackgroundColor() {
        return Color.WHITE;
    }

    public void onSplashStop() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Same layout as createLayout, followed by showing the first collected image.
     */
    private void createLayoutAndShow() {
        container = new RelativeLayout(this);
        container.setBackgroundColor(getBackgroundColor());
        container.setVisibility(View.INVISIBLE);

        int width = RelativeLayout.LayoutParams.MATCH_PARENT;
        int height = RelativeLayout.LayoutParams.MATCH_PARENT;
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(width, height);

        splashImage = new ImageView(this);
        splashImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        width = RelativeLayout.LayoutParams.MATCH_PARENT;
        height = RelativeLayout.LayoutParams.MATCH_PARENT;
        RelativeLayout.LayoutParams leftLayoutParams = new RelativeLayout.LayoutParams(width, height);
        container.addView(splashImage, leftLayoutParams);


        setContentView(container, relativeLayoutParams);
        showImage(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        startSplash();
    }
}
