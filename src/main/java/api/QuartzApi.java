/*
 * Creates and controls Quartz jobs while keeping a task table, reached through DatabaseCore, in
 * step with the scheduler. The two public create methods check their arguments, derive job,
 * trigger and group names from the task name, insert or update the task record, then build a
 * JobDetail and a trigger, attach the listeners and start the scheduler. Methods that touch Quartz
 * get it from one shared factory, so they all act on the same scheduler. Pause and resume first
 * read the stored status, change the scheduler only when that status allows it, then write the new
 * status back.
 */
package api;

import constant.Constants;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import listener.QuartzJobListener;
import listener.QuartzTriggerListener;

import org.apache.commons.lang3.StringUtils;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerFactory;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.SimpleTrigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import table.DatabaseCore;
import table.QuartzPojo;

import util.DataSourceUtil;
import util.DateUtil;

public class QuartzApi {

    private static Logger logger = LoggerFactory.getLogger(QuartzApi.class);
    /**
     * Built with no arguments, so configuration comes from Quartz's standard properties lookup on
     * the first getScheduler call. StdSchedulerFactory keeps the scheduler it creates, so later
     * calls return that same instance until it is shut down.
     */
    private static SchedulerFactory gSchedulerFactory = new StdSchedulerFactory();

    /**
     * 创建简单调度任务
     *
     * @param jobClazz     任务执行的类
     * @param jobName      任务的名称
     * @param jobStartDate 开始时间
     * @param jobEndDate   结束时间
     * @param executeUnit  执行间隔时间
     * @param param        给任务传递的参数
     */
    public static void createSimpleTask(Class jobClazz, String jobName, LocalDateTime jobStartDate, LocalDateTime jobEndDate,
                                        int executeUnit, Map<String, Object> param, String description) throws Exception {
        if (jobClazz == null) {
            throw new Exception("【JobClazz】 Not Be Empty!");
        }
        // A blank name is refused because every Quartz key and the task record are derived from
        // it.
        if (StringUtils.isBlank(jobName)) {
            throw new Exception("【JobName】 Not Be Empty!!");
        }
        // The value is the number of seconds between runs, so zero or a negative value is refused
        // before any record is written.
        if (executeUnit <= 0) {
            throw new Exception("【executeUnit】 Not Be Empty！");
        }
        // Names follow a fixed pattern that pauseJob, resumeJob and start rebuild to find the job:
        // for example jobName "report" gives group "reportGroup", trigger "reportTrigger" and
        // trigger group "reportTriggerGroup".
        String jobGroupName = jobName + Constants.JOB_GROUP_NAME_SUFFIX;
        String triggerName = jobName + Constants.TRIGGER_NAME_SUFFIX;
        String triggerGroupName = jobName + Constants.TRIGGER_GROUP_NAME_SUFFIX;
        // A name with no record gets one inserted before scheduling; simple tasks store dates and
        // interval with a null cron.
        if (null == DatabaseCore.getTaskByJobName(jobName)) {
            DatabaseCore.insertQuartz(jobClazz, jobName, jobGroupName, triggerName, triggerGroupName,
                    jobStartDate, jobEndDate, executeUnit, null, description);
            createSimpleJob(jobClazz, jobName, jobGroupName, triggerName, triggerGroupName,
                    jobStartDate, jobEndDate, executeUnit, param);
        } else {
            // For a name already on record, the update runs only when
            // DataSourceUtil.getQuartzColony() equals QUARTZ_COLONY, the string "false"; otherwise
            // the stored row is kept and the job is still scheduled with the new arguments.
            if (Constants.QUARTZ_COLONY.equals(DataSourceUtil.getQuartzColony())) {
                DatabaseCore.updateQuartz(jobClazz, jobName, jobGroupName, triggerName, triggerGroupName,
                        jobStartDate, jobEndDate, executeUnit, null, description);
            }
            // If the scheduler already holds this job key, scheduleJob throws, and createSimpleJob
            // rethrows it as a RuntimeException after the record has been written.
            createSimpleJob(jobClazz, jobName, jobGroupName, triggerName, triggerGroupName,
                    jobStartDate, jobEndDate, executeUnit, param);
        }
    }

