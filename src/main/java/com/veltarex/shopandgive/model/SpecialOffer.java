/*
 * Reads one special offer from a streaming JSON object into fixed fields. The offer is only read
 * through getters afterwards. `getFormattedEndDate` turns the stored end-date string into display
 * text and falls back to "TBC".
 */
package com.veltarex.shopandgive.model;

import android.util.JsonReader;
import android.util.JsonToken;

import com.veltarex.shopandgive.util.Logger;
import com.veltarex.shopandgive.util.Util;

import java.io.IOException;
import java.text.ParseException;

public class SpecialOffer {
    
    private boolean active;
    private long merchantId;
    private long id;
    private String startDate;
    private String endDate;
    private String code;
    private String offer;
    
    /**
     * The reader must be positioned at the start of an object, and this consumes it through
     * `endObject`. Names it does not recognise are skipped along with their values.
     */
    public SpecialOffer(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            if (reader.peek() != JsonToken.NULL) {
                String name = reader.nextName();
                if (name.equals("active")) {
                    // The "active", "merchantId" and "id" values have no null check, so a JSON
                    // null there makes `nextBoolean` or `nextLong` throw `IOException`-family
                    // errors.
                    active = reader.nextBoolean();
                } else if (name.equals("merchantId")) {
                    merchantId = reader.nextLong();
                } else if (name.equals("id")) {
                    id = reader.nextLong();
                } else if (name.equals("startDate") && reader.peek() != JsonToken.NULL) {
                    startDate = reader.nextString();
                } else if (name.equals("endDate") && reader.peek() != JsonToken.NULL) {
                    endDate = reader.nextString();
                } else if (name.equals("code") && reader.peek() != JsonToken.NULL) {
                    code = reader.nextString();
                } else if (name.equals("offer") && reader.peek() != JsonToken.NULL) {
                    offer = reader.nextString();
                } else {
                    reader.skipValue();
                }
            }
        }
        reader.endObject();
    }
    
    public boolean isActive() {
        return active;
    }
    
    public long getMerchantId() {
        return merchantId;
    }
    
    public long getId() {
        return id;
    }
    
    public String getStartDate() {
        return startDate;
    }
    
    public String getEndDate() {
        return endDate;
    }
    
    public String getCode() {
        return code;
    }
    
    public String getOffer() {
        return offer;
    }
    
    /**
     * If `endDate` is set and parses, returns it reformatted with the caller's pattern. A null
     * `endDate` or a `ParseException` (which is logged) yields "TBC".
     */
    public String getFormattedEndDate(String format) {
        try {
            if (endDate != null) {
                return Util.dateToString(Util.parseWSDate(endDate), format);
            }
        } catch (ParseException ex) {
            Logger.e("Special Offer", "Failed to parse " + endDate, ex);
        }
        return "TBC";
    }
    
}
