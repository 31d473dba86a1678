/*
 * Tests the log cleaner b in a temporary folder of date-named .log files, using a sender that
 * records every payload and returns a chosen result. b() runs the work on the calling thread, so
 * most checks follow it directly. a() returns before the work is done, so its test polls the
 * folder. Together the tests fix which log is sent, in what JSON shape, which files are deleted,
 * and that today's log is never touched.
 */
package com.alipay.security.mobile.module.c;

import static org.junit.Assert.*;

import com.alipay.security.mobile.module.http.v2.a;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class bTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Built from the clock in the same yyyyMMdd.log form as the other names, so it is the file
     * treated as today's.
     */
    private final String today = new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log";
    private final List<String> sent = new ArrayList<String>();
    private File dir;

    /** A cleaner of a folder holding these logs, each with its name as text. */
    private b cleaner(final boolean sendSucceeds, String... logs) throws Exception {
        dir = folder.newFolder();
        for (String log : logs) {
            // Each file holds its own name as text, so a recorded payload shows which log was
            // read.
            Files.write(new File(dir, log).toPath(), log.getBytes("UTF-8"));
        }
        return new b(dir.getPath(), new a() {
            public boolean a(String data) {
                sent.add(data);
                return sendSucceeds;
            }
        });
    }

    private List<String> left() {
        // Sorted because File.list returns names in no fixed order.
        String[] left = dir.list();
        Arrays.sort(left);
        return Arrays.asList(left);
    }

    @Test
    public void sendsTheLogBeforeTodaysAndKeepsOnlyTodays() throws Exception {
        cleaner(true, "20200101.log", "20200102.log", today).a();
        // Polls up to 250 times at 20 ms each, about five seconds, until only one file is left.
        for (int i = 0; i < 250 && dir.list().length > 1; i++) {
            Thread.sleep(20);
        }
        assertEquals(Arrays.asList(today), left());
        assertEquals(Arrays.asList("{\"type\":\"id\",\"error\":\"20200102.log\"}"), sent);
    }

    @Test
    public void anUnsentLogStays() throws Exception {
        cleaner(false, "20200101.log", "20200102.log", today).b();
        // Even with a failed send, 20200101.log is deleted; the unsent 20200102.log stays next to
        // today's.
        assertEquals(Arrays.asList("20200102.log", today), left());
    }

    @Test
    public void withNoLogOfTodayTheNewestIsSentThenAllAreDeleted() throws Exception {
        cleaner(true, "20200101.log", "20200102.log").b();
        assertEquals(Arrays.asList(), left());
        assertEquals(Arrays.asList("{\"type\":\"id\",\"error\":\"20200102.log\"}"), sent);

        // cleaner makes a new folder, so this case starts from fresh files, though sent still
        // holds the earlier payload.
        cleaner(false, "20200101.log", "20200102.log").b();
        assertEquals(Arrays.asList("20200102.log"), left());
    }

    @Test
    public void onlyTodaysLogIsLeftAlone() throws Exception {
        cleaner(true, today).b();
        assertEquals(Arrays.asList(today), left());
        assertTrue(sent.isEmpty());
    }
}
