package com.ralnovik.jdbc;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Asynchronous records loader
 */
class AsyncRecordsLoader extends Thread {

    private CloudConnection connection;
    private String tableName;
    private List<Object[][]> recordsList;
    private boolean busy = false;
    private boolean complete = false;

    private final int MAX_QUEUE_SIZE = 1;
    private final int WAIT_INTERVAL = 100; //millis

    //Constructor
    AsyncRecordsLoader(CloudConnection connection, String table) {
        this.connection = connection;
        this.tableName = table;
        recordsList = new ArrayList<Object[][]>();
    }

    //Load records asynchronously
    void load(Object[][] records) {
        //Wait until the list is <= MAX_QUEUE_SIZE
        while (recordsList.size() > MAX_QUEUE_SIZE) {
            try {
                Thread.sleep(WAIT_INTERVAL);
            } catch (Exception e) {
            }
        }

        //Add the records
        synchronized (recordsList) {
            recordsList.add(records);
        }
    }

    //Make sure everything is loaded
    void sync() {
        //Wait until all items are loaded
        while (!recordsList.isEmpty() || busy) {
            try {
                Thread.sleep(WAIT_INTERVAL);
            } catch (Exception e) {
            }
        }
    }

    //Close the loader
    void close() {
        sync();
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
                    throw new RuntimeException(e);
                }
            }

            //Clear the busy flag
            busy = false;
        }
    }
}
