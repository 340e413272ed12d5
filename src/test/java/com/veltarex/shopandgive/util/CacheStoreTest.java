package com.veltarex.shopandgive.util;

import com.veltarex.shopandgive.AppTest;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CacheStoreTest extends AppTest {

    @Test
    public void profileAndAchievementsOutliveARestartAndSignOutWipesOnlyTheGiversData() throws Exception {
        signIn();
        forgetCachedObjects();
        assertEquals(EMAIL, CacheStore.getProfile(app()).getEmail());
        assertEquals(4, CacheStore.getAchievements(app()).size());
        assertEquals(2, CacheStore.getAttainedAchievementsCount(app()));
        assertEquals(1, CacheStore.getMerchantList(app()).getMerchant(21).isFavourite() ? 1 : 0);

        CacheStore.wipeUserData(app());
        forgetCachedObjects();
        assertNull(CacheStore.getProfile(app()));
        assertNull(CacheStore.getAchievements(app()));
        assertEquals(0, CacheStore.getAttainedAchievementsCount(app()));
        assertTrue(CacheStore.getFavourites(app()).isEmpty() && CacheStore.getRecents(app()).isEmpty());
        assertFalse(CacheStore.getMerchantList(app()).getMerchant(21).isFavourite());
        assertFalse(CacheStore.getRecommended(app()).isEmpty());
        assertTrue(CacheStore.hasMerchantData(app()));
        assertNotNull(CacheStore.getBearerToken(app()));
    }
}
