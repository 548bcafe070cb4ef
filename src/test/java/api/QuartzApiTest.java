/*
 * Integration tests that drive QuartzApi against a live database and the default Quartz scheduler.
 * RecordJob logs every execution by job name. The runs and status helpers read that log and the
 * stored task row, and waitFor polls them until a condition holds. After each test, cleanUp
 * empties the scheduler and deletes rows whose names start with apiTest, so every job name a test
 * uses must carry that prefix.
 */
package api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import constant.Constants;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.impl.StdSchedulerFactory;

import table.DatabaseCore;
import table.QuartzPojo;

import util.DataSourceUtil;

/**
 * 通过 QuartzApi 调用，连接真实的 PostgreSQL
 */
class QuartzApiTest {

    /** 记录每个任务每次执行收到的 keyword 参数 */
    public static class RecordJob implements Job {
        /**
         * Written by Quartz worker threads and read by the test thread, hence the concurrent map
         * and copy-on-write lists. It is never cleared, so each test uses its own job names.
         */
        static final Map<String, List<Object>> RUNS = new ConcurrentHashMap<>();

        @Override
        public void execute(JobExecutionContext context) {
            // computeIfAbsent creates the list atomically on a job's first run. A null is recorded
            // when no keyword was passed.
            RUNS.computeIfAbsent(context.getJobDetail().getKey().getName(), k -> new CopyOnWriteArrayList<>())
                    .add(context.getJobDetail().getJobDataMap().get("keyword"));
        }
    }

    /**
     * Matches timestamps such as 2024-01-05 09:03:07, the yyyy-MM-dd HH:mm:ss layout.
     */
    private static final String TIME = "\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}";

    @AfterEach
    void cleanUp() throws Exception {
        // Returns the same default scheduler instance the API uses, so its jobs and triggers are
        // removed before the next test.
        new StdSchedulerFactory().getScheduler().clear();
        try (Connection conn = DataSourceUtil.getConnection(); Statement st = conn.createStatement()) {
            // Only rows with the apiTest prefix are deleted; all other rows are left in place.
            st.execute("DELETE FROM quartz_task WHERE job_name LIKE 'apiTest%'");
        }
    }

    private static int runs(String jobName) {
        // Returns 0 for a job that has never run.
        return RecordJob.RUNS.getOrDefault(jobName, Collections.emptyList()).size();
    }

