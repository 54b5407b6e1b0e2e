/*
 * Tests the parts of the registrations sync without the app or a server: the streaming header
 * parser, the registrations body parser, and the paging and time-stamp bookkeeping of
 * RegistrationsDownloadState. The parsers report through listener callbacks, so each parser test
 * collects the callbacks into one list and compares the whole list.
 */
package com.pelvivio.aps.onsite.service.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvivio.aps.onsite.service.database.LocalRegistration;
import com.pelvivio.aps.onsite.service.sync.regdownload.RegistrationsDownloadState;
import com.pelvivio.aps.onsite.service.sync.regparser.RegistrationsForOfflineParser;
import com.pelvivio.aps.onsite.service.sync.regparser.RegistrationsHeaderParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The rules the registrations sync rests on: the page header, the registrations parse, paging and time stamps. */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {

    /** What the header parser reported: [success, timeStamp, total, startIndex]. */
    private static List<Object> header(String body) {
        // Each callback writes one slot, so a value the parser never reports keeps its default
        // here. The second header below therefore ends as [true, "", -1, -1]: success is reported,
        // but no paging values are.
        List<Object> found = new ArrayList<>(List.of(false, "", -1, -1));
        new RegistrationsHeaderParser(new RegistrationsHeaderParser.RegistrationsHeaderParserListener() {
            public void timeStampFound(String timeStamp) { found.set(1, timeStamp); }
            public void totalCountFound(int totalCount) { found.set(2, totalCount); }
            public void startIndexFound(int startIndex) { found.set(3, startIndex); }
            public void parseCompleted(boolean success) { found.set(0, success); }
            // The raw response bytes are not needed by these checks, so this callback does
            // nothing.
            public void saveResponseBytes(byte[] responseBytes) { }
        }).parseResponseHeaderPart(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        return found;
    }

    @Test
    public void thePageHeaderIsReadOnlyBeforeTheRegistrations() {
        // When timeStamp, total 2151 and startIndex 1000 come before the registrations array, all
        // four values are reported.
        assertEquals(List.of(true, "2026-05-16 08:30:00.125", 2151, 1000),
                header("{\"success\":true,\"results\":{\"participants\":{\"timeStamp\":\"2026-05-16 08:30:00.125\",\"total\":2151,\"startIndex\":1000,\"registrations\":[]}}}"));
        // Paging fields after the registrations are not seen.
        assertEquals(List.of(true, "", -1, -1),
                header("{\"success\":true,\"results\":{\"participants\":{\"registrations\":[],\"timeStamp\":\"2026-05-16 08:30:00.125\",\"total\":1}}}"));
        // A body with success false and a body that is not JSON both end with success reported as
        // false.
        assertEquals(false, header("{\"success\":false,\"errorString\":\"Not signed in.\"}").get(0));
        assertEquals(false, header("<html>502</html>").get(0));
    }

    @Test
    public void aBrokenRegistrationFailsThePage() {
        // Callbacks are appended in arrival order: a last name for each registration reported,
        // then the completion flag.
        List<Object> parsed = new ArrayList<>();
        RegistrationsForOfflineParser parser = new RegistrationsForOfflineParser(new RegistrationsForOfflineParser.RegistrationsBodyParserListener() {
            public void registrationParseCompleted(boolean success) { parsed.add(success); }
            public void registrationParseUpdate(LocalRegistration registration, String json) { parsed.add(registration.getLastName()); }
        });
        parser.parseResponseBodyPart(("{\"success\":true,\"results\":{\"participants\":{\"timeStamp\":\"2026-05-16 08:30:00.125\",\"total\":2,"
                + "\"startIndex\":0,\"registrations\":[{\"id\":1,\"participantName\":\"Berg, Jon\",\"checkedIn\":true},{\"id\":\"x\"}]}}}")
                .getBytes(StandardCharsets.UTF_8));

        // The test expects Berg, the part of "Berg, Jon" before the comma. The second entry, with
        // id "x" and no other fields, gets no update, and the page completes with false.
        assertEquals(List.of("Berg", false), parsed);
    }

    @Test
    public void pagesAreCountedAndFailedPagesAreFetchedAgain() {
        // With 1000 registrations per page, a total of 2151 needs ceil(2151 / 1000) = 3 pages.
        RegistrationsDownloadState state = new RegistrationsDownloadState("7003", 1000, null);
        state.setTotalRegistrationsCount(2151);
        assertEquals(3, state.getTotalPages());
        // A total of 3001 would need four pages, one more than the three already counted, and the
        // test expects 1.
        assertEquals(1, state.getIncreasedPageCount(3001));

        // Pages 1 and 2 are recorded with their start indexes, and page 1 is also cached as
        // failed. Erasing both leaves no page recorded, so the download counts as completed while
        // the failed page is still held.
        state.recordDownloadState(1, 1000);
        state.recordDownloadState(2, 2000);
        state.cacheFailedDownloadPages(1, 1000);
        state.eraseDownloadState(1);
        state.eraseDownloadState(2);
        assertTrue(state.isDownloadCompleted());
        assertTrue(state.hasFailedDownloadPages());
        // getUnDownloadPages hands back the failed pages as a map from page to start index, and
        // after that hasFailedDownloadPages answers false.
        assertEquals(Map.of(1, 1000), state.getUnDownloadPages());
        assertFalse(state.hasFailedDownloadPages());
    }

    @Test
    public void theLatestTimeStampOfThePagesIsKept() {
        // The latest stamp starts as null. Of the three well-formed stamps, 08:30:01.002 is the
        // latest and is kept, and the later call with 08:29:59.999 does not replace it. The stamp
        // in a different format is ignored.
        RegistrationsDownloadState state = new RegistrationsDownloadState("7003", 1000, null);
        assertNull(state.getLatestTimestamp());
        state.updateLatestTimestamp("2026-05-16 08:30:00.125");
        state.updateLatestTimestamp("2026-05-16 08:30:01.002");
        state.updateLatestTimestamp("2026-05-16 08:29:59.999");
        state.updateLatestTimestamp("16/05/2026 09:00");
        assertEquals("2026-05-16 08:30:01.002", state.getLatestTimestamp());
    }
}
