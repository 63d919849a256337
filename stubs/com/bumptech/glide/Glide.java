package com.bumptech.glide;

import android.app.Fragment;
import android.widget.ImageView;

/**
 * Stand-in for the Glide image loader, with the one chain the app calls: with(fragment)
 * .load(resource).centerCrop().into(view) puts the resource into the view, centre-cropped.
 */
public class Glide {
    private int resourceId;
    private boolean centerCrop;

    public static Glide with(Fragment fragment) {
        return new Glide();
    }

    public Glide load(int resourceId) {
        this.resourceId = resourceId;
        return this;
    }

    public Glide centerCrop() {
        centerCrop = true;
        return this;
    }

    public void into(ImageView view) {
        if (centerCrop)
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setImageResource(resourceId);
    }
}
