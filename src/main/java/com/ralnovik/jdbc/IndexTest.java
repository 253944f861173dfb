/*
 * Loads thirty million rows into a new table in the freshly recreated itest schema through batched
 * prepared inserts. It then copies the table with create-as-select and forces a checkpoint on the
 * driver's connection before closing. The schema helpers come from the base test, so each run
 * starts from an empty table.
 */
package com.ralnovik.jdbc;

import com.ralnovik.guard.BaseTest;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class IndexTest extends BaseTest {
    public IndexTest() {
    }

    @BeforeClass
    public static void setUpClass() {
    }

    @AfterClass
    public static void tearDownClass() {
    }

    @Before
    public void setUp() {
    }

    @After
    public void tearDown() {
    }

    @Test
    public void test() throws Exception {
        dropUserSchema();
        createUserSchema();
        Connection conn = connect("itest", "itest");
        String sql = "create table testindex(intColumn integer, name varchar(32))";
        Statement stmt = conn.createStatement();
        stmt.executeUpdate(sql);
        int batchCount = 30000000;
        sql = "insert into testindex values(?, ?)";
        PreparedStatement pstmt = conn.prepareStatement(sql);
        for(int i = 0; i < batchCount; i++) {
            pstmt.setInt(1, i);
            // Names cycle every 100000 rows, so the table holds only 100000 distinct name values,
            // each repeated 300 times.
            pstmt.setString(2, "name_" + (i % 100000));
            pstmt.addBatch();
            // The test also matches at i = 0, so the first batch sends a single row; after that
            // each flush carries 100000 rows.
            if(i % 100000 == 0) {
                pstmt.executeBatch();
                System.out.println("Inserted " + i + "/" + batchCount);
            }
            if(i % 100000 == 0) {
                conn.commit();
            }
        }
        // Flushes the tail batch: the last in-loop flush is at i = 29900000, leaving rows 29900001
        // to 29999999 (99999 rows) pending.
        pstmt.executeBatch();
        conn.commit();
        stmt.executeUpdate("create table testindex1 as select * from testindex");
        ((CloudConnection)conn).checkPoint();
        conn.close();
    }
}
