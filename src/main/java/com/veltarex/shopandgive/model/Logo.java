/*
 * A logo URL with a width and height, read from one JSON object. Unlike Donation, the constructor
 * opens and closes the object itself, so callers pass a reader positioned at its start. Absent
 * keys leave 0 or null.
 */
package com.veltarex.shopandgive.model;

import android.util.JsonReader;

import java.io.IOException;

public class Logo {

    private String logoUrl;
    private int width;
    private int height;
    
    public Logo(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("width")) {
                width = reader.nextInt();
            } else if (name.equals("height")) {
                height = reader.nextInt();
            } else if (name.equals("logoUrl")) {
                logoUrl = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public String getLogoUrl() {
        return logoUrl;
    }
}
