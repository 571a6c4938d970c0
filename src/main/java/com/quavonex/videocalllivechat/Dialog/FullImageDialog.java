/*
 * Shows one local image file full screen in a dialog and sets up a zoom helper sized from that
 * file. The caller must call setFileName before the dialog is shown, because onCreate loads
 * mImagePath through Glide and onWindowFocusChanged reads the same path to get the bitmap size. On
 * each focus change a new FullImageViewZoomScroll is built on the image view and gets width fit or
 * page fit depending on the image's proportions.
 */
package com.quavonex.videocalllivechat.Dialog;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.quavonex.videocalllivechat.Others.FullImageViewZoomScroll;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.Utils.CustomLog;
import com.quavonex.videocalllivechat.Utils.Utils;

import java.io.File;

public class FullImageDialog extends AppCompatDialog {
    private String mImagePath;
    private ImageView mImageView;
    private  final String TAG = "FullImageDialog";

    public FullImageDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // get view reference
        setContentView(R.layout.full_image_dialog);
        mImageView = findViewById(R.id.full_image_view);

        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        findViewById(R.id.download_Button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Runs after setContentView and findViewById so mImageView is bound, and depends on
        // mImagePath having been set beforehand.
        setImage();
    }


    public void setFileName(String mImageFile) {
        this.mImagePath = mImageFile;
    }

    // load image
    private void setImage() {
        try {
            CustomLog.e(TAG, "setImage : " + mImagePath);

            // If mImagePath is null, new File throws and the catch below logs it, so the image
            // view simply stays empty; a path to a missing file also loads nothing.
            File imgFile = new File(mImagePath);

            if(imgFile.exists()) {
                // DiskCacheStrategy.SOURCE makes Glide cache the original source data on disk
                // rather than resized versions.
                Glide.with(getContext()).load(Uri.fromFile(imgFile)).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(mImageView);
            }
        }

        catch(Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // A fresh helper is created on every focus change, whether focus is gained or lost.
        FullImageViewZoomScroll fullImageViewZoomScroll = new FullImageViewZoomScroll(mImageView);

        // Returning true marks every touch on the image view as handled by this listener.
        mImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Index 0 is read as the width and index 1 as the height.
        int imageSize[] = Utils.getBitmapSize(mImagePath);

        fullImageViewZoomScroll.setImageWidth(imageSize[0]);
        fullImageViewZoomScroll.setImageHeight(imageSize[1]);

        // A landscape or square image, e.g. 1920x1080, fits to width; a portrait one, e.g.
        // 1080x1920, uses page fit.
        if(imageSize[0] >= imageSize[1])
            fullImageViewZoomScroll.setWidthFit();
        else
            fullImageViewZoomScroll.setPageFit();
    }
}
