package com.prilerel.game.creepsheepdemo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;

import java.util.Random;
import java.util.Vector;

public class Stage {
	/**
	 * The codes returned by update.
	 */
	public static final int
		STATE_RUNNING  = 0,
		STATE_CLEARED = 1,
		STATE_FAILED  = 2;
	
	public static final int
		MIN_X_RESOLUTION = 320,
		MIN_Y_RESOLUTION = 240,

		OBJECT_MARGIN = 40,
		
		SEASON_SPRING = 0,
		SEASON_SUMMER = 1,
		SEASON_AUTUMN = 2,
		SEASON_WINTER = 3;
	
	/**
	 * Times are in ms. Every table except SHEEPS_SLEEPING_PER_SEASON is indexed by difficulty
	 * 0..3; that one is indexed by season.
	 */
	public static final int[]
		MIN_TIME   = new int[] { 10000, 10000, 10000, 10000 },		
		MAX_TIME   = new int[] { 22000, 20000, 18000, 10000 },
		DECREASE_TIME_RHYTHM = { 7, 6, 5, 1 },	
		MIN_SHEEP_COUNT = { 2, 3, 4, 9 },											
		MAX_SHEEP_COUNT = { 9, 9, 9, 9 },
		INCREASE_SHEEP_RHYTHM = { 6, 5, 4, 1 },
		SHEEP_WALK_SPEED = { 10, 11, 12, 12 },
		SHEEP_TRAVEL_DISTANCE = { 30, 40, 50, 50 },
		MIN_OBSTACLE_COUNT = { 1, 2, 2, 5 },
		MAX_OBSTACLE_COUNT = { 5, 5, 5, 5 },
		INCREASE_OBSTACLES_RHYTHM = { 10, 8, 6, 1 },
		FOX_STUCK_TIME = { 1500, 1800, 2000, 2000 },
		FARMER_SPEED = { 40, 50, 60, 60 },
		SURVIVAL_PROBABILITY = { 10, 10, 10, 10 },									
		SURVIVAL_STAGE_TIME = { 22000, 23500, 25000, 25000 },
		NIGHT_PROBABILITY = { 10, 15, 20, 20 },				
		NIGHT_STAGES = { 1, 1, 2, 2 },						
		SHEEPS_SLEEPING_PER_SEASON = { 70, 30, 10, 0 },		
		SEASON_CHANGE_RHYTHM = { 8, 8, 8, 8 };						

	public static final float[]
	   LIGHTNING_SPEED = { 0.4f, 0.6f, 0.8f, 0.8f },
	   AUTUMN_NIGHT_MULTIPLIER = { 1.5f, 1.7f, 2f, 2f };
	
	public static final boolean[]
	   SLIDE_IN_SEASON = { false, false, false, true };
	
	public static final int[]
	   SLIDE_DISTANCES = { 18, 20, 22, 22 };

	public static final int
		FIRST_SURVIVAL_STAGE_POSSIBLE_AT = 5,
		
		MIN_LIGHTNING_INTERVAL = 2000,
		MAX_LIGHTNING_INTERVAL = 5000,
		FIRST_LIGHTNING_TIME = 1000,

		SHAKE_TIME_TO_ESCAPE = 1500;
	
	private static final int FOX_SPEED = 350;
	private static final int[] FOX_JUMP_WAIT_TIME = { 120, 120, 120, 120 };
	
	public static final int[] SEASON_IDS = { R.drawable.bg_spring_raw, R.drawable.bg_summer_raw, R.drawable.bg_autumn_raw, R.drawable.bg_winter_raw };
	public static final int[] SEASON_FENCE_IDS = { R.drawable.fence, R.drawable.fence, R.drawable.fence, R.drawable.fence_winter };
	public static final int[] RAVEN_ON_FENCE = { R.drawable.raven0, R.drawable.raven1, R.drawable.raven2, R.drawable.raven3, R.drawable.raven4, R.drawable.raven5 };
	public static final int[] RAVEN_ON_FENCE_WINTER = { R.drawable.raven_winter0, R.drawable.raven_winter1 };
	
