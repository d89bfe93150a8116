/*
 * Checks each favorite stored in the database for new chapters and posts one notification naming
 * the titles that gained chapters. doWakefulWork first stores the application context in mContext,
 * then calls the task's doInBackground and onPostExecute one after the other on the same thread;
 * both read mContext, so it must be set first. doInBackground updates the stored chapter counts
 * and returns the titles to announce, or null when there are none, and onPostExecute turns that
 * list into the notification.
 */
package com.obdarix.manga.scheduled;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.obdarix.manga.async.Downloader;
import com.obdarix.manga.models.MangaFavoriteV2;
import com.lordalia.mangahere.MainActivity;
import com.lordalia.mangahere.R;

import java.util.ArrayList;
import java.util.List;

public class MyScheduled_Service extends WakefulIntentService {
    /**
     * Application context shared with the inner task; assigned again on every run of
     * doWakefulWork.
     */
    Context mContext;

    public MyScheduled_Service() {
        super("MyScheduled_Service");
    }

    @Override
    protected void doWakefulWork(Intent intent) {
        mContext = getApplicationContext();
        // The check runs here on the service's worker thread, so it ends before doWakefulWork
        // returns and the wake lock is released.
        DownloadWebPageTask task = new DownloadWebPageTask();
        task.onPostExecute(task.doInBackground());
    }

    private class DownloadWebPageTask extends AsyncTask<Void, Void, List<String>> {
        @Override
        protected List<String> doInBackground(Void... voids) {
            // Stays null until the first title needs announcing, so a run with nothing new returns
            // null and onPostExecute posts nothing.
            List<String> results = null;
            List<MangaFavoriteV2> mangas = MangaFavoriteV2.getFromDatabase(mContext);
            if(mangas == null) return results;
            for(MangaFavoriteV2 mangaFavoriteV2 : mangas){
                // Any exception, such as checksum text that is not a number, skips only this
                // favorite and the loop continues.
                try {
                    String url = mangaFavoriteV2.getIDurl();
                    // Each favorite's checksum text is read from its own URL plus "/checksum" and
                    // parsed as the current chapter count.
                    String checksumUrl = url+"/checksum";
                    String checksumText = Downloader.fetchText(checksumUrl);
                    int checksum = 0;
                    if(!checksumText.equals(""))
                        checksum=Integer.valueOf(checksumText);
                    int oldNumChapters = mangaFavoriteV2.numChapters();
                    // With an empty checksum the page itself is fetched and the favorite is
                    // skipped, leaving its stored count unchanged.
                    if(checksumText.equals(""))
                    {
                        Downloader.fetchText(url);
                        continue;
                    }
                    if(checksum > oldNumChapters){
                        mangaFavoriteV2.numChapters(checksum);
                        // A stored count of zero means no count was known yet, so the new count is
                        // saved without announcing the title. Example: stored 10 and checksum 12
                        // stores 12, marks it new and adds its title; stored 0 and checksum 5 only
                        // stores 5.
                        if(oldNumChapters > 0)
                        {
                            mangaFavoriteV2.setNew();
                            if(results == null) results = new ArrayList<String>();
                            results.add(mangaFavoriteV2.Title());
                        }
                        MangaFavoriteV2.updateToDatabase(mContext, mangaFavoriteV2);
                    }
                } catch (Exception e) {
                }
            }
            return results;
        }

        @Override
        protected void onPostExecute(List<String> results) {
            String result = "";
            if (results!=null) {
                // Titles are joined with ", " and the last one gets the suffix; for ["A", "B"] the
                // text is "A, B  has released new chapter".
                for(int i=0; i<results.size()-1;i++)
                {
                    result += results.get(i) + ", ";
                }
                result +=results.get(results.size()-1) +"  has released new chapter";

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // Using the text's hash as the id makes a repeat of the same titles replace the
                // earlier notification, while a different list posts a separate one.
                int notificationId = result.hashCode();

                NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                        .setContentTitle("Manga Reader Notifier")
                        .setContentText(result)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setAutoCancel(true)
                        .setNumber(results.size());

                Intent notificationIntent = new Intent(mContext, MainActivity.class);
                notificationIntent.putExtra("NOTI_BOOKMARK",true);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
                stackBuilder.addParentStack(MainActivity.class);
                stackBuilder.addNextIntent(notificationIntent);
                // Tapping opens MainActivity over its parent stack with NOTI_BOOKMARK set;
                // FLAG_UPDATE_CURRENT makes an existing pending intent for request code 0 take
                // these extras.
                PendingIntent contentIntent = stackBuilder.getPendingIntent(0,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(contentIntent);

                notificationManager.notify(notificationId, builder.build());
            }
        }
    }
}
