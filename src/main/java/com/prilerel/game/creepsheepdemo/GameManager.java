/*
 * Runs the game as one fullscreen, landscape activity that switches between a menu screen and a
 * play screen by building MenuState or PlayState objects. It also keeps the SQLite score table
 * seeded and shows it on a score screen. It owns the GameThread that drives the DrawView loop: the
 * thread is started only through startThread and is stopped when returning to the menu or pausing.
 * It measures device shaking with the accelerometer: startShakeChecking registers the listener,
 * onSensorChanged accumulates shaking time, and the results are read through getShakingDone and
 * getShakingFailed. Stopping, destroying or quitting all end the process.
 */
package com.prilerel.game.creepsheepdemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

public class GameManager extends Activity implements SensorEventListener, AdListener
{
    /**
     * Set true by onPause or the pause menu item, but only while in play; it is saved to the
     * bundle and restored on recreation.
     */
    public boolean gamePaused;
	
    /**
     * setShakingTimeOut clamps its counter to SHAKE_TIMEOUT+1 (501), so any value above 500 means
     * the timeout was reached.
     */
    public static final int SHAKE_TIMEOUT = 500;
    public static final int COUNT_MENU_SCORES = 5;	//number of highscore-entries in menu
    
    private static final int MENU_MENU = 0;
	private static final int MENU_STOP = 1;
	private static final int MENU_PAUSE = 2;
	/**
	 * Set by each difficulty button and later used directly as the spinner position on the score
	 * screen.
	 */
	private int mLastPlayedDifficulty; 
	
	public AdView adView;
	
	/**
	 * Time of the last accepted accelerometer sample; it is reset whenever checking starts, so the
	 * first interval does not span idle time.
	 */
	private long mLastShakeUpdate;
	private boolean mShakingDone;
	private boolean mShakingFailed;
	/**
	 * Milliseconds of shaking accumulated so far; -1 marks that no check is in progress, which
	 * makes startShakeChecking seed a fresh value.
	 */
	private int mShakingTimeDone;
	private int mShakeTimeOutCounter;
	
	/**
	 * Axis values of the previous accepted sample, compared with the next one to derive the shake
	 * speed.
	 */
	private float mShakeX = 0;
	private float mShakeY = 0;
	private float mShakeZ = 0;
	private static final int SHAKE_THRESHOLD = 10;
	private static final int SHAKE_DURATION_MILLI = 3000;
	/**
	 * Samples closer together than 50 ms are ignored, which also keeps the speed divisor above 50.
	 */
	private static final int MIN_MILLISECONDS_BETWEEN_UPDATES = 50;
	private static final int SHAKE_SENSITIVITY = 100;
	
	public DrawView mView;
	private GameThread mThread;
	private SensorManager mShakeManager;
	public GameState mState;
	/**
	 * Lets the anonymous listeners below pass the activity where a GameManager or Context is
	 * needed.
	 */
	private GameManager mGameManager = this;
	
