/*
 * Drives whole features through GameManager the way a player meets them. Each test launches the
 * activity through the harness and presses menu buttons or option items. It creates the play
 * surface, then feeds touches, accelerometer samples and fixed-length frames. It checks the drawn
 * texts, the stage fields, the preferences and the score database. Several tests set preferences
 * or the static Stage.mRemainingNights first, so the order of steps is set, prefs, launch, play,
 * dismiss and only then frame. Each number passed to frame is the milliseconds that one update
 * advances.
 */
package com.prilerel.game.creepsheepdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.hardware.Sensor;
import android.os.Bundle;
import android.os.Process;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.ads.AdRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/**
 * One test a job, driven through GameManager as the app joins it.
 */
public class GameJobsTest extends GameHarness
{
	/**
	 * These are the six buttons a fresh install shows. Insane is not among them because it stays
	 * hidden until the insanemode preference is set.
	 */
	private static final int[] MENU_BUTTONS = { R.id.buttonEasy, R.id.buttonMedium, R.id.buttonHard,
			R.id.buttonScore, R.id.buttonAbout, R.id.buttonQuit };

	@Test
	public void launchShowsTheMenuAndSeedsTheScores()
	{
		launch();
		for (int id : MENU_BUTTONS)
			assertEquals(View.VISIBLE, game.findViewById(id).getVisibility());
		assertEquals("Easy", ((Button) game.findViewById(R.id.buttonEasy)).getText().toString());
		assertEquals(View.GONE, game.findViewById(R.id.buttonInsane).getVisibility());
		// Scores are seeded at start with five rows for each of four difficulties, so the grouped
		// query gives four groups that each count 5.
		Cursor rows = game.database.getReadableDatabase().rawQuery(
				"SELECT difficulty, COUNT(*) FROM score GROUP BY difficulty", null);
		assertEquals(4, rows.getCount());
		while (rows.moveToNext())
			assertEquals(5, rows.getInt(1));
		rows.close();
	}

