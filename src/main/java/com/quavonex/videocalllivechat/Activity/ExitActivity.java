/*
 * Exit screen that shows the exitscreen layout with a banner ad and a button. The button finishes
 * this activity and then moves the whole task to the background rather than closing it.
 */
package com.quavonex.videocalllivechat.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.quavonex.videocalllivechat.AdHelper.AdsUtils;
import com.quavonex.videocalllivechat.R;

public class ExitActivity extends AppCompatActivity {

    private LinearLayout baneads;
    private ImageView exutbtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.exitscreen);
        this.exutbtn = findViewById(R.id.exutbtn);
        // The ad goes into the baneads view, which must be a RelativeLayout or this cast throws
        // ClassCastException.
        AdsUtils.AdMost_Banner(this,(RelativeLayout) findViewById(R.id.baneads));
        this.exutbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ExitActivity.this.finish();
                ExitActivity.this.moveTaskToBack(true);
            }
        });
    }
}
