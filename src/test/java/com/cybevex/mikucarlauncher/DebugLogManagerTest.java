/*
 * Exercises the persistent debug log under Robolectric. Lines are written only while debug mode is
 * on, and each entry stays on one line. An export bundles the logs and state snapshots into a zip
 * written through a content URI. The tests read the diagnostic_logs folder directly and read the
 * active session name from shared preferences, so they also check pruning by count and total size,
 * rotation of a full file, and clearing. OBD state is reset before and after each test so no
 * background thread appends lines while files are read.
 */
package com.cybevex.mikucarlauncher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DebugLogManagerTest {
    private Application app;
    /**
     * Folder the manager writes to, listed directly so files the manager did not create, or lost
     * track of, are seen too.
     */
    private File dir;

    @Before public void setUp() throws Exception {
        ApplicationStartTest.resetObd();  // no OBD thread writing lines meanwhile
        app = RuntimeEnvironment.getApplication();
        dir = new File(app.getFilesDir(), "diagnostic_logs");
    }

    @After public void tearDown() throws Exception { ApplicationStartTest.resetObd(); }

    /**
     * Returns the folder's files sorted by path, or an empty array when listFiles gives null
     * because the folder does not exist yet, so a count of zero works before any logging.
     */
    private File[] files() {
        File[] f = dir.listFiles();
        if (f == null) return new File[0];
        Arrays.sort(f);
        return f;
    }

    /**
     * An empty string means no session is open, which is what turning debug mode off must leave
     * behind.
     */
    private String active() {
        return app.getSharedPreferences("miku_car_launcher_settings", 0).getString("private_debug_active_session", "");
    }

    /** An old log of the given (sparse) size, modified at the given time. */
    private File oldLog(String name, long size, long modified) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        // setLength gives the file its size without writing content, so a 4 MB log costs no real
        // data; the modified time set next decides which file counts as oldest.
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) { r.setLength(size); }
        f.setLastModified(modified);
        return f;
    }

    /**
     * Reads every entry of an in-memory zip into a map from entry path to UTF-8 text; a repeated
     * entry name would keep only the last one.
     */
    private static Map<String, String> unzip(byte[] zip) throws IOException {
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                entries.put(e.getName(), out.toString("UTF-8"));
            }
        }
        return entries;
    }

    @Test public void recordsOnlyWhileOnInOneLineEntriesAndExportsZip() throws Exception {
        // While debug mode is off, plain lines, snapshots and exceptions all leave no file behind.
        DebugLogManager.log(app, "EVENT", "off");
        DebugLogManager.captureSnapshot(app, "off");
        DebugLogManager.logException(app, "ERR", new IllegalStateException("off"));
        assertEquals(0, files().length);
        assertTrue(DebugLogManager.getStatusSummary(app).startsWith("调试模式：已停止记录\n已保存日志：0 个文件 / 0 B"));

        // Turning it on opens exactly one file, named after the stored active session.
        DebugLogManager.setEnabled(app, true);
        assertEquals(1, files().length);
        assertEquals(active(), files()[0].getName());
        // The category is trimmed, and the LF and CR characters become literal backslash
        // sequences, so the message cannot split the entry across lines.
        DebugLogManager.log(app, "  CAT ", "a\nb\r\nc");
        // A null category falls back to EVENT; the stack trace is flattened onto the same line,
        // which is why the exception text appears once as the message and again as the trace's
        // first line, while tabs are kept.
        DebugLogManager.logException(app, null, new IllegalStateException("boom"));
        String[] lines = new String(Files.readAllBytes(files()[0].toPath()), "UTF-8").split("\n");
        // Four lines: the enable notice, the enable snapshot, the CAT entry and the exception
        // entry.
        assertEquals(4, lines.length);
        assertTrue(lines[0], lines[0].endsWith("| DEBUG_MODE | 已开启调试模式；开始新的持久化日志会话"));
        assertTrue(lines[1], lines[1].contains("| SNAPSHOT | reason=debug-mode-enabled;") && lines[1].contains("debugEnabled=true"));
        assertTrue(lines[2], lines[2].endsWith("| CAT | a\\nb\\r\\nc"));
        assertTrue(lines[3], lines[3].contains("| EVENT | java.lang.IllegalStateException: boom\\njava.lang.IllegalStateException: boom\\n\tat "));
        assertTrue(DebugLogManager.getStatusSummary(app).contains("正在记录\n已保存日志：1 个文件 / ") );
        assertTrue(DebugLogManager.getStatusSummary(app).contains("当前会话：" + active()));

        Uri uri = Uri.parse("content://documents/export.zip");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The content resolver shadow hands this stream to whoever opens the URI for writing, so
        // the exported zip lands in memory.
        shadowOf(app.getContentResolver()).registerOutputStream(uri, out);
        DebugLogManager.exportLogsToUri(app, uri);
        Map<String, String> zip = unzip(out.toByteArray());
        assertTrue(zip.get("README.txt").contains("调试模式：开启"));
        assertTrue(zip.get("current_state.txt").startsWith("reason=export-package-state;"));
        assertTrue(zip.get("obd/obd-current-state.txt").contains("lastRawResponse="));
        // Logs sit under logs/ by file name, and the export writes its own EXPORT line into the
        // active log before packing it.
        String log = zip.get("logs/" + active());
        assertTrue(log.contains("| CAT | a\\nb\\r\\nc\n") && log.contains("| EXPORT | 用户开始导出持久化调试日志\n"));
        // A null target must fail with IOException rather than write nothing quietly.
        try { DebugLogManager.exportLogsToUri(app, null); fail(); } catch (IOException expected) { }

        // Off: the closing lines land in the kept file; nothing after that.
        String session = active();
        // Turning off writes a disabled snapshot and a closing line into the kept file, then
        // clears the active session name.
        DebugLogManager.setEnabled(app, false);
        DebugLogManager.log(app, "EVENT", "after");
        String text = new String(Files.readAllBytes(new File(dir, session).toPath()), "UTF-8");
        assertTrue(text.contains("reason=debug-mode-disabled;") && text.endsWith("已关闭调试模式；停止继续记录，当前日志文件已保留\n"));
        assertFalse(text.contains("after"));
        assertEquals(1, files().length);
        assertEquals("", active());
        out.reset();
        DebugLogManager.exportLogsToUri(app, uri);
        zip = unzip(out.toByteArray());
        assertTrue(zip.get("README.txt").contains("调试模式：关闭"));
        // The export made while off copies the closed file byte for byte and adds no EXPORT line
        // to it.
        assertEquals(text, zip.get("logs/" + session));
    }

    @Test public void pruningByCountAndSizeKeepsActiveSessionAndRotatesAt4MB() throws Exception {
        long now = System.currentTimeMillis();
        // Sixteen old .txt logs plus the new session exceed the count limit; removing only old_00
        // leaves 16 .txt logs including the new session, 17 files with notes.bin.
        for (int i = 0; i < 16; i++) oldLog(String.format("old_%02d.txt", i), 10, now - 100_000 + i * 1000);
        oldLog("notes.bin", 10, now - 200_000);  // not a log: never counted or deleted
        DebugLogManager.setEnabled(app, true);
        File[] after = files();
        assertEquals(17, after.length);
        assertEquals("notes.bin", after[0].getName());
        assertEquals("old_01.txt", after[1].getName());  // only the oldest went
        assertTrue(new File(dir, active()).isFile());

        DebugLogManager.setEnabled(app, false);
        // Clearing while off empties the folder so the size case starts from nothing.
        DebugLogManager.clearSavedLogs(app);
        // 9 x 4 MB = 36 MB > 32 MB: the oldest go until the rest fit. The full active file rotates on the next line.
        for (int i = 0; i < 8; i++) oldLog("big_" + i + ".txt", 4L << 20, now - 100_000 + i * 1000);
        DebugLogManager.setEnabled(app, true);
        String first = active();
        // Grows the active file to 4 MB directly so the next line finds it full.
        new RandomAccessFile(new File(dir, first), "rw").setLength(4L << 20);
        Thread.sleep(2);  // session names carry milliseconds
        // This line triggers rotation: a new session file is opened with a SESSION notice written
        // first, then the EVENT line.
        DebugLogManager.log(app, "EVENT", "next");
        String second = active();
        assertNotEquals(first, second);
        String text = new String(Files.readAllBytes(new File(dir, second).toPath()), "UTF-8");
        assertTrue(text, text.contains("| SESSION | 当前日志达到 4MB，自动切换到新文件\n") && text.endsWith("| EVENT | next\n"));
        // Only big_0, the oldest, is deleted, which brings the total back within the limit; the
        // full first session stays as an ordinary old log.
        assertFalse(new File(dir, "big_0.txt").exists());
        assertTrue(new File(dir, "big_1.txt").exists() && new File(dir, first).exists());
    }

    @Test public void clearKeepsRecordingWhenOnAndStopsWhenOff() throws Exception {
        DebugLogManager.setEnabled(app, true);
        DebugLogManager.log(app, "EVENT", "old line");
        // Clearing while on deletes the old file and starts a new session holding the clear notice
        // and a logs-cleared snapshot.
        DebugLogManager.clearSavedLogs(app);
        assertTrue(DebugLogManager.isEnabled(app));
        assertEquals(1, files().length);
        String text = new String(Files.readAllBytes(files()[0].toPath()), "UTF-8");
        assertTrue(text.contains("已清空旧日志；调试模式保持开启并开始新会话") && text.contains("reason=logs-cleared;"));
        assertFalse(text.contains("old line"));
        assertEquals(active(), files()[0].getName());

        // A log deleted behind the manager's back starts a new session on the next line.
        files()[0].delete();
        // The manager finds its active file gone and opens a replacement, writing the
        // process-resumed SESSION notice before the line.
        DebugLogManager.log(app, "EVENT", "again");
        text = new String(Files.readAllBytes(files()[0].toPath()), "UTF-8");
        assertTrue(text.contains("| SESSION | 应用进程恢复后继续持久化调试会话\n") && text.endsWith("| EVENT | again\n"));

        DebugLogManager.setEnabled(app, false);
        DebugLogManager.clearSavedLogs(app);
        // Clearing while off leaves no files and also removes the last-session key.
        assertEquals(0, DebugLogManager.getSavedLogCount(app));
        assertFalse(app.getSharedPreferences("miku_car_launcher_settings", 0).contains("private_debug_last_session"));
    }
}
