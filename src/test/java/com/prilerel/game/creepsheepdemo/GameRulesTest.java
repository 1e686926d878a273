/*
 * Checks the game's rules one call at a time. Tests call Stage, SurvivalStage, Sprite, Fox, Sheep,
 * Tips and GameManager directly with chosen times and positions. A game is launched first so a
 * DrawView exists to build them with. Helpers start an Easy game, redraw stages until
 * generateStage returns one that is not a survival stage, and count sprites by class. Stage.update
 * returns STATE_RUNNING, STATE_CLEARED or STATE_FAILED, and tests check that result after setting
 * fields such as mSheepCount, levelTime and farmerCaughtFox by hand.
 */
package com.prilerel.game.creepsheepdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The rules, branches and error paths that the jobs rest on.
 */
public class GameRulesTest extends GameHarness
{
	/**
	 * Gives each test an Easy game whose DrawView already has a surface and a stage.
	 */
	private DrawView easyGame()
	{
		launch();
		return play(R.id.buttonEasy);
	}

	/** A stage of the normal kind, as generateStage makes it now and then instead of a survival one. */
	private static Stage normalStage(DrawView view, int level, int difficulty)
	{
		// generateStage may return a SurvivalStage, so it is called again until a normal stage
		// comes out.
		Stage stage;
		do
			stage = Stage.generateStage(view, level, difficulty);
		while (stage instanceof SurvivalStage);
		return stage;
	}

	private static int count(Stage stage, Class<?> kind)
	{
		int n = 0;
		for (Sprite s : stage.mObjects)
			if (kind.isInstance(s))
				n++;
		return n;
	}

	@Test
	public void stageTablesGrowWithTheLevelUpToTheirCaps()
	{
		// Easy level 15 gets 20000 ms, falling to MIN_TIME[0] by level 200. Insane level 1 gets
		// 10000 ms, and Easy sheep counts reach 9 at level 200.
		assertEquals(20000, Stage.getTimeLimit(Difficulty.MODE_EASY, 15));
		assertEquals(Stage.MIN_TIME[0], Stage.getTimeLimit(Difficulty.MODE_EASY, 200));
		assertEquals(10000, Stage.getTimeLimit(Difficulty.MODE_INSANE, 1));
		assertEquals(5, Stage.getNumberOfSheeps(Difficulty.MODE_MEDIUM, 12));
		assertEquals(9, Stage.getNumberOfSheeps(Difficulty.MODE_EASY, 200));

		DrawView view = easyGame();
		Stage stage = normalStage(view, 25, Difficulty.MODE_EASY);
		// Level 25 has three obstacles, and level 100 reaches five.
		assertEquals(3, count(stage, Obstacle.class));
		assertEquals(stage.mSheepCount, count(stage, Sheep.class));
		assertEquals(5, count(normalStage(view, 100, Difficulty.MODE_EASY), Obstacle.class));
		// The farmer is moved to the end, so he is updated after the sheep and the stones.
		assertTrue(stage.mObjects.lastElement() instanceof Farmer);
	}

	@Test
	public void seasonsAndNightsFollowTheLevel()
	{
		// Repeated 200 times so that a night on any call would show; spring on Hard gives none.
		for (int i = 0; i < 200; i++)
			assertFalse(Stage.getIsNight(Stage.SEASON_SPRING, Difficulty.MODE_HARD));
		DrawView view = easyGame();
		// Level 24 builds snow obstacles and level 8 builds stones.
		for (Sprite s : normalStage(view, 24, Difficulty.MODE_EASY).mObjects)
			if (s instanceof Obstacle)
				assertEquals(R.drawable.snow, s.saveState().getInt("Id"));
		for (Sprite s : normalStage(view, 8, Difficulty.MODE_EASY).mObjects)
			if (s instanceof Obstacle)
				assertEquals(R.drawable.stone, s.saveState().getInt("Id"));

		// A planned night goes on past a season change, but level 1 drops it.
		Stage.mRemainingNights = 1;
		assertFalse(normalStage(view, 1, Difficulty.MODE_HARD).mNight);
		Stage.mRemainingNights = 1;
		// A planned night at level 16 on Hard starts fully dark, and every sprite that is not an
		// obstacle saves a walk speed of 0.
		Stage night = normalStage(view, 16, Difficulty.MODE_HARD);
		assertTrue(night.mNight);
		assertEquals(255, night.mAlpha);
		for (Sprite s : night.mObjects)
			if (!(s instanceof Obstacle))
				assertEquals(0, s.saveState().getInt("WalkSpeed"));
		// With the planned night used up, 50 more level-16 stages give no night.
		for (int i = 0; i < 50; i++)
			assertFalse(normalStage(view, 16, Difficulty.MODE_HARD).mNight);
	}

