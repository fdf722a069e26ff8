/*
 * Checks, through the test server's per-user locationUploads counter, that the app uploads the
 * device location once for a user. A move of about 100 m adds no upload, a move of about 1 km adds
 * one, and another signed-in user gets a first upload of their own.
 */
package com.renrirex.ruanruo;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class LocationUploadTest extends AppTest {

    private static int uploads(long mobile) throws Exception {
        JSONObject user = serverUser(mobile);
        // optInt gives 0 while the server has no counter for the user.
        return user.optInt("locationUploads");
    }

    @Test
    public void uploadsOnceThenOnlyAfterAFarMoveOrForAnotherUser() throws Exception {
        signIn("13800000030");
        saveProfile(new JSONObject().put("nickName", "阿杰"));
        setDeviceLocation(31.8206, 117.2272);
        await("the first upload", () -> uploads(13800000030L) == 1);
        assertEquals(31.8206, serverUser(13800000030L).getJSONObject("location").getDouble("lat"), 1e-6);

        setDeviceLocation(31.8215, 117.2272); // about 100 m
        // A fixed seven-second wait gives the app time to notice the near move before the count is
        // checked to still be 1.
        long until = System.currentTimeMillis() + 7000;
        await("a near move to be seen", () -> System.currentTimeMillis() > until);
        assertEquals(1, uploads(13800000030L));

        setDeviceLocation(31.8306, 117.2272); // about 1 km
        await("the upload after a far move", () -> uploads(13800000030L) == 2);

        signIn("13800000031");
        saveProfile(new JSONObject().put("nickName", "阿明"));
        await("the other user's upload", () -> uploads(13800000031L) == 1);
    }
}