    /**
     * 创建纯cron调度任务
     *
     * @param jobClazz 任务执行的类
     * @param jobName  任务名称
     * @param cron     cron表达式
     * @param param    参数
     * @throws Exception
     */
    public static void createCronTask(Class jobClazz, String jobName, String cron, Map<String, Object> param, String description) throws Exception {
        if (jobClazz == null) {
            throw new Exception("【JobClazz】 Not Be Empty!");
        }
        if (StringUtils.isBlank(jobName)) {
            throw new Exception("【JobName】 Not Be Empty!");
        }
        if (StringUtils.isBlank(cron)) {
            throw new Exception("【cron】 Not Be Empty!");
        }
        String jobGroupName = jobName + Constants.JOB_GROUP_NAME_SUFFIX;
        String triggerName = jobName + Constants.TRIGGER_NAME_SUFFIX;
        String triggerGroupName = jobName + Constants.TRIGGER_GROUP_NAME_SUFFIX;
        if (null == DatabaseCore.getTaskByJobName(jobName)) {
            // Cron tasks store null start, end and interval alongside the cron string.
            DatabaseCore.insertQuartz(jobClazz, jobName, jobGroupName, triggerName, triggerGroupName,
                    null, null, null, cron, description);
            createCronJob(jobClazz, jobName, jobGroupName, triggerName, triggerGroupName, cron, param);
        } else {
            if (Constants.QUARTZ_COLONY.equals(DataSourceUtil.getQuartzColony())) {
                DatabaseCore.updateQuartz(jobClazz, jobName, jobGroupName, triggerName, triggerGroupName,
                        null, null, null, cron, description);
            }
            createCronJob(jobClazz, jobName, jobGroupName, triggerName, triggerGroupName, cron, param);
        }
    }

