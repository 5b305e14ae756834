/*
 * Holds one user found by a search, ready for a contact-style list. getItemForIndex supplies the
 * lower-cased name the list uses for indexing. setLocation computes the distance in metres from a
 * location to the position given earlier to setAppPosition. getDesc builds a summary such as "age
 * 30 - female - 13 km away", leaving out any part that is unknown.
 */
package com.syberio.picit;

import android.location.Location;
import android.net.Uri;

import com.beldara.widget.ContactItemInterface;

import java.util.Date;

public class UserContact implements ContactItemInterface {
    private String mUserName;
    private String mUserId;
    private Date mLastLogin;
    private Location mCurrLocation;
    private double mAppLatitude;
    private double mAppLongitude;
    private double mDistance;
    private boolean mShowDistance;
    private String mGender;
    private int mAge;
    private Uri mPhotoURL;

    public UserContact(String name, String uId)
    {
        mUserName = name;
        mUserId = uId;
        // -1 marks an unknown distance, and getDesc then leaves the distance part out.
        mDistance = -1;
        mShowDistance = false;
        mGender = "unknown";
        mAppLatitude = 0;
        mAppLongitude = 0;
    }

    @Override
    public String getItemForIndex() {
        return mUserName.toLowerCase();
    }

    public void setAppPosition(double latitude, double longitude) {
        mAppLatitude = latitude;
        mAppLongitude = longitude;
    }

    public void setLastLogin(Date lastLogin) {
        mLastLogin = lastLogin;
    }

    public Date getLastLogin() {
        return mLastLogin;
    }

    public String getName()
    {
        return mUserName;
    }

    public String getId()
    {
        return mUserId;
    }

    public void setLocation(Location loc)
    {
        mCurrLocation = loc;
        // setAppPosition must be called before setLocation. A zero app latitude or longitude, or a
        // zero location latitude, is treated as unset and leaves the distance unchanged.
        if(mAppLatitude != 0 && mAppLongitude != 0 &&
                mCurrLocation != null && mCurrLocation.getLatitude() != 0) {
            float[] res = new float[2];
            // distanceBetween writes the distance in metres to res[0]; only that element is used.
            Location.distanceBetween(mCurrLocation.getLatitude(),
                    mCurrLocation.getLongitude(),
                    mAppLatitude, mAppLongitude, res);
            mDistance = res[0];
        }
    }

    public void setAge(int age) {
        mAge = age;
    }

    public int getAge() {
        return mAge;
    }

    public void setDistance(double distance)
    {
        mDistance = distance;
    }

    public double getDistance() {
        return mDistance;
    }

    public void setShowDistance(boolean show)
    {
        mShowDistance = show;
    }

    public String getDesc()
    {
        String retVal = "";

        String ageString = "";
        String genderString = "";

        if(mAge != 0 )
            ageString = "age " + Integer.toString(mAge);

        if (!mGender.toLowerCase().equals("unknown")) {
            // Any gender other than "unknown" or "female", in any letter case, is shown as "male".
            if(mGender.toLowerCase().equals("female"))
                genderString = "female";
            else
                genderString = "male";
        }

        retVal += ageString;
        // The " - " separator is only added when both age and gender are present; otherwise
        // whichever one exists is added alone.
        if(ageString != "" && genderString.equals("") == false)
        {
            retVal += " - ";
            retVal += genderString;
        } else {
            if(genderString.equals("") == false)
            {
                retVal += genderString;
            }
        }

        if (mDistance != -1){
            // Metres are shown as whole kilometres with rounding, e.g. 12600 m becomes 12.6 and
            // prints "13 km away".
            String distString = String.format("%.0f", mDistance/1000) + " km away";
            if (!retVal.equals("")) {
                retVal += " - ";
            }
            retVal += distString;
        }
        return retVal;
    }

    public void setGender(String gender) {
        mGender = gender;
    }

    public String getGender() {
        return mGender;
    }

    public void setPhotoURL(Uri photoUrl) {
        mPhotoURL = photoUrl;
    }

    public Uri getPhotoURL() {
        return mPhotoURL;
    }

}
