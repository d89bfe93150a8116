/*
 * Backs up and restores the user's manga favorites to a remote sync endpoint, keyed by the
 * Facebook user ID that the login button reports. When the login button reports a user, the backup
 * and restore buttons become clickable and the profile fields are filled in. Clicking either
 * button starts BackupTask or RestoreTask; both tasks share the progressDialog and context fields
 * and report the outcome with a toast. Separately, a Google API client for Plus sign-in is built
 * in onCreate, connected in onStart and disconnected in onStop. Its connection failures are stored
 * so that a later sign-in click can start resolving them. The Facebook session lifecycle is passed
 * on to UiLifecycleHelper from each matching fragment callback.
 */
package com.obdarix.manga.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.facebook.widget.ProfilePictureView;
import com.obdarix.manga.async.BackgroundTask;
import com.obdarix.manga.async.Downloader;
import com.obdarix.manga.async.StringUtils;
import com.obdarix.manga.models.MangaFavoriteV2;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lordalia.mangahere.R;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class BackupFragment extends Fragment implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private TextView usernameView;
    private TextView userIdView;
    private ProfilePictureView profilePicture;
    private LoginButton btnLogin;
    private Button backupButton;
    private Button restoreButton;
    /**
     * Holds the last user the login button reported, or null after logout. BackupTask checks it
     * for null before doing anything. RestoreTask reads its ID without a check.
     */
    private GraphUser user;

    private UiLifecycleHelper uiHelper;
    /**
     * Shared by RestoreTask and BackupTask. Each onPreExecute stores a new dialog here, and each
     * onPostExecute dismisses whatever dialog the field holds at that moment.
     */
    private ProgressDialog progressDialog;
    /**
     * Taken from the inflated view in onCreateView. Both tasks use it for the dialog, the toasts
     * and database access.
     */
    private Context context;

    /**
     * Receives Facebook session changes through UiLifecycleHelper and only passes them to
     * onSessionStateChanged, which logs them.
     */
    private Session.StatusCallback sessionCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChanged(session, state, exception);
        }
    };


    /* A flag indicating that a PendingIntent is in progress and prevents
    * us from starting further intents.
    */
    private boolean resolutionInProgress;

    /*
     * Track whether the sign-in button has been clicked so that we know to resolve
     * all issues preventing sign-in without waiting.
     */
    private boolean signInRequested;

    /* Stores the connection result from onConnectionFailed callbacks so that we can
     * resolve them when the user clicks sign-in.
     */
    private ConnectionResult connectionResult;

    /* Client used to interact with Google APIs. */
    private GoogleApiClient apiClient;


    View.OnClickListener restoreClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            new RestoreTask().execute();
        }
    };

    View.OnClickListener backupClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            new BackupTask().execute();
        }
    };

    /**
     * Keeps the buttons in step with login. A non-null user enables backup and restore and shows
     * the name and ID. Null, after logout, disables both buttons and clears the ID line.
     */
    LoginButton.UserInfoChangedCallback userInfoChangedCallback = new LoginButton.UserInfoChangedCallback() {
        @Override
        public void onUserInfoFetched(GraphUser user) {
            // Stored before the null check, so a logout also clears the user that the tasks read.
            BackupFragment.this.user = user;
            if (user != null) {
                backupButton.setClickable(true);
                restoreButton.setClickable(true);
                profilePicture.setProfileId(user.getId());

                usernameView.setText(user.getFirstName() + " " + user.getLastName());
                userIdView.setText("(User ID: " + user.getId() + ")");
            } else {
                usernameView.setText("Please Login Facebook first");
                userIdView.setText("");
                backupButton.setClickable(false);
                restoreButton.setClickable(false);
            }
        }
    };

    /**
     * Binds the views and wires the backup, restore and Google sign-in clicks. It also ties the
     * Facebook login button to this fragment so the login flow is started from the fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.backup_activity, container,
                false);

        profilePicture = (ProfilePictureView) view
                .findViewById(R.id.profilePicture);
        usernameView = (TextView) view.findViewById(R.id.username);
        userIdView = (TextView) view.findViewById(R.id.userid);
        btnLogin = (LoginButton) view.findViewById(R.id.btnLogin);
        backupButton = (Button) view.findViewById(R.id.btn_backup);
        restoreButton = (Button) view.findViewById(R.id.btn_restore);
        backupButton.setOnClickListener(backupClickListener);
        restoreButton.setOnClickListener(restoreClickListener);

        btnLogin.setFragment(this);
        btnLogin.setUserInfoChangedCallback(userInfoChangedCallback);

        context = view.getContext();

        // Find the Google+ sign in button.
        view.findViewById(R.id.sign_in_google_button).setOnClickListener(this);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created first in onCreate, because onResume, onActivityResult, onPause, onDestroy and
        // onSaveInstanceState all pass their calls on to this helper.
        uiHelper = new UiLifecycleHelper(getActivity(), sessionCallback);
        uiHelper.onCreate(savedInstanceState);

        // Built once per fragment instance, with this fragment as both the connection listener and
        // the failure listener. The connect and disconnect calls happen in onStart and onStop.
        apiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();
        apiClient.connect();
    }

    @Override
    public void onStop() {
        // Disconnects only when connected, matching the connect call in onStart.
        if (apiClient.isConnected()) {
            apiClient.disconnect();
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // For scenarios where the main activity is launched and user
        // session is not null, the session state change notification
        // may not be triggered. Trigger it if it's open/closed.
        Session session = Session.getActiveSession();
        if (session != null &&
                (session.isOpened() || session.isClosed()) ) {
            onSessionStateChanged(session, session.getState(), null);
        }

        uiHelper.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passing the result on lets the Facebook session finish a login that the login button
        // started.
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

    /**
     * Only logs the open and closed states. The button state is driven by userInfoChangedCallback,
     * not by this method.
     */
    private void onSessionStateChanged(Session session, SessionState state,
                                       Exception exception) {
        if (state.isOpened()) {
            Log.i("MainFragment", "Logged in...");
        } else if (state.isClosed()) {
            Log.i("MainFragment", "Logged out...");
        }
    }

    //region Google Account Integration
    /* Marks sign-in as requested and tries to resolve the current connection error,
     * unless the client is still connecting.
     */
    private void startSignIn() {
        if (!apiClient.isConnecting()) {
            signInRequested = true;
            resolveConnectionError();
        }
    }

    /* Starts an appropriate intent or dialog for user interaction to resolve
     * the current error preventing the user from being signed in.  This could
     * be a dialog allowing the user to select an account, an activity allowing
     * the user to consent to the permissions being requested by your app, a
     * setting to enable device networking, etc.
     */
    private void resolveConnectionError() {
        // Does nothing until onConnectionFailed has stored a result that can be resolved. A click
        // before that only leaves signInRequested set, so the next stored failure is resolved at
        // once.
        if (connectionResult != null && connectionResult.hasResolution()) {
            try {
                // Set before starting, so that onConnectionFailed ignores further results while a
                // resolution is running.
                resolutionInProgress = true;
                connectionResult.startResolutionForResult(getActivity(), 0);
            } catch (IntentSender.SendIntentException e) {
                // Attempts to resolve failed.
                resolutionInProgress = false;
                // If the resolution intent cannot be sent, the flag is cleared and a fresh connect
                // is attempted. That attempt can report a new failure through onConnectionFailed.
                apiClient.connect();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sign_in_google_button:
                startSignIn();
                break;
        }
    }

    /**
     * Takes no action on connect or on suspension, so a successful sign-in changes nothing on
     * screen.
     */
    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    /**
     * Failures that cannot be resolved show the Play services error dialog at once. Resolvable
     * ones are stored only while no resolution is running, and are resolved immediately if the
     * user has already clicked sign-in.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Track the result
        if (!result.hasResolution()) {
            // Show a localized error dialog.
            GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), getActivity(), 0).show();
        } else if (!resolutionInProgress) {
            connectionResult = result;
            if (signInRequested) {
                // Automatically start resolving issues
                resolveConnectionError();
            }
        }
    }
    //endregion

    private class RestoreTask extends BackgroundTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(context, "", "Please wait ...");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            List<MangaFavoriteV2> favorites;
            try {
                // Fetches the favorites JSON for the current user's ID. A null user throws here.
                // That exception, like a network or parse error, is caught below and becomes a
                // failed restore.
                String json = Downloader.fetchText("http://sync.example/index.php?ctrl=welcome&func=getfa&id=" + user.getId());
                // The TypeToken keeps the generic List element type, so Gson builds
                // MangaFavoriteV2 objects rather than untyped maps.
                Type type = new TypeToken<List<MangaFavoriteV2>>() {
                }.getType();
                favorites = new Gson().fromJson(json, type);
            } catch (Exception e) {
                return false;
            }
            // A null or empty list counts as a failure and nothing is written. Otherwise the
            // task's result is whatever saveToDatabase reports.
            if (null != favorites && !favorites.isEmpty()) {
                return MangaFavoriteV2.saveToDatabase(context, favorites);
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (progressDialog.isShowing()) {
                StringUtils.dismissQuietly(progressDialog);
            }

            // The result toast appears whether or not the dialog was still showing.
            if (result) {
                Toast.makeText(context, "Restore successfully!", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, "Restore failed!", Toast.LENGTH_LONG).show();
            }
        }
    }

    private class BackupTask extends BackgroundTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(context, "", "Please wait ...");
        }


        @Override
        protected Boolean doInBackground(Void... params) {
            List<MangaFavoriteV2> favoriteV2List = MangaFavoriteV2.getFromDatabase(context);

            // Skips the network entirely and reports failure when there are no local favorites or
            // no logged-in user.
            if (null != favoriteV2List && favoriteV2List.size() != 0 && null != user) {
                Gson gson = new Gson();
                String json = gson.toJson(favoriteV2List);

                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost("http://sync.example/index.php?ctrl=welcome&func=sync&id=" + user.getId());

                try {
                    List<NameValuePair> pairs = new ArrayList<NameValuePair>(1);
                    // The whole list is sent as a single form field named fa, URL-encoded as
                    // UTF-8.
                    pairs.add(new BasicNameValuePair("fa", json));

                    post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
                    // Integer division keeps only the status class. For example, 200 or 201 gives
                    // 2 and succeeds, while 404 gives 4 and 500 gives 5, and both fail.
                    if (client.execute(post).getStatusLine().getStatusCode() / 100 != 2) {
                        return false;
                    }
                } catch (ClientProtocolException e) {
                    // Protocol errors and I/O errors both report failure instead of being thrown
                    // on.
                    return false;
                } catch (IOException e) {
                    return false;
                }

                return true;
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (progressDialog.isShowing()) {
                StringUtils.dismissQuietly(progressDialog);
            }

            if (result) {
                Toast.makeText(context, "Back up successfully!", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, "Back up failed!", Toast.LENGTH_LONG).show();
            }
        }
    }
}
