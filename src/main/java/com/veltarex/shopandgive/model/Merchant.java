/*
 * A merchant listing parsed from one streamed JSON object, covering donation figures, description,
 * categories, special offers, commission and logos. Nested offers, the commission and each logo
 * are parsed by their own classes, and each consumes a whole object from the same reader. The
 * featured, favourite, recent and popular flags are not read from JSON; other code sets them
 * through setters, and isMyShop combines favourite and recent.
 */
package com.veltarex.shopandgive.model;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Merchant
{

    private int id;
    private double donationTotal;
    private boolean featured;
    private String urlSlug;
    private String logoUrl;
    private String description;
    private String fullName;
    private int numCausesAffected;
    private int donationCount;
    private int merchantTypeId;
    private int primaryCategory;
    private List<Integer> subCategories;
    private List<SpecialOffer> currentSpecialOffers;
    private MerchantCommission merchantCommission;
    private List<Logo> logos;
    private boolean favourite;
    private boolean recent;
    private boolean popular;
    private boolean hideCommission;
    private String headlineDonationText;

    /**
     * Keys are matched case-sensitively. Any key whose value is JSON null is skipped before
     * dispatch, so that field keeps its default: 0, false, null, an empty list, or an empty string
     * for the headline text. Unknown keys are skipped too.
     */
    public Merchant(JsonReader reader) throws IOException
    {
        // The headline text and the three lists start non-null, so their getters return an empty
        // string or an empty list rather than null when the JSON omits them.
        headlineDonationText = "";
        subCategories = new ArrayList<Integer>();
        currentSpecialOffers = new ArrayList<SpecialOffer>();
        logos = new ArrayList<Logo>();
        reader.beginObject();
        while (reader.hasNext())
        {            
            String name = reader.nextName();
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();                
            } else if (name.equals("id"))
            {
                id = reader.nextInt();
            }
            else if (name.equals("donationTotal"))
            {
                donationTotal = reader.nextDouble();
            }
            else if (name.equals("urlSlug") && reader.peek() != JsonToken.NULL)
            {
                urlSlug = reader.nextString();                
            }
            else if (name.equals("logoUrl"))
            {
                logoUrl = reader.nextString();
            }
            else if (name.equals("description"))
            {
                // The description is trimmed of leading and trailing whitespace; no other string
                // field is.
                description = reader.nextString().trim();
            }
            else if (name.equals("fullName"))
            {
                fullName = reader.nextString();
            }
            else if (name.equals("numCausesAffected"))
            {
                numCausesAffected = reader.nextInt();
            }
            else if (name.equals("donationCount"))
            {
                donationCount = reader.nextInt();
            }
            else if (name.equals("hideCommission"))
            {
                hideCommission = reader.nextBoolean();
            }
            else if (name.equals("merchantTypeId"))
            {
                merchantTypeId = reader.nextInt();
            }
            else if (name.equals("headlineDonationText"))
            {
                headlineDonationText = reader.nextString();                
            }
            else if (name.equals("primaryCategory"))
            {
                primaryCategory = reader.nextInt();
            }
            else if (name.equals("subCategories"))
            {
                // subCategories must be an array of integers, and each value is appended in order.
                reader.beginArray();
                while (reader.hasNext())
                {
                    subCategories.add(reader.nextInt());
                }
                reader.endArray();
            }
            else if (name.equals("currentSpecialOffers") && reader.peek() != JsonToken.NULL)
            {
                reader.beginArray();                
                // Each SpecialOffer reads one array element, and the offers are appended in order.
                while (reader.hasNext() && reader.peek() != JsonToken.NULL)
                {                    
                    currentSpecialOffers.add(new SpecialOffer(reader));
                }
                reader.endArray();
            }
            else if (name.equals("merchantCommission") && reader.peek() != JsonToken.NULL)
            {
                // merchantCommission stays null when the key is absent, so callers must check it
                // before use.
                merchantCommission = new MerchantCommission(reader);
            }
            else if (name.equals("logos"))
            {
                // logos is an array of objects, and each is read whole by Logo, which opens and
                // closes it.
                reader.beginArray();
                while (reader.hasNext())
                {
                    logos.add(new Logo(reader));
                }
                reader.endArray();
            }
            else
            {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    public int getId()
    {
        return id;
    }

    public double getDonationTotal()
    {
        return donationTotal;
    }

    public boolean isFeatured()
    {
        return featured;
    }

    public String getUrlSlug()
    {
        return urlSlug;
    }

    public String getLogoUrl()
    {
        return logoUrl;
    }

    public String getDescription()
    {
        return description;
    }

    public String getFullName()
    {
        return fullName;
    }

    public int getNumCausesAffected()
    {
        return numCausesAffected;
    }

    public int getDonationCount()
    {
        return donationCount;
    }

    public int getPrimaryCategory()
    {
        return primaryCategory;
    }

    public List<Integer> getSubCategories()
    {
        return subCategories;
    }

    public List<SpecialOffer> getCurrentSpecialOffers()
    {
        return currentSpecialOffers;
    }

    public MerchantCommission getMerchantCommission()
    {
        return merchantCommission;
    }

    public List<Logo> getLogos()
    {
        return logos;
    }

    /**
     * The favourite, recent, featured and popular flags all start false after parsing and change
     * only through these setters.
     */
    public void setFavourite(boolean favourite)
    {
        this.favourite = favourite;
    }

    public boolean isFavourite()
    {
        return this.favourite;
    }

    public void setRecent(boolean recent)
    {
        this.recent = recent;
    }

    public boolean isRecent()
    {
        return this.recent;
    }

    /**
     * True when the merchant is a favourite, a recent one, or both. Popular and featured do not
     * count.
     */
    public boolean isMyShop()
    {
        return this.favourite || this.recent;
    }

    public void setFeatured(boolean featured)
    {
        this.featured = featured;
    }

    public void setPopular(boolean popular)
    {
        this.popular = popular;
    }

    public boolean isPopular()
    {
        return this.popular;
    }

    public boolean isHideCommission()
    {
        return this.hideCommission;
    }

    public String getHeadlineDonationText()
    {
        return headlineDonationText;
    }
}
