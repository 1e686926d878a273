package com.prilerel.game.creepsheepdemo;

import android.content.res.Resources;
import android.os.Bundle;

import java.util.Random;
import java.util.Vector;

/**
 * A sheep sleeps when speed or travel distance is zero, runs off to the left when speed is
 * negative, and otherwise walks a small square loop.
 */
public class Sheep extends Sprite {

	private Vector<ClickPoint> mWaypoints;
	private int mCurrentTrip;
	private int mWalkSpeed;
	private int mTravelDistance;
	private static final float SHEEP_SCALE = 1.0f;

	public Sheep(DrawView gamePanel, int maxwidth, int maxheight, int startX,
			int startY, int walkspeed, int travelrange) {
		// Call parent constructor for proper setting up.
		super(startX, startY, SHEEP_SCALE);

		mWaypoints = new Vector<ClickPoint>();

		// Initialization of class object variables.
		mWalkSpeed = walkspeed;
		mTravelDistance = travelrange;

		// Set sprite animation parameters.
		setAnimation(gamePanel, maxwidth, maxheight);
	}

	/**
	 * restoreState has to run first, so that setAnimation sees the saved speed and travel
	 * distance. It runs again afterwards, so the saved path and trip replace the new ones that
	 * setAnimation lays out.
	 */
	public Sheep(DrawView gamePanel, int maxwidth, int maxheight, Bundle map) {
		restoreState(map);

		setAnimation(gamePanel, maxwidth, maxheight);
		restoreState(map);
	}

	private void setAnimation(DrawView gamePanel, int maxwidth, int maxheight) {
		Vector<SpriteFrame> SpriteAnimation = new Vector<SpriteFrame>();
		Resources resources = gamePanel.getResources();

		if (mWalkSpeed != 0 && mTravelDistance != 0) {

			if (mWalkSpeed < 0) {
				// Sheep running off to the left of the screen
				SpriteAnimation.add(new SpriteFrame(resources
						.getDrawable(R.drawable.sheep0), 25));
				SpriteAnimation.add(new SpriteFrame(resources
						.getDrawable(R.drawable.sheep1), 25));

				addAnimationToList("walk", SpriteAnimation);
				setCurrentAnimation("walk");
				// The single target is two sprite widths past the left edge, so the sheep leaves
				// the screen completely. Its frames switch twice as fast as when walking.
				mWaypoints.add(new ClickPoint(-2 * spriteImageWidth,
						spriteY, 1000));
			} else {

				// Sheep walking
				SpriteAnimation.add(new SpriteFrame(resources
						.getDrawable(R.drawable.sheep0), 50));
				SpriteAnimation.add(new SpriteFrame(resources
						.getDrawable(R.drawable.sheep1), 50));

				addAnimationToList("walk", SpriteAnimation);
				setCurrentAnimation("walk");

				setWayPoints(maxwidth, maxheight);
			}

		} else {
			// Sheep sleeping
			SpriteAnimation.add(new SpriteFrame(resources
					.getDrawable(R.drawable.sheep_sleep0), 500));
			SpriteAnimation.add(new SpriteFrame(resources
					.getDrawable(R.drawable.sheep_sleep1), 500));

			addAnimationToList("sleep", SpriteAnimation);
			setCurrentAnimation("sleep");
		}
	}

	private void setWayPoints(int width, int height) {
		int stepSize = 30;
		Random rnd = new Random();
		int xs, ys;
		// For example, spriteX 200 and distance 60 give xs 170. The clamps below then keep that
		// corner at least half a sprite from each edge.
		xs = (int) (spriteX - mTravelDistance / 2.0);
		ys = (int) (spriteY - mTravelDistance / 2.0);
		int widthlimit = (int) (spriteImageWidth / 2.0);
		int heightlimit = (int) (spriteImageHeight / 2.0);

		// Restrict xs and ys: widthlimit <= xs and
		// mTravelDistance + xs <= width - widthlimit
		// mTravelDistance + ys <= height - heightlimit, ys > heightlimit
		if (xs < widthlimit)
			xs = widthlimit;

		if (ys < heightlimit)
			ys = heightlimit;

		// If the travel distance is larger than the room available, this later clamp wins and xs
		// can fall below widthlimit.
		if (mTravelDistance + xs > width - widthlimit)
			xs = width - mTravelDistance - widthlimit;

		if (mTravelDistance + ys > height - heightlimit)
			ys = height - mTravelDistance - heightlimit;

		// Make a rectangle pattern
		mWaypoints.add(new ClickPoint(xs, ys, 1000));
		// The corners run top-left, top-right, bottom-right, bottom-left (y grows downward), with
		// 30 px sides.
		mWaypoints.add(new ClickPoint(xs + stepSize, ys, 1000));
		mWaypoints.add(new ClickPoint(xs + stepSize, ys + stepSize, 1000));
		mWaypoints.add(new ClickPoint(xs, ys + stepSize, 1000));

		// Randomly pick point to start the cycle
		mCurrentTrip = rnd.nextInt(mWaypoints.size());
	}

	public void update(long elapsedTime) {

		// Update Sprite animation
		super.update(elapsedTime);

		// Check if at least one waypoint is available for
		// navigation.
		if (mWaypoints != null && !mWaypoints.isEmpty()) {

			// Request new valid position based on elapsed time. gotoPoint takes the direction
			// from the target, so it gets the speed as a positive magnitude; the sign, kept for
			// saving, marks a sheep running off.
			ClickPoint point = mWaypoints.get(mCurrentTrip);
			boolean reached = gotoPoint((int) point.x, (int) point.y,
					Math.abs(mWalkSpeed), elapsedTime);
			// If reached waypoint, continue to next.
			if (reached) {
				// The index wraps, so the loop never ends. A sheep running off has one waypoint
				// and keeps heading for it.
				mCurrentTrip = (mCurrentTrip + 1) % mWaypoints.size();
			}
		}
	}

    /**
     * These keys must match restoreState. The "type" tag marks the bundle as a sheep.
     */
    public Bundle saveState() {
    	// Save common sprite parameters
    	Bundle b = super.saveState();
    	
    	b.putInt("CurrentTrip", mCurrentTrip);    	
    	b.putInt("WalkSpeed", mWalkSpeed);
    	b.putInt("TravelDistance", mTravelDistance);
    	    	
    	b.putInt("WaypointsCount", mWaypoints.size());
    	
    	Bundle waypoints = new Bundle();
    	    	  	
    	for (int i = 0; i < mWaypoints.size(); i++){
    		// Each waypoint is stored under "clickpoint" plus its index. The restore loop reads
    		// the count back from WaypointsCount.
    		waypoints.putBundle("clickpoint"+i, mWaypoints.get(i).saveClicks());
    	}
    	b.putBundle("Waypoints", waypoints);
    	b.putString("type", "sheep");
    	
    	return b;
    }
    
    public void restoreState(Bundle map) {
    	// Restore common sprite properties
    	super.restoreState(map);
    	
    	mCurrentTrip = map.getInt("CurrentTrip");
    	mWalkSpeed = map.getInt("WalkSpeed");
    	mTravelDistance = map.getInt("TravelDistance");
    	  	
    	int waypointsize = map.getInt("WaypointsCount");
    	mWaypoints = new Vector<ClickPoint>();
    	Bundle waypoints = map.getBundle("Waypoints");
    	Bundle waypoint;
    	
    	for (int i = 0; i < waypointsize; i++){
    		waypoint = waypoints.getBundle("clickpoint"+i);
    		mWaypoints.add(ClickPoint.restoreClicks(waypoint));
    	}
    }
    
}
