/*
 * Holds one quartz_task row as plain values: times are kept as already-formatted strings, and unit
 * as a nullable Integer. Every setter returns this, so DatabaseCore builds instances in a single
 * chain, whether from method arguments or from a ResultSet row.
 */
package table;

/**
 * 对应数据库 quartz_task 表数据
 */
public class QuartzPojo {

  /** 主键 */
  private String id;

  /** Class 全限定名 */
  private String jobClassName;

  /** 任务名称 */
  private String jobName;

  /** 任务分组 */
  private String jobGroup;

  /** 触发器名称 */
  private String triggerName;

  /** 触发器分组 */
  private String triggerGroup;

  /** 执行频率 */
  private Integer unit;

  /** 执行开始时间 */
  private String startTime;

  /** 执行结束时间 */
  private String endTime;

  /** cron 表达式 */
  private String cron;

  /** 当前任务最后一次执行开始时间 */
  private String lastExecuteStartTime;

  /** 当前任务最后一次执行结束时间 */
  private String lastExecuteEndTime;

  /** 当前状态 */
  private String status;

  /** 任务描述 */
  private String description;

  public String getId() {
    return id;
  }

  /**
   * The id is filled only from rows read back. DatabaseCore never sends it on insert or update.
   */
  public QuartzPojo setId(String id) {
    this.id = id;
    return this;
  }

  public String getJobClassName() {
    return jobClassName;
  }

  public QuartzPojo setJobClassName(String jobClassName) {
    this.jobClassName = jobClassName;
    return this;
  }

  public String getJobName() {
    return jobName;
  }

  public QuartzPojo setJobName(String jobName) {
    this.jobName = jobName;
    return this;
  }

  public String getJobGroup() {
    return jobGroup;
  }

  public QuartzPojo setJobGroup(String jobGroup) {
    this.jobGroup = jobGroup;
    return this;
  }

  public String getTriggerName() {
    return triggerName;
  }

  public QuartzPojo setTriggerName(String triggerName) {
    this.triggerName = triggerName;
    return this;
  }

  public String getTriggerGroup() {
    return triggerGroup;
  }

  public QuartzPojo setTriggerGroup(String triggerGroup) {
    this.triggerGroup = triggerGroup;
    return this;
  }

  public String getStartTime() {
    return startTime;
  }

  /**
   * Holds a formatted time, or "-" when the task is scheduled by cron.
   */
  public QuartzPojo setStartTime(String startTime) {
    this.startTime = startTime;
    return this;
  }

  public String getEndTime() {
    return endTime;
  }

  public QuartzPojo setEndTime(String endTime) {
    this.endTime = endTime;
    return this;
  }

  public String getStatus() {
    return status;
  }

  public QuartzPojo setStatus(String status) {
    this.status = status;
    return this;
  }

  public Integer getUnit() {
    return unit;
  }

  /**
   * Null is accepted here, but insert and update unbox this value through setInt, so it must be
   * set before writing. generQuartzDomain substitutes 0 for null.
   */
  public QuartzPojo setUnit(Integer unit) {
    this.unit = unit;
    return this;
  }

  public String getLastExecuteStartTime() {
    return lastExecuteStartTime;
  }

  /**
   * Filled only from stored rows. Inserts never write it. It changes only through
   * updateQuartzStartTimeAndStatus.
   */
  public QuartzPojo setLastExecuteStartTime(String lastExecuteStartTime) {
    this.lastExecuteStartTime = lastExecuteStartTime;
    return this;
  }

  public String getLastExecuteEndTime() {
    return lastExecuteEndTime;
  }

  /**
   * Changes only through updateQuartzTaskEndTimeAndStatus, never through insert or update.
   */
  public QuartzPojo setLastExecuteEndTime(String lastExecuteEndTime) {
    this.lastExecuteEndTime = lastExecuteEndTime;
    return this;
  }

  public String getCron() {
    return cron;
  }

  /**
   * Holds "-" when the task uses start and end times instead of a cron expression.
   */
  public QuartzPojo setCron(String cron) {
    this.cron = cron;
    return this;
  }

  public String getDescription() {
    return description;
  }

  public QuartzPojo setDescription(String description) {
    this.description = description;
    return this;
  }
}