	public Vector<Sprite> mObjects;
	public Fox stageFox;
	public Farmer stageFarmer;
	public Rect winRect;
	public int mSheepCount,
	           levelTime,
	           mAlpha,
	           mCurrentTime,
	           mNextLightningTime,
	           mShakingTimeDone;
	
	public DrawView mView;
	
	public boolean mIncreaseBrightness,
	               mNight;

	public float mLightningSpeed;
		
	public Bitmap mBackground,
	              mFence;
	
	private Bitmap mRavenOnFence = null;
	
	public static int mRemainingNights;
	private int mCurrentRaven = -1;
	
	public static boolean
	        showedNightInfo = false,
	        showedFarmerInfo = false;

	
	public Stage(DrawView aView, int resX, int resY, Vector<Sprite> objects, int sheepCount, Fox aFox, Farmer farmer, int time, int season, boolean night, float lightningSpeed) {
		mObjects = objects;
		mSheepCount = sheepCount;
		stageFox = aFox;
		levelTime = time;
		mNight = night;
		stageFarmer = farmer;
		mView = aView;
		mShakingTimeDone = 0;
		// 255 starts a night stage fully dark. 0 leaves the day view uncovered.
		mAlpha = (night ? 255 : 0);
		mCurrentTime = 0;
		mNextLightningTime = FIRST_LIGHTNING_TIME;
		mIncreaseBrightness = true;
		mLightningSpeed = lightningSpeed;
		
		// The top-left goal zone runs from (-50,-50) to twice the fox's size. Rect.contains
		// excludes the right and bottom edges.
		winRect = new Rect(-50, -50, stageFox.spriteImageWidth * 2, stageFox.spriteImageHeight * 2);

		stageFox.setFoxCaught(false);
		
		if(mNight && !showedNightInfo) {
			mView.showToolTip(R.string.game_nightmode, R.drawable.icon);
			showedNightInfo = true;
		}
		
		setBackground(aView, resX, resY, season);
	}
	
	/*
	 * sets backgrounds for spring, summer etc. and ravens
	 * calculates a new raven if needed
	 */
	public void setBackground(DrawView view, int resX, int resY, int season) {
		mBackground = BitmapFactory.decodeResource(view.getResources(), SEASON_IDS[season]);
		mBackground = Bitmap.createScaledBitmap(mBackground, resX, resY, true);
		
		mFence = BitmapFactory.decodeResource(view.getResources(), SEASON_FENCE_IDS[season]);
		mFence = Bitmap.createScaledBitmap(mFence, resX, resY, true);
		
		SharedPreferences settings = view.getGameManager().getPreferences(Context.MODE_PRIVATE);
		if(settings.getBoolean("ravenonfence", false)) { 
			Random rnd = new Random();
			// A raven is chosen only once per stage. It stores a drawable id, not an index, and
			// comes from the winter set in winter.
			if(mCurrentRaven < 0) {
				if(season == Stage.SEASON_WINTER) {
					mCurrentRaven = RAVEN_ON_FENCE_WINTER[rnd.nextInt(RAVEN_ON_FENCE_WINTER.length)];
				} else
					mCurrentRaven = RAVEN_ON_FENCE[rnd.nextInt(RAVEN_ON_FENCE.length)];
			}
			mRavenOnFence = BitmapFactory.decodeResource(view.getResources(), mCurrentRaven);
			mRavenOnFence = Bitmap.createScaledBitmap(mRavenOnFence, resX, resY, true);
		}
		
	}
	
	/*
	 * creates a stage with data read from a bundle
	 */
	public Stage(DrawView aView, int resX, int resY, int season, Bundle b) {
		// mView must be set before restoreState, because the Fox, Farmer and Sheep constructors
		// receive it.
		mView = aView;
		mRavenOnFence = null;
		// Cleared here, then overwritten from the bundle, so setBackground reuses the saved raven
		// instead of picking a new one.
		mCurrentRaven = -1;
		mFence = null;
		
		restoreState(b, resX, resY);
		// The goal zone is not saved, so it is rebuilt from the restored fox.
		winRect = new Rect(-50, -50, stageFox.spriteImageWidth * 2, stageFox.spriteImageHeight * 2);
		setBackground(aView, resX, resY, season);
	}

