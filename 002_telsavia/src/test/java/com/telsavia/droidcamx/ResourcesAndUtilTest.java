/*
 * Checks that each StringIds constant matches its R.string resource and has text. Also covers
 * Measurement parsing and its string form, Util.parseSize, and Util.getFileName for content, file
 * and other URIs.
 */
package com.telsavia.droidcamx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ResourcesAndUtilTest {

    @Test
    public void eachStringIdIsTheResourceOfItsNameAndResolvesToItsText() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Reflection over every public field: each value must equal the R.string field of the same
        // name and resolve to non-empty text. A field with no R.string counterpart throws
        // NoSuchFieldException and fails the test.
        for (Field field : StringIds.class.getFields()) {
            int id = field.getInt(null);
            assertEquals(field.getName(), R.string.class.getField(field.getName()).getInt(null), id);
            assertFalse(context.getString(id).isEmpty());
        }
        assertEquals("Back", context.getString(StringIds.back));
        assertEquals("Daylight", context.getString(StringIds.opt_wb_daylight));
    }

    @Test
    public void measurementRoundTripsAndNeedsSixFields() {
        // Six pipe-separated fields. Text after ':' becomes extra and is left out of toString, so
        // the round trip compares the six-field form only.
        Measurement m = Measurement.parse("640|480|cam|me|abc|1234:more");
        assertEquals(640, m.width);
        assertEquals(480, m.height);
        assertEquals("more", m.extra);
        assertEquals("640|480|cam|me|abc|1234", m.toString());
        assertEquals(m.toString(), Measurement.parse(m.toString()).toString());
        try {
            // Three fields are too few; parse must throw IllegalArgumentException with this
            // message.
            Measurement.parse("640|480|cam");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Wrong number of fields.", e.getMessage());
        }
    }

    @Test
    public void parseSizeTakesTheFirstPairOrTheDefaults() {
        // The first W×H pair is taken, with an uppercase X accepted and the trailing 'p' ignored.
        // With no pair, the given defaults 640×480 come back.
        assertArrayEquals(new int[] {1280, 720}, Util.parseSize("CMD /v2/video.4?1280X720p", 640, 480));
        assertArrayEquals(new int[] {640, 480}, Util.parseSize("CMD /v1/video", 640, 480));
    }

    @Test
    public void getFileNameByScheme() {
        // For a content URI, the name is the part after the last encoded slash in the document id.
        // For a file URI it is the last path segment. Any other scheme returns the whole URI
        // string.
        assertEquals("key.jks", Util.getFileName(Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADCIM%2Fkey.jks")));
        assertEquals("server.p12", Util.getFileName(Uri.parse("file:///sdcard/keys/server.p12")));
        assertEquals("http://host/a.p12", Util.getFileName(Uri.parse("http://host/a.p12")));
    }
}
