/*
 * Holds one picit's record: sender and receiver names and ids, sent and watched flags, a
 * time-to-watch value, and send and open timestamps. setDatetime and setOpenedDatetime parse UTC
 * strings into Dates. getDesc turns the flags and the relevant timestamp into a status line for
 * display.
 */
package com.syberio.picit;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class PicitInfo {
    /**
     * The name fields default to empty strings, so their getters return "" rather than null when
     * unset; senderId and destUserId start null.
     */
    private String Id = "";
    private String name = "";
    private String recvName = "";
    private String senderId;
    private String destUserId;
    private int watched = 0;
    private int timeToWatch = 0;
    /**
     * Used only by getDesc, which passes it to DateUtils to format times in the device's locale.
     */
    private Context mContext;

    private int sent = 0;
    /**
     * Defaults to the creation time and keeps its old value when a later parse fails.
     */
    private Date datetime = new Date();
    private Date openedDateTime = null;

    public PicitInfo(Context context, OnPicitInfoClicked listener) {
        mContext = context;
    }

    public void setName(String nameText) {
        this.name = nameText;
    }

    public String getName() {
        return name;
    }

    public void setRecvName(String name) {
        this.recvName = name;
    }

    public String getRecvName() {
        return recvName;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getRecvUserId() {
        return destUserId;
    }

    public void setRecvUserId(String recvUserId) {
        destUserId = recvUserId;
    }

    public String getId() {
        return Id;
    }

    public void setId(String Id) {
        this.Id = Id;
    }

    public void setSent(int sent) {
        this.sent = sent;
    }

    public int getSent() { return sent; }

    /**
     * With sent 0 and watched 0 the text is fixed. Otherwise a prefix is chosen, then the date is
     * appended as "today @ time", "yesterday @ time", or a numeric date with year for older days.
     */
    public String getDesc() {
        String retVal;

        Date tmpDate = datetime;
        Calendar today = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        Calendar picitDate = Calendar.getInstance();
        picitDate.setTime(tmpDate);
        // Calendar.add rolls across month and year ends, so on the first of a month yesterday
        // falls on the last day of the month before.
        yesterday.add(Calendar.DATE, -1);

        if (sent == 0 && watched == 0) {
            retVal = "tap to view";
        } else {
            if (watched == 1) {
                // Items with sent 1 report the opened time when one is known, and fall back to the
                // send time otherwise.
                if (sent == 1) {
                    retVal = "opened - ";

                    if (openedDateTime != null) {
                        picitDate.setTime(openedDateTime);
                        tmpDate = openedDateTime;
                    }
                } else {
                    retVal = "opened - arrived ";
                }
            } else {
                retVal = "delivered - ";
            }

            // Day, month and year are compared in the device's default time zone, so a UTC time
            // near midnight can count as today or yesterday depending on where the device is.
            if (today.get(Calendar.DATE) == picitDate.get(Calendar.DATE) &&
                    today.get(Calendar.MONTH) == picitDate.get(Calendar.MONTH) &&
                    today.get(Calendar.YEAR) == picitDate.get(Calendar.YEAR)) {

                retVal += "today @ ";
                retVal += DateUtils.formatDateTime(mContext, tmpDate.getTime(), DateUtils.FORMAT_SHOW_TIME);
            } else if (yesterday.get(Calendar.DATE) == picitDate.get(Calendar.DATE) &&
                    yesterday.get(Calendar.MONTH) == picitDate.get(Calendar.MONTH) &&
                    yesterday.get(Calendar.YEAR) == picitDate.get(Calendar.YEAR)) {

                retVal += "yesterday @ ";
                retVal += DateUtils.formatDateTime(mContext, tmpDate.getTime(), DateUtils.FORMAT_SHOW_TIME);
            } else {
                retVal += DateUtils.formatDateTime(mContext, tmpDate.getTime(), DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
            }
        }

        return retVal;
    }

    public int getWatched() {
        return watched;
    }

    public void setWatched(int watched) {
        this.watched = watched;
    }

    public int getTimeToWatch() {
        return timeToWatch;
    }

    public void setTimeToWatch(int ttw) {
        this.timeToWatch = ttw;
    }

    public void setDatetime(String datetime) {
        // The pattern expects a date and a time separated by a single space, read as UTC; a string
        // that does not match leaves the previous datetime in place.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            this.datetime = format.parse(datetime);
        } catch (ParseException e) {
        }
    }

    public void setOpenedDatetime(String datetime) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            // A string that does not parse leaves openedDateTime unchanged, and getDesc then falls
            // back to the send time.
            this.openedDateTime = format.parse(datetime);
        } catch (ParseException e) {
        }
    }

    public Date getDatetime() {
        return datetime;
    }
}
