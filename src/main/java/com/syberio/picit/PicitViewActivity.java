/*
 * Shows one picit image fetched from the server for a limited time and then closes itself.
 * onCreate makes the window full-screen and secure, takes the selected picit from GlobalState and
 * posts the user and picit ids to GET_URL. A successful JPEG response is decoded into the image
 * view, the result is set to RESULT_OK with the picit id, and a countdown runnable starts. That
 * runnable re-posts itself every 100 ms until the picit's time to watch runs out, then finishes
 * the activity. A failed request hides the progress bar and shows an error dialog.
 */
package com.syberio.picit;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

public class PicitViewActivity extends Activity {
    /**
     * Only dereferenced by the countdown, which starts after a successful load, and a load is only
     * requested when this is non-null.
     */
    private PicitInfo mCurrPicit = null;
    /**
     * Wall-clock milliseconds when the image appeared; 0 means the countdown has not started,
     * which the success handler checks before starting it.
     */
    private long mStartTime;
    private ImageView mImageView;
    private TextView mCounter;
    private Handler mHandler = new Handler();
    private int mCurrSecs = 0;
    /**
     * Picit id sent back to the caller under "pID" once the image has loaded.
     */
    private String mRetValue = "";
    private byte[] mbMapData = null;
    private Activity mActivity;
    private ProgressBar mProgress;

    private Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            final int ttw = mCurrPicit.getTimeToWatch();
            final long millis = System.currentTimeMillis() - mStartTime;

            // Integer division truncates elapsed time, e.g. ttw 10 and millis 3450 give 3 elapsed
            // seconds and a display of 7; polling every 100 ms keeps the shown value within a
            // tenth of a second of a change.
            mCurrSecs = ttw-((int)(millis/1000));
            mCounter.setText(Integer.toString(mCurrSecs));

            if (mCurrSecs > 0) {
                mHandler.postDelayed(this, 100);
            } else {
                mHandler.removeCallbacks(this);
                finish(); // returns the RESULT_OK set once the picit was loaded
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mActivity = this;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // block screenshots and non-secure displays
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_picit_view);

        mCounter = (TextView) findViewById(R.id.imageViewText);
        //setup the image view we are going to stream the image in
        mImageView = (ImageView) findViewById(R.id.imageView);
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mImageView.setAdjustViewBounds(true);
        mProgress = (ProgressBar)findViewById(R.id.progressBar);

        mCurrPicit = GlobalState.getInstance().getSelPicit();

        // Only a fresh start loads the picit; a recreated activity gets no image, because nothing
        // is stored in the saved state beyond what the superclass saves.
        if (savedInstanceState == null)
        {
            mStartTime = 0;

            // With no selected picit nothing is requested and no result is set, so the caller gets
            // the default RESULT_CANCELED when this screen is left.
            if(mCurrPicit != null) {
                String currUserId = getIntent().getStringExtra("uID");
                mRetValue = mCurrPicit.getId();
                mProgress.setVisibility(View.VISIBLE);
                loadPicit(currUserId, mCurrPicit.getId());
            }
         }
    }

    @Override
    public void onDestroy()
    {
        // A viewer left before the countdown ends stops ticking.
        mHandler.removeCallbacks(mUpdateTimeTask);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
        super.onSaveInstanceState(savedState);

    }

    @Override
    public void onConfigurationChanged(Configuration config)
    {
        super.onConfigurationChanged(config);
    }


    /**
     * Posts userid and picitid as form parameters; the handler lists only "image/jpeg" as allowed,
     * so a response of another content type is routed to onFailure.
     */
    private void loadPicit(String userid, final String picitid) {
        RequestParams params = new RequestParams();
        params.put("userid", userid);
        params.put("picitid", picitid);
        String[] allowedTypes = new String[] { "image/jpeg" };
        PicitRestClient.post(PicitRestClient.GET_URL, params,
                new BinaryHttpResponseHandler(allowedTypes) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                mbMapData = binaryData;
                // decodeByteArray returns null for bytes it cannot decode, and the view is then
                // left without an image.
                Bitmap bMap = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);
                mImageView.setImageBitmap(bMap);

                Intent resIntent = new Intent();
                resIntent.putExtra("pID", mRetValue);
                // Setting the result here, and not in onCreate, means only a picit that actually
                // loaded is reported back as watched.
                setResult(RESULT_OK, resIntent);

                mProgress.setVisibility(View.GONE);
                // Checking for 0 stops a second success callback from restarting the timer;
                // clearing pending callbacks first keeps two ticking loops from running at once.
                if (mStartTime == 0) {
                    mStartTime = System.currentTimeMillis();
                    mHandler.removeCallbacks(mUpdateTimeTask);
                    mCounter.setText(Integer.toString(mCurrPicit.getTimeToWatch()));
                    mHandler.postDelayed(mUpdateTimeTask, 10);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                if (headers != null) {
                    for (int i = 0; i < headers.length; i++) {
                        headers[i].getValue();
                    }
                }
                mProgress.setVisibility(View.GONE);
                // error.getMessage() may be null, in which case the text "null" is appended to the
                // message.
                GlobalState.getInstance().showMessage(mActivity, "Error",
                        "Failed to load picit. Please go back and retry. Details: " + error.getMessage());
            }
        });
    }
}