	/*
	 * the main update method
	 * keeps track of everything on the current stage
	 */
	public int update(long elapsedMS) {
		mCurrentTime += (int)elapsedMS;
		
		// all sheeps caught and back in the top-left area? won!
		if(mSheepCount == 0 && !stageFox.getJump() && winRect.contains((int)stageFox.spriteX, (int)stageFox.spriteY)) {
			// won also if no farmer is at the stage
			if(stageFarmer == null) {
				return STATE_CLEARED;
			}
			
			// if a farmer is handling the stage, winning is only the case if we're not caught by the farmer
			if(!stageFarmer.farmerCaughtFox)
				return STATE_CLEARED;
		}
		 
		// don't do updates if the time is over
		if(levelTime <= 0) {
			return STATE_FAILED;
		}
		
		// do a lightning if we reached the next lightning time
		if(mNight && mCurrentTime >= mNextLightningTime) {
			doLightning(elapsedMS);
		}
		
		stageFox.update(elapsedMS);
		
		// update objects on the stage
		for(int i = 0; i < mObjects.size(); i++) {
			Sprite s = mObjects.get(i);
			if(s instanceof Sheep) {
				Sheep sheep = (Sheep)s;
				sheep.update(elapsedMS);
				
				// if the fox reaches a sheep, it vanishes and the counter is decreased
				if(stageFox.spriteRect.contains(sheep.spriteRect.centerX(), sheep.spriteRect.centerY())) {
					mObjects.remove(sheep);
					mSheepCount--;
					// Steps back so the element that shifted into this slot is not skipped.
					i--;
				}
			} else if(s instanceof Farmer) {
				Farmer farmer = (Farmer)s;				
				farmer.update(elapsedMS);
				
				GameManager activity = mView.getGameManager();

				// if the farmer reaches the fox
				if(stageFarmer.spriteRect.contains(stageFox.spriteRect.centerX(), stageFox.spriteRect.centerY())
				   && !stageFox.isDodgingFarmer() && !stageFarmer.farmerCaughtFox
				) {
					
					// don't show the tool tip more than once or it would be irritating
					if(!showedFarmerInfo) {
						mView.showToolTip(R.string.game_farmer, R.drawable.icon);
						showedFarmerInfo = true;
					}
					
					// the farmer caught the fox; from now on the player must shake the phone
					// for a certain time to escape (see below and GameManager)
					// place the fox behind the farmer so it doesn't jump out of nowhere
					float foxX = (stageFox.getOrientation() > 0) ? stageFarmer.spriteX - stageFarmer.spriteImageWidth / 2 : stageFarmer.spriteX + stageFarmer.spriteImageWidth / 2,
					      foxY = stageFarmer.spriteY;
					
					// set new position and rotate the farmer into the direction of the fox
					stageFox.setX(foxX);
					stageFox.setY(foxY);					
					stageFarmer.farmerCaughtFox = true;
					stageFox.setJump(false);
					stageFarmer.setCurrentAnimation("walk");
					stageFarmer.setOrientation(stageFox.getOrientation());
					stageFox.setCurrentAnimation("fall");
					stageFox.setFoxCaught(true);
					activity.startShakeChecking();
				} else if(stageFarmer.farmerCaughtFox) {
					// the fox is trying to escape. if the shaking failed, the stage failed
					// if the fox has escaped in time, it will jump again and the farmer continues
					// walking
					
					if(activity.getShakingFailed()) {
						activity.stopShakeChecking();
						stageFarmer.farmerCaughtFox = false;
						stageFox.clearWaypoints();
	
						return STATE_FAILED;
					}
					
					if(activity.getShakingDone()) {
						activity.stopShakeChecking();
						stageFarmer.farmerCaughtFox = false;
						stageFox.setFoxCaught(false);
						stageFox.setJump(true);
						stageFarmer.resetAnimation();
					} else {
						activity.setShakingTimeOut((int)elapsedMS);
						// after a short delay, count down the remaining shaking time
						if(activity.getShakingTimeOut() > GameManager.SHAKE_TIMEOUT) 
							activity.setShakingTimeDone(mShakingTimeDone - (int)elapsedMS);
					}
					
					// Cached in the stage so the remaining shake time survives
					// saveState/restoreState.
					mShakingTimeDone = activity.getShakingTimeDone();
				}
			} else if(s instanceof Obstacle) {
				Obstacle o = (Obstacle)s;
				Rect obsRect = o.spriteRect;
				// fox fell in an obstacle? our hero gets stuck for a while..
				if(obsRect.contains(stageFox.spriteRect.centerX(), stageFox.spriteRect.centerY()) && !stageFox.isInvincible()) {
					stageFox.setCurrentAnimation("fall");
					stageFox.setStuckTime(2000);
				}
			}
		}
		
		// Reached only while the stage keeps running. Win, fail and shake-fail returns leave
		// levelTime unchanged.
		levelTime -= (int)elapsedMS;
		
		return STATE_RUNNING;
	}
	