    private static String status(String jobName) {
        // Reads the status from the stored row, not from the scheduler.
        return DatabaseCore.getTaskByJobName(jobName).getStatus();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms for at most 10 seconds, then fails via assertTrue instead of looping
        // forever.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(100);
        }
    }

    private static void waitForRunAfter(String jobName, int runsBefore) throws InterruptedException {
        // Both checks must hold in the same poll: a run beyond runsBefore has been recorded, and
        // the row reads COMPLETED.
        waitFor(() -> runs(jobName) > runsBefore && Constants.STATUS_COMPLETED.equals(status(jobName)));
    }

    @Test
    void simpleTaskRunsWithItsParamsAndIsCompleted() throws Exception {
        // A 1-second interval with null start and end times. The row checks below show the stored
        // defaults: cron "-" and end time 2099-12-31 23:59:59.
        QuartzApi.createSimpleTask(RecordJob.class, "apiTestSimple", null, null, 1,
                Collections.singletonMap("keyword", "k1"), "simple");
        waitForRunAfter("apiTestSimple", 0);

        // The first recorded keyword shows that the param map reached the job's JobDataMap.
        assertEquals("k1", RecordJob.RUNS.get("apiTestSimple").get(0));
        QuartzPojo row = DatabaseCore.getTaskByJobName("apiTestSimple");
        assertEquals(1, row.getUnit());
        assertEquals("-", row.getCron());
        assertEquals("2099-12-31 23:59:59", row.getEndTime());
        assertTrue(row.getLastExecuteStartTime().matches(TIME), row.getLastExecuteStartTime());
        assertTrue(row.getLastExecuteEndTime().matches(TIME), row.getLastExecuteEndTime());
    }

    @Test
    void cronTaskIsRecordedAndRuns() throws Exception {
        QuartzApi.createCronTask(RecordJob.class, "apiTestCron", "* * * * * ?", null, "cron");
        QuartzPojo row = DatabaseCore.getTaskByJobName("apiTestCron");
        assertEquals("* * * * * ?", row.getCron());
        // Cron rows store "-" for both start and end time.
        assertEquals("-", row.getStartTime());
        assertEquals("-", row.getEndTime());
        waitForRunAfter("apiTestCron", 0);
    }

    @Test
    void searchTaskFiltersByKeywordAndBlankListsAll() throws Exception {
        // Fires only at midnight on 1 January 2099, so these tasks never run during the test and
        // stay in INIT.
        String never = "0 0 0 1 1 ? 2099";
        QuartzApi.createCronTask(RecordJob.class, "apiTestSearchOne", never, null, null);
        QuartzApi.createCronTask(RecordJob.class, "apiTestSearchTwo", never, null, null);

        List<String> found = QuartzApi.searchTask("SearchOne").stream().map(QuartzPojo::getJobName).collect(Collectors.toList());
        assertEquals(Collections.singletonList("apiTestSearchOne"), found);
        assertEquals(Constants.STATUS_INIT, status("apiTestSearchOne"));
        // A keyword of a single space counts as blank and returns every row, not only the rows
        // matching a literal space.
        List<String> all = QuartzApi.searchTask(" ").stream().map(QuartzPojo::getJobName).collect(Collectors.toList());
        assertTrue(all.contains("apiTestSearchOne") && all.contains("apiTestSearchTwo"), all.toString());
    }

    @Test
    void pauseStopsRunsAndResumeRunsAgain() throws Exception {
        QuartzApi.createSimpleTask(RecordJob.class, "apiTestPause", null, null, 1, null, null);
        waitForRunAfter("apiTestPause", 0);

        QuartzApi.pauseJob("apiTestPause");
        assertEquals(Constants.STATUS_PAUSE, status("apiTestPause"));
        // The 200 ms wait lets a run already in progress finish before the count is frozen. A
        // further 2.5 seconds, more than two intervals, with no new run shows the pause holds.
        Thread.sleep(200);
        int paused = runs("apiTestPause");
        Thread.sleep(2500);
        assertEquals(paused, runs("apiTestPause"));

        QuartzApi.resumeJob("apiTestPause");
        // 恢复后为 INIT，错过的触发会立即执行，可能已是 EXECUTED
        assertNotEquals(Constants.STATUS_PAUSE, status("apiTestPause"));
        // Needs a run beyond the frozen count, proving the resumed schedule fires again.
        waitForRunAfter("apiTestPause", paused);
    }

    @Test
    void startRunsTheTaskNowAndTheScheduleGoesOn() throws Exception {
        // A 2-second interval lets each manual start be seen as a run before the schedule's next
        // firing is likely.
        QuartzApi.createSimpleTask(RecordJob.class, "apiTestStart", null, null, 2, null, null);
        waitForRunAfter("apiTestStart", 0);
        for (int i = 0; i < 3; i++) {
            int before = runs("apiTestStart");
            QuartzApi.start("apiTestStart");
            waitForRunAfter("apiTestStart", before);
        }
        // After three manual starts, one more run shows the regular schedule still fires.
        waitForRunAfter("apiTestStart", runs("apiTestStart"));
    }

    @Test
    void getAllJobListsTheCreatedTasks() throws Exception {
        // A 60-second interval and a 2099 cron keep both jobs from running, so the list does not
        // depend on executions.
        QuartzApi.createSimpleTask(RecordJob.class, "apiTestAllSimple", null, null, 60, null, null);
        QuartzApi.createCronTask(RecordJob.class, "apiTestAllCron", "0 0 0 1 1 ? 2099", null, null);

        List<String> jobNames = QuartzApi.getAllJob();
        assertTrue(jobNames.contains("apiTestAllSimple") && jobNames.contains("apiTestAllCron"), jobNames.toString());
    }

    @Test
    void createRefusesMistakes() {
        // Null job class, blank or empty name, zero interval and blank cron must each be rejected.
        // The search afterwards shows none of them left a row.
        assertThrows(Exception.class, () -> QuartzApi.createSimpleTask(null, "apiTestBad", null, null, 1, null, null));
        assertThrows(Exception.class, () -> QuartzApi.createSimpleTask(RecordJob.class, " ", null, null, 1, null, null));
        assertThrows(Exception.class, () -> QuartzApi.createSimpleTask(RecordJob.class, "apiTestBad", null, null, 0, null, null));
        assertThrows(Exception.class, () -> QuartzApi.createCronTask(null, "apiTestBad", "* * * * * ?", null, null));
        assertThrows(Exception.class, () -> QuartzApi.createCronTask(RecordJob.class, "", "* * * * * ?", null, null));
        assertThrows(Exception.class, () -> QuartzApi.createCronTask(RecordJob.class, "apiTestBad", " ", null, null));
        assertTrue(QuartzApi.searchTask("apiTestBad").isEmpty());
        // A well-formed cron with seconds 61 is out of range and must fail unchecked.
        assertThrows(RuntimeException.class, () -> QuartzApi.createCronTask(RecordJob.class, "apiTestWrongCron", "61 * * * * ?", null, null));
    }

    @Test
    void createAgainRewritesTheRowAndFailsWhileScheduled() throws Exception {
        QuartzApi.createSimpleTask(RecordJob.class, "apiTestRewrite", null, null, 60, null, "first");
        // 如重启后：行还在，调度器为空
        new StdSchedulerFactory().getScheduler().clear();
        // The row still exists but the scheduler is empty, so creating again succeeds and
        // overwrites the row rather than adding a second one.
        QuartzApi.createSimpleTask(RecordJob.class, "apiTestRewrite", null, null, 30, null, "second");

        List<QuartzPojo> rows = QuartzApi.searchTask("apiTestRewrite");
        assertEquals(1, rows.size());
        assertEquals(30, rows.get(0).getUnit());
        assertEquals("second", rows.get(0).getDescription());
        // The job is scheduled again now, so a third create with the same name must fail.
        assertThrows(RuntimeException.class, () -> QuartzApi.createSimpleTask(RecordJob.class, "apiTestRewrite", null, null, 30, null, null));
    }
}
