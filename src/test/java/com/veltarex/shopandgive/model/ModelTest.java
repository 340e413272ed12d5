/*
 * Checks that JSON nulls in donation and special-offer data are read as unset values rather than
 * failing the parse.
 */
package com.veltarex.shopandgive.model;

import android.util.JsonReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    @Test
    public void jsonNullDatesAndOfferFieldsStayUnset() throws Exception {
        Donation donation = new DonationHistory(
                "[{\"merchant\":\"Argos\",\"amount\":1.25,\"date\":null,\"status\":\"pending\"}]").getDonations().get(0);
        assertEquals("Argos", donation.getMerchant());
        // The null date comes back as 0.
        assertEquals(0, donation.getDate());

        // SpecialOffer reads from a JsonReader placed at the start of the object, not from a
        // string.
        SpecialOffer offer = new SpecialOffer(new JsonReader(new StringReader(
                "{\"id\":71,\"endDate\":null,\"code\":null,\"offer\":null,\"active\":true}")));
        assertEquals(71, offer.getId());
        assertNull(offer.getCode());
        assertNull(offer.getOffer());
        // With no end date the formatted date is TBC, whatever pattern is passed.
        assertEquals("TBC", offer.getFormattedEndDate("dd/MM/yyyy"));
    }
}
