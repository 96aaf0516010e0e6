/*
 * Uses Robolectric to check the two hashtag helpers in Utils. normalizeHashtag must collapse any
 * run of leading '#' signs to exactly one, keep inner ones, and give null for empty or null input.
 * isHashtagValid must reject any whitespace character, whether space, tab or newline.
 */
package com.gardeza.hasher.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void normalizeHashtagGivesOneLeadingHash() {
        assertEquals("#tag", Utils.normalizeHashtag("tag"));
        assertEquals("#tag", Utils.normalizeHashtag("###tag"));
        assertEquals("#ta#g", Utils.normalizeHashtag("#ta#g"));
        // Input that is only hash signs still yields a lone "#", not null; only the empty string
        // and null give null.
        assertEquals("#", Utils.normalizeHashtag("##"));
        assertNull(Utils.normalizeHashtag(""));
        assertNull(Utils.normalizeHashtag(null));
    }

    @Test
    public void hashtagWithAnyWhitespaceIsInvalid() {
        assertTrue(Utils.isHashtagValid("#sun_set"));
        assertFalse(Utils.isHashtagValid("sun set"));
        assertFalse(Utils.isHashtagValid("sun\tset"));
        assertFalse(Utils.isHashtagValid("sunset\n"));
    }
}