	@Test
	public void unlockedPreferencesChangeTheMenu()
	{
		// Both unlocks are written before launch so the menu built during setup sees them.
		prefs().edit().putBoolean("icymenu", true).putBoolean("insanemode", true).commit();
		launch();
		ImageView background = (ImageView) game.findViewById(R.id.MainMenu);
		// getCreatedFromResId tells which drawable resource the shadow loaded, so the ice
		// background and buttons are checked by resource id rather than by pixels.
		assertEquals(R.drawable.bg_menu_ice, shadowOf(background.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.bg_button_ice,
				shadowOf(game.findViewById(R.id.buttonEasy).getBackground()).getCreatedFromResId());
		assertEquals(View.VISIBLE, game.findViewById(R.id.buttonInsane).getVisibility());
		click(R.id.buttonScore);
		Spinner spinner = (Spinner) game.findViewById(R.id.diffSpinner);
		// With Insane unlocked the score spinner gains a fourth entry, at index 3.
		assertEquals(4, spinner.getAdapter().getCount());
		assertEquals("Insane", spinner.getAdapter().getItem(3).toString());
	}

	@Test
	public void insaneButtonStartsAWinterStageWithTheStartTip()
	{
		prefs().edit().putBoolean("insanemode", true).commit();
		launch();
		DrawView view = play(R.id.buttonInsane);
		assertTrue(game.mState instanceof PlayState);
		// The play view must sit in the same parent as the ad banner.
		assertSame(view.getParent(), game.adView.getParent());
		// Insane stage 1 has nine sheep, and every obstacle uses the snow drawable, making it a
		// winter stage.
		assertEquals(9, view.mStage.mSheepCount);
		for (Sprite s : view.mStage.mObjects)
			if (s instanceof Obstacle)
				assertEquals(R.drawable.snow, s.saveState().getInt("Id"));
		// Joining all drawn texts lets contains find the phrase even when it is only part of a
		// longer tip line.
		assertTrue(String.join("|", drawn(view)).contains("Catch every sheep"));
		// While the start tip is up, a 500 ms frame leaves the clock at the full Insane stage-1
		// limit.
		frame(view, 500);
		assertEquals(Stage.getTimeLimit(Difficulty.MODE_INSANE, 1), view.mStage.levelTime);
	}

	@Test
	public void touchesMoveTheFox()
	{
		launch();
		DrawView view = play(R.id.buttonEasy);
		Fox fox = view.mStage.stageFox;
		// The first touch adds no waypoint; only the second one sets the fox's target and starts
		// its jump.
		touch(view, 300, 200);
		assertTrue(fox.mWaypoints.isEmpty());
		touch(view, 300, 200);
		assertEquals(1, fox.mWaypoints.size());
		assertEquals(300, fox.mWaypoints.get(0).x, 0);
		assertEquals(200, fox.mWaypoints.get(0).y, 0);
		assertTrue(fox.getJump());
		float x = fox.spriteX, y = fox.spriteY;
		frame(view, 50);
		// The touched point lies right of and below the fox's start, so one 50 ms frame must grow
		// both coordinates.
		assertTrue(fox.spriteX > x && fox.spriteY > y);
		// The stage label is drawn with a trailing space, so the exact string compared is "Stage:
		// 1 ".
		assertTrue(drawn(view).contains("Stage: 1 "));
	}

	@Test
	public void catchingEverySheepAndReturningClearsTheStage()
	{
		launch();
		DrawView view = play(R.id.buttonEasy);
		Stage stage = view.mStage;
		// Leaves the farmer and the stones out of the fox's way.
		stage.mObjects.removeIf(s -> !(s instanceof Sheep));
		// Like the first touch in touchesMoveTheFox, this one sets no target.
		touch(view, 1, 1);
		// Each try aims the fox at the first remaining sheep and runs 20 ms frames while it jumps.
		// The caps of 20 tries and 200 frames keep the loop finite if a catch never lands.
		for (int tries = 0; stage.mSheepCount > 0 && tries < 20; tries++)
		{
			Sprite sheep = stage.mObjects.firstElement();
			touch(view, sheep.spriteX, sheep.spriteY);
			for (int i = 0; i < 200 && stage.stageFox.getJump(); i++)
				frame(view, 20);
		}
		assertEquals(0, stage.mSheepCount);
		// Caught sheep leave mObjects, so with the farmer and stones gone the list ends empty. Yet
		// the level is still 1 until the fox goes home.
		assertTrue(stage.mObjects.isEmpty());
		assertEquals(1, level(view));
		// Touching the top-left corner sends the fox home. Arriving there clears the stage, which
		// raises the level to 2 and builds a new Stage object.
		touch(view, 0, 0);
		for (int i = 0; i < 200 && level(view) == 1; i++)
			frame(view, 20);
		assertEquals(2, level(view));
		assertNotSame(stage, view.mStage);
	}

	@Test
	public void landingOnAStoneStunsTheFoxThenItIsBrieflyInvincible()
	{
		launch();
		DrawView view = play(R.id.buttonEasy);
		Stage stage = view.mStage;
		Fox fox = stage.stageFox;
		// With the farmer gone, only the stone can stop the fox.
		stage.mObjects.remove(stage.stageFarmer);
		Sprite stone = null;
		// Keeps the last obstacle found; any stone serves.
		for (Sprite s : stage.mObjects)
			if (s instanceof Obstacle)
				stone = s;
		touch(view, 1, 1);
		touch(view, stone.spriteX, stone.spriteY);
		// Runs frames until the fox lands on the stone and plays its fall animation.
		for (int i = 0; i < 200 && !"fall".equals(fox.mActiveAnimation); i++)
			frame(view, 20);
		assertEquals("fall", fox.mActiveAnimation);
		float x = fox.spriteX, y = fox.spriteY;
		// The fox does not move during the next 1000 ms. After another 1000 ms it is invincible,
		// and the following 20 ms frame ends its stuck time and it moves again.
		frame(view, 1000);
		assertEquals(x, fox.spriteX, 0);
		assertEquals(y, fox.spriteY, 0);
		frame(view, 1000);
		assertTrue(fox.isInvincible());
		frame(view, 20);
		assertTrue(fox.getStuckTime() <= 0);
		assertTrue(fox.spriteX != x || fox.spriteY != y);
	}

	@Test
	public void shakingFreesTheFoxThatTheFarmerCaught() throws Exception
	{
		launch();
		// The accelerometer is added before play so it exists when the game starts checking for
		// shakes.
		Sensor accelerometer = addAccelerometer();
		DrawView view = play(R.id.buttonEasy);
		Stage stage = view.mStage;
		// Stones are removed so the fox reaches the farmer without being stunned.
		stage.mObjects.removeIf(s -> s instanceof Obstacle);
		touch(view, 1, 1);
		touch(view, stage.stageFarmer.spriteX, stage.stageFarmer.spriteY);
		for (int i = 0; i < 200 && !stage.stageFarmer.farmerCaughtFox; i++)
			frame(view, 20);
		assertTrue(String.join("|", drawn(view)).contains("The farmer caught the fox!"));
		// Touching away the caught message starts the shake check with 1500 ms of shake time.
		touch(view, 1, 1);
		assertEquals(1500, game.getShakingTimeDone());
		// Samples come 70 ms apart and swing between 30 and 0 on the x axis, so each one differs
		// strongly from the last. The sleep gives real time between samples, and the loop ends
		// when shaking is done or after 50 samples.
		for (int i = 0; i < 50 && !game.getShakingDone(); i++)
		{
			Thread.sleep(70);
			accelerate(accelerometer, 30 * ((i + 1) % 2));
		}
		// One frame lets the stage take in the finished shake. The saved shake time is past 3000
		// ms, the farmer has let go, the fox dodges him, and the game no longer listens to the
		// sensor.
		frame(view, 20);
		assertTrue(view.saveState().getInt("ShakingTimeDone") > 3000);
		assertFalse(stage.stageFarmer.farmerCaughtFox);
		assertTrue(stage.stageFox.isDodgingFarmer());
		assertFalse(sensors().hasListener(game));
	}

	@Test
	public void nightStagesAreDarkWithLightning()
	{
		launch();
		DrawView view = play(R.id.buttonEasy);
		// The field is static and is set just before the clear, so the stage generated next is a
		// night.
		Stage.mRemainingNights = 1;
		clearStage(view);
		Stage night = view.mStage;
		assertTrue(night.mNight);
		assertTrue(String.join("|", drawn(view)).contains("Night falls"));
		dismiss(view);
		// A night starts at alpha 255 and is lighter after 1100 ms. Frames then run until the
		// first lightning moves mNextLightningTime on, which brings alpha back to 255 and
		// schedules the next flash at least MIN_LIGHTNING_INTERVAL later.
		frame(view, 900);
		assertEquals(255, night.mAlpha);
		frame(view, 200);
		assertTrue(night.mAlpha < 255);
		for (int i = 0; i < 20 && night.mNextLightningTime == Stage.FIRST_LIGHTNING_TIME; i++)
			frame(view, 200);
		assertEquals(255, night.mAlpha);
		assertTrue(night.mNextLightningTime >= Stage.FIRST_LIGHTNING_TIME + Stage.MIN_LIGHTNING_INTERVAL);
	}

	@Test
	public void survivalStageSendsSheepLeftAndClearsWhenOutlasted()
	{
		launch();
		DrawView view = play(R.id.buttonEasy);
		// Clears stages until generateStage yields a survival stage; the cap of 400 keeps the loop
		// finite.
		for (int i = 0; i < 400 && !(view.mStage instanceof SurvivalStage); i++)
			clearStage(view);
		SurvivalStage stage = (SurvivalStage) view.mStage;
		int level = level(view);
		dismiss(view);
		// Survival sheep enter within 100 of the right edge and walk left.
		frame(view, 100);
		Sprite sheep = stage.mObjects.firstElement();
		float x = sheep.spriteX;
		assertTrue(x > stage.mWidth - 100);
		frame(view, 100);
		assertTrue(sheep.spriteX < x);
		// Long steps carry each sheep past the fox in one move, so none touches it.
		for (int i = 0; i < 20 && level(view) == level; i++)
			frame(view, 5000);
		assertEquals(level + 1, level(view));
	}

	@Test
	public void runningOutOfTimeFailsAndSavesANewRecord()
	{
		// The stored username is offered as the default name in the record dialog.
		prefs().edit().putString("username", "Reynard").commit();
		launch();
		DrawView view = play(R.id.buttonEasy);
		dismiss(view);
		// A frame as long as the whole level time uses up the clock, and the next frame draws the
		// result.
		frame(view, view.mStage.levelTime);
		assertTrue(frame(view, 20).contains("You reached stage 1"));
		touch(view, 1, 1);
		assertTrue(game.mState instanceof MenuState);
		// The record dialog appears once the play surface is destroyed after the return to the
		// menu.
		view.surfaceDestroyed(view.getHolder());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New Record!", shadowOf(dialog).getTitle().toString());
		EditText name = (EditText) shadowOf(dialog).getView();
		assertEquals("Reynard", name.getText().toString());
		name.setText("Fox of the North Wood");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The typed name is cut to its first twelve characters, "Fox of the N", in both the
		// preferences and the score row.
		assertEquals("Fox of the N", prefs().getString("username", null));
		Cursor saved = game.database.getReadableDatabase().rawQuery(
				"SELECT stage, difficulty FROM score WHERE name = ?", new String[] { "Fox of the N" });
		assertTrue(saved.moveToFirst());
		assertEquals(1, saved.getInt(0));
		assertEquals(Difficulty.MODE_EASY, saved.getInt(1));
		saved.close();
	}

	@Test
	public void clearingTheThresholdLevelsUnlocksEachSecretOnce()
	{
		launch();
		int[] buttons = { R.id.buttonEasy, R.id.buttonMedium, R.id.buttonHard };
		// Once a run reaches the threshold level for its difficulty, one more clear unlocks the
		// secret. The thresholds are 31 on Easy and Medium and 23 on Hard.
		int[] thresholds = { 31, 31, 23 };
		String[] secrets = { "ravenonfence", "icymenu", "insanemode" };
		for (int d = 0; d < 3; d++)
		{
			DrawView view = play(buttons[d]);
			while (level(view) < thresholds[d])
				clearStage(view);
			assertFalse(prefs().getBoolean(secrets[d], false));
			clearStage(view);
			assertTrue(prefs().getBoolean(secrets[d], false));
			assertTrue(drawn(view).contains("Well done!"));
			clearStage(view);
			assertFalse(drawn(view).contains("Well done!"));
			// Menu item 0 leaves play for the menu so the next difficulty can start.
			shadowOf(game).clickMenuItem(0);
		}
	}

	@Test
	public void pauseShowsThePauseScreenUntilATouch()
	{
		launch();
		DrawView view = play(R.id.buttonEasy);
		dismiss(view);
		// Menu item 2 pauses the game.
		shadowOf(game).clickMenuItem(2);
		int time = view.mStage.levelTime;
		// While paused, a 500 ms frame leaves the clock alone. After the touch, the same frame
		// takes exactly 500 ms off.
		assertTrue(frame(view, 500).contains("Paused"));
		assertEquals(time, view.mStage.levelTime);
		touch(view, 1, 1);
		assertFalse(frame(view, 500).contains("Paused"));
		assertEquals(time - 500, view.mStage.levelTime);
		// Losing the surface also pauses the game, and the pause screen is drawn again.
		view.surfaceDestroyed(view.getHolder());
		assertTrue(game.gamePaused);
		assertTrue(frame(view, 500).contains("Paused"));
	}

	@Test
	public void optionsMenuLeavesPlayOrStopsTheApp()
	{
		launch();
		play(R.id.buttonEasy);
		// Item 0 returns to the menu without killing the process, while item 1 kills it.
		shadowOf(game).clickMenuItem(0);
		assertTrue(game.mState instanceof MenuState);
		assertNotNull(game.findViewById(R.id.buttonEasy));
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		shadowOf(game).clickMenuItem(1);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void scoresShowTheTopFiveOfTheChosenDifficulty()
	{
		launch();
		// Adds a Medium score of 7 (difficulty 1). It takes fourth place on the Medium list and
		// pushes the seeded 5 down to fifth.
		game.database.getWritableDatabase().execSQL(
				"INSERT INTO score (name, difficulty, stage) VALUES (?, ?, ?)", new Object[] { "Vixen", 1, 7 });
		click(R.id.buttonScore);
		assertRow(1, "1.", "Fox", "35");
		assertRow(5, "5.", "Fox", "1");
		((Spinner) game.findViewById(R.id.diffSpinner)).setSelection(Difficulty.MODE_MEDIUM);
		idle();
		assertRow(4, "4.", "Vixen", "7");
		assertRow(5, "5.", "Fox", "5");
		click(R.id.buttonBack);
		assertNotNull(game.findViewById(R.id.buttonEasy));
	}

	private void assertRow(int rank, String... texts)
	{
		// Maps ranks 1 to 5 to their row views. Each row's children hold the rank, name and stage
		// texts in that order.
		TableRow row = (TableRow) game.findViewById(new int[] { R.id.row1, R.id.row2, R.id.row3, R.id.row4, R.id.row5 }[rank - 1]);
		for (int i = 0; i < texts.length; i++)
			assertEquals(texts[i], ((TextView) row.getChildAt(i)).getText().toString());
	}

	@Test
	public void aboutShowsADialogWithOk()
	{
		launch();
		click(R.id.buttonAbout);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("About", shadowOf(dialog).getTitle().toString());
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void quitOrStoppingEndsTheProcessButBackDoesNot()
	{
		launch();
		// On the menu, Back neither finishes the activity nor kills the process.
		game.onBackPressed();
		assertFalse(game.isFinishing());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		click(R.id.buttonQuit);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		// Clears the kill record so the kill caused by the later stop is checked on its own.
		ShadowProcess.clearKilledProcesses();
		controller.pause().stop();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void aGameComesBackAfterRecreation()
	{
		launch();
		DrawView view = play(R.id.buttonMedium);
		// Takes the game to stage 2, runs 1234 ms into it and pauses it. The saved bundle then
		// holds a mid-stage clock and the paused flag.
		clearStage(view);
		dismiss(view);
		frame(view, 1234);
		shadowOf(game).clickMenuItem(2);
		Stage stage = view.mStage;
		Bundle saved = new Bundle();
		controller.saveInstanceState(saved);

		// setup(saved) hands the bundle to the new activity as Android does after recreation.
		ActivityController<GameManager> recreated = Robolectric.buildActivity(GameManager.class).setup(saved);
		GameManager again = recreated.get();
		assertTrue(again.mState instanceof PlayState);
		assertTrue(again.gamePaused);
		// The recreated view needs its own surface before it can be drawn or updated.
		DrawView restored = createSurface(again.mView);
		assertNotSame(view, restored);
		assertEquals(2, level(restored));
		assertEquals(Difficulty.MODE_MEDIUM, restored.saveState().getInt("Difficulty"));
		Stage back = restored.mStage;
		assertEquals(stage.levelTime, back.levelTime);
		assertEquals(stage.mSheepCount, back.mSheepCount);
		assertEquals(stage.mObjects.size(), back.mObjects.size());
		for (int i = 0; i < stage.mObjects.size(); i++)
		{
			assertEquals(stage.mObjects.get(i).getClass(), back.mObjects.get(i).getClass());
			assertEquals(stage.mObjects.get(i).spriteX, back.mObjects.get(i).spriteX, 0);
			assertEquals(stage.mObjects.get(i).spriteY, back.mObjects.get(i).spriteY, 0);
		}
		// The game comes back paused, and a touch resumes it before the night stage is forced.
		assertTrue(frame(restored, 100).contains("Paused"));
		touch(restored, 1, 1);
		Stage.mRemainingNights = 1;
		clearStage(restored);
		assertEquals(3, level(restored));
		// A tip that shows when the game is kept comes back with it.
		saved = new Bundle();
		recreated.saveInstanceState(saved);
		DrawView tipped = createSurface(Robolectric.buildActivity(GameManager.class).setup(saved).get().mView);
		assertTrue(String.join("|", drawn(tipped)).contains("Night falls"));
	}

	@Test
	public void bannersReportToGameManager()
	{
		launch();
		assertSame(game.findViewById(R.id.ad), game.adView);
		// After launch one entry is logged under the app's tag, and after starting play there are
		// two.
		assertEquals(1, ShadowLog.getLogsForTag("CREEP SHEEP FREE").size());
		play(R.id.buttonEasy);
		assertEquals(2, ShadowLog.getLogsForTag("CREEP SHEEP FREE").size());
		game.onFailedToReceiveAd(game.adView, AdRequest.ErrorCode.NO_FILL);
		assertEquals("AD received", ShadowLog.getLogsForTag("CREEP SHEEP FREE").get(3).msg);
	}
}
