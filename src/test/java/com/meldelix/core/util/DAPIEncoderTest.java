/*
 * Checks how DAPIEncoder builds a call. A payload holds one call in its calls array, with the
 * method, the argument string parsed into a nested object, and the name. An empty argument string
 * and a null name leave their keys out.
 */
package com.meldelix.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DAPIEncoderTest
{
    @Test
    public void payloadCarriesOneCallWithItsArgumentsAndName() throws Exception
    {
        // The arguments go in as a JSON string and come back as an object, so the number 7 is read
        // with getInt.
        JSONObject payload = new JSONObject(DAPIEncoder.encodePayload("Auth.login", "{\"zid\":7}", "first"));
        JSONObject call = payload.getJSONArray(DAPIEncoder.CALLS).getJSONObject(0);
        assertEquals("Auth.login", call.getString(DAPIEncoder.METHOD));
        assertEquals(7, call.getJSONObject(DAPIEncoder.ARGS).getInt("zid"));
        assertEquals("first", call.getString(DAPIEncoder.NAME));
    }

    @Test
    public void emptyArgumentsAndNameAreLeftOut() throws Exception
    {
        JSONObject call = DAPIEncoder.encodeCall("Track.logCount", "", null);
        assertFalse(call.has(DAPIEncoder.ARGS));
        assertFalse(call.has(DAPIEncoder.NAME));
    }
}