    /**
     * 创建纯cron表达式
     *
     * @param jobClazz         任务执行的类
     * @param jobName          任务名称
     * @param jobGroupName     任务所属组
     * @param triggerName      触发器名称
     * @param triggerGroupName 触发器所属组
     * @param cron             cron表达式
     * @param param            参数
     */
    private static void createCronJob(Class jobClazz, String jobName, String jobGroupName,
                                      String triggerName, String triggerGroupName, String cron, Map<String, Object> param) {
        Scheduler scheduler = null;
        try {
            //通过SchedulerFactory创建一个Scheduler实例
            scheduler = gSchedulerFactory.getScheduler();

            //用于描述Job实现类及其他的一些静态信息，构建一个作业实例
            JobDetail job = JobBuilder.newJob(jobClazz).withIdentity(jobName, jobGroupName).build();
            // Each param entry is copied into the job's JobDataMap, where ExecuteJob.getParam
            // reads it back at run time; a null map leaves it empty.
            if (param != null) {
                for (Map.Entry<String, Object> entry : param.entrySet()) {
                    job.getJobDataMap().put(entry.getKey(), entry.getValue());
                }
            }

            //按cron表达式构建一个Trigger实例
            //设定非法执行执行（错过触发）机制，即错过本次触发时间，什么都不做，直到下次触发时触发
            CronScheduleBuilder cronScheduleBuilder = CronScheduleBuilder.cronSchedule(cron);
            // cronSchedule has already parsed the expression, so an invalid cron throws before
            // anything is scheduled. The misfire setting needs no reassignment because it changes
            // this same builder.
            cronScheduleBuilder.withMisfireHandlingInstructionDoNothing();
            CronTrigger cronTrigger = TriggerBuilder.newTrigger()
                    .withIdentity(triggerName, triggerGroupName)
                    .withSchedule(cronScheduleBuilder)
                    .build();
            scheduler.scheduleJob(job, cronTrigger);
            // Added without a matcher, so the listener is global. Quartz keeps listeners by
            // getName, so adding it again on each create replaces the earlier instance instead of
            // stacking copies.
            scheduler.getListenerManager().addJobListener(new QuartzJobListener());
            // 启动
            scheduler.start();
            logger.info("Cron Job【" + jobName + "】Create Success！");
        } catch (Exception e) {
            // Checked Quartz exceptions become unchecked here, so callers of the public create
            // methods see a RuntimeException rather than the declared Exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * 创建简单的调度任务
     * @param jobClazz            任务执行的类
     * @param jobName             任务名称
     * @param jobGroupName        任务所属组
     * @param triggerName         触发器名称
     * @param triggerGroupName    触发器所属组
     * @param jobStartDate        任务开始时间
     * @param jobEndDate          任务结束时间
     * @param executeUnit         间隔时间
     * @param param               参数
     */
    private static void createSimpleJob(Class jobClazz, String jobName, String jobGroupName,
                                        String triggerName, String triggerGroupName, LocalDateTime jobStartDate, LocalDateTime jobEndDate, Integer executeUnit, Map<String, Object> param) {
        Scheduler scheduler = null;
        try {
            //通过SchedulerFactory创建一个Scheduler实例
            scheduler = gSchedulerFactory.getScheduler();

            //用于描述Job实现类及其他的一些静态信息，构建一个作业实例
            JobDetail job = JobBuilder.newJob(jobClazz).withIdentity(jobName, jobGroupName).build();
            if (param != null) {
                for (Map.Entry<String, Object> entry : param.entrySet()) {
                    job.getJobDataMap().put(entry.getKey(), entry.getValue());
                }
            }

            //构建一个Trigger实例,每隔executeUnit秒执行一次
            //设定非法执行执行（错过触发）机制 Misfire机制
            SimpleTrigger trigger = TriggerBuilder.newTrigger()
                    .withIdentity(triggerName, triggerGroupName)
                    .startAt(DateUtil.formatLocalDateTimeToDate(jobStartDate == null ? LocalDateTime.now() : jobStartDate))
                    .endAt(DateUtil.formatLocalDateTimeToDate(jobEndDate == null ? Constants.DEFAULT_END_TIME : jobEndDate))
                    .withSchedule(SimpleScheduleBuilder.simpleSchedule()
                            .withIntervalInSeconds(executeUnit)
                            .repeatForever()
                            .withMisfireHandlingInstructionNextWithRemainingCount()
                    )
                    .build();
            // The trigger runs every executeUnit seconds, from jobStartDate (or now when null)
            // until jobEndDate (or DEFAULT_END_TIME when null). After a misfire it waits for the
            // next scheduled time instead of firing the missed runs.
            scheduler.scheduleJob(job, trigger);
            // Registered without a matcher, so once any simple task exists it checks every trigger
            // in the scheduler, cron ones included.
            scheduler.getListenerManager().addTriggerListener(new QuartzTriggerListener());
            scheduler.getListenerManager().addJobListener(new QuartzJobListener());
            // 启动
            scheduler.start();
            logger.info("Simple Job【" + jobName + "】Create Success！");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 查询任务
     */
    public static List<QuartzPojo> searchTask(String keyword) {
        return DatabaseCore.searchTask(keyword);
    }

    /**
     * 获取所有的任务
     */
    public static List<String> getAllJob() {

        Scheduler scheduler = null;
        List<String> jobNames = new ArrayList<>();
        try {
            scheduler = gSchedulerFactory.getScheduler();
            // Only names are collected, so group information is dropped; jobs made by this class
            // each sit in a group named after the job, so one name identifies one of them.
            List<String> jobGroups = scheduler.getJobGroupNames();
            for (String jobGroup : jobGroups) {
                for (JobKey jobKey : scheduler.getJobKeys(GroupMatcher.jobGroupEquals(jobGroup))) {
                    jobNames.add(jobKey.getName());
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return jobNames;
    }

    /**
     * 暂停任务
     *
     * @param jobName 任务名称
     */
    public static void pauseJob(String jobName) {
        Scheduler scheduler = null;
        try {
            QuartzPojo quartzPojo = DatabaseCore.getTaskByJobName(jobName);
            // A name with no record is ignored without touching the scheduler.
            if (quartzPojo == null) return;
            // Only INIT or COMPLETED tasks are paused. A task in EXECUTED or already in PAUSE is
            // left alone without error, so the caller cannot tell whether a pause happened.
            if (Constants.STATUS_INIT.equals(quartzPojo.getStatus()) || Constants.STATUS_COMPLETED.equals(quartzPojo.getStatus())) {
                scheduler = gSchedulerFactory.getScheduler();
                //通过jobName, 将对应的Job暂停
                JobKey jobKey = JobKey.jobKey(jobName, jobName + Constants.JOB_GROUP_NAME_SUFFIX);
                // Pausing the job pauses all of its triggers, so no further firings occur until
                // resumeJob.
                scheduler.pauseJob(jobKey);
                // Writing PAUSE also makes QuartzTriggerListener veto firings and makes
                // QuartzJobListener keep the status when a run already in progress ends.
                DatabaseCore.updateQuartzTaskStatus(jobName, Constants.STATUS_PAUSE);
                logger.info("Task【" + jobName + "】pause success！");
            }
        } catch (Exception e) {
            logger.info("Task【" + jobName + "】pause fail !" + e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 恢复任务
     *
     * @param jobName 任务名称
     */
    public static void resumeJob(String jobName) {
        Scheduler scheduler = null;
        try {
            QuartzPojo quartzPojo = DatabaseCore.getTaskByJobName(jobName);
            if(quartzPojo == null) return;
            // Only a PAUSE status is resumed; other statuses and missing records return quietly.
            if(Constants.STATUS_PAUSE.equals(quartzPojo.getStatus())) {
                scheduler = gSchedulerFactory.getScheduler();
                //通过jobName, 将对应的Job恢复
                JobKey jobKey = JobKey.jobKey(jobName, jobName + Constants.JOB_GROUP_NAME_SUFFIX);
                // Resuming applies each trigger's misfire rule to firings missed while paused:
                // cron jobs do nothing for them, simple jobs wait for their next time.
                scheduler.resumeJob(jobKey);
                // Status returns to INIT, which pauseJob accepts again and the trigger listener
                // does not veto.
                DatabaseCore.updateQuartzTaskStatus(jobName, Constants.STATUS_INIT);
                logger.info("Task【" + jobName + "】resume success ！");
            }
        } catch (Exception e) {
            logger.info("Task【" + jobName + "】resume fail ！" + e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 执行任务
     *
     * @param jobName 任务名称
     */
    public static void start(String jobName) {
        Scheduler scheduler = null;
        try {
            QuartzPojo quartzPojo = DatabaseCore.getTaskByJobName(jobName);
            scheduler = gSchedulerFactory.getScheduler();
            JobKey jobKey = JobKey.jobKey(jobName, jobName + Constants.JOB_GROUP_NAME_SUFFIX);
            // triggerJob fires the job once now through a temporary trigger, apart from its
            // schedule and stored status; a registered QuartzTriggerListener still checks the
            // record and can veto that run.
            scheduler.triggerJob(jobKey);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 暂停所有任务
     */
    private static void pauseAllJob() {
        Scheduler scheduler = null;
        try {
            scheduler = gSchedulerFactory.getScheduler();
            // pauseAll pauses every trigger group in the scheduler, including jobs made elsewhere,
            // and changes no stored status.
            scheduler.pauseAll();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 恢复所有任务
     */
    private static void resumeAllJob() {
        Scheduler scheduler = null;
        try {
            scheduler = gSchedulerFactory.getScheduler();
            // resumeAll lifts the pause on every trigger group, but stored PAUSE statuses stay, so
            // the trigger listener still vetoes those jobs.
            scheduler.resumeAll();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 启动所有
     */
    private static void startAll() {
        try {
            // Starting a scheduler that is already running has no further effect.
            Scheduler sched = gSchedulerFactory.getScheduler();
            //  启动
            sched.start();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 停止所有
     */
    private static void shutdownJobs() {
        try {
            Scheduler sched = gSchedulerFactory.getScheduler();
            // The check avoids a second shutdown; after shutdown the factory builds a fresh
            // scheduler on the next getScheduler call.
            if (!sched.isShutdown()) {
                sched.shutdown();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


}