	@Test
	public void aStageIsClearedOnlyWithNoSheepAndTheFoxHomeAndFree()
	{
		DrawView view = easyGame();
		Stage stage = view.mStage;
		// Only the sheep stay, so no farmer or stone interferes.
		stage.mObjects.removeIf(s -> !(s instanceof Sheep));
		Fox fox = stage.stageFox;
		Sprite sheep = stage.mObjects.firstElement();
		// Setting the fox onto a sheep with setX and setY does not catch it, and the count stays
		// 1.
		fox.setX(sheep.spriteX);
		fox.setY(sheep.spriteY);
		assertEquals(Stage.STATE_RUNNING, stage.update(1));
		assertEquals(1, stage.mSheepCount);
		stage.mObjects.clear();
		stage.mSheepCount = 0;
		// No sheep are left, but the fox is away from its corner, so the stage still runs.
		assertEquals(Stage.STATE_RUNNING, stage.update(1));
		fox.setX(30);
		fox.setY(30);
		// At (30, 30) the fox is home, yet a jumping fox or a caught one keeps the stage running.
		// Only a still, free fox clears it.
		fox.setJump(true);
		assertEquals(Stage.STATE_RUNNING, stage.update(1));
		stage.stageFarmer.farmerCaughtFox = true;
		assertEquals(Stage.STATE_RUNNING, stage.update(1));
		stage.stageFarmer.farmerCaughtFox = false;
		assertEquals(Stage.STATE_CLEARED, stage.update(1));
		// Away from home with no time left, a normal stage fails.
		fox.setX(300);
		stage.levelTime = 0;
		assertEquals(Stage.STATE_FAILED, stage.update(1));
	}

	@Test
	public void survivalStageSpawnsOnItsRhythmAndEnds()
	{
		DrawView view = easyGame();
		Fox fox = view.mStage.stageFox;
		// The spawn interval shrinks with the level: 2000 ms at level 5 and 1300 ms at level 20.
		SurvivalStage early = new SurvivalStage(view, 800, 408, new Vector<Sprite>(), 0, fox, null,
				22000, 0, false, 0f, Difficulty.MODE_EASY, 5);
		assertEquals(2000, early.mSpawnTime);
		SurvivalStage stage = new SurvivalStage(view, 800, 408, new Vector<Sprite>(), 0, fox, null,
				22000, 0, false, 0f, Difficulty.MODE_EASY, 20);
		assertEquals(1300, stage.mSpawnTime);
		// The first sheep appears on the first update. The second waits until 1300 ms have fully
		// passed, so it comes at 1300 ms in total and not at 1299.
		assertEquals(Stage.STATE_RUNNING, stage.update(1));
		assertEquals(1, stage.mObjects.size());
		assertEquals(Stage.STATE_RUNNING, stage.update(1299));
		assertEquals(1, stage.mObjects.size());
		assertEquals(Stage.STATE_RUNNING, stage.update(1));
		assertEquals(2, stage.mObjects.size());
		// A sheep that ran off the left edge is gone.
		assertEquals(Stage.STATE_RUNNING, stage.update(10000));
		assertEquals(0, stage.mObjects.size());
		// A sheep touching the fox fails a survival stage. Running out the clock clears it, which
		// is the opposite of a normal stage.
		stage.update(1);
		Sprite sheep = stage.mObjects.firstElement();
		fox.setX(sheep.spriteX);
		fox.setY(sheep.spriteY);
		assertEquals(Stage.STATE_FAILED, stage.update(1));
		stage.levelTime = 0;
		assertEquals(Stage.STATE_CLEARED, stage.update(1));
	}

