/*
 * Base for the screen states, holding the activity that builds them.
 */
package com.prilerel.game.creepsheepdemo;

public class GameState
{
	protected GameManager mGameManager;
	
	public GameState(GameManager manager)
	{
		mGameManager = manager;
	}
	
}
