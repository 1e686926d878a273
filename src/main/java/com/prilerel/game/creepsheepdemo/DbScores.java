/*
 * Sets up the score database. On first creation the helper makes the score table and seeds it with
 * default "Fox" rows, one for each value in DEFAULT_SCORES under each difficulty in
 * Difficulty.ALL, giving 4 × 5 = 20 rows.
 */
package com.prilerel.game.creepsheepdemo;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DbScores extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "CreepSheepScores";
	private static final int DATABASE_VERSION = 2;
	public static final String TABLE_NAME = "score";
	private static final String TABLE_CREATE = "CREATE TABLE score (name TEXT, difficulty INTEGER, stage INTEGER);";
	private static final String DEFAULT_SCORE_NAME = "Fox";
	/**
	 * Stage values of the seeded default scores, stored in this order for each difficulty.
	 */
	private static final int[] DEFAULT_SCORES = {1,5,10,20,35};
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_DIFFICULTY = "difficulty";
	public static final String COLUMN_STAGE = "stage";
	

	public DbScores(Context context) 
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

			db.execSQL(TABLE_CREATE);
			
			ContentValues initialValues = new ContentValues();

			for (int i : Difficulty.ALL) {
				for (int s : DEFAULT_SCORES) {
					// One ContentValues object serves every insert, and each pass overwrites the
					// same three keys, so each row carries only the current pass's values.
					initialValues.put(COLUMN_NAME, DEFAULT_SCORE_NAME);
					initialValues.put(COLUMN_STAGE, Integer.valueOf(s));
					initialValues.put(COLUMN_DIFFICULTY, Integer.valueOf(i));
					db.insert(TABLE_NAME, "", initialValues);
				}
				
			}
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
