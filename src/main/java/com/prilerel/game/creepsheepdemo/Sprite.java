package com.prilerel.game.creepsheepdemo;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The position is the sprite's centre, and spriteRect is derived from it and the image size.
 * Animations are looked up by name.
 */
public class Sprite {

	/* Sprite position coordinates */
	public float spriteX, spriteY;
	private float mScale;
	public int spriteImageWidth, spriteImageHeight;		//Rectangle dimensions in pixels.
	public Rect spriteRect;
    protected Vector<SpriteFrame> mFrames;
    protected Hashtable<String, Vector<SpriteFrame>> mAnimationList;
    protected long mActiveElapsed;
    protected int mActiveFrame;
    protected float mOrientation;
    protected String mActiveAnimation;

	public Sprite(int x, int y, float scale) {
		spriteX = x;
		spriteY = y;
		mScale = scale;
		
        spriteRect = new Rect();
		mActiveElapsed = 0;
		mActiveFrame = 0;
		mOrientation = 1;
        mAnimationList = new Hashtable<String, Vector<SpriteFrame>>();
	}

	/**
	 * Used when state comes from a Bundle; position, scale and orientation stay zero until
	 * restoreState sets them.
	 */
	public Sprite() {
        spriteRect = new Rect();
        mAnimationList = new Hashtable<String, Vector<SpriteFrame>>();
	}
	
	public Sprite(float scale) {
		this(0,0,scale);

	}

	public void addAnimationToList(String animationName, Vector<SpriteFrame> animation) {
		if (animation != null) {
			mAnimationList.put(animationName, animation);
		}
	}

	public void setCurrentAnimation(String animationName) {
		// Unknown or null names are ignored and the current animation keeps playing.
		if (animationName != null && mAnimationList.containsKey(animationName)) {
			mActiveFrame = 0;
			mActiveElapsed = 0;
			mFrames = mAnimationList.get(animationName);

            // Update size and position in case changed for the
			// respective animation sequence.
			setScale(mScale);
			setX(spriteX);
			setY(spriteY);
			
			mActiveAnimation = animationName;
		}
	}


	public void setOrientation(float orientation) {
		mOrientation = orientation;
	}


	public void setScale(float scale) {
		mScale = scale;
		
        if (mFrames != null) {
            // Only frame 0 sets the size, so all frames of an animation should share its
            // dimensions.
            Drawable drawable = mFrames.get(0).drawable;
            spriteImageWidth = (int) (drawable.getIntrinsicWidth() * scale);
            spriteImageHeight = (int) (drawable.getIntrinsicHeight() * scale);
        }
        
	}
	

	public void setX(float x) {

		spriteX = x;
		// Integer halving: a width of 41 gives 20 px on each side, making the rect 40 px wide.
		spriteRect.left = (int) (x - spriteImageWidth / 2);
		spriteRect.right = (int) (x + spriteImageWidth / 2);
	}

	public void setY(float y) {

		spriteY = y;
		spriteRect.top = (int) (y - spriteImageHeight / 2);
		spriteRect.bottom = (int) (y + spriteImageHeight / 2);
	}


    public void update(long time) {
        // Animations with a single frame never advance.
        if (mFrames != null && mFrames.size() > 1) 
        {
            mActiveElapsed += time;
            // Leftover time is discarded. With duration 50 and 60 ms elapsed, the frame advances
            // and the extra 10 ms is lost.
            if (mActiveElapsed > mFrames.get(mActiveFrame).duration)
            {
                mActiveElapsed = 0;
                mActiveFrame = (mActiveFrame + 1) % mFrames.size();
            }
        }
    }
    
	
    
