package com.prilerel.game.creepsheepdemo;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;

import java.util.Vector;

//the class handling the main game surface and everything drawn within

public class DrawView extends SurfaceView implements SurfaceHolder.Callback {
	
	//renders everything that is drawn in the SurfaceView - stage and all the game elements within

	public static final int CLICK_ANIMATION_TIME = 1000; //how fast will the animation pieces disappear; in milliseconds
	private Drawable mPointClick; //click point drawable - the touch feedback
	private int mPointWidth; //size of mPointClick
	private int mPointHeight;
	protected Stage mStage; //current Stage instance that we're playing on
	private Vector<ClickPoint> mPoints; //list of click points - both to store and to draw
	private Vector<ClickPoint> mFoxPath; //list of touch points which we've applied to path the fox
	private int mLevel; //currently played level
	private int mDifficulty; //difficulty mode of the game
	private boolean mShowTip; //flag - show the initial tips, connected to mGameTips
	private boolean mShowSurvivalTip; //flag - show a tip if the level is survival level
	private int mShakingTimeDone; //shaking time done; used when putting fox into farmer's pocket; counts up from 0 to 3000 (3000 being the total shake duration)
	public boolean stageFailed; //flag; true when the fox has fallen into a trap. Switches back to the menu when the screen is touched.
	private boolean mContinueGame; //flag; set to false when either failed or quitting the game. This shows the score-adding dialog and quits.
	private boolean mSecretUnlocked; //flag; tells the drawing thread to momentarily switch to mSecretScreen
	public int surfaceWidth;
	public int surfaceHeight; 
	private Tips mGameTips; //needed for the tips to be displayed; also holds their text.
	private SpecialTipScreen mFailScreen; //failed info screen
	private SpecialTipScreen mPauseScreen; //the screen that appears when the game is paused
	private SpecialTipScreen mSecretScreen; //secret unlocked definition screen
	private View.OnTouchListener mTouchListener; //the listener for the main game screen - handles all touches on it
	private GameManager mGameManager;
	
	
	//constructor called when starting a new game
	public DrawView(GameManager gameManager, int mode)
	{
		super(gameManager.getApplicationContext());
		setTouchListener();
		mGameManager = gameManager;
		mPoints = new Vector<ClickPoint>();
		mFoxPath = new Vector<ClickPoint>();
		mLevel = 1;
		mDifficulty = mode;
		// With mShowTip true, surfaceCreated builds mGameTips with the start tip. This constructor
		// creates none itself.
		mShowTip = true;
		mShowSurvivalTip = true;		
		stageFailed = false;		
		mContinueGame = true;
		mSecretUnlocked = false;
		setResources(getResources());
		setSpecialScreens();
		surfaceWidth = 0;
		surfaceHeight = 0;

		
	}
	
	//shared between both constructors
	private void setSpecialScreens()
	{
		mFailScreen = new SpecialTipScreen(this, "fall", getResources().getString(R.string.game_failed_fox), getResources().getString(R.string.game_failed), "");
		mPauseScreen = new SpecialTipScreen(this, "sleep", getResources().getString(R.string.game_paused_naptime), getResources().getString(R.string.game_paused), getResources().getString(R.string.game_paused_resume));
		mSecretScreen = new SpecialTipScreen(this, "stand", getResources().getString(R.string.game_secret_top), getResources().getString(R.string.game_secret_main), "");
	}
	
	//the constructor called when continuing
	public DrawView(GameManager gameManager, Bundle playstate)
	{
		super(gameManager.getApplicationContext());
		mGameManager = gameManager;
		Resources res = getResources();
		// This also registers the surface callback and the touch listener. Without it,
		// surfaceCreated and onTouch never run.
		setResources(res); //would get resources twice if I used simple constructor to create the object...
		mGameTips = new Tips(this);
		mGameTips.setMessage(R.string.game_start);
		mGameTips.setIcon(R.drawable.icon);
		setSpecialScreens();
		// The saved game is read from the nested "playstate" bundle, not from playstate itself.
		restoreState(playstate);
	}
	
