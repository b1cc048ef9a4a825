/*
 * Checks the pending-update record in a temporary home folder: a recorded update reads back with
 * its target version, clearing it deletes the state file, and a state file holding invalid JSON
 * reads as an empty map instead of throwing.
 */
package com.jalvezo.studio.core.check;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class UpdateStateServiceTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void pointHomeAtTempFolder() {
        System.setProperty("user.home", home.toString());
    }

    @Test
    void clearRemovesTheStateAndAnUnreadableStateReadsAsEmpty() throws Exception {
        UpdateStateService.recordPendingUpdate("3.0.0", "b3", "1.0.0", "1.0.0", "setup.deb", home.resolve("setup.deb"));
        assertEquals("3.0.0", UpdateStateService.readPendingUpdate().get("targetVersion"));
        UpdateStateService.clearPendingUpdate();
        assertFalse(Files.exists(UpdateStateService.pendingUpdateFile()));

        // The parent folder is created in case clearing removed it or it never existed, so that
        // the malformed file can be written.
        Files.createDirectories(UpdateStateService.pendingUpdateFile().getParent());
        Files.writeString(UpdateStateService.pendingUpdateFile(), "{not json");
        assertEquals(Map.of(), UpdateStateService.readPendingUpdate());
    }
}