	public void draw(Canvas canvas) {
        if (mFrames != null) 
        {
                canvas.save();
                Drawable drawable = mFrames.get(mActiveFrame).drawable;
                drawable.setBounds(spriteRect);
                // Mirror the sprite horizontally around its center
                if (mOrientation < 0)
                {
                        // Scaling x by -1 after translating by -2*spriteX maps p to 2*spriteX - p.
                        // With spriteX 100, 90 maps to 110.
                        Matrix m = new Matrix();
                        m.preScale(mOrientation, 1);
                        canvas.concat(m);
                        canvas.translate(-2 * spriteX, 0);
                }

                drawable.draw(canvas);
                canvas.restore();
        }
	}

	// Calculate new steering coordinates based on target.
	// Must be called within border area of current sprite size
	// such to perform a safe new coordinate setting
	// setX() and setY().
	// Borders not checked for valid coordinate
	// request. Checking inside function would
	// limit the step width of directional movement.
	public boolean gotoPoint(int xTarget, int yTarget, int speed, long elapsedTime) {
		// Calculate movement vector.
		// Orientation gets determined by x coordinate difference only.
		float x = xTarget - spriteX;
		float y = yTarget - spriteY;
		boolean point_reached = false;

		// Set orientation of sprite
		if (x < 0)
			mOrientation = -1;
		else if (x > 0)
			mOrientation = 1;

		float dx, dy;
		double alpha;
		
		// Check if already at target point
		if (x == 0 && y == 0) {
			point_reached = true;
		}
		else {
			// Elapsed time is in milliseconds, so speed is in pixels per second.
			float dt = elapsedTime / 1000.0f;
			
			// Cosine of the angle between the x axis and the direction to target
			alpha = Math.abs(x / Math.sqrt((double) (x*x) + y*y));
		    // Make sure value treated as double does not exceed 1
			if (alpha > 1.0)
				alpha = 1.0;
			alpha = Math.acos(alpha);
			// This yields speed*|x|/d and speed*|y|/d. For x 30, y 40 and speed 50, that is 30 and
			// 40 px/s.
			dx = (float) (Math.cos(alpha) * speed);
			dy = (float) (Math.sin(alpha) * speed);
			
			// Set sprite coordinate based on speed and angle to target value
			float signX = Math.signum(x);
			float signY = Math.signum(y);
		
			float xnew = spriteX + dx * dt * signX;
			float ynew = spriteY + dy * dt * signY;
	
			// Check if overshoot xTarget or yTarget. If so, set coordinate to the target,
			// detected by sign of (xTarget-xnew) differing from sign(x).
			if (Math.signum(xTarget - xnew) != Math.signum(x)) {
				xnew = xTarget;
			}
			
			if (Math.signum(yTarget - ynew) != Math.signum(y)) {
				ynew = yTarget;
			}
			// Finally update coordinates.
			setX(xnew);
			setY(ynew);
			
		}	
		
		return point_reached;
	}
	
   /**
    * Subclasses add their own keys to this bundle. ActiveAnimation is left out while it is null.
    */
   public Bundle saveState() {
		Bundle b = new Bundle();

		b.putFloat("x", spriteX);
		b.putFloat("y", spriteY);		
		b.putLong("ActiveElapsed", mActiveElapsed);
		b.putInt("ActiveFrame", mActiveFrame);
		b.putFloat("Orientation",mOrientation);
		b.putFloat("Scale", mScale);
    	
    	if (mActiveAnimation != null){
    		b.putString("ActiveAnimation",mActiveAnimation);
    	}
    	
    	return b;
    }
    
    /**
     * setX/setY here use the current image size. The rect is only right once setCurrentAnimation
     * recomputes it.
     */
    public void restoreState(Bundle map) {
    
		setX(map.getFloat("x"));
		setY(map.getFloat("y"));
		
		mActiveElapsed = map.getLong("ActiveElapsed");
		mActiveFrame = map.getInt("ActiveFrame");
		mOrientation = map.getFloat("Orientation");
		if (map.getString("ActiveAnimation") != null){
			mActiveAnimation = map.getString("ActiveAnimation");
		}

		mScale = map.getFloat("Scale");
    	
    }
}