	@Test
	public void spriteStepsTowardItsTargetWithoutOvershooting()
	{
		Sprite sprite = new Sprite(0, 0, 1f);
		// Moving at 50 for 1000 ms covers 50 units along the 3-4-5 line toward (300, 400), landing
		// at (30, 40).
		assertFalse(sprite.gotoPoint(300, 400, 50, 1000));
		assertEquals(30, sprite.spriteX, 0.01);
		assertEquals(40, sprite.spriteY, 0.01);
		// The target is only 10 units away, so the step stops on it exactly and still returns
		// false. The next call finds the sprite already there and returns true.
		assertFalse(sprite.gotoPoint(36, 48, 50, 1000));
		assertEquals(36, sprite.spriteX, 0);
		assertEquals(48, sprite.spriteY, 0);
		assertTrue(sprite.gotoPoint(36, 48, 50, 1000));
		// A 100 ms step at 50 moves 5 units left, from 36 to 31, and turns the orientation to -1.
		sprite.gotoPoint(0, 48, 50, 100);
		assertEquals(-1, sprite.mOrientation, 0);
		assertEquals(31, sprite.spriteX, 0.01);
	}

	@Test
	public void foxTimersRunInTurn()
	{
		DrawView view = easyGame();
		Fox fox = new Fox(view, 100, 120);
		// A shorter stuck time does not replace a running one, so 2000 stays.
		fox.setStuckTime(2000);
		fox.setStuckTime(100);
		assertEquals(2000, fox.getStuckTime());
		// Invincibility lasts past the 2000 ms stuck time by more than 400 ms but less than 600
		// ms. After that a new stuck time of 100 is accepted.
		fox.update(1500);
		assertTrue(fox.isInvincible());
		fox.update(500);
		fox.update(400);
		assertTrue(fox.isInvincible());
		fox.update(200);
		assertFalse(fox.isInvincible());
		fox.setStuckTime(100);
		assertEquals(100, fox.getStuckTime());

		fox.update(200);
		// The first catch leaves the fox not dodging. After a release and a second catch, it
		// counts as dodging.
		fox.setFoxCaught(true);
		assertFalse(fox.isDodgingFarmer());
		fox.setFoxCaught(false);
		fox.update(500);
		fox.setFoxCaught(true);
		fox.update(5000);
		assertTrue(fox.isDodgingFarmer());
		// Each release starts the dodge time again.
		fox.setFoxCaught(false);
		// After a release the dodge lasts more than 1900 ms and less than 2100 ms.
		fox.update(1900);
		assertTrue(fox.isDodgingFarmer());
		fox.update(200);
		assertFalse(fox.isDodgingFarmer());
	}

	@Test
	public void touchesSlideInWinterAndStayOnTheStage()
	{
		prefs().edit().putBoolean("insanemode", true).commit();
		launch();
		DrawView view = play(R.id.buttonInsane);
		Fox fox = view.mStage.stageFox;
		touch(view, 1, 1);
		// In winter a touch at (300, 200) sets the waypoint 55 further on each axis, at (355,
		// 255), while mClickedWay keeps the touched point.
		touch(view, 300, 200);
		assertEquals(355, fox.mWaypoints.get(0).x, 0.01);
		assertEquals(255, fox.mWaypoints.get(0).y, 0.01);
		assertEquals(300, fox.mClickedWay.get(0).x, 0);

		shadowOf(game).clickMenuItem(0);
		view = play(R.id.buttonEasy);
		touch(view, 1, 1);
		// A touch at the far corner (799, 479) becomes a waypoint at (760, 348).
		touch(view, 799, 479);
		assertEquals(760, view.mStage.stageFox.mWaypoints.get(0).x, 0);
		assertEquals(348, view.mStage.stageFox.mWaypoints.get(0).y, 0);
	}

	@Test
	public void seasonChangeAndSurvivalTipsShowOnce()
	{
		DrawView view = easyGame();
		boolean survivalSeen = false;
		// Clears stages up to level 24. The Winter tip shows exactly on reaching 24, and the
		// Survival tip shows only for the first survival stage before then.
		while (level(view) < 24)
		{
			clearStage(view);
			String texts = String.join("|", drawn(view));
			boolean survival = view.mStage instanceof SurvivalStage;
			assertEquals(level(view) == 24, texts.contains("Winter!"));
			// The winter tip takes the place of a survival tip.
			assertEquals(survival && !survivalSeen && level(view) < 24, texts.contains("Survival!"));
			survivalSeen |= survival && level(view) < 24;
		}
	}