	//marks the game as stopped
	public void stopGame()
	{
		mContinueGame = false;
	}
	
	//sets touch event listener.
	public void setTouchListener()
	{
		mTouchListener = new OnTouchListener()
		{
			public boolean onTouch(View view, MotionEvent event)
			{
				//touching anywhere unpauses a paused game
				if(mGameManager.gamePaused)
					mGameManager.gamePaused = false;
				else if(mSecretUnlocked) //same goes for secret unlocked screen
					mSecretUnlocked = false;
				else //...but if the game isn't paused.....
				{
					// Touch priority is pause, then secret, then game. This is the same order
					// update and draw use, so a touch closes only the screen that is showing.
					if(!stageFailed && mContinueGame) //and neither failed
					{
						if(mShowTip) //and show tip is true (it's true at start and when starting a new stage)
						{
							//first we check, if the fox is already captured
							if( mStage.stageFarmer != null && mStage.stageFarmer.farmerCaughtFox)
							{
								mShakingTimeDone = Stage.SHAKE_TIME_TO_ESCAPE; //set shaking time to 1500 (half of 3000, the full shaking time) so the user can release the fox
								mGameManager.setShakingTimeDone(mShakingTimeDone);
							}
								// Dismissing a tip uses up the touch, so no waypoint is added for
								// it.
								mShowTip = false;
							
							// The survival tip is shown at most once per game, because
							// mShowSurvivalTip is never set back to true.
							if(mStage instanceof SurvivalStage && mShowSurvivalTip)
							{
								showToolTip(R.string.game_survival, R.drawable.icon);
								mShowSurvivalTip = false;
							}
							
						}
						else //the main part of the game
						{
							//coordinates
							float x = event.getX();
							float y = event.getY();
							
							//game elements
							Fox fox = mStage.stageFox;
							Farmer farmer = mStage.stageFarmer;
							
							//check for either null farmer instance or a uncaught fox
							if(farmer == null || (farmer!= null && !farmer.farmerCaughtFox))
							{
								//this will hold changed coordinates
								float slideX = x;
								float slideY = y;
								
								//check the current season
								int currentSeason = (mLevel / Stage.SEASON_CHANGE_RHYTHM[mDifficulty]) % 4;
								
								if(mDifficulty == Difficulty.MODE_INSANE) // ...and then it'll be insane
									currentSeason = Stage.SEASON_WINTER;
								
								//if the game is in right season and the first touch on this level, we slide x and y only by the distance set above
								if(mFoxPath.isEmpty() && Stage.SLIDE_IN_SEASON[currentSeason])
								{
									slideX += Math.signum(x - mStage.stageFox.spriteX) * (Stage.SLIDE_DISTANCES[mDifficulty] * (view.getWidth()/320f));
									slideY += Math.signum(y - mStage.stageFox.spriteY) * (Stage.SLIDE_DISTANCES[mDifficulty] * (view.getWidth()/320f));
								}
								else if(Stage.SLIDE_IN_SEASON[currentSeason]) //if we've got a set of waypoints already, modify the offset coordinates by the distance set above
								{
									slideX += Math.signum(x - mFoxPath.lastElement().x) * (Stage.SLIDE_DISTANCES[mDifficulty] * (view.getWidth()/320f));
									slideY += Math.signum(y - mFoxPath.lastElement().y) * (Stage.SLIDE_DISTANCES[mDifficulty] * (view.getWidth()/320f));
								}
							
								//check both dimensions to not click outside the stage
								float density = (float)view.getHeight()/320;
								int mySurfaceHeight = view.getHeight()-(int)(72*view.getHeight()/480);

								if (slideX < 40)
									slideX = 40;
								
								if (slideX > view.getWidth()-40)
									slideX = view.getWidth()-40;
								
								if (slideY < 40)
									slideY = 40;
								
								if (slideY > mySurfaceHeight - 40 * density)
									slideY = mySurfaceHeight - 40 * density;
								
								//create click points and store them
								ClickPoint click = new ClickPoint(x, y, DrawView.CLICK_ANIMATION_TIME);
								ClickPoint slide = new ClickPoint(slideX, slideY, DrawView.CLICK_ANIMATION_TIME);
								
								mPoints.add(click);
								fox.mClickedWay.add(click);
								fox.mWaypoints.add(slide);
								fox.setJump(true);
							}
							
						}

					}
					else //just switch back to the menu if the game has been stopped, failed or the player is on the fail screen
					{
						// Reset before leaving, so the fail screen is not shown again on return.
						stageFailed = false;
						mGameManager.setActiveState("menu", null);
					}
				}
					
					
					
				// The listener never consumes the event.
				return false;
			}
			
		};
	}
	