	public DbScores database;
	
	
@Override
public void onCreate(Bundle savedInstanceState)
{
    super.onCreate(savedInstanceState);
    // The title feature must be requested before any content view is set, and setActiveState below
    // sets one.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

    
    database = new DbScores(getApplicationContext());
    // Seeds the score table before any screen can read it.
    upgradeDB();
    
    // The "playstate" key is written by onSaveInstanceState only during play, so its presence
    // means a game was running.
    if (savedInstanceState!=null && savedInstanceState.containsKey("playstate")) //is there a saved state?
	{
		gamePaused = savedInstanceState.getBoolean("GamePaused");
    	
    	// The PlayState is first built in easy mode; its view is then replaced by a DrawView
    	// rebuilt from the saved bundle.
    	Difficulty diff = new Difficulty();
    	diff.mode = Difficulty.MODE_EASY;
    	mLastPlayedDifficulty = Difficulty.MODE_EASY;
    	setActiveState("play", diff);
    	mView = new DrawView(this, savedInstanceState); 
    	// Prevents the first sensor interval after recreation from covering the time the activity
    	// was gone.
    	mLastShakeUpdate = System.currentTimeMillis(); 
    	mShakeTimeOutCounter = savedInstanceState.getInt("ShakingTimeOut");
    	((PlayState)mState).setContentView(mView);
    	savedInstanceState.clear(); 
	}
	else
	{
		gamePaused = false;
		setActiveState("menu", null);
	}
	// Both shake flags start cleared on either path.
	mShakingDone = false;
	mShakingFailed = false;
}

/**
 * For each difficulty index with no rows, inserts five placeholder rows with stages 1, 5, 10, 20
 * and 35, so the score screen always has entries. The emptiness check queries by the index i,
 * while the inserts use Difficulty.ALL[i].
 */
private void upgradeDB()
{
	SQLiteDatabase db = database.getReadableDatabase();
	ContentValues values;
	Cursor cursor;
	int difficulty;
	
	for(int i=0; i<Difficulty.ALL.length; i++)
	{
		cursor = db.rawQuery("SELECT name, stage FROM score WHERE " +
				"difficulty = "+i+" ORDER BY stage DESC;", null);
		
		if(cursor.getCount() <= 0)
		{
			values = new ContentValues();
			difficulty = Difficulty.ALL[i];
			
			// One ContentValues is reused: each pass overwrites the previous stage, so each insert
			// creates a separate row.
			for(int a: new int[] {1, 5, 10, 20, 35})
			{
				values.put("name", "Fox");
				values.put("stage", a);
				values.put("difficulty", difficulty);
				db.insert("score", "", values);
			}
		}
		// Closes the cursor on every pass, whether or not rows were inserted.
		cursor.close();
	}
}


/**
 * Shared by every menu button and dispatched on the view id. Difficulty buttons record the mode
 * for the score spinner and then switch to play. The score button sets the scores layout first,
 * because initScores looks up views that exist only in that layout.
 */
private View.OnClickListener mMenuClick = new View.OnClickListener()
	{
		public void onClick(View b)
		{
			Difficulty diff = new Difficulty();
			switch(b.getId())
			{
				case R.id.buttonInsane:
					diff.mode = Difficulty.MODE_INSANE;
					mLastPlayedDifficulty = Difficulty.MODE_INSANE;
					mGameManager.setActiveState("play", diff);
					break;
				case R.id.buttonHard:
					diff.mode = Difficulty.MODE_HARD;
					mLastPlayedDifficulty = Difficulty.MODE_HARD;
					mGameManager.setActiveState("play", diff);
					break;
				case R.id.buttonMedium:
					diff.mode = Difficulty.MODE_MEDIUM;
					mLastPlayedDifficulty = Difficulty.MODE_MEDIUM;
					mGameManager.setActiveState("play", diff);
					break;
				case R.id.buttonEasy:
					diff.mode = Difficulty.MODE_EASY;
					mLastPlayedDifficulty = Difficulty.MODE_EASY;
					mGameManager.setActiveState("play", diff);
					break;
				case R.id.buttonScore:
					setContentView(R.layout.scores);
					initScores();
					break;
				case R.id.buttonQuit:
					quit();
					break;
				case R.id.buttonAbout:
					AlertDialog.Builder dialog = new AlertDialog.Builder(mGameManager);

					dialog.setTitle("About");
					dialog.setMessage("Sample Games Studio\n\nContact:\ninfo@sample-games.example");
					dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                    dialog.cancel();
		                }
		            });
		            
