/*
 * Waits on a background thread until LocationHelper reports a fix, then, back on the UI thread,
 * sends that fix's latitude and longitude to BackendWrapper as a check-in.
 */
package com.syberio.picit;

import android.content.Context;
import android.os.AsyncTask;

public class LocationWorker extends AsyncTask<Boolean, Integer, Boolean>  {
	
	private LocationHelper mLocationHelper;

	public LocationWorker(Context ctx)
	{
		mLocationHelper = new LocationHelper(ctx);
	}
	
	@Override
	protected void onPreExecute() { }

    @Override
    protected void onPostExecute(Boolean result)
    {
    	BackendWrapper.getInstance().doCheckIn(mLocationHelper.getLat(), mLocationHelper.getLong());
    }

    @Override
    protected Boolean doInBackground(Boolean... params)
    {
       // Wait until a location fix is available
       while (!mLocationHelper.gotLocation()) {
       }

        // Always true; onPostExecute ignores the result.
        return true;
    }

}
