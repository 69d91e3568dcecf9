/*
 * Shows a splash screen: two ticket images spin and slide toward the middle of the screen over two
 * seconds while the logo text gets a font loaded from assets. After a 3000 ms delay posted on a
 * Handler, it opens ListActivity and finishes itself. Tapping the logo opens a web page in the
 * browser. The delayed Runnable is kept in openList so that onStop can cancel it and onRestart can
 * post it again.
 */
package com.selreren.pkpass.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.selreren.pkpass.R;
import com.selreren.pkpass.utils.helper.DimensionHelper;

public class SplashActivity extends AppCompatActivity {

    ImageView ivTicketL, ivTicketR, ivLogo;
    TextView tvLogo;

    AlphaAnimation animationFadeIn;
    AnimationSet animationSetL;
    AnimationSet animationSetR;

    Handler handler;
    Runnable openList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        initUI();

        Typeface type = Typeface.createFromAsset(getAssets(),"fonts/Agency_FB.ttf");
        tvLogo.setTypeface(type);

        ivLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.splash-vendor.example"));
                startActivity(browserIntent);
            }
        });

        setLeftAnimation();
        setRightAnimation();

        ivTicketL.startAnimation(animationSetL);
        ivTicketR.startAnimation(animationSetR);

        handler = new Handler();
        // The Runnable is stored in openList as it is posted, because removeCallbacks in onStop
        // only removes a Runnable that is the same instance as the one posted.
        handler.postDelayed(openList = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashActivity.this, ListActivity.class);
                startActivity(intent);
                // Finishing removes the splash from the back stack, so Back from the list does not
                // return here.
                finish();
            }
        }, 3000);
    }

    @Override
    protected void onStop() {
        // The list opens only over the splash: leaving it (Back, or the logo's link) stops the
        // wait, and coming back starts it again.
        handler.removeCallbacks(openList);
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A restart waits a full 3000 ms again, not the time that was left. The ticket animations
        // are started only in onCreate, so they do not replay.
        handler.postDelayed(openList, 3000);
    }

    private void initUI() {
        ivTicketL = (ImageView) findViewById(R.id.ivTicketL);
        ivTicketR = (ImageView) findViewById(R.id.ivTicketR);
        ivLogo = (ImageView) findViewById(R.id.ivLogo);
        tvLogo = (TextView) findViewById(R.id.tvLogo);
    }

    private void setLeftAnimation(){
        // Passing true makes the rotation and the translation share the set's interpolator.
        // setFillAfter keeps the ticket at its final angle and position after the 2000 ms instead
        // of snapping back to its layout place.
        animationSetL = new AnimationSet(true);
        animationSetL.setFillAfter(true);

        // Turns 300 degrees clockwise around the view's own centre, with pivots at 0.5 of its
        // width and height.
        RotateAnimation rotateAnimationL = new RotateAnimation(0,300, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimationL.setDuration(2000);
        animationSetL.addAnimation(rotateAnimationL);

        // Only x changes, with y fixed at 0. The offsets are relative to the view's layout
        // position: the ticket starts at pxToDp of -100 and ends at half of getScreenWidth minus
        // pxToDp of 50, which places it just left of the screen's middle.
        TranslateAnimation translateAnimationL = new TranslateAnimation(
                Animation.ABSOLUTE,  DimensionHelper.pxToDp(getApplicationContext(), -100),
                Animation.ABSOLUTE, DimensionHelper.getScreenWidth(this)/2 - DimensionHelper.pxToDp(getApplicationContext(), 50),
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0);
        translateAnimationL.setDuration(2000);
        animationSetL.addAnimation(translateAnimationL);
    }

    private void setRightAnimation(){
        animationSetR = new AnimationSet(true);
        animationSetR.setFillAfter(true);

        // Mirrors the left ticket: it turns 190 degrees counter-clockwise, and its translation
        // runs from pxToDp of +100 to the negated end offset of the left ticket, so it stops just
        // right of the middle.
        RotateAnimation rotateAnimationR = new RotateAnimation(0,-190, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimationR.setDuration(2000);
        animationSetR.addAnimation(rotateAnimationR);

        TranslateAnimation translateAnimationR = new TranslateAnimation(
                Animation.ABSOLUTE,  DimensionHelper.pxToDp(getApplicationContext(), 100),
                Animation.ABSOLUTE, -DimensionHelper.getScreenWidth(this)/2 + DimensionHelper.pxToDp(getApplicationContext(), 50),
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0);
        translateAnimationR.setDuration(2000);
        animationSetR.addAnimation(translateAnimationR);
    }

    private void setFadeInAnimation(){
        animationFadeIn = new AlphaAnimation(0.0f, 1.0f);
        animationFadeIn.setDuration(700);
        animationFadeIn.setStartOffset(2000);
    }

}
