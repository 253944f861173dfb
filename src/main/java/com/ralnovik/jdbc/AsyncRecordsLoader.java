package com.ralnovik.jdbc;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Asynchronous records loader
 */
class AsyncRecordsLoader extends Thread {

    private CloudConnection connection;
    private String tableName;
    private List<Object[][]> recordsList;
    private volatile boolean busy = false;
    private volatile boolean complete = false;
    private volatile SQLException failure;

    private final int MAX_QUEUE_SIZE = 1;
    private final int WAIT_INTERVAL = 100; //millis

    //Constructor
    AsyncRecordsLoader(CloudConnection connection, String table) {
        this.connection = connection;
        this.tableName = table;
        recordsList = Collections.synchronizedList(new ArrayList<Object[][]>());
    }

    //Load records asynchronously
    void load(Object[][] records) throws SQLException {
        //Wait until the list is <= MAX_QUEUE_SIZE
        while (recordsList.size() > MAX_QUEUE_SIZE && failure == null) {
            try {
                Thread.sleep(WAIT_INTERVAL);
            } catch (Exception e) {
            }
        }
        // After a failed insert, every later load(), sync() and close() rethrows that same
        // exception, and this batch is not queued.
        if (failure != null) {
            throw failure;
        }

        //Add the records
        synchronized (recordsList) {
            recordsList.add(records);
        }
    }

    //Make sure everything is loaded
    void sync() throws SQLException {
        //Wait until all items are loaded, or the loader stopped on a failure
        while ((!recordsList.isEmpty() || busy) && failure == null) {
            try {
                Thread.sleep(WAIT_INTERVAL);
            } catch (Exception e) {
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    //Close the loader
    void close() throws SQLException {
        sync();
        // Set only after sync() returns, so the run loop exits only once every queued batch has
        // been inserted.
        complete = true;
    }

    public void run() {
        while (!complete) {
            //Poll every WAIT_INTERVAL millis
            try {
                if (recordsList.isEmpty()) {
                    Thread.sleep(WAIT_INTERVAL);
                    continue;
                }
            } catch (Exception e) {
            }

            //Set the busy flag
            busy = true;

            //Get the first item from the list
            Object[][] records = null;
            // The busy flag is raised before the batch leaves the list, so sync() doesn't see an
            // empty list and an idle loader while an insert is still running.
            synchronized (recordsList) {
                if (recordsList.size() > 0) {
                    records = recordsList.remove(0);
                }
            }
            if (records != null) {
                try {
                    connection.insertTablet(tableName, records);
                } catch (SQLException e) {
                    e.printStackTrace();
                    // The loader stops here, so batches still queued are never inserted.
                    failure = e;
                    complete = true;
                }
            }

            //Clear the busy flag
            busy = false;
        }
    }
}
