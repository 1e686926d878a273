package com.prilerel.game.creepsheepdemo;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import java.util.Vector;

/**
 * The player's fox, which jumps along clicked waypoints, gets stuck for a while when hit, and then
 * cannot be stuck again for a short time.
 */
public class Fox extends Sprite {
    /** This is the Vector of ClickPoint coordinates that define the movement
     *  path for the Fox.
     */
    public Vector<ClickPoint> mWaypoints;
    /** The clicked points that belong to the waypoints. */    
    public Vector<ClickPoint> mClickedWay;
    
    /** active/jump/slide */
    private boolean mSlide;
    private boolean mJump;
    private int mStuckTime;
    
    
    /** Movement speed of the sprite. */
    private int mSpeed;
    private int mInvincibleTimeout = 0;
    private int mDodgeFarmerTimeout = 0;
    private int mJumpWaitTime;
    private static final float FOX_SCALE = 1.0f;
    private static final int BORDER_OFFSET = 10;
    /**
     * Timers count down by the gameTime passed to update; INVINCIBLE_TIME is also the sleep frame
     * duration.
     */
    private static final int INVINCIBLE_TIME = 500;
    private static final int DODGE_FARMER_TIME = 2000;
    private boolean mFoxCaught;
    /** Constructor.
     *
     *  @param gv The View on which this Sprite is displayed.
     *  @param walkSpeed The rate of movement.
     *  @param jumpWait Time the fox waits after reaching a waypoint.
     */
    public Fox(DrawView gv, int walkSpeed, int jumpWait) {
        // Super constructor for graphical object
        super(FOX_SCALE);
        mJump = false;
        mStuckTime = 0;
        mSpeed = walkSpeed;
        mJumpWaitTime = jumpWait;
        mSlide = false;
        mWaypoints = new Vector<ClickPoint>();
        mClickedWay = new Vector<ClickPoint>();
        setAnimations(gv);
        setCurrentAnimation("stand");
    }
    
    /**
     * restoreState runs before setAnimations so that setAnimations sees the saved active animation
     * and keeps the saved position.
     */
    public Fox(DrawView gv, Bundle map){
    	mWaypoints = new Vector<ClickPoint>();
        mClickedWay = new Vector<ClickPoint>();
    	this.restoreState(map);
    	setAnimations(gv);
    }
    
    public void setAnimations(DrawView gv){
    	Vector<SpriteFrame> aniList;
    	// Add the various animations to the master list    
        // Stand still etc.
    	aniList = new Vector<SpriteFrame>();
        Resources r = gv.getResources();
        aniList.add(new SpriteFrame(r.getDrawable(R.drawable.fox_stand0), 100)); 
        aniList.add(new SpriteFrame( r.getDrawable(R.drawable.fox_stand1), 100));
 
        // For fox initial position
        Drawable standFox = aniList.firstElement().drawable;
        // Position the fox at x and y
        if (mActiveAnimation == null) { // new fox
	        this.setX((int)(BORDER_OFFSET + (int) (FOX_SCALE * (float) standFox.getIntrinsicWidth()/2)));
	        this.setY((int)(BORDER_OFFSET + 15 + FOX_SCALE * (float) standFox.getIntrinsicHeight()/2));
        }
	        
        this.addAnimationToList("stand", aniList);

        // Jump
        aniList = new Vector<SpriteFrame>();
        aniList.add(new SpriteFrame(r.getDrawable(R.drawable.fox_jump0), 100));
        this.addAnimationToList("jump", aniList);

        // Fall down
        aniList = new Vector<SpriteFrame>();
        aniList.add(new SpriteFrame(r.getDrawable(R.drawable.fox_fall0), 100));
        aniList.add(new SpriteFrame(r.getDrawable(R.drawable.fox_fall1), 100));
        this.addAnimationToList("fall", aniList);

        // Sleep
        aniList = new Vector<SpriteFrame>();
        aniList.add(new SpriteFrame(r.getDrawable(R.drawable.fox_sleep0), INVINCIBLE_TIME));
        aniList.add(new SpriteFrame(r.getDrawable(R.drawable.fox_sleep1), INVINCIBLE_TIME));
        this.addAnimationToList("sleep", aniList);
        
        if (mActiveAnimation != null)
        	setCurrentAnimation(mActiveAnimation);
    }
    
    
    
 
    /**
     * The dodge timer starts only if the fox was already caught before this call, as when it is
     * released; it runs down only while not caught.
     */
    public void setFoxCaught(boolean fox) {
    	
    	if( mFoxCaught ) //farmer caught fox then you dodge farmer
    		mDodgeFarmerTimeout = DODGE_FARMER_TIME;
    	
    	mFoxCaught = fox;
    }

    public float getOrientation() {
      return mOrientation;
    }
    
    public boolean getJump(){
    	return mJump;
    }
    
    public void setJump(boolean jump) { 
    	mJump = jump;
    	// A stuck fox keeps its current animation, although the flag is still set.
    	if (mJump && mStuckTime <= 0){ 
    		this.setCurrentAnimation("jump");
    	}
    }
    
    public boolean isInvincible(){
    	return mInvincibleTimeout > 0;
    }
    
