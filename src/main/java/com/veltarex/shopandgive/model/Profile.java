/*
 * Builds a user profile from a JSON object and carries it between Android components as a Parcel.
 * The JSON and Parcel constructors fill the same fields, and `writeToParcel` writes them in the
 * exact order the Parcel constructor reads them back. After construction the fields are only read
 * through getters, but the three list getters hand out the internal lists themselves.
 */
package com.veltarex.shopandgive.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Profile implements Parcelable {
    
    private double totalDonationAmount;
    private int totalDonationCount;
    private String postcode;
    private String country;
    private String county;
    private String city;
    private String addressLine1;
    private String addressLine2;
    private String email;
    private String surname;
    private String firstname;
    private String id;
    private List<Beneficiary> beneficiaries = new ArrayList<Beneficiary>();
    private List<Achievement> achievements = new ArrayList<Achievement>();
    private List<Donation> donations = new ArrayList<Donation>();
    
    /**
     * The scalar keys are required: `getDouble`, `getInt` and `getString` throw `JSONException`
     * when a key is missing. The JSON keys "postCode" and "firstName" differ in case from the
     * field names. The three lists are optional: an absent key leaves the list empty. One element
     * that fails to parse aborts the whole constructor.
     */
    public Profile(JSONObject source) throws JSONException {
        totalDonationAmount = source.getDouble("totalDonationAmount");
        totalDonationCount = source.getInt("totalDonationCount");
        postcode = source.getString("postCode");
        country = source.getString("country");
        county = source.getString("county");
        city = source.getString("city");
        addressLine1 = source.getString("addressLine1");
        addressLine2 = source.getString("addressLine2");
        email = source.getString("email");
        surname = source.getString("surname");
        firstname = source.getString("firstName");
        id = source.getString("id");
        
        if (source.has("beneficiaries")) {
            // If the key is present but its value is not an array, `getJSONArray` throws
            // `JSONException`.
            JSONArray array = source.getJSONArray("beneficiaries");
            for (int i = 0; i < array.length(); i++) {
                beneficiaries.add(new Beneficiary(array.getJSONObject(i)));
            }
        }
        if (source.has("achievements")) {
            JSONArray array = source.getJSONArray("achievements");
            for (int i = 0; i < array.length(); i++) {
                achievements.add(new Achievement(array.getJSONObject(i)));
            }
        }
        if (source.has("donations")) {
            JSONArray array = source.getJSONArray("donations");
            for (int i = 0; i < array.length(); i++) {
                donations.add(new Donation(array.getJSONObject(i)));
            }
        }
        
    }
    
    /**
     * Reads values in the same sequence `writeToParcel` writes them. Parcels carry no field names,
     * so reordering either side silently shifts every later value into the wrong field.
     */
    public Profile(Parcel in) {
        
        totalDonationAmount = in.readDouble();
        totalDonationCount = in.readInt();
        postcode = in.readString();
        country = in.readString();
        county = in.readString();
        city = in.readString();
        addressLine1 = in.readString();
        addressLine2 = in.readString();
        email = in.readString();
        surname = in.readString();
        firstname = in.readString();
        id = in.readString();
        
        // Each `readTypedList` rebuilds its elements with that type's `CREATOR`. The lists must be
        // read in the same order they were written: beneficiaries, achievements, then donations.
        in.readTypedList(beneficiaries, Beneficiary.CREATOR);
        in.readTypedList(achievements, Achievement.CREATOR);
        in.readTypedList(donations, Donation.CREATOR);
        
    }
    
    public double getTotalDonationAmount() {
        return totalDonationAmount;
    }
    
    public int getTotalDonationCount() {
        return totalDonationCount;
    }
    
    public String getPostcode() {
        return postcode;
    }
    
    public String getCountry() {
        return country;
    }
    
    public String getCounty() {
        return county;
    }
    
    public String getCity() {
        return city;
    }
    
    public String getAddressLine1() {
        return addressLine1;
    }
    
    public String getAddressLine2() {
        return addressLine2;
    }
    
    public String getEmail() {
        return email;
    }
    
    public String getSurname() {
        return surname;
    }
    
    public String getFirstname() {
        return firstname;
    }
    
    public String getId() {
        return id;
    }
    
    /**
     * Returns the live list rather than a copy. Changes a caller makes show up in this profile and
     * in any later parcel written from it.
     */
    public List<Beneficiary> getBeneficiaries() {
        return beneficiaries;
    }
    
    public List<Achievement> getAchievements() {
        return achievements;
    }
    
    public List<Donation> getDonations() {
        return donations;
    }
    
    /**
     * Android calls this to rebuild a `Profile` from a Parcel, which it does through the Parcel
     * constructor. `newArray` supplies typed arrays for parcelled arrays of profiles.
     */
    public static final Parcelable.Creator<Profile> CREATOR = new Parcelable.Creator<Profile>() {
        
        @Override
        public Profile createFromParcel(Parcel source) {
            return new Profile(source);
        }

        @Override
        public Profile[] newArray(int size) {
            return new Profile[size];
        }
        
    };

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors or other special objects.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        
        dest.writeDouble(totalDonationAmount);
        dest.writeInt(totalDonationCount);
        dest.writeString(postcode);
        dest.writeString(country);
        dest.writeString(county);
        dest.writeString(city);
        dest.writeString(addressLine1);
        dest.writeString(addressLine2);
        dest.writeString(email);
        dest.writeString(surname);
        dest.writeString(firstname);
        dest.writeString(id);
        dest.writeTypedList(beneficiaries);
        dest.writeTypedList(achievements);
        dest.writeTypedList(donations);
        
    }
    
}
