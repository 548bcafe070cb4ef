/*
 * Records each run in the task table. Before execution it marks the task EXECUTED with a start
 * time, which QuartzTriggerListener treats as a reason to veto overlapping firings. After
 * execution it writes the end time and sets COMPLETED unless the record is missing or paused.
 */
package listener;

import constant.Constants;

import java.time.LocalDateTime;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.quartz.Trigger;

import table.DatabaseCore;
import table.QuartzPojo;

import util.DateUtil;

public class QuartzJobListener implements JobListener {

    @Override
    public String getName() {
        return Constants.QUARTZ_JOB_LISTENER_NAME;
    }

    @Override
    public void jobToBeExecuted(JobExecutionContext jobExecutionContext) {
        Trigger trigger = jobExecutionContext.getTrigger();

        // 记录任务开始时间
        DatabaseCore.updateQuartzStartTimeAndStatus(trigger.getJobKey().getName(),
                DateUtil.formatLocalDateTimeToString(LocalDateTime.now()), Constants.STATUS_EXECUTED);
    }

    @Override
    public void jobExecutionVetoed(JobExecutionContext jobExecutionContext) {

    }

    @Override
    public void jobWasExecuted(JobExecutionContext jobExecutionContext, JobExecutionException e) {
        Trigger trigger = jobExecutionContext.getTrigger();

        QuartzPojo quartzPojo = DatabaseCore.getTaskByJobName(trigger.getJobKey().getName());
        // Keeping PAUSE here matters when a task is paused mid-run: writing COMPLETED would undo
        // the pause and let the trigger listener allow the next firing.
        if (quartzPojo == null || Constants.STATUS_PAUSE.equals(quartzPojo.getStatus())) {
            // 记录任务结束时间，不修改任务状态
            DatabaseCore.updateQuartzTaskEndTimeAndStatus(trigger.getJobKey().getName(),
                    DateUtil.formatLocalDateTimeToString(LocalDateTime.now()), null);
        } else {
            // 记录任务结束时间，修改任务状态为结束
            DatabaseCore.updateQuartzTaskEndTimeAndStatus(trigger.getJobKey().getName(),
                    DateUtil.formatLocalDateTimeToString(LocalDateTime.now()), Constants.STATUS_COMPLETED);
        }
    }
}