	/*
	 * does a lightning at a night
	 * alpha changes over time
	 */
	public void doLightning(long elapsedMS) {
		// change fades / brightens with different speed
		int change = (int)((float)elapsedMS * mLightningSpeed);
		
		if(mIncreaseBrightness) {
			mAlpha -= change;
			if(mAlpha <= 0) {
				mAlpha = 0;
				mIncreaseBrightness = false;
			}
		} else {
			mAlpha += change;
			if(mAlpha > 255) {
				mAlpha = 255;
				// The next flash is scheduled 2000..4999 ms after the previous scheduled time, not
				// after the current time.
				mNextLightningTime += (MIN_LIGHTNING_INTERVAL + (new Random().nextInt((MAX_LIGHTNING_INTERVAL - MIN_LIGHTNING_INTERVAL))));
				mIncreaseBrightness = true;
			}
		}
		
	}
	
	/*
	 * draws the stage: background, fence, raven, objects, night & rest
	 */
	public void draw(Canvas c) {
		c.drawBitmap(mBackground, 0, 0, null);
		if(mFence != null) {
			c.drawBitmap(mFence, 0, 0, null);
		}
		if(mRavenOnFence != null) {
			c.drawBitmap(mRavenOnFence, 0, 0, null);
		}
		
		for(int i = 0; i < mObjects.size(); i++) {
			mObjects.get(i).draw(c);
		}
		
		// The night overlay is drawn after all objects but before the fox, so the fox stays
		// visible at night.
		c.drawARGB(mAlpha, 0, 0, 0);
		
		// a farmer caught the fox, rotate the fox so it looks like it's falling
		if(stageFarmer != null && stageFarmer.farmerCaughtFox) {
			c.save();
			// Rotates by -90 degrees times the orientation around the fox's position. The canvas
			// is restored so later drawing is unaffected.
			c.rotate(-90.0f * stageFox.getOrientation(), stageFox.spriteX, stageFox.spriteY);
			stageFox.draw(c);
			c.restore();
		} else stageFox.draw(c);
	}
	
	public void scaleBackgroundImage(int resX, int resY) {
		mBackground = Bitmap.createScaledBitmap(mBackground, resX, resY, true);
	}
	
	public Bundle saveState() {
		Bundle b = new Bundle();
		// restoreState reads this count and then the keys "object0".."object<n-1>".
		b.putInt("ObjectListSize", mObjects.size());
		
		Bundle objects = new Bundle();		
		for(int i = 0; i < mObjects.size(); i++) {
			objects.putBundle("object" + i, mObjects.get(i).saveState());
		}
		
		b.putBundle("Fox", stageFox.saveState());
		b.putBundle("Objects", objects);
		b.putInt("CurrentRaven", mCurrentRaven);
		b.putInt("SheepCount", mSheepCount);
		b.putInt("LevelTime", levelTime);
		b.putInt("ShakingTimeDone", mShakingTimeDone);
		b.putBoolean("Night", mNight);
		b.putInt("Alpha", mAlpha);
		b.putInt("CurrentTime", mCurrentTime);
		// The key string must match restoreState exactly.
		b.putInt("NextLightnign", mNextLightningTime);
		b.putBoolean("IncreaseBrightness", mIncreaseBrightness);
		b.putFloat("LightningSpeed", mLightningSpeed);
		
		// Static values are saved here, and restoring a bundle overwrites them globally.
		b.putInt("STATIC_RemainingNights", mRemainingNights);
		b.putBoolean("STATIC_ShowedNightInfo", showedNightInfo);
		b.putBoolean("STATIC_ShowedFarmerInfo", showedFarmerInfo);
				
		return b;
	}
	
