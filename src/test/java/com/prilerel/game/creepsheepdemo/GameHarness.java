package com.prilerel.game.creepsheepdemo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * Runs the app in Robolectric and plays the host's part where Robolectric does not: it creates
 * the drawing surface and advances the game as GameThread would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public abstract class GameHarness
{
	protected ActivityController<GameManager> controller;
	protected GameManager game;

	protected GameManager launch()
	{
		controller = Robolectric.buildActivity(GameManager.class).setup();
		game = controller.get();
		return game;
	}

	/** The preferences that GameManager reads with getPreferences. */
	protected static SharedPreferences prefs()
	{
		return RuntimeEnvironment.getApplication().getSharedPreferences("GameManager", Context.MODE_PRIVATE);
	}

	protected static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void click(int viewId)
	{
		game.findViewById(viewId).performClick();
		idle();
	}

	/** Starts a game with a menu button; Android then creates the play screen's surface. */
	protected DrawView play(int buttonId)
	{
		click(buttonId);
		return createSurface(game.mView);
	}

	protected static DrawView createSurface(DrawView view)
	{
		idle();
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
		return view;
	}

	protected static void touch(View view, float x, float y)
	{
		MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** One cycle of GameThread: update, then draw; returns the texts drawn. */
	protected static List<String> frame(DrawView view, long ms)
	{
		view.update(ms);
		return drawn(view);
	}

	protected static List<String> drawn(DrawView view)
	{
		List<String> texts = new ArrayList<String>();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap)
		{
			@Override
			public void drawText(String text, float x, float y, Paint paint)
			{
				texts.add(text);
			}
		});
		return texts;
	}

	protected static int level(DrawView view)
	{
		return view.saveState().getInt("Level");
	}

	/** The shadow of the sensor manager that GameManager registers with. */
	protected ShadowSensorManager sensors()
	{
		return shadowOf((SensorManager) game.getSystemService(Context.SENSOR_SERVICE));
	}

	/** Gives the device an accelerometer, which Robolectric's has not. */
	protected Sensor addAccelerometer()
	{
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors().addSensor(accelerometer);
		return accelerometer;
	}

	protected void accelerate(Sensor accelerometer, float x)
	{
		sensors().sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { x, 0, 0 }).build());
	}

	/** Touches away the secret screen and any tip. */
	protected static void dismiss(DrawView view)
	{
		while (drawn(view).contains("Well done!") || view.saveState().getBoolean("ShowTip"))
			touch(view, 1, 1);
	}

	/** Ends the stage as cleared: no sheep left with the fox in its corner, or no survival time left. */
	protected static void clearStage(DrawView view)
	{
		dismiss(view);
		Stage stage = view.mStage;
		stage.mObjects.removeIf(o -> o instanceof Sheep);
		stage.mSheepCount = 0;
		if (stage instanceof SurvivalStage)
			stage.levelTime = 0;
		view.update(1);
	}
}
