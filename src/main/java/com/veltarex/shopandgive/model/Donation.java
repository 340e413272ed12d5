/*
 * A donation record with a date, an amount, a merchant and a status. It is built from a
 * JSONObject, from a JsonReader positioned inside an object, or from a Parcel. DonationHistory
 * uses the JsonReader path while streaming an array, and the caller opens and closes each object
 * around it.
 */
package com.veltarex.shopandgive.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;

import com.veltarex.shopandgive.util.Logger;
import com.veltarex.shopandgive.util.Util;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Donation implements Parcelable
{

    private static final String logTag = Donation.class.getSimpleName();

    /**
     * Epoch milliseconds. The value stays 0 when the streamed JSON has no usable date.
     */
    private long date;
    private double amount;
    private String merchant;
    private DonationStatus status;

    public Donation(JSONObject json) throws JSONException
    {
        // This path expects a date of the form yyyy-MM-dd, while the streaming constructor uses
        // the web-service date parser.
        Date dt = Util.stringToDate(json.getString("date"), "yyyy-MM-dd");
        date = dt.getTime();

        merchant = json.getString("merchant");

        String strStatus = json.getString("status");
        // valueOf needs the exact constant name, so a status such as pending in lower case throws
        // IllegalArgumentException here. The streaming constructor upper-cases the text first.
        status = DonationStatus.valueOf(strStatus);

        amount = json.getDouble("amount");
    }

    /**
     * Consumes name and value pairs until the current object ends, but does not call beginObject
     * or endObject itself. Unknown keys are skipped. A date that is JSON null falls through to the
     * final branch and is skipped. A date string that fails to parse is logged and leaves the date
     * at 0.
     */
    public Donation(JsonReader reader) throws IOException
    {

        while (reader.hasNext())
        {
            String name = reader.nextName();
            if (name.equals("amount"))
            {
                amount = reader.nextDouble();
            }
            else if (name.equals("date") && reader.peek() != JsonToken.NULL)
            {
                String dateStr = reader.nextString();
                if (dateStr != null && !dateStr.equalsIgnoreCase("null"))
                {
                    try
                    {
                        date = Util.parseWSDate(dateStr).getTime();
                    }
                    catch (ParseException e)
                    {
                        Logger.d(logTag, "Failed to parse date " + dateStr);
                    }
                }
            }
            else if (name.equalsIgnoreCase("status"))
            {
                // Upper-casing lets pending or Confirmed map to their constants, but an unknown
                // word still throws.
                status = DonationStatus.valueOf(reader.nextString().toUpperCase());
            }
            else if (name.equalsIgnoreCase("merchant"))
            {
                merchant = reader.nextString();
            }
            else
            {
                reader.skipValue();
            }
        }
    }

    public Donation(Parcel inParcel)
    {
        date = inParcel.readLong();
        amount = inParcel.readDouble();
        merchant = inParcel.readString();
        // The status is written as its toString text, which equals the constant name, so valueOf
        // restores it.
        status = DonationStatus.valueOf(inParcel.readString());
    }

    public long getDate()
    {
        return date;
    }

    public double getAmount()
    {
        return amount;
    }

    public String getMerchant()
    {
        return merchant;
    }

    public DonationStatus getStatus()
    {
        return status;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeLong(date);
        dest.writeDouble(amount);
        dest.writeString(merchant);
        dest.writeString(status.toString());
    }

    public static final Creator<Donation> CREATOR = new Creator<Donation>()
    {

        @Override
        public Donation createFromParcel(Parcel source)
        {
            return new Donation(source);
        }

        @Override
        public Donation[] newArray(int size)
        {
            return new Donation[size];
        }
    };
}
