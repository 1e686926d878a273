/*
 * Runs the game loop on its own thread. Each pass locks the DrawView's surface canvas, advances
 * the view by the elapsed time, draws, posts the canvas and sleeps 25 ms. The loop ends when
 * setThreadState(STOPPED) is called, when the view's update returns false, or on any exception.
 */
package com.prilerel.game.creepsheepdemo;

import android.graphics.Canvas;
import android.util.Log;

public class GameThread extends Thread {
	private static final int FPS = 40;
    public static final boolean RUNNING = true;
    public static final boolean STOPPED = false;
    
    private long mLastTime;
	
	private DrawView mView;
	private boolean mRun = RUNNING;
    
	public GameThread(DrawView view) {
		// Sets the start 100 ms in the future: update does nothing until then and measures its
		// first interval from that moment.
		mLastTime = System.currentTimeMillis() + 100;
        mView = view;
    }
	
	@Override
	public void run()
	{
		Canvas c;
        while (mRun)
        {
            c = null;
            try
            {
                c = mView.getHolder().lockCanvas();
                // A null canvas is only logged and is still passed to draw.
                if(c==null)
                {
                	Log.v("CANVAS", "NULL");
                }
                synchronized (mView.getHolder())
                {
                    update();
                    draw(c);
                }
                // A fixed 25 ms pause (1000 / 40) on top of the work time.
                sleep(25);
            } catch (Exception e) {
            	String s = e.toString() +" at:\n" ;
            	for(StackTraceElement i: e.getStackTrace()) {
            		s += i.getLineNumber() +" " + i.getFileName() +"\n";
            	}
              Log.v("EXCEPTION", s);
              mRun = false;
            } finally {
                if (c != null)
                {
                	mView.getHolder().unlockCanvasAndPost(c);
                }
            }
        }
	}
	
	public void setThreadState(boolean run) {
		mRun = run;
	}
	
	/**
	 * The view's return value decides whether the loop continues; calls made before mLastTime are
	 * skipped.
	 */
	public void update() {
		long now = System.currentTimeMillis();
		if(mLastTime <= now) {
			long timeInt = (now - mLastTime);
			mRun = mView.update(timeInt);
			mLastTime = now;
		}
	}
	
	public void draw(Canvas c) {
		mView.draw(c);
	}

}
