/*
 * Timing test that rebuilds the test schema, then inserts 1,000,000 rows into ralnovikTest through
 * one prepared statement in batches of 5000. After each batch it prints the running row count with
 * the batch time and the total time in whole seconds. Column values come from BaseTest helpers
 * keyed by the row id, and all work is committed at the end.
 */
package com.ralnovik.jdbc;

import com.ralnovik.guard.BaseTest;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PInsterTest extends BaseTest
{
    @BeforeClass
    public static void setUpClass()
            throws Exception
    {
    }

    @AfterClass
    public static void tearDownClass()
            throws Exception
    {
    }

    @Before
    public void setUp()
    {
    }

    @After
    public void tearDown()
    {
    }

    @Test
    public void setupBigTable()
            throws Exception
    {
        // Dropping and recreating the user schema gives each run an empty starting point.
        dropUserSchema();
        createUserSchema();

        Connection conn = connect("itest", "itest");
        String sql = "insert into " + "ralnovikTest (id, floatColumn, doubleColumn, intColumn, longColumn, tinyNumericColumn, smallNumericColumn, bigNumericColumn, varcharColumn, charColumn, dateColumn, timestampColumn, clobColumn) values (?,?,?,?,?,?,?,?,?,?,?,?,?)";
        PreparedStatement pstmt = conn.prepareStatement(sql);

        int nrRecords = 1000000;
        int pcount = 5000;
        long startime = System.currentTimeMillis();
        long currtime = 0;
        // 200 batches: the first covers ids 0 to 4999, the next 5000 to 9999, and so on up to
        // 999,999.
        for (int id = 0; id < nrRecords; id += pcount) {
            long localStartTime = System.currentTimeMillis();
            int[] ids = new int[pcount];
            for (int i = 0; i < pcount; i++)
                ids[i] = id + i;
            pinsert(pstmt, ids);
            currtime = System.currentTimeMillis();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Date curDate = new Date(currtime);
            // Elapsed times are divided as longs, so 1999 ms prints as 1 second.
            System.out.println(formatter.format(curDate) + " Insert " + (id + pcount) + " records for " + (currtime - localStartTime)/1000 + "/" + (currtime - startime)/1000 + " seconds");
        }
        pstmt.close();


        // Rows are committed only after every batch has been sent.
        conn.commit();
        System.out.println("Work done, time elapsed: " + (System.currentTimeMillis() - startime)/1000 + " seconds");

        conn.commit();
        conn.close();
    }

    /**
     * Binds the 13 parameters in the order of the insert column list and queues one row per id.
     * The tiny numeric value is bound as a float, and the small and big numeric values as doubles.
     */
    protected final void pinsert(PreparedStatement pstmt, int[] ids)
            throws Exception
    {
        for (int i = 0; i < ids.length; i++) {
            int id = ids[i];

            pstmt.setInt(1, id);
            pstmt.setFloat(2, floatColumnValue(id));
            pstmt.setDouble(3, doubleColumnValue(id));
            pstmt.setInt(4, intColumnValue(id));
            pstmt.setLong(5, longColumnValue(id));
            pstmt.setFloat(6, tinyNumericColumnValue(id));
            pstmt.setDouble(7, smallNumericColumnValue(id));
            pstmt.setDouble(8, bigNumericColumnValue(id));
            pstmt.setString(9, varcharColumnValue(id));
            pstmt.setString(10, charColumnValue(id));
            pstmt.setDate(11, dateColumnValue(id));
            pstmt.setTimestamp(12, timestampColumnValue(id));
            pstmt.setString(13, clobColumnValue(id));
            pstmt.addBatch();
        }
        // All rows queued for this call are sent at once; JDBC empties the batch once executeBatch
        // returns, so the statement can be reused for the next ids.
        pstmt.executeBatch();
    }
}
