/*
 * Runs ad hoc queries as the idata account against a local server and prints the SQL, the driver's
 * execution information, the column names and at most the first ten rows. Each query method hands
 * its SQL and bind values to one helper. The helper opens a new connection for every call and
 * closes the result set, statement and connection when it is done.
 */
package com.ralnovik.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Properties;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

public class IDataTest {

    public IDataTest() {
    }

    @BeforeClass
    public static void setUpClass() throws Exception {
    }

    @AfterClass
    public static void tearDownClass() throws Exception {
    }

    @Before
    public void setUp() {
    }

    @After
    public void tearDown() {
    }

    public void testQuery15() throws Exception {
        String sql = "select p.intelligence_id, p.title, creation_date from i_product p, i_body b where p.intelligence_id = b.intelligence_id and body like ? and creation_date >= 1219126400000 and creation_date <= 1319126400000 order by creation_date desc";
        // The pattern is wrapped in % on both sides, so it matches the text anywhere inside body.
        executeSql(sql, new Object[]{"%美国%"});
    }

    public void testQuery16() throws Exception {
        String sql = "select p.intelligence_id, creation_date from i_product p where creation_date >= ? and creation_date <= 1319126400000 and intelligence_id >= 0 and intelligence_id <= 1000 order by creation_date desc";

        // The l suffix is required because the value exceeds the int range; setObject then binds
        // it as a Long.
        executeSql(sql, new Object[]{1309126400000l});
    }

    /**
     * Binds objs[i] to placeholder i + 1, because JDBC parameter indexes start at 1; a null array
     * binds nothing.
     */
    private void executeSql(String sql, Object[] objs) throws Exception {
        System.out.println("");
        System.out.println(sql);
        String userName = "idata";
        String password = "idata";
        CloudDriver driver = new CloudDriver();
        Properties info = new Properties();
        info.put("user", userName);
        info.put("password", password);
        Connection connection = driver.connect("jdbc:ralnovik:@localhost:1978", info);

        PreparedStatement ps = connection.prepareStatement(sql);
        if (objs != null) {
            for (int i = 0; i < objs.length; i++) {
                ps.setObject(i + 1, objs[i]);
            }
        }
        ResultSet rs = ps.executeQuery();
        // The cast relies on the driver returning its own result-set type; when getExecutionInfo
        // returns null, no execution lines are printed.
        CloudResultSet crs = (CloudResultSet) rs;
        String[] executeInfos = crs.getExecutionInfo();
        if (executeInfos != null) {
            for (String executeInfo : executeInfos) {
                System.out.println(executeInfo);
            }
        }

        ResultSetMetaData metaData = rs.getMetaData();
        int columnCount = metaData.getColumnCount();
        for (int i = 0; i < columnCount; i++) {
            System.out.print(metaData.getColumnName(i + 1) + " ");
        }
        System.out.println("");

        // Print at most the first 10 rows
        int index = 0;
        while (rs.next()) {
            System.out.print(index + ": ");
            for (int i = 0; i < columnCount; i++) {
                System.out.print(rs.getObject(i + 1) + " ");
            }
            System.out.println();
            // The pre-increment stops the loop after the tenth printed row, so RecordCount reports
            // the rows printed, capped at 10, not the size of the full result.
            if (++index >= 10) {
                break;
            }
        }
        System.out.println("RecordCount = " + index);

        rs.close();
        ps.close();
        connection.close();
    }
}
