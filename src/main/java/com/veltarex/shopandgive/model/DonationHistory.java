/*
 * A paged list of donations parsed from JSON array text, tracking how many pages were loaded and
 * whether another page may exist. The constructor parses the first page, and each later
 * addDonations call appends another page to the same list.
 */
package com.veltarex.shopandgive.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import com.veltarex.shopandgive.util.Constants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class DonationHistory implements Parcelable
{

    private List<Donation> donations;
    /**
     * The number of pages added so far; the constructor's parse makes it 1.
     */
    private int currentPage = 0;
    private boolean canFetchMore = true;

    public DonationHistory(String jsonData) throws IOException
    {
        donations = new ArrayList<Donation>();
        addDonations(jsonData);
    }

    public DonationHistory(Parcel inParcel)
    {
        donations = new ArrayList<Donation>();
        currentPage = inParcel.readInt();
        inParcel.readTypedList(donations, Donation.CREATOR);
    }

    /**
     * Expects a JSON array of objects. Each object is opened and closed here while Donation reads
     * its fields. If JsonReader throws partway through, donations read before the failure stay in
     * the list and the page count is not advanced.
     */
    public void addDonations(String jsonData) throws IOException
    {

        int origSize = donations.size();
        ByteArrayInputStream in = new ByteArrayInputStream(jsonData.getBytes("UTF-8"));
        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));

        reader.beginArray();
        while (reader.hasNext())
        {
            reader.beginObject();

            Donation donation = new Donation(reader);
            donations.add(donation);

            reader.endObject();
        }
        reader.endArray();
        ++currentPage;

        // A page that returns exactly the page-size count leaves fetching on. A shorter page,
        // including an empty array, turns it off.
        canFetchMore = (donations.size() - origSize) == Constants.DONATION_HISTORY_PAGE_SIZE;
    }

    public List<Donation> getDonations()
    {
        return donations;
    }

    public int getCurrentPage()
    {
        return currentPage;
    }

    public boolean canFetchMore()
    {
        return canFetchMore;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Parcel order is the current page, then the typed donation list, matching the reading
        // constructor.
        dest.writeInt(currentPage);
        dest.writeTypedList(donations);
    }

    public static final Creator<DonationHistory> CREATOR = new Creator<DonationHistory>()
    {

        @Override
        public DonationHistory createFromParcel(Parcel source)
        {
            return new DonationHistory(source);
        }

        @Override
        public DonationHistory[] newArray(int size)
        {
            return new DonationHistory[size];
        }
    };
}
