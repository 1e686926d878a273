package com.prilerel.game.creepsheepdemo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.util.Random;
import java.util.Vector;

public class SurvivalStage extends Stage {

	/** Level time at which the next sheep is spawned */
	public int mNextSheepSpawn;

	/** Time (in milliseconds) between two spawned sheep */
	public int mSpawnTime;

	/** Width of the stage */
	public int mWidth;

	/** Height of the stage */
	public int mHeight;

	/** The travel speed of the sheep in pixels/second */
	public int mSheepTravelSpeed;

	/** The travel speed of the sheep in Easy, Normal, Hard, Nightmare */
	public static final int[] SHEEP_TRAVEL_SPEED = { 120, 125, 150, 150};

	/** The minimum spawn time (in milliseconds) for Easy, Normal, Hard, Nightmare */
	public static final int[] SHEEP_MIN_SPAWN_TIME = { 1300, 1100, 900, 900 };

	/** The maximum spawn time (in milliseconds) for Easy, Normal, Hard, Nightmare */
	public static final int[] SHEEP_MAX_SPAWN_TIME = { 2000, 1600, 1300, 900 };

	/** Decrease spawn time rhythm */
	public static final int[] DECREASE_SPAWN_TIME_RHYTHM = { 10, 10, 10, 1 };

	public SurvivalStage(DrawView view, int width, int height, 
			Vector<Sprite> objects, int numSheep, Fox fox, 
			Farmer farmer, int time, int season, 
			boolean night, float lightningSpeed, int difficulty, int level) {

		super(view, width, height, objects, numSheep, fox, farmer,
				time, season, night, lightningSpeed);

		mWidth = width;
		mHeight = height;

		// Speeds are tuned for a 480 px wide stage and scale with width, e.g. Normal at 960 px
		// gives 125 * 2 = 250 px/s.
		mSheepTravelSpeed = (int) (SHEEP_TRAVEL_SPEED[difficulty] * (mWidth / 480f));

		// The level / rhythm step uses integer division, so the spawn time only drops once a whole
		// rhythm of levels has passed.
		float timeToWait;

		// The spawn time shrinks by 500 ms every DECREASE_SPAWN_TIME_RHYTHM levels
		timeToWait = SHEEP_MAX_SPAWN_TIME[difficulty] 
				- (level / DECREASE_SPAWN_TIME_RHYTHM[difficulty]) * 500f;

		// Clamped to the difficulty minimum, e.g. Easy at level 20 gives 2000 - 2 * 500 = 1000,
		// raised to 1300. Nightmare always stays at 900.
		mSpawnTime = timeToWait > SHEEP_MIN_SPAWN_TIME[difficulty] 
				? (int) timeToWait : SHEEP_MIN_SPAWN_TIME[difficulty];

		// levelTime counts down, so the first sheep spawns on the first update.
		mNextSheepSpawn = levelTime;

	}

	public SurvivalStage(DrawView view, int width, int height, int season,
			Bundle map) {

		super(view, width, height, season, map);

		// restoreState then replaces mWidth and mHeight with the saved values, not the ones passed
		// here.
		setBackground(view, width, height, season);

		restoreState(map, width, height);

	}

	@Override
	public void setBackground(DrawView view, int width, int height, int season) {

		mBackground = BitmapFactory.decodeResource(
				view.getResources(), SEASON_IDS[season]);

		mBackground = Bitmap.createScaledBitmap(mBackground, 
				width, height, true);

	}

	/**
	 * Update the objects on the stage
	 * @return 0 while in progress, 1 when the time is up, 2 when the fox is caught
	 */
	@Override
	public int update(long elapsedTime) {

		mCurrentTime += elapsedTime;

		stageFox.update(elapsedTime);

		// Returns 1 only on the call after levelTime has reached zero or below.
		if (levelTime > 0) {

			// If it is time to spawn a sheep do it
			if (levelTime <= mNextSheepSpawn) {

				spawnSheep();

				// The threshold sits below the current time because levelTime decreases.
				mNextSheepSpawn = levelTime - mSpawnTime;

			}

			// Update sheep positions
			for (int index = 0; index < mObjects.size(); index++) {

				// mObjects must hold only Sheep, or this cast throws.
				Sheep sheep = (Sheep) mObjects.get(index);

				sheep.update(elapsedTime);

				// Returns at once, so the remaining sheep are not updated and levelTime is not
				// decreased this frame.
				if (stageFox.spriteRect.contains(sheep.spriteRect.centerX(), 
						sheep.spriteRect.centerY())) {

					return STATE_FAILED;

				}

				// The sheep has escaped
				if (sheep.spriteX < -sheep.spriteImageWidth) {

					mObjects.remove(sheep);
					// Steps back so the element that shifted into this slot is not skipped.
					index--;

				}

			}

			levelTime -= elapsedTime;

			return STATE_RUNNING;

		} else {

			return STATE_CLEARED;

		}

	}

	/**
	 * Spawn a sheep at the right edge of the stage
	 */
	public void spawnSheep() {

		int[] coords = getRandomSheepPosition();

		Sheep sheep = new Sheep(mView, mWidth, mHeight, coords[0], coords[1],
				-mSheepTravelSpeed, -1);

		mObjects.add(sheep);

	}

	/**
	 * Generate a position at the right edge with a random Y-coordinate for the spawned sheep
	 * @return Returns the x and y coordinates of the sheep being spawned
	 */
	public int[] getRandomSheepPosition() {

		Random random = new Random();
		// The sheep starts at the right edge with y in [0, mHeight). mHeight must be positive, or
		// nextInt throws.
		int[] coords = new int[] {mWidth, random.nextInt(mHeight)};

		return coords;

	}

	@Override
	public Bundle saveState() {

		Bundle map = super.saveState();

		map.putInt("NextSheepSpawn", mNextSheepSpawn);
		map.putInt("SpawnTime", mSpawnTime);
		map.putInt("Width", mWidth);
		map.putInt("Height", mHeight);
		map.putInt("SheepTravelSpeed", mSheepTravelSpeed);

		return map;

	}

	@Override
	public void restoreState(Bundle map, int width, int height) {

		super.restoreState(map, width, height);

		// These keys must match the ones written in saveState.
		mNextSheepSpawn = map.getInt("NextSheepSpawn");
		mSpawnTime = map.getInt("SpawnTime");

		mWidth = map.getInt("Width");
		mHeight = map.getInt("Height");
		mSheepTravelSpeed = map.getInt("SheepTravelSpeed");

	}

}
