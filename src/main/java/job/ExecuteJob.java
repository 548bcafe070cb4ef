/*
 * Base for scheduled jobs; getParam returns the JobDataMap filled from the param map given at task
 * creation.
 */
package job;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;

public abstract  class ExecuteJob implements Job {

    /**
     * 通过jobExecutionContext参数创建任务的时候传递的参数
     */
    public JobDataMap getParam(JobExecutionContext jobExecutionContext) {
        return jobExecutionContext.getJobDetail().getJobDataMap();
    }

}
