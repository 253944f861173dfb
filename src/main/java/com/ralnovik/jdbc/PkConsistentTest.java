/*
 * Checks that the id values returned from the itest table come back strictly increasing, which
 * means no id repeats in the result. It connects with fixed credentials and reads the row count
 * through the driver's CloudResultSet. It then walks exactly that many rows, comparing each id
 * with the previous one.
 */
package com.ralnovik.jdbc;

import com.ralnovik.guard.BaseTest;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Test the primary key is unique. 
 */
public class PkConsistentTest extends BaseTest {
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
        Connection conn = connect("itest", "itest");
        Statement statement = conn.createStatement();
        String sql = "select id from itest";
        ResultSet rs = statement.executeQuery(sql);
        int totalRecordCount = (int) ((CloudResultSet) rs).getRecordCount();
        int lastId = 0;
        for (int i = 0; i < totalRecordCount; i++) {
            rs.next();
            int currentId = rs.getInt(1);
            System.out.println(i + ": " + currentId);
            if (i > 0) {
                // The first row has no predecessor, so comparison starts at i = 1. This Java
                // assert is checked only when assertions are enabled with -ea.
                assert currentId > lastId;
            }
            lastId = currentId;
        }

        conn.close();
    }
}
