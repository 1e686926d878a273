/*
 * A sprite that never moves, with a one-frame "obstacle" animation built from a drawable resource.
 * The resource id is kept so the sprite can be saved to a Bundle and rebuilt from it. getObstacle
 * picks the snow or stone drawable by the winter flag. update throws, so obstacles must not be
 * passed to the regular update path.
 */
package com.prilerel.game.creepsheepdemo;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import java.util.Vector;

public class Obstacle extends Sprite {
	private int mId;
	
	public static final float SCALE_SNOW = 1;
	public static final float SCALE_STONE = 1;
	
	public Obstacle(DrawView view, int resource, int x, int y, float scale)
	{
		super(x, y, scale);
		mId = resource;
		
		setAnimation(view);
		setCurrentAnimation("obstacle");	
	}
	
	private void setAnimation(DrawView view) {
		
		Drawable drawable;
		drawable = view.getResources().getDrawable(
			mId);
		SpriteFrame frame = new SpriteFrame(drawable,1000);

		Vector<SpriteFrame> vector = new Vector<SpriteFrame>();
		vector.add(frame);
		
		this.addAnimationToList("obstacle", vector);
		
		// When the Sprite base already holds an active animation name, that animation is selected
		// again.
		if(mActiveAnimation != null) {
			setCurrentAnimation(mActiveAnimation);
		}
	}
	
	public Obstacle(DrawView view, Bundle map)
	{
		// State must be restored first so that mId is known before the drawable is loaded.
		restoreState(map);
		setAnimation(view);
		setCurrentAnimation("obstacle");	
	}
	
	public void update(long timeInt) {
		throw new IllegalAccessError("Obstacles shouldn't be updated");
	}
	
	public static Obstacle getObstacle(DrawView view, int x, int y, boolean winter)
	{
		int id = winter ? R.drawable.snow : R.drawable.stone;
		float scale = winter ? SCALE_SNOW : SCALE_STONE;
		
		return new Obstacle(view, id, x, y, scale);
	}
	
	@Override
	public Bundle saveState()
	{
		Bundle b = super.saveState();
		b.putInt("Id", mId);
		// The "type" entry tags the bundle as an obstacle.
		b.putString("type", "obstacle");
		return b;
	}
	
	@Override
	public void restoreState(Bundle map)
	{
		super.restoreState(map);
		mId = map.getInt("Id");
	}

}