	@Test
	public void shakeSpeedIsMeasuredBetweenSamples() throws Exception
	{
		launch();
		Sensor accelerometer = addAccelerometer();
		// Starting the check succeeds once an accelerometer exists, and shake time begins at 1500
		// ms.
		assertTrue(game.startShakeChecking());
		assertEquals(1500, game.getShakingTimeDone());
		game.setShakingTimeOut(480);
		game.setShakingTimeOut(40);
		assertEquals(GameManager.SHAKE_TIMEOUT + 1, game.getShakingTimeOut());
		// The sleeps put real time between samples, since shake speed is measured between them. A
		// change to 1 adds nothing, while a jump to 400 adds more than 50 ms and resets the
		// timeout to 0.
		Thread.sleep(70);
		accelerate(accelerometer, 1);
		assertEquals(1500, game.getShakingTimeDone());
		Thread.sleep(70);
		accelerate(accelerometer, 400);
		assertTrue(game.getShakingTimeDone() > 1550);
		assertEquals(0, game.getShakingTimeOut());
		// A leftover shake time resumes; a stopped check starts again at half the duration.
		game.setShakingTimeDone(2000);
		game.startShakeChecking();
		assertEquals(2000, game.getShakingTimeDone());
		// Stopping succeeds only while checking is on, and a second stop returns false. Stopping
		// leaves the shake time at -1, and a shake time of 0 counts as failed.
		assertTrue(game.stopShakeChecking());
		assertFalse(game.stopShakeChecking());
		assertEquals(-1, game.getShakingTimeDone());
		game.setShakingTimeDone(0);
		assertTrue(game.getShakingFailed());
	}

	@Test
	public void aCaughtFoxThatIsNotShakenFailsTheStageAfterTheTimeout()
	{
		DrawView view = easyGame();
		Stage stage = view.mStage;
		stage.mObjects.removeIf(s -> s instanceof Obstacle);
		// The fox is placed on the farmer, so the first update catches it.
		stage.stageFox.setX(stage.stageFarmer.spriteX);
		stage.stageFox.setY(stage.stageFarmer.spriteY);
		assertEquals(Stage.STATE_RUNNING, stage.update(20));
		assertTrue(stage.stageFarmer.farmerCaughtFox);
		int ms = 0;
		// Counts 20 ms updates until the stage fails, capped at 5000 ms.
		while (ms < 5000 && stage.update(20) != Stage.STATE_FAILED)
			ms += 20;
		// 500 ms before the countdown starts, then 1500 ms of shake time run out.
		assertEquals(2000, ms, 40);
		assertFalse(stage.stageFarmer.farmerCaughtFox);
	}

	@Test
	public void missingScoresAreSeededAgainAtStart()
	{
		launch();
		// The launch after these changes reseeds Hard, which now has no rows, with stages 1, 5,
		// 10, 20 and 35. Easy already has rows and keeps all six.
		game.database.getWritableDatabase().execSQL("DELETE FROM score WHERE difficulty = 2");
		game.database.getWritableDatabase().execSQL(
				"INSERT INTO score (name, difficulty, stage) VALUES (?, ?, ?)", new Object[] { "Vixen", 0, 7 });
		launch();
		Cursor hard = game.database.getReadableDatabase().rawQuery(
				"SELECT stage FROM score WHERE difficulty = 2 ORDER BY stage", null);
		int[] stages = { 1, 5, 10, 20, 35 };
		assertEquals(5, hard.getCount());
		for (int stage : stages)
		{
			hard.moveToNext();
			assertEquals(stage, hard.getInt(0));
		}
		hard.close();
		Cursor easy = game.database.getReadableDatabase().rawQuery("SELECT * FROM score WHERE difficulty = 0", null);
		assertEquals(6, easy.getCount());
		easy.close();
	}

