/*
 * Checks SolneVoCore's static helpers and SolneVoApi.Result directly, without a screen: the
 * shared-text filter, the logged-in rule, the Basic header and the reading of error bodies. The
 * tests assign SolneVoCore's static fields themselves, and those values stay set for later code in
 * the same process.
 */
package io.solnevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import io.solnevo.app.http.SolneVoApi;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Response;

/** The rules that the jobs rest on: shared text, login state, credentials and answers. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    @Test
    public void onlyPlainTextSendsYieldText() {
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "x");
        // Only ACTION_SEND typed text/plain yields the text; no type, another type or another
        // action each give null.
        assertEquals("x", SolneVoCore.getIntentString(new Intent(send).setType("text/plain")));
        assertNull(SolneVoCore.getIntentString(new Intent(send).setType("image/png")));
        assertNull(SolneVoCore.getIntentString(send));
        assertNull(SolneVoCore.getIntentString(new Intent(Intent.ACTION_VIEW).setType("text/plain")));
    }

    @Test
    public void googleNeedsNoPasswordButBasicDoes() {
        // With googleSignin off, a null password means logged out; with it on, the user name alone
        // is enough, but a null user name is never logged in.
        SolneVoCore.username = "ann";
        SolneVoCore.password = null;
        SolneVoCore.googleSignin = false;
        assertFalse(SolneVoCore.userLoggedIn());
        SolneVoCore.googleSignin = true;
        assertTrue(SolneVoCore.userLoggedIn());
        SolneVoCore.username = null;
        assertFalse(SolneVoCore.userLoggedIn());
    }

    @Test
    public void basicHeaderIsOneLine() {
        // The value is "Basic " followed by the Base64 of the user and password joined by a colon,
        // with no trailing line break.
        assertEquals("Basic YW5uOnB3", SolneVoCore.basicAuthHeaderValue("ann", "pw"));
    }

    @Test
    public void errorBodiesAreReadAsResults() {
        MediaType json = MediaType.parse("application/json");
        // A JSON error body is read into a Result even on status 500; a body that is not JSON,
        // like the HTML one on 502, gives null instead of throwing.
        SolneVoApi.Result failed = SolneVoApi.Result.fromReponse(
                Response.error(500, ResponseBody.create(json, "{\"success\":false,\"message\":\"taken\"}")));
        assertFalse(failed.success);
        assertEquals("taken", failed.message);
        assertNull(SolneVoApi.Result.fromReponse(Response.error(502, ResponseBody.create(json, "<html>"))));
    }
}
