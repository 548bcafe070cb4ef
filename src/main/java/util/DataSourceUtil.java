/*
 * Loads datasource.properties once, when the class is first used, and serves its values: each
 * getConnection call opens a new JDBC connection from the url, username and password keys, and
 * getQuartzColony returns the cluster flag as a raw string.
 */
package util;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * 读取 datasource.properties，获取数据库连接
 */
public class DataSourceUtil {

    private static final Properties PROPERTIES = new Properties();

    static {
        // A missing resource yields a null stream, which load rejects. Any load error is rethrown
        // unchecked, so class initialisation fails and the class cannot be used.
        try (InputStream in = DataSourceUtil.class.getClassLoader().getResourceAsStream("datasource.properties")) {
            PROPERTIES.load(in);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 获取新的数据库连接，由调用方关闭
     */
    public static Connection getConnection() throws SQLException {
        // A key that is absent is passed as null. The caller must close the returned connection.
        return DriverManager.getConnection(PROPERTIES.getProperty("url"),
                PROPERTIES.getProperty("username"), PROPERTIES.getProperty("password"));
    }

    /**
     * 单机还是集群，true : 集群， false : 单机
     */
    public static String getQuartzColony() {
        // Returns null when the key is absent. It is not parsed to a boolean.
        return PROPERTIES.getProperty("quartz.colony");
    }
}
