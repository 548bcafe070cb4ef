/*
 * Stores and reads scheduled-task rows in the quartz_task table through JDBC. Each public method
 * gets its own connection from DataSourceUtil, builds SQL by joining the space-padded constants
 * below, binds values on a PreparedStatement, and releases everything through closeDatabaseInfo in
 * a finally block. insertQuartz and updateQuartz first turn their arguments into a QuartzPojo with
 * generQuartzDomain, and the read methods turn each row back into one with generDomain. SQL errors
 * are printed and rethrown as RuntimeException, while a failure while mapping a row yields null
 * instead. Apart from these constants, no state is shared between calls.
 */
package table;

import constant.Constants;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import util.DataSourceUtil;
import util.DateUtil;

public class DatabaseCore {

  /**
   * Names carry a space on each side, so joining constants with no separator still gives valid
   * SQL, as in " UPDATE " + " quartz_task " + " SET ". generDomain trims them back to bare names
   * before looking up ResultSet columns.
   */
  private static final String TABLE_NAME = " quartz_task ";
  private static final String COLUMN_ID = " id ";
  private static final String COLUMN_JOB_CLASS_NAME = " job_classname ";
  private static final String COLUMN_JOB_NAME = " job_name ";
  private static final String COLUMN_JOB_GROUP = " job_group ";
  private static final String COLUMN_TRIGGER_NAME = " trigger_name ";
  private static final String COLUMN_TRIGGER_GROUP = " trigger_group ";
  private static final String COLUMN_START_TIME = " start_time ";
  private static final String COLUMN_END_TIME = " end_time ";
  private static final String COLUMN_UNIT = " unit ";
  private static final String COLUMN_CRON = " cron ";
  private static final String COLUMN_STATUS = " status ";
  private static final String COLUMN_LAST_EXECUTE_START_TIME = " last_execute_start_time ";
  private static final String COLUMN_LAST_EXECUTE_END_TIME = " last_execute_end_time ";
  private static final String COLUMN_DESCRIPTION = " description ";
  /**
   * Keywords are padded the same way, so any order of appends keeps tokens apart.
   */
  private static final String INSERT_KEYWORD = " INSERT INTO ";
  private static final String UPDATE_KEYWORD = " UPDATE ";
  private static final String SELECT_KEYWORD = " SELECT ";
  private static final String FROM_KEYWORD = " FROM ";
  private static final String AS_KEYWORD = " AS ";
  private static final String VALUE_KEYWORD = " VALUES ";
  private static final String SET_KEYWORD = " SET ";
  private static final String WHERE_KEYWORD = " WHERE ";
  private static final String LIKE_KEYWORD = " LIKE ";

