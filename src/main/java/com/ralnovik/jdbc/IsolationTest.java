/*
 * Seeds a four-row table, then runs an inserting thread and a querying thread, each on its own
 * connection, that hand control back and forth with wait and notify on two lock objects. The
 * querying side reads the table three times: before any new rows, after two inserts that are not
 * yet committed, and after five more inserts and a commit. The printed row sets show which of the
 * other connection's changes are visible at each step. Every wait has a timeout, so a notify that
 * arrives before its wait only delays a step instead of blocking forever.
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

public class IsolationTest extends BaseTest {
    /**
     * The update thread waits here; the query thread notifies it after its first read and again
     * after its last.
     */
    private final Object updateLock = new Object();
    /**
     * The query thread waits here; the update thread notifies it after its first two inserts and
     * after its commit.
     */
    private final Object queryLock = new Object();
    /**
     * Next primary key for the update thread's inserts; it is set to 5 once ids 1 to 4 are seeded,
     * and only the update thread increments it.
     */
    private int id = 0;

    public IsolationTest() {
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

    @Test
    public void test() throws Exception {
        dropUserSchema();
        createUserSchema();
        Connection conn = connect("itest", "itest");
        Statement statement = conn.createStatement();
        String sql = "create table ralnovikTest1 (id number(10) primary key, value integer)";
        statement.execute(sql);
        sql = "insert into ralnovikTest1 values (1, 1)";
        statement.executeUpdate(sql);
        sql = "insert into ralnovikTest1 values (2, 1)";
        statement.executeUpdate(sql);
        sql = "insert into ralnovikTest1 values (3, 1)";
        statement.executeUpdate(sql);
        sql = "insert into ralnovikTest1 values (4, 1)";
        statement.executeUpdate(sql);
        conn.commit();
        // New keys continue after the four seeded ids, so the later inserts get ids 5 to 11
        // without colliding.
        id = 5;
        System.out.println("Insert and commit 4 records");
        
        // The seeding connection is closed before the threads start, so the reads and the inserts
        // each run on their own separate connection.
        conn.close();
        
        UpdateThread updateThread = new UpdateThread();
        updateThread.start();
        sql = "select * from ralnovikTest1";
        QueryThread queryThread = new QueryThread(sql);
        queryThread.start();
        // Both joins keep the test method alive until the two threads finish their exchange.
        updateThread.join();
        queryThread.join();
    }
    
    private class UpdateThread extends Thread{

        @Override
        public void run() {
            try {
                // Holds the inserts back until the query thread has taken its first snapshot, or
                // for at most 20 seconds.
                synchronized(updateLock) {
                    updateLock.wait(20000);
                }
                String sql = null;
                Connection conn = connect("itest", "itest");
                Statement statement = conn.createStatement();
                // The first round adds two rows, ids 5 and 6, before any commit is issued.
                int count = 2;
                for(int i = 0; i < count; i++) {
                    sql = "insert into ralnovikTest1 values (" + (id) + ", 1)";
                    id++;
                    statement.executeUpdate(sql);
                }
                sql = "select * from ralnovikTest1";
                statement.executeQuery(sql);
                System.out.println("Insert " + count + " more records");
                // Wakes the query thread for its second read while these two inserts are still
                // uncommitted.
                synchronized(queryLock) {
                    queryLock.notify();
                }
                // The query thread does not notify updateLock after its second read, so this wait
                // normally runs its full 2 seconds, giving that read time to finish.
                synchronized(updateLock) {
                    updateLock.wait(2000);
                }
                
                // The second round adds five rows, ids 7 to 11, so seven rows are pending when the
                // commit runs.
                count = 5;
                for(int i = 0; i < count; i++) {
                    sql = "insert into ralnovikTest1 values (" + (id) + ", 1)";
                    id++;
                    statement.executeUpdate(sql);
                }
                System.out.println("Insert " + count + " more records");
                conn.commit();
                // Wakes the query thread for its third read, which now follows the commit.
                synchronized(queryLock) {
                    queryLock.notify();
                }
                // The query thread notifies updateLock after its last read, so this wait usually
                // ends early; at most it lasts 2 seconds.
                synchronized(updateLock) {
                    updateLock.wait(2000);
                }
                
                conn.close();
                System.out.println("update thread complete");
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
        }
        
    }
    
    private class QueryThread extends Thread {
        /**
         * The same query text is run three times so the three outputs can be compared directly.
         */
        private String sql;
        
        public QueryThread(String sql) {
            this.sql = sql;
        }
        
        @Override
        public void run() {
            try {
                Connection conn = connect("itest", "itest");
                Statement statement = conn.createStatement();
                ResultSet rs = statement.executeQuery(sql);
                display(rs);
                // Releases the update thread only after the first snapshot, which holds just the
                // four seeded rows.
                synchronized(updateLock) {
                    updateLock.notify();
                }
                synchronized(queryLock) {
                    // Waits up to 20 seconds for the two uncommitted inserts.
                    queryLock.wait(20000);
                }
                rs = statement.executeQuery(sql);
                display(rs);
                synchronized(queryLock) {
                    // Waits up to 100 seconds for the remaining five inserts and the commit.
                    queryLock.wait(100000);
                }
                rs = statement.executeQuery(sql);
                display(rs);
                conn.close();
                synchronized(updateLock) {
                    updateLock.notify();
                }
                System.out.println("query thread complete");
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
        }
        
    }

}