    public boolean isDodgingFarmer(){
    	return mDodgeFarmerTimeout > 0;
    }
    
    public int getStuckTime() {
        return mStuckTime;
      }
      /**
       * Ignored while invincible. Invincibility only runs down after the stuck time ends, so the
       * fox gets 500 more units of immunity after each stun.
       */
      public void setStuckTime(int stuckTimeout) {
        if (mInvincibleTimeout <= 0 ) {
            mStuckTime = stuckTimeout;
            mInvincibleTimeout = INVINCIBLE_TIME;
        }
    }	

      /**
       * The caller's vectors are kept by reference, so clearWaypoints and reaching points empty
       * the caller's vectors too.
       */
      public void setWaypoints(Vector<ClickPoint> way, Vector<ClickPoint> clicks){
    	  mWaypoints = way;
    	  mClickedWay = clicks;
      }
       
      public void clearWaypoints(){
    	  mWaypoints.removeAllElements();
    	  mClickedWay.removeAllElements();
      }
      /** Update only the base sprite. */
      
      public void updateAnimation(long gameTime){
    	  super.update(gameTime);
      }
      
      @Override
      public void update(long gameTime) {
        super.update(gameTime);
        // Can go below zero; any value of 0 or less counts as free. Other timers pause while the
        // fox is stuck.
        if (mStuckTime > 0) 
           mStuckTime -= gameTime; // if stuck do not update
        else { // update all other timers and do the work that needs to be done to move the fox
        	  if( mDodgeFarmerTimeout > 0 && !mFoxCaught)
        		  mDodgeFarmerTimeout -= gameTime;
        	  if( mInvincibleTimeout > 0 )
        		  mInvincibleTimeout -= gameTime;
              // Waypoints and clicked points are used in pairs from the front, so both must be
              // non-empty.
              if (mWaypoints != null && !mWaypoints.isEmpty() && mClickedWay != null && ! mClickedWay.isEmpty()) {
                if (mJump) {
                  // If jump True, and path not empty, then goto point
                  // If you reach the point, then goto the next point
	                ClickPoint curr; 
	                ClickPoint clickpoint;
	
	                curr = mWaypoints.firstElement();
	                clickpoint = mClickedWay.firstElement();
		            if (gotoPoint((int)curr.x, (int)curr.y, (int)clickpoint.x, (int)clickpoint.y, mSpeed, gameTime)) {
		              mWaypoints.remove(curr);
		              mClickedWay.remove(mClickedWay.firstElement());
		              this.setCurrentAnimation("stand");
		              // After each reached point the fox rests for mJumpWaitTime before moving to
		              // the next one.
		              mStuckTime = mJumpWaitTime;
		              mSlide = false;
		            } else if (!mSlide)
		            	this.setCurrentAnimation("jump");	
		            
               }else {
					// A caught fox keeps its current animation instead of standing.
					mSlide = false;
					mJump = false;
	            	if (!mFoxCaught)
	            		this.setCurrentAnimation("stand");
		       }
            }else {
            	// Path empty: stop jumping and stand
            	mJump = false;
            	mSlide = false;
            	if (!mFoxCaught)
            		this.setCurrentAnimation("stand");
            }
        }
      }

      /** Move towards the target point. If the clicked point lies
         * inside the sprite, the fox slides with the stand animation.
         *
         * @param x1 X value of the target point.
         * @param y1 Y value of the target point.
         * @param x2 X value of the clicked point.
         * @param y2 Y value of the clicked point.
         * @param speed Movement speed.
         * @param timeDiff Time since last update
         * @return whether the target point was reached
         */

        public boolean gotoPoint(int x1, int y1, int x2, int y2, int speed, long timeDiff) {
                // If the clicked point lies inside the sprite, the fox slides in "stand". mSlide
                // stays set until the point is reached or jumping ends.
                if( this.spriteRect.contains(x2, y2) ){
                	this.setCurrentAnimation("stand");
                	mSlide = true;
                }
        		return super.gotoPoint(x1, y1, speed, timeDiff);
        }
        
        @Override
        public Bundle saveState() {
            // Waypoints are not saved, so a restored fox starts with empty paths and stands.
            Bundle map = super.saveState();
            map.putBoolean("Slide", mSlide);
            map.putBoolean("Jump", mJump);
            map.putInt("StuckTime", mStuckTime);
            map.putInt("InvincibleTimeout", mInvincibleTimeout);
            map.putInt("DodgeFarmerTimeout", mDodgeFarmerTimeout);
            map.putInt("Speed", mSpeed);
            map.putInt("JumpWaitTime", mJumpWaitTime);
            map.putBoolean("FoxCaught", mFoxCaught);
            return map;
        }
        @Override
        public void restoreState(Bundle map) {
            super.restoreState(map);
            mSlide = map.getBoolean("Slide");
            mJump = map.getBoolean("Jump");
            mStuckTime = map.getInt("StuckTime");
            mInvincibleTimeout = map.getInt("InvincibleTimeout");
            mDodgeFarmerTimeout = map.getInt("DodgeFarmerTimeout");
            mSpeed = map.getInt("Speed");
            mJumpWaitTime = map.getInt("JumpWaitTime");
            mFoxCaught = map.getBoolean("FoxCaught");
        }
}
