/*
 * Serves as the application object. At startup it builds a Dagger object graph from AppModule, and
 * inject() fills fields of the listed classes from that graph. AppModule provides one Bus, one
 * Gson and a DownloadQueue built from them, each a singleton. from() returns the instance for any
 * context, and getAppComponent lazily caches the TaskManager instance.
 */
package com.lordalia.mangahere;

import android.app.Application;
import android.content.Context;

import com.obdarix.manga.async.TaskManager;
import com.obdarix.manga.download.DownloadQueue;
import com.obdarix.manga.download.MangaDownloadTaskService;
import com.obdarix.manga.fragments.ChapterListFragment;
import com.obdarix.manga.screens.download_Activity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.otto.Bus;

import dagger.Module;
import dagger.ObjectGraph;
import dagger.Provides;

import javax.inject.Singleton;

public class MainApp extends Application {
	private TaskManager appComponent;

	private ObjectGraph objectGraph;

	@Override
	public void onCreate() {
		super.onCreate();
		initHooks();
		// objectGraph stays null until this line runs, so inject() only works after onCreate.
		objectGraph = ObjectGraph.create(new AppModule(this));
	}

	private void initHooks() {
	}

	public static MainApp from(Context context) {
		// A null context gives null; otherwise the cast expects MainApp to be the declared
		// application class.
		return context != null ? (MainApp) context.getApplicationContext() : null;
	}

	public TaskManager getAppComponent() {
		// Fetched on the first call and reused afterwards.
		if (appComponent == null) {
			appComponent = TaskManager.getInstance();
		}
		return appComponent;
	}

	/**
	 * The target's class must appear in AppModule's injects list.
	 */
	public void inject(Object target) {
		objectGraph.inject(target);
	}

	/**
	 * Module for app-level (application singleton) injections.
	 */
	@Module(injects = {ChapterListFragment.class, DownloadQueue.class, download_Activity.class,
						   MangaDownloadTaskService.class})
	static class AppModule {

		private final Context context;

		AppModule(Context context) {
			this.context = context;
		}

		// Receives the singleton Gson and Bus from the two provider methods below, so every
		// injection point shares them.
		@Provides @Singleton DownloadQueue provideDownloadService(Gson gson, Bus bus) {
			return DownloadQueue.create(context, gson, bus);
		}

		@Provides @Singleton Bus provideBus() {
			return new Bus();
		}

		@Provides @Singleton Gson provideGson() {
			return new GsonBuilder().create();
		}
	}
}