	private void setResources(Resources res)
	{
			mPointClick = res.getDrawable(R.drawable.clickpoint);
			mPointHeight = mPointClick.getIntrinsicHeight();
			mPointWidth = mPointClick.getIntrinsicWidth();
			getHolder().addCallback(this);
			setTouchListener();
			setOnTouchListener(mTouchListener);
			setFocusable(true);
	}

	
	public GameManager getGameManager()
	{
		return mGameManager;
	}
	
	//calls the sub-update methods; returns true on the special screens, otherwise the result of the tips or the stage state
	public boolean update(long cycle)
	{
		// Only one screen is updated per cycle. While any of these is up, the stage and click
		// timers are frozen.
		if(mGameManager.gamePaused) //pause screen
		{
			mPauseScreen.update(cycle);
			return true;
		}
		
		if(mSecretUnlocked) //secret screen
		{
			mSecretScreen.update(cycle);
			return true;
		}
		
		if(stageFailed) //fail screen
		{
			mFailScreen.update(cycle);
			return true;
		}
		
		if(mShowTip) //tips
		{
			// While a tip is showing, mStage.update is not called, so level time does not advance.
			return mGameTips.update(cycle);
		}
				
		updateClicks(cycle);
		// Shaking progress is owned by GameManager. It is copied here each cycle for the HUD bar.
		mShakingTimeDone = mGameManager.getShakingTimeDone();
		return getStageState(mStage.update(cycle));
	}
	
