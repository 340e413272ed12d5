/*
 * A Parcelable beneficiary record holding donation totals, a percentage, counts, and profile and
 * logo URLs. It is created from a web-service JSON object or rebuilt from a Parcel written by
 * writeToParcel, and it has no setters after construction.
 */
package com.veltarex.shopandgive.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Beneficiary implements Parcelable
{

    private long id;
    private double totalDonationAmount;
    private float percentage;
    private int totalDonationCount;
    private int totalGiverCount;
    private String profilePageUrl;
    private String logoUrl;
    private String name;

    /**
     * Every key must be present with the right type, or the org.json getters throw JSONException.
     * No defaults are applied.
     */
    public Beneficiary(JSONObject json) throws JSONException
    {
        totalDonationAmount = json.getDouble("totalDonationAmount");
        // The JSON number is read as a double and narrowed to float, so precision beyond float's
        // roughly seven significant digits is lost.
        percentage = (float) json.getDouble("percentage");
        totalDonationCount = json.getInt("totalDonationCount");
        totalGiverCount = json.getInt("totalGiverCount");
        id = json.getLong("id");
        profilePageUrl = json.getString("profilePageUrl");
        logoUrl = json.getString("logoUrl");
        name = json.getString("name");
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: id, donation amount,
     * percentage, donation count, giver count, profile URL, logo URL, name. Changing either side
     * alone misaligns every later field.
     */
    public Beneficiary(Parcel inParcel)
    {
        id = inParcel.readLong();
        totalDonationAmount = inParcel.readDouble();
        percentage = inParcel.readFloat();
        totalDonationCount = inParcel.readInt();
        totalGiverCount = inParcel.readInt();
        profilePageUrl = inParcel.readString();
        logoUrl = inParcel.readString();
        name = inParcel.readString();
    }

    public long getId()
    {
        return id;
    }

    public double getTotalDonationAmount()
    {
        return totalDonationAmount;
    }

    public float getPercentage()
    {
        return percentage;
    }

    public int getTotalDonationCount()
    {
        return totalDonationCount;
    }

    public int getTotalGiverCount()
    {
        return totalGiverCount;
    }

    public String getProfilePageUrl()
    {
        return profilePageUrl;
    }

    public String getLogoUrl()
    {
        return logoUrl;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Each write must match its read in type: a long, a double, a float, two ints, then three
     * strings.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeLong(id);
        dest.writeDouble(totalDonationAmount);
        dest.writeFloat(percentage);
        dest.writeInt(totalDonationCount);
        dest.writeInt(totalGiverCount);
        dest.writeString(profilePageUrl);
        dest.writeString(logoUrl);
        dest.writeString(name);
    }

    public static final Creator<Beneficiary> CREATOR = new Creator<Beneficiary>()
    {

        @Override
        public Beneficiary createFromParcel(Parcel source)
        {
            return new Beneficiary(source);
        }

        @Override
        public Beneficiary[] newArray(int size)
        {
            return new Beneficiary[size];
        }
    };
}
