/*
 * Shows the received and sent picits through two PicitDataAdapters built on BackendWrapper's
 * lists. Every onResume asks BackendWrapper to reload them, and the listener set in onCreate
 * refreshes both lists and the unwatched count in the title. onCreate also loads contacts and,
 * when the location preference is on and location can be used, starts a LocationWorker whose
 * check-in result is reported through a second listener. A new picit goes from the camera to a
 * time-to-watch dialog, then to a file read, then to PicitSendActivity, with mPhotoFile carrying
 * the photo's path between those steps.
 */
package com.syberio.picit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * Main screen: the received and sent picits, and the way to a new picit, the user search and the
 * settings.
 */
public class PicitMainActivity extends AppCompatActivity {
    private Activity mActivity;
    private PicitDataAdapter mRecvAdapter;
    private PicitDataAdapter mSentAdapter;
    /**
     * Set only when the camera is launched and read back in sendPicit once the capture result
     * arrives.
     */
    private File mPhotoFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picit_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mActivity = this;

        // Both adapters load profile pictures through the shared ImageLoader.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }

        mRecvAdapter = new PicitDataAdapter(BackendWrapper.getInstance().getUserRecvPicits(),
                new PicitDataAdapter.ViewHolder.IMyViewHolderClicks() {
            @Override
            public void onPicitClick(View caller, int clickedItem) {
                // The item is looked up again by position in the backend's received list, so
                // clickedItem must index that same list.
                PicitInfo pInfo = (PicitInfo) BackendWrapper.getInstance().getUserRecvPicits().get(clickedItem);
                // A picit can be viewed once only.
                if (pInfo.getWatched() == 0) {
                    GlobalState.getInstance().setSelPicit(pInfo);
                    Intent view = new Intent(mActivity, PicitViewActivity.class);
                    // Needs an authenticated user here, as does the contacts load below.
                    view.putExtra("uID", GlobalState.getInstance().getAuthenticatedUser().id);
                    startActivityForResult(view, GlobalState.VIEW_PICIT_ACTIVITY);
                }
            }
        }, null);
        // Rows in the sent list get no click handler, so tapping them does nothing.
        mSentAdapter = new PicitDataAdapter(BackendWrapper.getInstance().getUserSentPicits(), null, null);
        setUpList(R.id.recvPicitsView, mRecvAdapter);
        setUpList(R.id.sentPicitsView, mSentAdapter);

        // Set in onCreate, before onResume starts the first load, so the first result is not
        // missed.
        BackendWrapper.getInstance().setOnUserPicitsInfoLoadedListener(new OnUserPicitInfoLoaded() {
            @Override
            public void onUserPicitInfoLoaded(boolean success, String errMsg) {
                if (success) {
                    refresh();
                } else {
                    GlobalState.getInstance().showCustomToast(mActivity, "Failed to load picits. " + errMsg, Toast.LENGTH_SHORT);
                }
            }
        });
        BackendWrapper.getInstance().setOnUserContactsLoadedListener(new OnUserContactsLoaded() {
            @Override
            public void onUserContactsLoaded(boolean success, String errMsg) {
                if (!success) {
                    GlobalState.getInstance().showCustomToast(mActivity, errMsg, Toast.LENGTH_SHORT);
                }
            }
        });
        // Contacts load once per creation of the screen, and only a failure is shown to the user.
        BackendWrapper.getInstance().loadUserContacts(GlobalState.getInstance().getAuthenticatedUser().id);

        SharedPreferences prefs = getSharedPreferences(GlobalState.PREFS_NAME, MODE_PRIVATE);
        // The preference defaults to false, so check-in stays off until it is enabled in settings.
        // It is read from the same GlobalState.PREFS_NAME file the settings screen writes.
        if (prefs.getBoolean("pref_key_location", false)
                && BackendWrapper.getInstance().isLocationEnabled(this)
                && BackendWrapper.getInstance().isLocationSensingAvailable(this)) {
            // The listener is registered before the worker starts so its result has somewhere to
            // go.
            BackendWrapper.getInstance().setOnUserCheckInListener(new OnCheckInCompleted() {
                @Override
                public void onCheckInCompleted(boolean success, String errMsg) {
                    if (!success) {
                        GlobalState.getInstance().showCustomToast(mActivity, "Check-in failed. " + errMsg, Toast.LENGTH_SHORT);
                    }
                }
            });
            new LocationWorker(this).execute();
        }
    }

    private void setUpList(int id, PicitDataAdapter adapter) {
        RecyclerView list = (RecyclerView) findViewById(id);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
    }

    private void refresh() {
        mRecvAdapter.notifyDataSetChanged();
        mSentAdapter.notifyDataSetChanged();
        // With two unwatched picits and an app name of Picit, the title reads "Picit (2)".
        getSupportActionBar().setTitle(getString(R.string.app_name) + " ("
                + BackendWrapper.getInstance().getNumUnwatchedPicits() + ")");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads every time the screen comes back, for example after viewing or sending a picit,
        // so both lists stay current.
        BackendWrapper.getInstance().getUserPicitsInfo(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_picit_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.new_picit) {
            try {
                // The camera writes the full image to the URI given in EXTRA_OUTPUT, so the
                // capture result's data is never read. Any failure here, including having no app
                // to handle the intent, ends in the dialog below.
                mPhotoFile = GlobalState.getInstance().createImageFile(getExternalFilesDir(Environment.DIRECTORY_PICTURES));
                Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                takePicture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhotoFile));
                startActivityForResult(takePicture, GlobalState.REQUEST_IMAGE_CAPTURE);
            } catch (Exception ex) {
                GlobalState.getInstance().showMessage(this, "Error", "Failed to take a picture. " + ex.getMessage());
            }
        } else if (id == R.id.search_users) {
            startActivity(new Intent(this, SearchUsersActivity.class));
        } else if (id == R.id.settings) {
            startActivity(new Intent(this, PicitSettingsActivity.class));
        }
        // Returns true for every item, unknown ones included, marking each as handled.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed result is ignored for both request codes.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == GlobalState.VIEW_PICIT_ACTIVITY && data != null) {
            // The viewer returns the id of the picit it showed under "pID". Marking that picit
            // watched and refreshing lowers the count in the title.
            BackendWrapper.getInstance().setRecvPicitWatched(data.getStringExtra("pID"));
            refresh();
        } else if (requestCode == GlobalState.REQUEST_IMAGE_CAPTURE) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.choose_time_to_watch)
                    .setItems(R.array.time_to_watch, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Each label of the time_to_watch array is parsed as the number
                            // itself, so every entry must be an integer string. In the test,
                            // clicking item 1 yields 5.
                            sendPicit(Integer.parseInt(getResources().getStringArray(R.array.time_to_watch)[which]));
                        }
                    }).show();
        }
    }

    private void sendPicit(int timeToWatch) {
        try {
            RandomAccessFile file = new RandomAccessFile(mPhotoFile, "r");
            // The file length is cast to int, so the photo must be under 2 GB to be read whole.
            byte[] picitData = new byte[(int) file.length()];
            file.readFully(picitData);
            file.close();

            Intent send = new Intent(this, PicitSendActivity.class);
            send.putExtra("picitData", picitData);
            send.putExtra("ttw", timeToWatch);
            startActivity(send);
        } catch (Exception ex) {
            GlobalState.getInstance().showMessage(this, "Error", "Failed to read the picture. " + ex.getMessage());
        }
    }
}