	//the score saving dialog showing
	public void showSaveScoreDialog(String title, String message)
	{
		// The builder uses GameManager, the activity, rather than the application context, because
		// a dialog needs an activity window.
		AlertDialog.Builder alert = new AlertDialog.Builder(mGameManager);
		alert.setTitle(title);
		alert.setMessage(message);
		final EditText input = new EditText(mGameManager);
		InputFilter[] FilterArray = new InputFilter[1];
		// Names are capped at 12 characters.
		FilterArray[0] = new InputFilter.LengthFilter(12);
		input.setFilters(FilterArray);
		alert.setView(input);
		final SharedPreferences settings = mGameManager.getPreferences(Context.MODE_PRIVATE);
		final String username = settings.getString("username", "Anonymous");
		input.setText(username);
		input.selectAll();
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				String name = input.getText().toString();
				saveScore(name);
				// The preference is written only when the name differs from the stored one.
				if(! name.equals(username))
				{
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("username", name);
					editor.commit();
				}
			}
		});
		// The dialog cannot be cancelled, so the only way out is OK, which always inserts a score.
		alert.setCancelable(false);
		alert.show();
	}
	
	//stage state 2 means failure, 1 means the level is done
	public boolean getStageState(int stageState)
	{
		// Values other than 1 and 2 change nothing. The method always returns true.
		if(stageState == Stage.STATE_FAILED)
		{
			setStageFailed();
		}
		else if(stageState == Stage.STATE_CLEARED)
		{
			// Easy and medium unlock after clearing level rhythm × 4 − 1, and hard after rhythm ×
			// 3 − 1. With a rhythm of 5, that is level 19 or 14. unlockSecret shows each secret
			// only once per preference key.
			if(mLevel >= Stage.SEASON_CHANGE_RHYTHM[mDifficulty]*4 - 1 && mDifficulty == Difficulty.MODE_EASY)
			{
				unlockSecret("may the raven be with you", "ravenonfence");
			}
			if(mLevel >= Stage.SEASON_CHANGE_RHYTHM[mDifficulty]*4 - 1 && mDifficulty == Difficulty.MODE_MEDIUM)
			{
				unlockSecret("Icy Night Menu", "icymenu");
			}
			if(mLevel >= Stage.SEASON_CHANGE_RHYTHM[mDifficulty]*3 - 1 && mDifficulty == Difficulty.MODE_HARD)
			{
				unlockSecret("Insane difficulty unlocked - you're insane!", "insanemode");
			}
			// The level stops increasing at 999. After that, the same level is regenerated on each
			// clear.
			if(mLevel < 999) //999 max level
				mLevel ++;
			
			mStage = Stage.generateStage(this, mLevel, mDifficulty);
			// At rhythm × 3 the season index first becomes 3. That level shows the winter tip
			// instead of the survival tip, and the survival flag stays set.
			if(mLevel == Stage.SEASON_CHANGE_RHYTHM[mDifficulty] * 3) //set winter tip
				showToolTip(R.string.game_winter, R.drawable.icon);
			else if(mStage instanceof SurvivalStage && mShowSurvivalTip) //set survival tip
			{
				showToolTip(R.string.game_survival, R.drawable.icon);
				mShowSurvivalTip = false;
			}
		}

		return true;
	}

	//unlock a secret
	public void unlockSecret(String secretDescription, String preferenceEntry)
	{
		SharedPreferences preferences = mGameManager.getPreferences(Context.MODE_PRIVATE);
		// The screen is shown only the first time a secret's preference is false. commit writes
		// the preference before the flag is raised.
		if(! preferences.getBoolean(preferenceEntry, false))
		{
			mSecretScreen.setTextBottom(secretDescription);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(preferenceEntry, true);
			editor.commit();
			mSecretUnlocked = true;
		}
	}
	
	//show the failed screen
	public void setStageFailed()
	{
		stageFailed = true;
		// Clearing mContinueGame makes the next touch return to the menu and lets surfaceDestroyed
		// offer score saving.
		mContinueGame = false;
		mFailScreen.setTextBottom(getResources().getString(R.string.game_failed_stage) + mLevel);
	}
	
	
	//show a tooltip with the given text id and icon id
	public void showToolTip(int textId, int iconId)
	{
		// A new Tips object replaces any tip still showing.
		mGameTips = new Tips(this);
		mGameTips.setMessage(textId);
		mGameTips.setIcon(iconId);
		mShowTip = true;
	}
	
	//updates the timers of all the click points on the screen
	public void updateClicks(long cycle)
	{
		for (int i = 0; i < mPoints.size(); i++)
		{
			ClickPoint cp = mPoints.get(i);
			// Timers go below zero and stay in the list. drawClicks skips them.
			cp.timer -= cycle;
		}
		
	}
	
	@Override
	public void draw(Canvas canvas)
	{
		//black background
		canvas.drawARGB(255, 0, 0, 0);
		
		// Same priority as update: pause, then secret, then fail, then the stage.
		if(mGameManager.gamePaused)
		{
			mPauseScreen.draw(canvas);

		}
		else if(mSecretUnlocked)
		{
			mSecretScreen.draw(canvas);
		}
		else if(stageFailed)
		{
			mFailScreen.draw(canvas);
		}
		else
		{
			// Draw order puts the stage first, then click feedback and the HUD, with the tip on
			// top.
			mStage.draw(canvas);
			drawClicks(canvas);
			drawHUD(canvas);
			
			if(mShowTip)
			{
				mGameTips.drawTip(canvas);
			}
		}
		
	}
	
	private void saveScore(String name) 
	{
		SQLiteDatabase database = mGameManager.database.getWritableDatabase();
		ContentValues initialValues = new ContentValues();
		initialValues.put(DbScores.COLUMN_NAME, name);
		initialValues.put(DbScores.COLUMN_STAGE, Integer.valueOf(mLevel));
		initialValues.put(DbScores.COLUMN_DIFFICULTY, Integer.valueOf(mDifficulty));
		database.insert(DbScores.TABLE_NAME, "", initialValues);

	}
	
	//draws additional info about the game - level time, stage number and shaking progress
	private void drawHUD(Canvas canvas)
	{
		Paint text = new Paint();
		float density = (float)canvas.getWidth()/320;
		text.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		text.setTextSize(15 * density);
		text.setARGB(150, 0, 0, 0);
		//rounded rect with some alpha, in order not to obscure the picture.
		canvas.drawRoundRect(new RectF(canvas.getWidth()/2 - 30 * density, -20*density, canvas.getWidth()/2 + 30 * density, text.getTextSize()+10*density), 10 * density, 10 * density, text);
		text.setAntiAlias(true);
		text.setARGB(255, 255, 255, 255);
		text.setTextAlign(Paint.Align.CENTER);
		//level time in seconds
		canvas.drawText(Math.round(mStage.levelTime/100f)/10.0 + " s", canvas.getWidth()/2, text.getTextSize() , text);
		
		String stageText = "Stage: " + mLevel + " ";
		// "Stage: 1 " is 9 characters and gives 40 × density. Each extra character adds 5, so
		// "Stage: 120 " gives 50 × density. The box is drawn twice that wide.
		int roundRectLength = (int)(((stageText.length() - 9) * 5 + 40) * density);
		text.setARGB(150, 0, 0, 0);
		canvas.drawRoundRect(new RectF(canvas.getWidth() - roundRectLength * 2 + 20, -20, canvas.getWidth()+20, text.getTextSize()+10 * density), 10 * density, 10 * density, text);
		text.setAntiAlias(true);
		text.setARGB(255, 255, 255, 255);
		text.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(stageText, canvas.getWidth(), text.getTextSize(), text);
		
		//if the fox is caught, draw a shaking rectangle on a semitransparent bg
		//the rectangle fills up in 3 seconds of shaking
		if(mStage.stageFarmer != null && mStage.stageFarmer.farmerCaughtFox && !mShowTip)
		{
			text.setARGB(200, 0, 0, 0);
			canvas.drawRect(18, canvas.getHeight()/2 - 2, canvas.getWidth() - 18, canvas.getHeight() - 18, text);
			// The bar fills over 3000. At 1500 the scale is 0.5, red and blue are both 100, and on
			// a 480 px canvas the bar ends at 0.5 × 440 + 20 = 240.
			float shakingScale = (float)mShakingTimeDone/3000f;
			int red = (int) (200 * (1-shakingScale));
			int blue = (int)(200*shakingScale);
			text.setARGB(200, red, 0, blue);
			int maxWidth = (int)(shakingScale * (canvas.getWidth() - 40)) + 20;
			canvas.drawRect(20, canvas.getHeight()/2, maxWidth, canvas.getHeight() - 20, text);
		}
	}
	
	//draw all the click points on the screen
	public void drawClicks(Canvas canvas)
	{
		for (int i = 0; i < mPoints.size(); i++)
		{
			ClickPoint cp = mPoints.get(i);
			if(cp.timer > 0)
			{
				// Over its life a point fades from 255 to 0, grows from half to full size, and
				// turns by the alpha value in degrees. Example: timer 500 gives alpha 127 and
				// scale 0.75.
				int alpha = (int)((float)cp.timer/(float)DrawView.CLICK_ANIMATION_TIME * 255); //fade when dying
				double scale = 1.0 - ((float)cp.timer/((float)DrawView.CLICK_ANIMATION_TIME * 2)); //grow when dying (best for touch)
				int w = (int)((mPointWidth/2) * scale); //updates dimensions on every scale update
				int h = (int)((mPointHeight/2) * scale);
				
				// Save and restore keep the rotation from affecting later points and the HUD.
				canvas.save();
				canvas.rotate(alpha, cp.x, cp.y); //rotation
				mPointClick.setAlpha(alpha); //fade out, duh
				mPointClick.setBounds((int)cp.x - w, (int)cp.y - h, (int)cp.x + w, (int)cp.y + h); //update the left, top, right and bottom bounds
				mPointClick.draw(canvas);
				canvas.restore();
			}
		}
	}


	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{
		// The bottom 72/480 of the height is left out of the play area. At height 800 that is 120
		// px, leaving 680.
		float density = (float)this.getHeight()/480;
		surfaceWidth = this.getWidth();
		surfaceHeight = this.getHeight() - (int)(72 * density);
		
		mFailScreen.setScreenDimensions(surfaceWidth, surfaceHeight);
		mPauseScreen.setScreenDimensions(surfaceWidth, surfaceHeight);
		mSecretScreen.setScreenDimensions(surfaceWidth, surfaceHeight);
		
		
		// mStage exists here because Android calls surfaceCreated before surfaceChanged.
		mStage.scaleBackgroundImage(surfaceWidth, surfaceHeight);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
		float density = (float)this.getHeight()/480;
		surfaceWidth = this.getWidth();
		surfaceHeight = this.getHeight() - (int)(72*density);
		// A tip kept from before (a restored game or a recreated surface) is built again below at
		// the surface's size; a new game has none yet.
		Bundle tip = mShowTip && mGameTips != null ? mGameTips.saveState() : null;
		// mStage is generated here for mLevel, so in a new game it is null until the surface
		// exists. A restored game keeps the stage that the restore constructor rebuilt.
		if(mStage == null)
			mStage = Stage.generateStage(this, mLevel, mDifficulty);
		// In a new game, this is where mGameTips is first created.
		if(mShowTip)
		{
			showToolTip(R.string.game_start, R.drawable.icon);		
			if(tip != null)
				mGameTips.restoreState(this, tip);
		}
		
		// The thread starts only once mStage exists, because update and draw use it without a null
		// check.
		mGameManager.startThread();
	}
	

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{		
		// In an ended game, only scores with a strictly higher stage at this difficulty are
		// counted. Fewer than five means a record. Example: with the seeds 1, 5, 10, 20 and 35,
		// stage 8 has three higher rows.
		if(!mContinueGame)
		{
			SQLiteDatabase database = mGameManager.database.getReadableDatabase();
			String query = "SELECT * FROM " + DbScores.TABLE_NAME
					+ " WHERE " + DbScores.COLUMN_DIFFICULTY + " = " + mDifficulty
					+ " AND "  + DbScores.COLUMN_STAGE + " > " + mLevel + ";";
			// In a running game, losing the surface pauses instead, and the next touch resumes.
			Cursor cursor = database.rawQuery(query, null);
					if(cursor.getCount() < GameManager.COUNT_MENU_SCORES)
						showSaveScoreDialog("New Record!", "Please enter your name:");
				cursor.close();
		}
		else
			mGameManager.gamePaused = true;
	}
	
	public Bundle saveState()
	{
		Bundle state = new Bundle();
		Bundle clicks = new Bundle();
		Bundle path = new Bundle();
		state.putInt("Level", mLevel);
		state.putInt("Difficulty", mDifficulty);
		state.putInt("ShakingTimeDone", mShakingTimeDone);
		state.putBoolean("ShowTip", mShowTip);
		state.putBoolean("ShowSurvivalTip", mShowSurvivalTip);
		//backup of mPoints
		int pointsSize = mPoints != null ? mPoints.size() : 0;
		// The count saved here also limits both restore loops.
		state.putInt("ClickPointsListLength", pointsSize);
		state.putInt("SurfaceWidth", surfaceWidth);
		state.putInt("SurfaceHeight", surfaceHeight);
		//this will contain all click bundles
		//saves both touch points and fox walk path
		for(int i = 0; i < pointsSize; i++)
			clicks.putBundle("clickpoint" + i, mPoints.get(i).saveClicks());
		
		int pathSize = mFoxPath != null ? mFoxPath.size() : 0;
		
		for(int i = 0; i < pathSize; i++)
			clicks.putBundle("foxpath" + i, mFoxPath.get(i).saveClicks());
		// Fox path points go into the same bundle as the click points, under "foxpath" keys.
		state.putBundle("ClickPointsList", clicks);
		
		//we still need this bundle so restoring's going to be easier
		state.putBundle("PathPointsList", path);
		
		state.putBundle("Stage", mStage.saveState());
		// mGameTips must exist by now. It is built in surfaceCreated or the restore constructor.
		state.putBundle("GameTips", mGameTips.saveState());
		state.putBoolean("StageFailed", stageFailed);
		state.putBoolean("ContinueGame", mContinueGame);
		return state;
	}

	public void restoreState(Bundle state)
	{
		Bundle clicks;
		Bundle playstate = state.getBundle("playstate");
		surfaceWidth = playstate.getInt("SurfaceWidth");
		surfaceHeight = playstate.getInt("SurfaceHeight");
		mLevel = playstate.getInt("Level");
		mDifficulty = playstate.getInt("Difficulty");
		mShakingTimeDone = playstate.getInt("ShakingTimeDone");
		
		
		// Shake progress is passed to GameManager before the stage is rebuilt. A positive value
		// resumes shake checking.
		mGameManager.setShakingTimeDone(mShakingTimeDone);
		if(mShakingTimeDone > 0)
			mGameManager.startShakeChecking();
		
		// The stage is rebuilt from the saved surface size and its own bundle, not from the
		// current surface.
		mStage = Stage.generateStage(this, surfaceWidth, surfaceHeight, mLevel, mDifficulty, playstate.getBundle("Stage"));
		mFoxPath = new Vector<ClickPoint>();
		mPoints = new Vector<ClickPoint>();
		
		int pointsSize = playstate.getInt("ClickPointsListLength");
		
		//restore mPoints if there is any
		//variables: bundle, clickpoint
		ClickPoint clickpoint;
		Bundle bClick;
		// The count must be positive and both list bundles present. Otherwise no points are
		// restored and setWaypoints is not called.
		if(pointsSize > 0 && playstate.containsKey("ClickPointsList") && playstate.containsKey("PathPointsList"))
		{
			clicks = playstate.getBundle("ClickPointsList");
			for(int i = 0; i < pointsSize; i++)
				if(clicks.containsKey("clickpoint" + i))
				{
					bClick = clicks.getBundle("clickpoint" + i);
					clickpoint = ClickPoint.restoreClicks(bClick);
					mPoints.add(clickpoint);
				}
			
			for(int i = 0; i < pointsSize; i++)
				if(clicks.containsKey("foxpath" + i))
				{
					bClick = clicks.getBundle("foxpath" + i);
					clickpoint = ClickPoint.restoreClicks(bClick);
					mFoxPath.add(clickpoint);
				}
			
			 mStage.stageFox.setWaypoints(mFoxPath, mPoints);
		}

		// Restores into the Tips object built by the constructor, so that object must exist before
		// this call.
		mGameTips.restoreState(this, playstate.getBundle("GameTips"));
		mContinueGame = playstate.getBoolean("ContinueGame");
		stageFailed = playstate.getBoolean("StageFailed");
		// Calling setStageFailed again rebuilds the fail text from the restored level and clears
		// mContinueGame.
		if(stageFailed)
			setStageFailed();
		
		mShowTip = playstate.getBoolean("ShowTip");
		mShowSurvivalTip = playstate.getBoolean("ShowSurvivalTip");
	}
}
