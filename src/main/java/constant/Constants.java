/*
 * Holds the fixed values shared by QuartzApi and the listeners: listener names, the suffixes that
 * turn a task name into Quartz keys, the default end time for simple triggers, and the four status
 * strings stored in the task table.
 */
package constant;

import java.time.LocalDateTime;

/**
 * Statuses move INIT to EXECUTED to COMPLETED through QuartzJobListener, while pauseJob and
 * resumeJob set and clear PAUSE.
 */
public class Constants {

    /**
     * JobListener监听器名称
     */
    public static final String QUARTZ_JOB_LISTENER_NAME = "QuartzJobListener";
    /**
     * QuartzTriggerListener监听器名称
     */
    public static final String QUARTZ_TRIGGER_LISTENER_NAME = "QuartzTriggerListener";
    /**
     * 判断定时任务为单机还是集群，true : 集群， false : 单机
     */
    public static final String QUARTZ_COLONY = "false";
    /**
     * jobGroupName后缀
     */
    public static final String JOB_GROUP_NAME_SUFFIX = "Group";
    /**
     * triggerName后缀
     */
    public static final String TRIGGER_NAME_SUFFIX = "Trigger";
    /**
     * triggerGroupName后缀
     */
    public static final String TRIGGER_GROUP_NAME_SUFFIX = "TriggerGroup";
    /**
     * 默认结束时间
     */
    public static final LocalDateTime DEFAULT_END_TIME = LocalDateTime.parse("2099-12-31T23:59:59");
    /**
     * 定时任务状态：暂停
     */
    public static final String STATUS_PAUSE = "PAUSE";
    /**
     * 定时任务状态：创建
     */
    public static final String STATUS_INIT = "INIT";
    /**
     * 定时任务状态：结束
     */
    public static final String STATUS_COMPLETED = "COMPLETED";
    /**
     * 定时任务状态：执行中
     */
    public static final String STATUS_EXECUTED = "EXECUTED";


}
