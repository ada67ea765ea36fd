/*
 * Checks two static members: NativeRelease.completeMessages, which keeps asking a page function
 * for message pages and joins their JSON arrays, and CustomerIdentity, whose value follows the
 * static RecoveryCapture.registeredId.
 */
package com.renronor.collector;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Members the tree's callers used and nothing held: the message pager and the identity. */
class JoinedMembersTest {
    /**
     * registeredId is static, so a value set by one test would carry into the next without this
     * reset.
     */
    @AfterEach
    void reset() { RecoveryCapture.registeredId = ""; }

    @Test
    void completeMessagesPagesToTheEndAndRefusesAStuckMarker() throws Exception {
        List<Object[]> pages = List.of(
                new Object[]{new byte[]{0, 0, 0, 2}, "[{\"text\":\"a\"},{\"text\":\"b\"}]", "MORE"},
                new Object[]{new byte[]{0, 0, 0, 3}, "[{\"text\":\"c\"}]", "END"});
        // The lambda returns the first page for a marker whose last byte is 0 and the second for
        // any other, so the joined result shows a second request made with marker 2, which came
        // back alongside MORE.
        Object[] all = NativeRelease.completeMessages(marker -> pages.get(marker[3] == 0 ? 0 : 1));
        assertArrayEquals(new byte[]{0, 0, 0, 3}, (byte[]) all[0]);
        assertEquals("[{\"text\":\"a\"},{\"text\":\"b\"},{\"text\":\"c\"}]", all[1]);
        assertEquals("END", all[2]);
        // A page function that answers MORE with an unchanged marker would loop forever, so
        // completeMessages must fail instead.
        assertEquals("receiver_marker_did_not_advance", assertThrows(IllegalStateException.class,
                () -> NativeRelease.completeMessages(marker -> new Object[]{new byte[4], "[]", "MORE"})).getMessage());
    }

    @Test
    void theIdentityIsTheCapturesRegistrationOrElseTheDevelopmentPartitions() throws Exception {
        // With registeredId empty, require falls back to a fixed value; once registeredId is set,
        // current returns it.
        assertEquals("bb9YDWnrg0i3HBFVD9gr", CustomerIdentity.require(null));
        RecoveryCapture.registeredId = "LPAR0001";
        assertEquals("LPAR0001", CustomerIdentity.current());
    }
}
