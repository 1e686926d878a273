/*
 * Builds the play screen. It creates a DrawView for the chosen mode and places it full-size in a
 * RelativeLayout, with a banner ad anchored to the bottom on top of it, then sets that layout as
 * the activity content. setContentView is public so GameManager can reuse it with a DrawView
 * rebuilt from saved state. Each call creates a new AdView and stores it on the activity.
 */
package com.prilerel.game.creepsheepdemo;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class PlayState extends GameState
{
	public DrawView mDrawView;
	
	public PlayState(GameManager manager, Difficulty diff) {
		super(manager);
		setContentView(new DrawView(mGameManager, diff.mode));
		// Requests landscape again after the content is set.
		mGameManager.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}
	
	public void setContentView(DrawView drawView)
	{
		mDrawView = drawView;
		
		// Stored on the activity so onDestroy can stop it from loading.
		mGameManager.adView = new AdView(mGameManager, AdSize.BANNER, "YOUR_AD_UNIT_ID");
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mGameManager.adView.setLayoutParams(lp);
        mGameManager.adView.setBackgroundColor(Color.BLACK);
        mGameManager.adView.setAdListener(mGameManager);
        mGameManager.adView.loadAd(new AdRequest());
        mGameManager.adView.setVisibility(View.VISIBLE);
        
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
        lp2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mDrawView.setLayoutParams(lp2);
        RelativeLayout rl = new RelativeLayout(mGameManager);
        rl.addView(mDrawView);
        rl.addView(mGameManager.adView);
        // Added after the draw view and brought to the front so the banner overlays the game.
        rl.bringChildToFront(mGameManager.adView);
        mGameManager.setContentView(rl);
	}
}