	public void restoreState(Bundle b, int resX, int resY) {
		mCurrentRaven = b.getInt("CurrentRaven");
		mSheepCount = b.getInt("SheepCount");
		levelTime = b.getInt("LevelTime");
		mShakingTimeDone = b.getInt("ShakingTimeDone");
		mNight = b.getBoolean("Night");
		mAlpha = b.getInt("Alpha");		
		mCurrentTime = b.getInt("CurrentTime");
		mNextLightningTime = b.getInt("NextLightnign");
		mIncreaseBrightness = b.getBoolean("IncreaseBrightness");
		mLightningSpeed = b.getFloat("LightningSpeed");
		
		Bundle fox = b.getBundle("Fox");
		stageFox = new Fox(mView, fox);
		
		mRemainingNights = b.getInt("STATIC_RemainingNights");		
		showedNightInfo = b.getBoolean("STATIC_ShowedNightInfo");		
		showedFarmerInfo = b.getBoolean("STATIC_ShowedFarmerInfo");
		
		mObjects = new Vector<Sprite>();
		int numItems = b.getInt("ObjectListSize");
		
		Bundle objects = b.getBundle("Objects");
		
		for(int i = 0; i < numItems; i++) {
			Bundle current = objects.getBundle("object" + i);
			String type = current.getString("type");
			
			Sprite obj = null;
						
			if("farmer".equals(type)) {
				obj = new Farmer(mView, current);
				stageFarmer = (Farmer)obj;
			} else if("sheep".equals(type)) {
				obj = new Sheep(mView, resX, resY, current);
			} else if(this instanceof SurvivalStage) {
				// no obstacles in survival stage
			} else {
				// Obstacles with Id 0 are dropped. In a SurvivalStage, every type other than
				// farmer and sheep is dropped.
				if(current.getInt("Id") != 0)
					obj = new Obstacle(mView, current);
			}
			
			if(obj != null)
				mObjects.add(obj);
		}
		
		// The fox's caught flag mirrors the farmer's, so a restore during a shake escape keeps the
		// fox held.
		if(stageFarmer != null) {
			stageFox.setFoxCaught(stageFarmer.farmerCaughtFox);
		} else
			stageFox.setFoxCaught(false);
	}
	
	/**
	 * Resets only the tooltip flags. mRemainingNights is reset by generateStage at level 1.
	 */
	public static void resetStaticValues() {
		showedFarmerInfo = false;
		showedNightInfo = false;
	}
	
	/*
	 * checks if the passed x- and y-position is valid
	 * returns false if it lies within the fox's area (plus margin) or inside another object
	 */
	public static boolean isValidObjectPosition(int x, int y, Fox aFox, Vector<Sprite> objects, int objectMargin) {
		// The excluded area runs from the screen origin to the fox's right/bottom plus margin, so
		// it covers the whole top-left corner up to the fox.
		int xRight = (int)aFox.spriteX + aFox.spriteImageWidth + objectMargin,
		    xBottom = (int)aFox.spriteY + aFox.spriteImageHeight + objectMargin;		
		Rect rect = new Rect(0, 0, xRight, xBottom);
		if(rect.contains(x, y)) return false;
		
		for(int i = 0; i < objects.size(); i++) {
			Rect oRect = objects.get(i).spriteRect;
			if(oRect.contains(x, y)) return false;
		}
		
		return true;
	}
	
	/*
	 * selects a random position on x- and y-axis based on resX and resY
	 */
	public static int[] getRandomObjectPosition(DrawView view, int resX, int resY, Fox fox, Vector<Sprite> objects) {
		Random rnd = new Random();
		int[] pos = new int[2];
		
		// The margin scales with view width. Example: width 640 gives r = 40 * 2 = 80. Positions
		// fall in [r, res - r), so resX and resY must exceed 2r or nextInt throws.
		int r = (int)((float)OBJECT_MARGIN * ((float)view.getWidth() / MIN_X_RESOLUTION));
		
		// Draws again until a spot lies outside the fox's zone and all existing object rectangles.
		do {
			pos[0] = rnd.nextInt(resX - r * 2) + r;
			pos[1] = rnd.nextInt(resY - r * 2) + r;
		} while(!isValidObjectPosition(pos[0], pos[1], fox, objects, r));
		
		return pos;		
	}