					dialog.show();
					break;
			}
		}
	};
	
	/**
	 * Requires the scores layout to be set already. It applies the ice theme when the "icymenu"
	 * preference is true and wires the back button. It fills the spinner from one of two arrays,
	 * chosen by the "insanemode" preference, preselects the last played mode, and refreshes the
	 * table on every selection.
	 */
	public void initScores()
	{
		SharedPreferences prefs;
		ImageView background;
		TableRow rows;
		
		prefs = getPreferences(MODE_PRIVATE);
		if(prefs.getBoolean("icymenu", false))
		{
			background = (ImageView)findViewById(R.id.ScoresMenu);
			background.setImageDrawable(getResources().getDrawable(R.drawable.bg_menu_ice));
			((Spinner)findViewById(R.id.diffSpinner)).setBackgroundDrawable(
					getResources().getDrawable(R.drawable.bg_spinner_ice));
			int[] rowIds = new int[]{R.id.row1, R.id.row2, R.id.row3, R.id.row4, R.id.row5};
			// Alternates row colours: indices 0, 2 and 4 (ranks 1, 3 and 5) are dark, and the
			// others are light.
			for(int i = 0; i < rowIds.length; i++)
			{
				rows = (TableRow)findViewById(rowIds[i]);
				rows.setBackgroundColor(
						((i % 2 == 0) ? 
								getResources().getColor(R.color.darkice) : 
							getResources().getColor(R.color.lightice))
						);
			}
		}
		
		((Button)findViewById(R.id.buttonBack)).setOnClickListener(new Button.OnClickListener() {
		    
		    public void onClick(View b) {
		    	// Rebuilding the menu state also sets the menu layout again.
		    	setActiveState("menu", null);
		    }
		});

		Spinner spinner = (Spinner) findViewById(R.id.diffSpinner);
		ArrayAdapter adapter;
		
		if(getPreferences(MODE_PRIVATE).getBoolean("insanemode", false))
		{
			adapter = ArrayAdapter.createFromResource(
				        this, R.array.diffs_insane, R.layout.spinner_view);
		}
		else
		{
			adapter = ArrayAdapter.createFromResource(
			        this, R.array.diffs, R.layout.spinner_view);
		}
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setSelection(mLastPlayedDifficulty);
		
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {
				updateTable(); 
			}

			public void onNothingSelected(AdapterView<?> arg0) {
				return;
			}
		});
		// Fills the table directly as well, instead of relying only on the selection callback.
		updateTable();
	}
	
	/**
	 * Queries the rows whose difficulty equals the selected spinner item id, which for an
	 * ArrayAdapter is the position, ordered by stage descending. It writes rank, name and stage
	 * into at most the first five table rows. If there are only 3 rows, ranks 1 to 3 are rewritten
	 * and rows 4 and 5 keep their previous text; an empty result changes nothing.
	 */
	private void updateTable()
	{
		Spinner spinner;
		TableLayout sTable;
		
		spinner = (Spinner) findViewById(R.id.diffSpinner);
		
		sTable = (TableLayout)findViewById(R.id.scoreTableLayout);
		SQLiteDatabase db = database.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT name, stage FROM score WHERE " +
				"difficulty = "+spinner.getSelectedItemId()+" ORDER BY stage DESC;", null);
		int rowNameIndex = cursor.getColumnIndex("name");
		int rowStageIndex = cursor.getColumnIndex("stage");
		TableRow row;
		TextView nrow, nname, nstage;
		cursor.moveToFirst();
		
		if(cursor.getCount() > 0)
		{
			for(int i=0; i < COUNT_MENU_SCORES; i++)
			{
				row = (TableRow)sTable.getChildAt(i);
				nrow = (TextView)row.getChildAt(0);
				nname = (TextView)row.getChildAt(1);
				nstage = (TextView)row.getChildAt(2);
				
				nrow.setText((i+1)+".");
				nname.setText(cursor.getString(rowNameIndex));
				nstage.setText(cursor.getString(rowStageIndex));
				
				if(!cursor.moveToNext())
				{
					break;
				}
			}
		}
		cursor.close();
	}    
  
	/**
	 * Item ids match the MENU_* constants checked in onOptionsItemSelected.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_MENU, 0, R.string.menu_menu);
		menu.add(0, MENU_STOP, 0, R.string.menu_stop);
		menu.add(0, MENU_PAUSE, 0, R.string.menu_pause);
		return true;
	}
	
	/**
	 * The back key is swallowed, so the screen is left only through menu items or buttons.
	 */
	@Override
	public void onBackPressed()
	{
		return;
	}
	
	/**
	 * "play" builds a PlayState and adopts its DrawView; the thread is not started here. "menu"
	 * stops and drops any thread and resets Stage statics. It then builds MenuState, which sets
	 * the menu layout, so the button lookups below work only after that call. The insane button is
	 * made visible only when the preference is set. Any other name throws NoSuchFieldError.
	 */
	public void setActiveState(String state, Difficulty diff)
    {
    	if(state.equals("play"))
    	{
    		mState = new PlayState(this, diff);
    		mView = ((PlayState)mState).mDrawView;
    	} else if (state.equals("menu")) {
    		if(mThread != null)
    		{
	    		mThread.setThreadState(GameThread.STOPPED);
	    		mThread = null;
    		}
    		Stage.resetStaticValues();
    		mState = new MenuState(this);
    		mView  = null;    		
			Button bInsanity = (Button)findViewById(R.id.buttonInsane);
			if(getPreferences(MODE_PRIVATE).getBoolean("insanemode", false))
				bInsanity.setVisibility(View.VISIBLE);
			
    		((Button)findViewById(R.id.buttonEasy)).setOnClickListener(mMenuClick);
	        ((Button)findViewById(R.id.buttonMedium)).setOnClickListener(mMenuClick);
	        ((Button)findViewById(R.id.buttonHard)).setOnClickListener(mMenuClick);
	        bInsanity.setOnClickListener(mMenuClick);
	        ((Button)findViewById(R.id.buttonScore)).setOnClickListener(mMenuClick);
	        ((Button)findViewById(R.id.buttonQuit)).setOnClickListener(mMenuClick);
	        ((Button)findViewById(R.id.buttonAbout)).setOnClickListener(mMenuClick);
	        
    	} else {
    		throw new NoSuchFieldError("No view with name \"" + state + "\"");
    	}
    }
	  
	    public int getShakingTimeDone()
	    {
	    	return mShakingTimeDone;
	    }

	    /**
	     * A value of zero or less marks the check as failed and is stored as -1.
	     */
	    public void setShakingTimeDone(int shakeTime)
	    {
	    	mShakingTimeDone = shakeTime;
	    	if(mShakingTimeDone <= 0)
	    	{
	    		mShakingTimeDone = -1;
	    		mShakingFailed = true;
	    	}
	    }

	    /**
	     * Adds the elapsed time and clamps it. For example, 480 + 40 = 520 is stored as 501.
	     */
	    public void setShakingTimeOut(int shakeTime)
	    {
	    	mShakeTimeOutCounter += shakeTime;
	    	if(mShakeTimeOutCounter > SHAKE_TIMEOUT)
	    	{
	    		mShakeTimeOutCounter = SHAKE_TIMEOUT+1;
	    	}
	    }
	    
	    public int getShakingTimeOut()
	    {
	    	return mShakeTimeOutCounter;
	    }

	    /**
	     * Clears both flags, but seeds a new 1500 ms start value (half of 3000) and resets the
	     * timeout only when no check is in progress, so a resumed check keeps its accumulated
	     * time. It returns whether the accelerometer listener was registered and unregisters it
	     * when registration failed.
	     */
	    public boolean startShakeChecking()
	    {
	    	mShakingDone = false;
	    	mShakingFailed = false;
	    	if(mShakingTimeDone <= 0)
	    	{
	    		mShakingTimeDone = SHAKE_DURATION_MILLI/2;
	    		mShakeTimeOutCounter = 0;
	    	}
	    	
	    	mLastShakeUpdate = System.currentTimeMillis();
	    	
	    	mShakeManager = (SensorManager) getSystemService(SENSOR_SERVICE); 
	    	boolean accelSupported = mShakeManager.registerListener(this, 
	        		mShakeManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 
	        		SensorManager.SENSOR_DELAY_GAME);
	    	if(accelSupported == false)
	    	{
	    		mShakeManager.unregisterListener(this, mShakeManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
	    	}
	    	
	    	return accelSupported;
	    }
	    
	    public boolean getShakingDone()
	    {
	    	return mShakingDone;
	    }
	    
	    public boolean getShakingFailed()
	    {
	    	return mShakingFailed;
	    }

	    // Returns true if sensor has been stopped
	    public boolean stopShakeChecking()
	    {	
	    	boolean stopped = false;
	    	if(mShakeManager != null)
	    	{
	    		stopped = true;
	    		mShakeManager.unregisterListener(this,
	    				mShakeManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
	    		mShakeManager = null;
	    		mShakingTimeDone = -1;
	    	}
	    	return stopped;
	    }
	
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    	return;
    }

    /**
     * Reads mShakeManager, so it relies on a registered check. Speed is the change in the summed
     * axes divided by the elapsed milliseconds, times 100. A change of 9 over 60 ms gives 15,
     * which is above 10, so 60 ms is added and the timeout counter resets. A change of 6 over 60
     * ms gives 10, which adds nothing.
     */
    public void onSensorChanged(SensorEvent event)
    {	
    	Sensor mySensor = event.sensor;
    	float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        long curTime;
    	if (mySensor == mShakeManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) && !mShakingFailed) {
    		curTime = System.currentTimeMillis();
            long diffTime = (curTime - mLastShakeUpdate);
            if (diffTime > MIN_MILLISECONDS_BETWEEN_UPDATES)
            {
              mLastShakeUpdate = curTime;
              // Changes on different axes are summed with sign before the absolute value, so
              // opposite movements can cancel out.
              float speed = Math.abs(x + y + z - mShakeX - mShakeY - mShakeZ) / diffTime * SHAKE_SENSITIVITY;
              // Evaluated before the current interval is added, so "done" shows on the first
              // sample after the total passes 3000.
              mShakingDone = (mShakingTimeDone > SHAKE_DURATION_MILLI);
              
              if (speed > SHAKE_THRESHOLD)
              {
            	  mShakingTimeDone += diffTime;
            	  mShakeTimeOutCounter = 0;
              }
              // Reference values are updated only for accepted samples.
              mShakeX = x;
              mShakeY = y;
              mShakeZ = z;
            }
          }
       
    }

	public void startThread()
    {	
    	// Requires a view and refuses to start a second thread while one exists.
    	if(mView != null && mThread == null)
    	{
        	mThread = new GameThread(mView);
        	mThread.start();
    	}
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
    	// Only a game in play is marked paused; the thread is stopped and dropped, so a later
    	// startThread creates a new one.
    	if(mState instanceof PlayState)
    	{
	    	gamePaused = true;
    	}
    	if(mThread != null)
    	{
	    	mThread.setThreadState(GameThread.STOPPED);
    	}
    	mThread = null;
    }
    
	@Override
	public void onStop() {
		super.onStop();
        // Unregisters the sensor, then calls onDestroy, which ends the process.
        stopShakeChecking();
		onDestroy();
		
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if(adView != null)
		{
			adView.stopLoading();
		}
		quit();
	}
	
	private void quit()
	{
		// Kills the app's own process immediately.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
 
	  @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
	    
	    // Stop quits the app. Pause only sets the flag. Menu acts only during play: it clears the
	    // pause flag, stops the game in the view and returns to the menu.
	    if (item.getItemId() == MENU_STOP) {
	    	quit();
	    } else if (item.getItemId() == MENU_PAUSE) {
	    	if(mState instanceof PlayState)
	    	{
		    	gamePaused = true;
	    	}
	    } else if (item.getItemId() == MENU_MENU) {
	    	if(mState instanceof PlayState)
	    	{
	    		gamePaused = false;
	    		mView.stopGame();
	    		setActiveState("menu", null);
	    	}
	    }
	    return true;
	  }	
	  
	  @Override
	  public void onSaveInstanceState (Bundle outState)
	  {
		  // Saves only during play; the "playstate" bundle is what onCreate checks to restore a
		  // game.
		  if(mState instanceof PlayState)
	    	{
			   	outState.putBoolean("GamePaused", gamePaused);
			   	outState.putInt("ShakingTimeOut", mShakeTimeOutCounter);
			   	outState.putBundle("playstate", mView.saveState());
	    	}
	  }
	  
	  public void onDismissScreen(Ad ad)
	  {
		  
	  }
	  public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error)
	  {
		  Log.d("CREEP SHEEP FREE", "failed to receive AD: "+error);
		  // On failure, logs the error and immediately requests a new ad.
		  ad.stopLoading();
		  ad.loadAd(new AdRequest());
	  }
	  public void onLeaveApplication(Ad ad)
	  {
		  
	  }
	  public void onPresentScreen(Ad ad)
	  {
		  
	  }
	  public void onReceiveAd(Ad ad)
	  {
		  Log.d("CREEP SHEEP FREE", "AD received");
	  }
}
