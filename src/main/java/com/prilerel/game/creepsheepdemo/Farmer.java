package com.prilerel.game.creepsheepdemo;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import java.util.Random;
import java.util.Vector;

/**
 * A farmer sprite that either sleeps in place or patrols between two waypoints, and stops moving
 * once it has caught the fox.
 */
public class Farmer extends Sprite {
     /**
     * The DrawView on which this Sprite is displayed.
     */
    private DrawView mView;
    /** This is the Vector of ClickPoint coordinates that define the movement
     *  path for the Farmer.
     */
    private Vector<ClickPoint> mWaypoints;
    /** Current waypoint index. */
    private int mCurrentTrip;
    /** Movement speed of the sprite. */
    private int mSpeed;
    private float mImageHeight;
    private float mImageWidth;
    private static final int BORDER_OFFSET = 10;
    private static final float FARMER_SCALE = 1.0f;
    public boolean farmerCaughtFox;
    
    /** Constructor. Call the super constructor to set the position
     *  on the View, then add the animations and set the current
     *  animation for drawing. A farmer with a positive speed gets a path.
     *
     *  @param gv The View on which this Sprite is displayed.
     *  @param x The horizontal position of this Sprite.
     *  @param y The vertical position of this Sprite.
     *  @param walkSpeed The rate of movement.
     */
    public Farmer(DrawView gv, int x, int y, int walkSpeed) {
        super(x, y, FARMER_SCALE);
        mWaypoints = new Vector<ClickPoint>();
        mCurrentTrip = 0;
        mSpeed = walkSpeed;
        mView = gv;
        // Drawables must be set before setPath, because setPath reads the image size that
        // setDrawables computes.
        setDrawables(mView);
        // farmerCaughtFox is still false here, so a speed of zero or less gives "sleep" and a
        // positive speed gives "walk".
        resetAnimation();
        if (mSpeed > 0) setPath(mView, x, y);
        farmerCaughtFox = false;
    }
    
    public Farmer(DrawView gv, Bundle map){
    	mView = gv;
    	mWaypoints = new Vector<ClickPoint>();
    	this.restoreState(map);
    	setDrawables(mView);
    	// setDrawables picked a default animation; reselect the one named in the saved state now
    	// that the animations exist.
    	if (mActiveAnimation != null)
    		this.setCurrentAnimation(mActiveAnimation);
    }
    
    private void setDrawables(DrawView gv){
    	Vector<SpriteFrame> aniList;
    	aniList = new Vector<SpriteFrame>();
        Resources r = gv.getResources();
        aniList.add(new SpriteFrame(r.getDrawable(R.drawable.farmer1), 100));
        this.addAnimationToList("walk", aniList);

         /** Sleep animation; its first frame gives the image size. */

        aniList = new Vector<SpriteFrame>();
        aniList.add(new SpriteFrame(r.getDrawable(R.drawable.farmer_sleep0), 700));
        aniList.add(new SpriteFrame(r.getDrawable(R.drawable.farmer_sleep1), 700));
        this.addAnimationToList("sleep", aniList);
        this.resetAnimation();
        
        // aniList now holds the sleep frames, so the stored size comes from the first sleep image.
        Drawable image = aniList.firstElement().drawable;
        mImageHeight = FARMER_SCALE * image.getIntrinsicHeight();
        mImageWidth = FARMER_SCALE * image.getIntrinsicWidth();
    }
    

    /**
     * Sleep only while standing still and not having caught the fox; a farmer that caught the fox
     * always walks.
     */
    public void resetAnimation(){
    	if (mSpeed <= 0 && farmerCaughtFox == false)
    		this.setCurrentAnimation("sleep");
    	else {
    		this.setCurrentAnimation("walk");
    	}
    }
    
    @Override
    public void setOrientation(float angle) {
      mOrientation = angle;
    }
    /** Constructor for a farmer placed off screen. */
    public Farmer() {
      // Far off screen, with no drawables or waypoints; update skips movement because mWaypoints
      // is empty.
      super(-5000, -5000, FARMER_SCALE);
      mWaypoints = new Vector<ClickPoint>();
    }
    /** Construct the path for this Farmer. */
    private void setPath(DrawView gv, float x, float y) {
    	Random rand = new Random();
    	// nextInt(2) gives 0 or 1, so vertical and horizontal paths are equally likely.
    	if (rand.nextInt(2) != 1) { //vertical
    		// Leaves 72/480 of the view height free at the bottom, e.g. 480 gives 408 and 800
    		// gives 680.
    		int height = gv.getHeight() - (int) (72 * gv.getHeight() / 480.0);
    		// Each end keeps half the image plus BORDER_OFFSET from the edge, e.g. a 64 px image
    		// gives 42.
    		mWaypoints.add(new ClickPoint(x, mImageHeight/2 + BORDER_OFFSET, 50));
    		mWaypoints.add(new ClickPoint(x, height - 
    				(mImageHeight / 2 + BORDER_OFFSET), 50));	
        } else {
        	mWaypoints.add(new ClickPoint(mImageWidth/2 + BORDER_OFFSET, y, 50));
        	mWaypoints.add(new ClickPoint(gv.getWidth() -
    			(mImageWidth / 2 + BORDER_OFFSET), y, 50));
    	}
        
    }
    /** The update method for the Farmer */
    @Override
    public void update(long gameTime) {
    	super.update(gameTime);

    	// Goto the next point
        // If not on a path, don't move
    	
        if (mWaypoints != null && !mWaypoints.isEmpty() && !farmerCaughtFox) {
            // The modulo wraps back to index 0, so the farmer goes back and forth between the two
            // points forever.
            if (this.gotoPoint((int)(mWaypoints.get(mCurrentTrip)).x, 
            		(int)(mWaypoints.get(mCurrentTrip)).y, mSpeed, gameTime)) 
            	// If you reach the point, then goto the next point
                mCurrentTrip = (mCurrentTrip + 1) % mWaypoints.size();

        }
    }
    
     @Override
    public Bundle saveState() {
        Bundle map = super.saveState();
        map.putInt("CurrentTrip", mCurrentTrip);
        map.putInt("WalkSpeed", mSpeed);
        map.putBoolean("FarmerCaughtFox", farmerCaughtFox);
        
       
        // restoreState reads exactly this count of "clickpointN" entries, so the count and keys
        // must stay in step.
        map.putInt("WaypointsCount", mWaypoints.size());
        Bundle waypoints = new Bundle();
		for(int i=0; i<mWaypoints.size(); i++) 
			waypoints.putBundle("clickpoint"+i, mWaypoints.get(i).saveClicks());
		map.putBundle("Waypoints", waypoints);
		map.putString("type", "farmer");
        return map;
    }
    @Override
    public void restoreState(Bundle map) {
        super.restoreState(map);
        mCurrentTrip = map.getInt("CurrentTrip");
        mSpeed = map.getInt("WalkSpeed");
        farmerCaughtFox = map.getBoolean("FarmerCaughtFox");
        
        int waypointsize = map.getInt("WaypointsCount");
        mWaypoints = new Vector<ClickPoint>();
        Bundle waypoints = map.getBundle("Waypoints");
        Bundle way;
        // A missing count reads as 0 and gives an empty path, so the farmer does not move.
        for(int i=0; i<waypointsize; i++) {
        	way = waypoints.getBundle("clickpoint"+i);
        	mWaypoints.add(ClickPoint.restoreClicks(way));
        }
    }
}
