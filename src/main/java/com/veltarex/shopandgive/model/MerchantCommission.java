/*
 * A commission range for a merchant, read from one JSON object, with helpers that format the
 * maximum and tell whether the range spans more than one value. The constructor opens and closes
 * the object itself. Absent keys leave 0, false or null.
 */
package com.veltarex.shopandgive.model;

import android.util.JsonReader;

import com.veltarex.shopandgive.util.Util;

import java.io.IOException;

public class MerchantCommission
{

    private double min;
    private double max;
    private boolean isDefault;
    private int commissionTypeId;
    private String category;
    private String commissionText;

    public MerchantCommission(JsonReader reader) throws IOException
    {

        reader.beginObject();
        while (reader.hasNext())
        {
            String name = reader.nextName();
            if (name.equals("min"))
            {
                min = reader.nextDouble();
            }
            else if (name.equals("max"))
            {
                max = reader.nextDouble();
            }
            else if (name.equals("isDefault"))
            {
                isDefault = reader.nextBoolean();
            }
            else if (name.equals("commissionTypeId"))
            {
                commissionTypeId = reader.nextInt();
            }
            else if (name.equals("category"))
            {
                category = reader.nextString();
            }
            else if (name.equals("commissionText"))
            {
                commissionText = reader.nextString();
            }
            else
            {
                reader.skipValue();
            }
        }

        reader.endObject();
    }

    /**
     * Type id 2 is shown as currency through Util.formatCurrency after max is narrowed to float.
     * Any other type id is shown as a percentage, so a max of 5.0 becomes 5.0%.
     */
    public String formatMaxCommision()
    {
        String commission = "";

        if (commissionTypeId == 2)
        {
            commission = Util.formatCurrency((float) max);
        }
        else
        {
            commission = max + "%";
        }

        return commission;
    }

    /**
     * Uses an exact double comparison: min 2.0 and max 5.0 give true, while equal bounds give
     * false.
     */
    public boolean isCommisionRanged()
    {
        return !(max == min);
    }

    public double getMin()
    {
        return min;
    }

    public double getMax()
    {
        return max;
    }

    public boolean isDefault()
    {
        return isDefault;
    }

    public int getCommissionTypeId()
    {
        return commissionTypeId;
    }

    public String getCategory()
    {
        return category;
    }
}
