/*
 * Manages the app's SQLite database through ORMLite. On first creation it creates one table for
 * each class in modelClasses. Each getter makes its DAO through getDao or getRuntimeExceptionDao
 * on the first call and caches it in a field. close() clears those caches before closing, so a
 * later getter call makes a new DAO.
 */
package com.lordalia.mangahere;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obdarix.manga.models.MangaCache;
import com.obdarix.manga.models.MangaData;
import com.obdarix.manga.models.MangaDownload;
import com.obdarix.manga.models.MangaFavorite;
import com.obdarix.manga.models.MangaFavoriteV2;
import com.obdarix.manga.models.MangaRecent;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class MangaDatabaseHelper extends OrmLiteSqliteOpenHelper {
	/**
	 * Passed to the open helper; a stored version lower than this leads to onUpgrade, whose body
	 * is empty and so changes no tables.
	 */
	private static final int DATABASE_VERSION = 12;
	private static final String DATABASE_NAME = "MANGAREADER.db";

	/**
	 * Each class here gets a table in onCreate; a model left out of this array has no table on a
	 * new install.
	 */
	private static final Class<?>[] modelClasses = {
						MangaFavorite.class, MangaFavoriteV2.class, MangaDownload.class, MangaCache.class,
						MangaData.class, MangaRecent.class};

	private Context context;
	private Dao<MangaRecent, Integer> recentDao = null;
	private Dao<MangaFavorite, Integer> favoriteDao = null;
	private Dao<MangaFavoriteV2, Integer> favoriteV2Dao = null;
	private Dao<MangaDownload, Integer> downloadDao = null;
	private Dao<MangaCache, Integer> cacheDao = null;
	private Dao<MangaData, Integer> dataDao = null;

	private RuntimeExceptionDao<MangaData, Integer> dataRuntimeDao = null;

	public MangaDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource source) {
		try {
			// create all tables
			for (Class<?> modelClass : modelClasses) {
				TableUtils.createTable(source, modelClass);
			}
		} catch (SQLException e) {
			Log.e(MangaDatabaseHelper.class.getName(), "Can't create database", e);
			// Wrapped in an unchecked exception because this override cannot declare SQLException.
			throw new RuntimeException(e);
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
	}

	/**
	 * This getter and the ones below throw SQLException when ORMLite cannot build the DAO.
	 */
	public Dao<MangaRecent, Integer> getRecentDao() throws SQLException {
		if (recentDao == null) {
			recentDao = getDao(MangaRecent.class);
		}
		return recentDao;
	}

	public Dao<MangaFavorite, Integer> getFavoriteDao() throws SQLException {
		if (favoriteDao == null) {
			favoriteDao = getDao(MangaFavorite.class);
		}

		return favoriteDao;
	}

	public Dao<MangaFavoriteV2, Integer> getFavoriteV2Dao() throws SQLException {
		if (favoriteV2Dao == null) {
			favoriteV2Dao = getDao(MangaFavoriteV2.class);
		}

		return favoriteV2Dao;
	}

	public Dao<MangaDownload, Integer> getDownloadDao() throws SQLException {
		if (downloadDao == null) {
			downloadDao = getDao(MangaDownload.class);
		}

		return downloadDao;
	}

	public Dao<MangaCache, Integer> getCacheDao() throws SQLException {
		if (cacheDao == null) {
			cacheDao = getDao(MangaCache.class);
		}

		return cacheDao;
	}

	public Dao<MangaData, Integer> getDataDao() throws SQLException {
		if (dataDao == null) {
			dataDao = getDao(MangaData.class);
		}

		return dataDao;
	}

	/**
	 * Uses the runtime variant, whose methods throw unchecked exceptions in place of SQLException.
	 */
	public RuntimeExceptionDao<MangaData, Integer> getDataRuntimeDao() {
		if (dataRuntimeDao == null) {
			dataRuntimeDao = getRuntimeExceptionDao(MangaData.class);
		}

		return dataRuntimeDao;
	}

	@Override
	public void close() {
		// Clearing every cache means a getter called after close makes a new DAO.
		favoriteDao = null;
		favoriteV2Dao = null;
		downloadDao = null;
		cacheDao = null;
		dataDao = null;
		dataRuntimeDao = null;
		recentDao = null;
		super.close();
	}
}