	/*
	 * creates a certain amount of obstacles at a stage depending on the passed level
	 */
	public static void createObstacles(DrawView view, int resX, int resY, Vector<Sprite> objects, int currentLevel, int difficulty, Fox fox, boolean winter) {
		// Example with difficulty 0 at level 25: 1 + 25/10 = 3, capped at 5.
		int count = (MIN_OBSTACLE_COUNT[difficulty] + (currentLevel / INCREASE_OBSTACLES_RHYTHM[difficulty]));
		 	
		if(count >= MAX_OBSTACLE_COUNT[difficulty])
			count = MAX_OBSTACLE_COUNT[difficulty];
				
		for(int i = 0; i < count; i++) {
			int[] pos = getRandomObjectPosition(view, resX, resY, fox, objects);
			objects.add(Obstacle.getObstacle(view, pos[0], pos[1], winter));
		}
	}
	
	public static int getNumberOfSheeps(int difficulty, int currentLevel) {
		// Example with difficulty 1 at level 12: 3 + 12/5 = 5, capped at 9.
		int count = (MIN_SHEEP_COUNT[difficulty] + (currentLevel / INCREASE_SHEEP_RHYTHM[difficulty]));
		return (count < MAX_SHEEP_COUNT[difficulty]) ? count : MAX_SHEEP_COUNT[difficulty];
	}
	
	/*
	 * creates sheeps at a stage standing or moving, based on the current season and a night mode
	 */
	public static int createSheeps(DrawView view, int resX, int resY, Vector<Sprite> objects, int currentLevel, int difficulty, int season, Fox fox, boolean night) {
		// create a number of sheeps based on the current level
		int count = getNumberOfSheeps(difficulty, currentLevel);
		
		Random rnd = new Random();					
		int walkSpeed = 0;
		
		for(int i = 0; i < count; i++) {
			// during daytime zZzZ some sheeps are sleepin' (depending on the season)
			boolean awake = rnd.nextInt(100) >= SHEEPS_SLEEPING_PER_SEASON[season];
				
			// if night get an eye... and sleep with 'em
			if(night) walkSpeed = 0;
			else if(!awake) walkSpeed = 0;
			else walkSpeed = (int)(SHEEP_WALK_SPEED[difficulty] * ((float)view.getWidth() / 480f));
			
			int[] pos = getRandomObjectPosition(view, resX, resY, fox, objects);				
			Sheep sheep = new Sheep(view, resX, resY, pos[0], pos[1], walkSpeed, SHEEP_TRAVEL_DISTANCE[difficulty]);
			
			objects.add(sheep);	
		}
		
		return count;
	}
	
	/*
	 * returns the time limit (in ms) for the current level and difficulty
	 */
	public static int getTimeLimit(int difficulty, int currentLevel) {
		// Example with difficulty 0 at level 15: 22000 - (15/7)*1000 = 20000, never below
		// MIN_TIME. At difficulty 3 it is always 10000.
		int time = MAX_TIME[difficulty] - ((currentLevel / DECREASE_TIME_RHYTHM[difficulty]) * 1000);
		return (time > MIN_TIME[difficulty]) ? time : MIN_TIME[difficulty];		
	}
	
	/*
	 * returns true if the current level should be night
	 */
	public static boolean getIsNight(int season, int difficulty) {
		// determines if night is available depending on the season; autumn nights come more often
		float chance = NIGHT_PROBABILITY[difficulty] * (season == SEASON_AUTUMN ? AUTUMN_NIGHT_MULTIPLIER[difficulty] : 1);
		
		return season != SEASON_SPRING && new Random().nextInt(100) < chance;
	}
	
