/*
 * Load test that runs one select query 100 times on a fixed pool of 10 threads sharing 10
 * connections, and prints each run's latency and row count. Tasks are queued all at once, and the
 * test thread polls the pool's completed-task count every 500 ms until all 100 have finished. It
 * then shuts the pool down, closes the connections and rethrows any failure a task recorded in the
 * shared volatile field.
 */
package com.ralnovik.jdbc;

import com.ralnovik.guard.BaseTest;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MQueryTest extends BaseTest{

    private ThreadPoolExecutor executor;
    /**
     * Written by worker threads and read by the test thread after the wait loop; volatile makes
     * that write visible across threads, and only the last failure is kept.
     */
    private volatile Throwable failure;

    public MQueryTest() {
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
    public void test() throws Exception 
    {
        String sql = "select MYTIMESTAMP, A1000000, A1000 from group_test where MYTIMESTAMP >= '2016-01-01' and MYTIMESTAMP <= '2016-02-01' and A1000 like '%a_1000_0%'";
        int taskCount = 100;
        int poolThread = 10;
        // Core and maximum size are both 10 and the queue is unbounded, so all 100 tasks are
        // queued at once and run at most 10 at a time.
        executor = new ThreadPoolExecutor(poolThread,poolThread,1000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

        Connection[] connections = new Connection[poolThread];
        for(int i = 0; i < poolThread; i++)
            connections[i] = connect("grouptest1", "grouptest1");

        // Tasks get connections round-robin by index, so task 23 uses connections[3] and each of
        // the 10 connections serves 10 tasks.
        for(int i = 0; i < taskCount; i++)
        {
            String localSql = sql;
            executor.execute(new ExecutorTask(localSql, connections[i % poolThread]));
        }

        // Busy-waits until the completed count equals taskCount (100).
        while(executor.getCompletedTaskCount() != taskCount)
        {
            Thread.sleep(500);
        }
        executor.shutdown();

        for(int i = 0; i < poolThread; i++)
        {
            connections[i].close();
        }
        if(failure != null)
        {
            throw new Exception(failure);
        }
        
    }

    /**
     * Runs one query on its assigned connection and reports elapsed time and row count.
     */
    class ExecutorTask implements Runnable
    {
        private String sql;
        private Connection conn;
        private long createTime;

        public ExecutorTask(String sql, Connection conn) 
        {
            this.sql = sql;
            this.conn = conn;
            // Time is taken when the task is built, not when it starts, so the printed time
            // includes any wait in the pool's queue.
            this.createTime = System.currentTimeMillis();
        }
        
        @Override
        public void run() 
        {
            try
            {
                Statement statement = conn.createStatement(); 
                ResultSet rs = statement.executeQuery(sql);
                long time0 = createTime;
                long time1 = System.currentTimeMillis();
                // The cast assumes the driver returns a CloudResultSet; the completed count
                // printed excludes the task still running.
                System.out.println("Executed, time: " + (time1 - time0) + ", recordCount: " + ((CloudResultSet)rs).getRecordCount() + ", complete: " + executor.getCompletedTaskCount());
                rs.close();
                statement.close();
            }
            catch(Throwable t)
            {
                failure = t;
                throw new RuntimeException(t);
            }
        }
    }
}
