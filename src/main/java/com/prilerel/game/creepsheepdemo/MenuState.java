/*
 * Builds the main menu screen by setting the menu layout on the activity. When the "icymenu"
 * preference is true, it swaps in the winter background, logo and button backgrounds. It then
 * starts loading the layout's banner ad with the activity as listener. GameManager looks up and
 * wires the menu buttons only after this constructor has set the layout.
 */
package com.prilerel.game.creepsheepdemo;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

public class MenuState extends GameState
{
	public MenuState(GameManager manager) {
		super(manager);
	
		mGameManager.setContentView(R.layout.menu);
	
		if(manager.getPreferences(GameManager.MODE_PRIVATE).getBoolean("icymenu", false)){
			ImageView background = (ImageView) manager.findViewById(R.id.MainMenu);
			background.setImageDrawable(manager.getResources().getDrawable(R.drawable.bg_menu_ice));
			background = (ImageView) manager.findViewById(R.id.Logo);
			background.setImageDrawable(manager.getResources().getDrawable(R.drawable.logo_winter));
			for(int buttonid: new int[] {R.id.buttonEasy, R.id.buttonMedium, R.id.buttonHard, R.id.buttonInsane, R.id.buttonScore, R.id.buttonAbout}){
				Button b = ((Button) manager.findViewById(buttonid));
				b.setBackgroundDrawable(manager.getResources().getDrawable(R.drawable.bg_button_ice));
			}
		}                               
		
		// Stored on the activity so onDestroy can stop the ad from loading.
		mGameManager.adView = (AdView)mGameManager.findViewById(R.id.ad);
		mGameManager.adView.setAdListener(mGameManager);
		mGameManager.adView.loadAd(new AdRequest());
		mGameManager.adView.setVisibility(View.VISIBLE);
	}
}