	/*
	 * creates a new stage with objects, sheeps etc. based on the current level
	 */
	public static Stage generateStage(DrawView view, int resX, int resY, int currentLevel, int difficulty) {
		Vector<Sprite> objects = new Vector<Sprite>();		
		
		// Example: width 800 gives a fox speed of 350 * 800/480 = 583.
		int foxspeed = (int)(FOX_SPEED * ((float)view.getWidth() / 480f));		
		Fox f = new Fox(view, foxspeed, FOX_JUMP_WAIT_TIME[difficulty]);
		
		int timelimit = 0;
		
		boolean night = false;
		// Example with rhythm 8: level 17 gives 17/8 = 2, autumn. Level 32 gives 4 % 4 = 0, spring
		// again.
		int season = (currentLevel / SEASON_CHANGE_RHYTHM[difficulty]) % 4;
		
		// the highest difficulty is always winter
		if(difficulty == Difficulty.MODE_INSANE)
			season = SEASON_WINTER;
		
		// after a certain amount of levels, a "survival-stage" will be generated
		if(currentLevel >= Stage.FIRST_SURVIVAL_STAGE_POSSIBLE_AT && new Random().nextInt(100) < SURVIVAL_PROBABILITY[difficulty]) {
			timelimit = SURVIVAL_STAGE_TIME[difficulty];
			return new SurvivalStage(view, resX, resY, objects, 0, f, null, timelimit, season, night, 0f, difficulty, currentLevel);			
		}
		
		// +++ Normal Stage +++
		timelimit = getTimeLimit(difficulty, currentLevel);
		
		// Level 1 drops any night run left from an earlier game.
		if(currentLevel == 1) {
			// player just started this difficulty, no night planned
			mRemainingNights = 0;
		}
		
		// the stage will be the same mode (night/day) as planned before
		if(mRemainingNights > 0) {
			night = true;
			mRemainingNights--;
		} else if(currentLevel % SEASON_CHANGE_RHYTHM[difficulty] != 0) {
			// no new night starts when the season changes
			night = getIsNight(season, difficulty);		
			
			// The current stage is already the first night. For example, NIGHT_STAGES 2 leaves 1,
			// so exactly one more stage is night.
			if(night) mRemainingNights = NIGHT_STAGES[difficulty] - 1;
		}
		
		int centerX = resX / 2, centerY = resY / 2;
		Farmer farmer;
		
		// create a farmer in the center; he only moves outside spring and at daytime
		if(season != SEASON_SPRING && !night) {
			int s = (int)(FARMER_SPEED[difficulty] * ((float)view.getWidth() / 480f));
			farmer = new Farmer(view, centerX, centerY, s);
		} else
			farmer = new Farmer(view, centerX, centerY, 0);
		
		objects.add(farmer);
		
		// create obstacles and sheeps
		createObstacles(view, resX, resY, objects, currentLevel, difficulty, f, (season == SEASON_WINTER));
		int sheepCount = Stage.createSheeps(view, resX, resY, objects, currentLevel, difficulty, season, f, night);
		
		// The farmer is added before obstacles and sheep so that random placement avoids his
		// rectangle. He is then moved to the end of the list so he is drawn on top and is
		// processed after sheep and obstacles in update.
		objects.remove(farmer);
		objects.add(farmer);
		
		return new Stage(view, resX, resY, objects, sheepCount, f, farmer, timelimit, season, night, LIGHTNING_SPEED[difficulty]);
	}
	
	/*
	 * recreates a stage with data read from a bundle
	 */
	public static Stage generateStage(DrawView view, int resX, int resY, int currentLevel, int difficulty, Bundle stageInfo) {
		// The season is not stored in the bundle; it is recomputed here with the same rule as the
		// new-stage path, so both rules must stay in step.
		int season = (currentLevel / SEASON_CHANGE_RHYTHM[difficulty]) % 4;
		
		// the highest difficulty is always winter
		if(difficulty == Difficulty.MODE_INSANE)
			season = SEASON_WINTER;
		
		Stage stage = null;
		
		// if the survival stage-variable is present, restore a survival stage
		if(stageInfo.containsKey("NextSheepSpawn")) {
			stage = new SurvivalStage(view, resX, resY, season, stageInfo);
		} else {
			stage = new Stage(view, resX, resY, season, stageInfo);
		}
		
		return stage;
	}
	
	public static Stage generateStage(DrawView view, int stage, int difficulty) {
		return generateStage(view, view.surfaceWidth, view.surfaceHeight, stage, difficulty);
	}
}