  /**
   * Adds one row for eleven columns in the order listed. id and the two last-execute columns are
   * not written, so the table supplies whatever it assigns to them.
   */
  private static void insert(QuartzPojo quartzPojo) {
    Connection conn = null;
    PreparedStatement pstm = null;
    try {
      conn = DataSourceUtil.getConnection();

      // The eleven placeholders must match the eleven columns above one for one. Adding a column
      // needs one more "?" and one more bind in the same position.
      StringBuilder insertSql = new StringBuilder(INSERT_KEYWORD);
      insertSql
          .append(TABLE_NAME)
          .append("(")
          .append(COLUMN_JOB_CLASS_NAME)
          .append(",")
          .append(COLUMN_JOB_NAME)
          .append(",")
          .append(COLUMN_JOB_GROUP)
          .append(",")
          .append(COLUMN_TRIGGER_NAME)
          .append(",")
          .append(COLUMN_TRIGGER_GROUP)
          .append(",")
          .append(COLUMN_START_TIME)
          .append(",")
          .append(COLUMN_END_TIME)
          .append(",")
          .append(COLUMN_UNIT)
          .append(",")
          .append(COLUMN_CRON)
          .append(",")
          .append(COLUMN_STATUS)
          .append(",")
          .append(COLUMN_DESCRIPTION)
          .append(")")
          .append(VALUE_KEYWORD)
          .append("(")
          .append("?,?,?,?,?,?,?,?,?,?,?")
          .append(")");

      pstm = conn.prepareStatement(insertSql.toString());
      pstm.setString(1, quartzPojo.getJobClassName());
      pstm.setString(2, quartzPojo.getJobName());
      pstm.setString(3, quartzPojo.getJobGroup());
      pstm.setString(4, quartzPojo.getTriggerName());
      pstm.setString(5, quartzPojo.getTriggerGroup());
      pstm.setString(6, quartzPojo.getStartTime());
      pstm.setString(7, quartzPojo.getEndTime());
      pstm.setInt(8, quartzPojo.getUnit());
      pstm.setString(9, quartzPojo.getCron());
      // Status is always bound from Constants.STATUS_INIT, whatever status the pojo carries.
      pstm.setString(10, Constants.STATUS_INIT);
      pstm.setString(11, quartzPojo.getDescription());
      pstm.execute();
    } catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    } finally {
      // insert has no ResultSet or plain Statement, so only the prepared statement and the
      // connection are passed.
      closeDatabaseInfo(pstm, null, null, conn);
    }
  }

  /**
   * Overwrites every editable column of each row whose job_name equals the pojo's job name. If no
   * row matches, nothing changes and no error is raised.
   */
  private static void update(QuartzPojo quartzPojo) {
    Connection conn = null;
    PreparedStatement pstm = null;
    try {
      conn = DataSourceUtil.getConnection();

      StringBuilder updateSql = new StringBuilder(UPDATE_KEYWORD);
      updateSql
          .append(TABLE_NAME)
          .append(SET_KEYWORD)
          .append(COLUMN_JOB_CLASS_NAME)
          .append("=")
          .append("?")
          .append(",")
          .append(COLUMN_JOB_NAME)
          .append("=")
          .append("?")
          .append(",")
          .append(COLUMN_JOB_GROUP)
          .append("=")
          .append("?")
          .append(",")
          .append(COLUMN_TRIGGER_NAME)
          .append("=")
          .append("?")
          .append(",")
          .append(COLUMN_TRIGGER_GROUP)
          .append("=")
          .append("?")
          .append(",")
          .append(COLUMN_START_TIME)
          .append("=")
          .append("?")
          .append(",")
          .append(COLUMN_END_TIME)
          .append("=")
          .append("?")
          .append(",")
          .append(COLUMN_UNIT)
          .append("=")
          .append("?")
          .append(",")
          .append(COLUMN_CRON)
          .append("=")
          .append("?")
          .append(",")
          .append(COLUMN_STATUS)
          .append("=")
          .append("?")
          .append(",")
          .append(COLUMN_DESCRIPTION)
          .append("=")
          .append("?")
          .append(WHERE_KEYWORD)
          .append(COLUMN_JOB_NAME)
          .append("=")
          .append("?");

      pstm = conn.prepareStatement(updateSql.toString());

      // Parameters 1 to 11 follow the SET list in order, and parameter 12 is the WHERE key. The
      // job name is both written and matched, so the matched rows keep their name.
      pstm.setString(1, quartzPojo.getJobClassName());
      pstm.setString(2, quartzPojo.getJobName());
      pstm.setString(3, quartzPojo.getJobGroup());
      pstm.setString(4, quartzPojo.getTriggerName());
      pstm.setString(5, quartzPojo.getTriggerGroup());
      pstm.setString(6, quartzPojo.getStartTime());
      pstm.setString(7, quartzPojo.getEndTime());
      pstm.setInt(8, quartzPojo.getUnit());
      pstm.setString(9, quartzPojo.getCron());
      // Unlike insert, status comes from the pojo. Through updateQuartz it is STATUS_INIT, so an
      // update puts the task back to its initial status.
      pstm.setString(10, quartzPojo.getStatus());
      pstm.setString(11, quartzPojo.getDescription());
      pstm.setString(12, quartzPojo.getJobName());
      pstm.execute();
    } catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    } finally {
      closeDatabaseInfo(pstm, null, null, conn);
    }
  }

  /**
   * Marks the start of a run by writing last_execute_start_time and status in one statement, for
   * every row with the given job name. Both values are stored exactly as the caller formats them.
   */
  public static void updateQuartzStartTimeAndStatus(
      String jobName, String lastExecuteStartTime, String status) {
    Connection conn = null;
    PreparedStatement pstm = null;
    try {
      conn = DataSourceUtil.getConnection();

      StringBuilder updateSql = new StringBuilder(UPDATE_KEYWORD);
      updateSql
          .append(TABLE_NAME)
          .append(SET_KEYWORD)
          .append(COLUMN_LAST_EXECUTE_START_TIME)
          .append("=")
          .append("?")
          .append(",")
          .append(COLUMN_STATUS)
          .append("=")
          .append("?")
          .append(WHERE_KEYWORD)
          .append(COLUMN_JOB_NAME)
          .append("=")
          .append("?");

      pstm = conn.prepareStatement(updateSql.toString());
      pstm.setString(1, lastExecuteStartTime);
      pstm.setString(2, status);
      pstm.setString(3, jobName);
      pstm.execute();
    } catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    } finally {
      closeDatabaseInfo(pstm, null, null, conn);
    }
  }

  /**
   * Records the end of a run. Status is optional: a null or blank status writes only the end time
   * and leaves the stored status as it was.
   */
  public static void updateQuartzTaskEndTimeAndStatus(
      String jobName, String lastExecuteEndTime, String status) {
    Connection conn = null;
    PreparedStatement pstm = null;
    StringBuilder updateSql = new StringBuilder();
    // Decided once, so the SQL text and the bind positions below agree. For example, status ""
    // gives "SET last_execute_end_time = ? WHERE job_name = ?" with two parameters.
    boolean updateStatus = StringUtils.isNotBlank(status);
    try {
      updateSql.append(UPDATE_KEYWORD).append(TABLE_NAME).append(SET_KEYWORD);
      if (updateStatus) {
        updateSql
            .append(COLUMN_LAST_EXECUTE_END_TIME)
            .append("=")
            .append("?")
            .append(",")
            .append(COLUMN_STATUS)
            .append("=")
            .append("?");
      } else {
        updateSql.append(COLUMN_LAST_EXECUTE_END_TIME).append("=").append("?");
      }
      updateSql.append(WHERE_KEYWORD).append(COLUMN_JOB_NAME).append("=").append("?");
      // Here the connection is opened only after the SQL is built, so building the text never
      // holds a connection.
      conn = DataSourceUtil.getConnection();
      pstm = conn.prepareStatement(updateSql.toString());
      // The job name moves from parameter 3 to parameter 2 when the status column is left out.
      if (updateStatus) {
        pstm.setString(1, lastExecuteEndTime);
        pstm.setString(2, status);
        pstm.setString(3, jobName);
      } else {
        pstm.setString(1, lastExecuteEndTime);
        pstm.setString(2, jobName);
      }
      pstm.execute();
    } catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    } finally {
      closeDatabaseInfo(pstm, null, null, conn);
    }
  }

  /**
   * Changes only the status column of the rows with this job name. Last-execute times stay
   * untouched.
   */
  public static void updateQuartzTaskStatus(String jobName, String status) {
    Connection conn = null;
    PreparedStatement pstm = null;
    try {
      conn = DataSourceUtil.getConnection();

      StringBuilder updateSql = new StringBuilder();
      updateSql
          .append(UPDATE_KEYWORD)
          .append(TABLE_NAME)
          .append(SET_KEYWORD)
          .append(COLUMN_STATUS)
          .append("=")
          .append("?")
          .append(WHERE_KEYWORD)
          .append(COLUMN_JOB_NAME)
          .append("=")
          .append("?");

      pstm = conn.prepareStatement(updateSql.toString());
      pstm.setString(1, status);
      pstm.setString(2, jobName);
      pstm.execute();
    } catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    } finally {
      closeDatabaseInfo(pstm, null, null, conn);
    }
  }

  /**
   * Returns null when no row matches. When several rows share the name, the loop keeps the last
   * row the database returns, since the query has no ORDER BY.
   */
  public static QuartzPojo getTaskByJobName(String jobName) {
    Connection conn = null;
    PreparedStatement st = null;
    ResultSet rs = null;
    QuartzPojo quartzPojo = null;
    try {
      conn = DataSourceUtil.getConnection();

      StringBuilder selectSql = new StringBuilder();
      selectSql
          .append(SELECT_KEYWORD)
          .append("*")
          .append(FROM_KEYWORD)
          .append(TABLE_NAME)
          .append(WHERE_KEYWORD)
          .append(COLUMN_JOB_NAME)
          .append("=")
          .append("?");

      st = conn.prepareStatement(selectSql.toString());
      st.setString(1, jobName);
      rs = st.executeQuery();
      while (rs.next()) {
        // generDomain returns null if mapping fails, so the result can also be null for a row that
        // exists.
        quartzPojo = generDomain(rs);
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    } finally {
      // rs sits before st in closeDatabaseInfo's order, so the result set closes before its
      // statement.
      closeDatabaseInfo(null, rs, st, conn);
    }
    return quartzPojo;
  }

  /**
   * Lists tasks whose job name contains keyword. A null or blank keyword drops the WHERE clause
   * and returns every row, and no match returns an empty list, never null.
   */
  public static List<QuartzPojo> searchTask(String keyword) {
    Connection conn = null;
    PreparedStatement st = null;
    ResultSet rs = null;
    List<QuartzPojo> quartzPojoList = new ArrayList<>();
    boolean filterByKeyword = StringUtils.isNotBlank(keyword);
    try {
      StringBuilder selectSql = new StringBuilder();
      selectSql.append(SELECT_KEYWORD).append("*").append(FROM_KEYWORD).append(TABLE_NAME);
      if (filterByKeyword) {
        selectSql.append(WHERE_KEYWORD)
                .append(COLUMN_JOB_NAME)
                .append(LIKE_KEYWORD)
                .append("?");
      }

      conn = DataSourceUtil.getConnection();
      st = conn.prepareStatement(selectSql.toString());
      if (filterByKeyword) {
        // Wraps the keyword for a substring match. For example, "sync" is bound as "%sync%" and
        // matches "daily-sync-job".
        st.setString(1, "%" + keyword + "%");
      }
      rs = st.executeQuery();
      while (rs.next()) {
        // A row that generDomain fails to map is added as a null element.
        quartzPojoList.add(generDomain(rs));
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    } finally {
      closeDatabaseInfo(null, rs, st, conn);
    }
    return quartzPojoList;
  }

  /**
   * Builds the row from scheduler-style arguments and inserts it. jobClazz must be non-null,
   * because its getName() gives the stored class name.
   */
  public static void insertQuartz(
          Class jobClazz,
          String jobName,
          String jobGroupName,
          String triggerName,
          String triggerGroupName,
          LocalDateTime jobStartDate,
          LocalDateTime jobEndDate,
          Integer executeUnit,
          String cron,
          String description) {
    insert(generQuartzDomain(jobClazz, jobName, jobGroupName, triggerName, triggerGroupName, jobStartDate, jobEndDate, executeUnit, cron, description));
  }

  /**
   * Rebuilds the row from the same arguments and overwrites the stored one with the same jobName.
   * The status is reset as described in update.
   */
  public static void updateQuartz(
          Class jobClazz,
          String jobName,
          String jobGroupName,
          String triggerName,
          String triggerGroupName,
          LocalDateTime jobStartDate,
          LocalDateTime jobEndDate,
          Integer executeUnit,
          String cron,
          String description) {
    update(generQuartzDomain(jobClazz, jobName, jobGroupName, triggerName, triggerGroupName, jobStartDate, jobEndDate, executeUnit, cron, description));
  }

  /**
   * Picks one of two schedule forms. With a non-blank cron, start and end time are stored as "-"
   * and cron as given. Otherwise cron is stored as "-", the start defaults to now and the end to
   * Constants.DEFAULT_END_TIME, both formatted by DateUtil. For example, cron null and
   * jobStartDate null store the current time as the start. A null executeUnit becomes 0.
   */
  private static QuartzPojo generQuartzDomain(
          Class jobClazz,
          String jobName,
          String jobGroupName,
          String triggerName,
          String triggerGroupName,
          LocalDateTime jobStartDate,
          LocalDateTime jobEndDate,
          Integer executeUnit,
          String cron,
          String description) {
    return new QuartzPojo()
            .setJobClassName(jobClazz.getName())
            .setJobName(jobName)
            .setJobGroup(jobGroupName)
            .setTriggerName(triggerName)
            .setTriggerGroup(triggerGroupName)
            .setStartTime(StringUtils.isBlank(cron) ? DateUtil.formatLocalDateTimeToString(jobStartDate == null ? LocalDateTime.now() : jobStartDate) : "-")
            .setEndTime(StringUtils.isBlank(cron) ? DateUtil.formatLocalDateTimeToString(jobEndDate == null ? Constants.DEFAULT_END_TIME : jobEndDate) : "-")
            .setUnit(executeUnit == null ? 0 : executeUnit)
            .setCron(StringUtils.isNotBlank(cron) ? cron : "-")
            .setStatus(Constants.STATUS_INIT)
            .setDescription(description);
  }

  /**
   * Maps the cursor's current row by column name. getInt turns an SQL NULL unit into 0. Any
   * exception is printed and swallowed, and the method returns null, so callers must expect null
   * rather than an exception.
   */
  private static QuartzPojo generDomain(ResultSet rs) {
    try {
      return new QuartzPojo()
          .setId(rs.getString(COLUMN_ID.trim()))
          .setJobClassName(rs.getString(COLUMN_JOB_CLASS_NAME.trim()))
          .setJobName(rs.getString(COLUMN_JOB_NAME.trim()))
          .setJobGroup(rs.getString(COLUMN_JOB_GROUP.trim()))
          .setTriggerName(rs.getString(COLUMN_TRIGGER_NAME.trim()))
          .setTriggerGroup(rs.getString(COLUMN_TRIGGER_GROUP.trim()))
          .setStartTime(rs.getString(COLUMN_START_TIME.trim()))
          .setEndTime(rs.getString(COLUMN_END_TIME.trim()))
          .setUnit(rs.getInt(COLUMN_UNIT.trim()))
          .setCron(rs.getString(COLUMN_CRON.trim()))
          .setLastExecuteStartTime(rs.getString(COLUMN_LAST_EXECUTE_START_TIME.trim()))
          .setLastExecuteEndTime(rs.getString(COLUMN_LAST_EXECUTE_END_TIME.trim()))
          .setStatus(rs.getString(COLUMN_STATUS.trim()))
          .setDescription(rs.getString(COLUMN_DESCRIPTION.trim()));
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Closes the given objects in the order prepared statement, result set, statement, connection,
   * and skips each null. Update methods fill the first slot and query methods the second and
   * third, so a result set always closes before its statement and the connection closes last.
   */
  private static void closeDatabaseInfo(
      PreparedStatement pstm, ResultSet rs, Statement st, Connection conn) {
    if (pstm != null) {
      try {
        pstm.close();
      } catch (SQLException e) {
        e.printStackTrace();
        throw new RuntimeException(e);
      }
    }
    if (rs != null) {
      try {
        rs.close();
      } catch (SQLException e) {
        e.printStackTrace();
        throw new RuntimeException(e);
      }
    }
    if (st != null) {
      try {
        st.close();
      } catch (SQLException e) {
        e.printStackTrace();
        throw new RuntimeException(e);
      }
    }
    if (conn != null) {
      try {
        conn.close();
      } catch (SQLException e) {
        e.printStackTrace();
        throw new RuntimeException(e);
      }
    }
  }
}
