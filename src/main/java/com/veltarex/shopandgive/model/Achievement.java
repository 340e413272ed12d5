/*
 * An achievement model built either from a web-service JSON object or from a Parcel. It exposes
 * read-only fields plus a settable attained flag. JSON supplies every field, including a parsed
 * attained date. The parcel form carries the fields that writeToParcel writes, in the same order
 * the Parcel constructor reads them.
 */
package com.veltarex.shopandgive.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.veltarex.shopandgive.util.Logger;
import com.veltarex.shopandgive.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class Achievement implements Parcelable {

    private long id;
    private String title;
    private String description;
    private String successMessage;
    private String iconUrl;
    private boolean attained;
    /**
     * Epoch milliseconds at which the achievement was attained, or -1 when the JSON gave no usable
     * date.
     */
    private long attainedDate = -1;

    private static final String logTag = Achievement.class.getSimpleName();

    /**
     * Keys are case-sensitive and mixed in style: successmessage and iconurl are lower case, while
     * attainedDate is camel case. A missing key makes getString or the other getters throw
     * JSONException.
     */
    public Achievement(JSONObject json) throws JSONException {
        id = json.getLong("id");
        title = json.getString("title");
        description = json.getString("description");
        successMessage = json.getString("successmessage");
        attained = json.getBoolean("attained");
        iconUrl = json.getString("iconurl");

        String attainedDateStr = json.getString("attainedDate");
        // An attained date given as the text null, in any case, leaves -1. A string that fails to
        // parse is logged and also leaves -1, instead of failing construction.
        if (attainedDateStr != null && !attainedDateStr.equalsIgnoreCase("null")) {
            try {
                attainedDate = Util.parseWSDate(attainedDateStr).getTime();
            } catch (Exception e) {
                Logger.e(logTag, "Failed to parse attained date " + attainedDateStr);
            }
        }
    }

    public Achievement(Parcel inParcel) {
        id = inParcel.readLong();
        title = inParcel.readString();
        description = inParcel.readString();
        successMessage = inParcel.readString();
        iconUrl = inParcel.readString();
        // The attained flag travels as an int: 1 for true and 0 for false.
        attained = inParcel.readInt() == 1 ? true : false;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getSuccessMessage() {
        return successMessage;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public boolean isAttained() {
        return attained;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(successMessage);
        dest.writeString(iconUrl);
        dest.writeInt(attained ? 1 : 0);
    }

    public static final Creator<Achievement> CREATOR = new Creator<Achievement>() {

        @Override
        public Achievement createFromParcel(Parcel source) {
            return new Achievement(source);
        }

        @Override
        public Achievement[] newArray(int size) {
            return new Achievement[size];
        }
    };

    public void setAttained(boolean attained) {
        this.attained = attained;
    }
}
