package com.cynonex.duochang.phone.update;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Which release is newer: dotted numbers compared part by part, a missing part is 0. */
public class UpdateManagerTest {

    @Test
    public void releasesAreComparedPartByPart() {
        assertTrue(UpdateManager.isNewer("1.10.0", "1.9.9"));
        assertTrue(UpdateManager.isNewer("1.5.3.1", "1.5.3"));
        assertFalse(UpdateManager.isNewer("1.5", "1.5.0"));
        assertFalse(UpdateManager.isNewer("1.5.2", "1.5.3"));
    }
}
