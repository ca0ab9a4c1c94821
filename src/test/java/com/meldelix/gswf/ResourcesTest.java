/*
 * Checks app resources and stored preferences under Robolectric. Every resolvable id in the R
 * classes must name a resource of the same type and name, and the raw game properties must point
 * at a local server and hold numeric ids. An old integer interval index in user preferences must
 * be read as a millisecond interval, or as notifications off that can be turned back on.
 */
package com.meldelix.gswf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import com.meldelix.wfframework.datamodel.WFUserPreferences;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Properties;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest
{
    /**
     * The Robolectric application, whose resources and shared preferences every test reads.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    /** The first commit's R classes are compiled as they are, so each built id must name the same resource. */
    @Test
    public void builtIdsNameTheResourceTheRClassGivesThem() throws Exception
    {
        Resources res = mContext.getResources();
        int resolved = 0;
        for (Class<?> type : R.class.getClasses()) {
            // styleable holds int arrays and attribute indexes, not resource ids, so it is skipped
            // with attr.
            if (type == R.styleable.class || type == R.attr.class) {
                continue;
            }
            for (Field field : type.getFields()) {
                String name;
                try {
                    name = res.getResourceEntryName(field.getInt(null));
                } catch (Resources.NotFoundException e) {
                    continue;
                }
                assertEquals(type.getSimpleName(), res.getResourceTypeName(field.getInt(null)));
                // Entry names may contain dots that R field names turn into underscores, so an
                // entry "Theme.App" matches field Theme_App.
                assertEquals(field.getName(), name.replace('.', '_'));
                resolved++;
            }
        }
        // Fails if the loop skipped every field, so the test cannot pass by checking nothing.
        assertTrue(resolved > 0);
    }

    @Test
    public void gamePropertiesPointAtTheLocalServer() throws Exception
    {
        Properties p = new Properties();
        try (InputStream in = mContext.getResources().openRawResource(R.raw.game)) {
            p.load(in);
        }
        assertTrue(p.getProperty("GWF_SERVER_ADDRESS").startsWith("localhost:"));
        // parseInt throws NumberFormatException on a missing or non-numeric value, which fails the
        // test; the result itself is unused.
        Integer.parseInt(p.getProperty("ZTRACK_GAME_ID"));
        Integer.parseInt(p.getProperty("NPS_SURVEY_ID"));
    }

    @Test
    public void oldIntervalIndexBecomesMilliseconds()
    {
        mContext.getSharedPreferences(WFUserPreferences.USER_PREFERENCES_FILE, Context.MODE_PRIVATE).edit()
                .putInt("BackgroundNotificationIntervalIndex", 4).commit();
        // Stored index 4 is read as 3600000 ms, one hour.
        assertEquals(3600000L, new WFUserPreferences(mContext).getBackgroundNotificationInterval());
    }

    @Test
    public void notificationsTurnedBackOnAfterTheOldNoneIndexStayOn()
    {
        mContext.getSharedPreferences(WFUserPreferences.USER_PREFERENCES_FILE, Context.MODE_PRIVATE).edit()
                .putInt("BackgroundNotificationIntervalIndex", 6).commit();
        // Index 6 is read as notifications off.
        assertFalse(new WFUserPreferences(mContext).areNotificationsEnabled());
        new WFUserPreferences(mContext).setNotificationsEnabled(true);
        // Each check builds a fresh WFUserPreferences, so the enabled state must come from what
        // was stored, not from an object's field.
        assertTrue(new WFUserPreferences(mContext).areNotificationsEnabled());
    }
}