	@Test
	public void noNameDialogWithoutARecord()
	{
		DrawView view = easyGame();
		// With 50 added on Easy, the top five read 50, 35, 20, 10, 5. Reaching stage 1 is no
		// record, so no dialog appears when the surface goes.
		game.database.getWritableDatabase().execSQL(
				"INSERT INTO score (name, difficulty, stage) VALUES (?, ?, ?)", new Object[] { "Vixen", 0, 50 });
		dismiss(view);
		view.mStage.levelTime = 0;
		frame(view, 20);
		touch(view, 1, 1);
		view.surfaceDestroyed(view.getHolder());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void stagesAndSpritesSurviveSaveAndRestore()
	{
		DrawView view = easyGame();
		Stage stage = view.mStage;
		stage.stageFarmer.farmerCaughtFox = true;
		stage.stageFox.setStuckTime(1000);
		// Rebuilding from the bundle keeps the object count, the farmer's catch, the stuck time
		// and the obstacle drawables. The restored fox is invincible, and releasing it makes it
		// dodge.
		Bundle saved = stage.saveState();
		Stage back = Stage.generateStage(view, 800, 408, 1, Difficulty.MODE_EASY, saved);
		assertEquals(stage.mObjects.size(), back.mObjects.size());
		assertTrue(back.stageFarmer.farmerCaughtFox);
		assertEquals(1000, back.stageFox.getStuckTime());
		assertTrue(back.stageFox.isInvincible());
		back.stageFox.setFoxCaught(false);
		assertTrue(back.stageFox.isDodgingFarmer());
		for (int i = 0; i < stage.mObjects.size(); i++)
			if (stage.mObjects.get(i) instanceof Obstacle)
				assertEquals(stage.mObjects.get(i).saveState().getInt("Id"), back.mObjects.get(i).saveState().getInt("Id"));

		SurvivalStage survival = new SurvivalStage(view, 800, 408, new Vector<Sprite>(), 0, stage.stageFox, null,
				22000, 0, false, 0f, Difficulty.MODE_EASY, 20);
		survival.update(500);
		// A survival bundle restores as a SurvivalStage with the same next spawn time, clock and
		// first sheep position.
		Stage restored = Stage.generateStage(view, 800, 408, 20, Difficulty.MODE_EASY, survival.saveState());
		assertTrue(restored instanceof SurvivalStage);
		assertEquals(survival.mNextSheepSpawn, ((SurvivalStage) restored).mNextSheepSpawn);
		assertEquals(survival.levelTime, restored.levelTime);
		assertEquals(survival.mObjects.firstElement().spriteX, restored.mObjects.firstElement().spriteX, 0);

		// A walking sheep and a running one go on as before; an off-screen farmer can be saved.
		for (Sheep sheep : new Sheep[] { new Sheep(view, 800, 408, 200, 200, 50, 60), new Sheep(view, 800, 408, 800, 200, -120, -1) })
		{
			// Each sheep runs 310 ms and is rebuilt from its bundle. Both copies then take the
			// same steps, and equal bundle strings show the restored sheep goes on alike.
			sheep.update(310);
			Sheep kept = new Sheep(view, 800, 408, sheep.saveState());
			for (int ms : new int[] { 1030, 30, 30 })
			{
				sheep.update(ms);
				kept.update(ms);
			}
			assertEquals(sheep.saveState().toString(), kept.saveState().toString());
		}
		// A Farmer built with no arguments saves a waypoint count of 0.
		assertEquals(0, new Farmer().saveState().getInt("WaypointsCount"));
	}

	@Test
	public void aTipWithoutAnIconShowsItsTextInItsBoxAndComesBack()
	{
		DrawView view = easyGame();
		Tips tip = new Tips(view, null, 800, 408, "", R.string.game_farmer);
		List<Float> tops = new ArrayList<Float>();
		tip.drawTip(new Canvas(Bitmap.createBitmap(800, 408, Bitmap.Config.ARGB_8888))
		{
			@Override
			public void drawRoundRect(RectF rect, float rx, float ry, Paint paint)
			{
				tops.add(rect.top);
			}

			@Override
			public void drawText(String text, float x, float y, Paint paint)
			{
				// The top of each text line is estimated as its baseline minus the text size.
				tops.add(y - paint.getTextSize());
			}
		});
		// Drawing the tip with no icon makes three calls to drawRoundRect and drawText in all. The
		// second recorded top is not above the first.
		assertEquals(3, tops.size());
		assertTrue(tops.get(1) >= tops.get(0));
		Tips back = new Tips(view);
		// Restoring from the saved bundle brings back the tip's message resource.
		back.restoreState(view, tip.saveState());
		assertEquals(R.string.game_farmer, back.saveState().getInt("MessageID"));
	}
}
