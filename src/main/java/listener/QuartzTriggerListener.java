/*
 * Quartz asks this listener before each firing it is registered for. It looks up the task record
 * by job name and vetoes the run when the stored status is PAUSE or EXECUTED. Quartz then calls
 * job listeners' jobExecutionVetoed instead of jobToBeExecuted and jobWasExecuted, so a vetoed
 * firing leaves the stored status and times unchanged.
 */
package listener;

import constant.Constants;

import org.quartz.JobExecutionContext;
import org.quartz.Trigger;
import org.quartz.TriggerListener;

import table.DatabaseCore;
import table.QuartzPojo;

/**
 * 任务执行前检查状态，暂停或执行中时否决本次执行，防止重复执行
 */
public class QuartzTriggerListener implements TriggerListener {
    @Override
    public String getName() {
        return Constants.QUARTZ_TRIGGER_LISTENER_NAME ;
    }

    @Override
    public void triggerFired(Trigger trigger, JobExecutionContext context) {

    }

    /**
     * 判断是否否决本次任务执行
     */
    @Override
    public boolean vetoJobExecution(Trigger trigger, JobExecutionContext context) {

        // The job key name is the task name, since QuartzApi uses it directly as the job identity.
        QuartzPojo quartzPojo = DatabaseCore.getTaskByJobName(trigger.getJobKey().getName());
        // 如果是暂停状态，则不让执行任务
        if (Constants.STATUS_PAUSE.equals(quartzPojo.getStatus())) {
            return true;
        } else if (Constants.STATUS_EXECUTED.equals(quartzPojo.getStatus())) {
            return true;
        }
        return false;
    }

    @Override
    public void triggerMisfired(Trigger trigger) {

    }

    @Override
    public void triggerComplete(Trigger trigger, JobExecutionContext context, Trigger.CompletedExecutionInstruction triggerInstructionCode) {

    }
}
