/*
 * Checks that DAPIResponse keeps a top-level error (getMsg) apart from a call's error
 * (getDapiCallError), and that a call error alone makes isSuccess false.
 */
package com.meldelix.core.dapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DAPIResponseTest
{
    @Test
    public void callErrorWithoutTopLevelErrorIsNoSuccess() throws Exception
    {
        DAPIResponse reply = new DAPIResponse("{\"calls\":[{\"error\":{\"message\":\"no such method\"}}]}");
        assertFalse(reply.isSuccess());
        // getMsg reads only the top-level error, so it is null here.
        assertNull(reply.getMsg());
        assertEquals("no such method", reply.getDapiCallError());
    }

    @Test
    public void topLevelErrorWithoutCallsHasNoCallError() throws Exception
    {
        DAPIResponse reply = new DAPIResponse("{\"error\":{\"message\":\"bad token\"}}");
        assertEquals("bad token", reply.getMsg());
        assertNull(reply.getDapiCallError());
    }
}
