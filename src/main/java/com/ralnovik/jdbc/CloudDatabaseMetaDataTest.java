/*
 * Integration tests for the driver's extra metadata calls, using the connect helper from BaseTest.
 * testSequences creates a sequence under the itest account and then reads sequence metadata
 * through a separate system connection. The other two tests only open a system connection, cast
 * its metadata to CloudDatabaseMetaData and print what getDBFiles and getDBFileData return.
 * Results are printed with display and are not checked by assertions.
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

public class CloudDatabaseMetaDataTest extends BaseTest
{
    
    private String userName = "tpch1";
    private String password = "tpch1";
    
    
    public CloudDatabaseMetaDataTest()
    {
    }

    @BeforeClass
    public static void setUpClass() throws Exception
    {
    }

    @AfterClass
    public static void tearDownClass() throws Exception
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
    public void testSequences() throws Exception
    {
        System.out.println("testSequences");
        
        // dropUserSchema runs both before createUserSchema and after the checks, so the test's
        // sequence is bracketed by a schema drop on each side.
        dropUserSchema();
        
        createUserSchema();
        
        Connection connection = connect("itest", "itest");
        
        Statement statement = connection.createStatement();
        
        // Starting at 1 with step 2 and maximum 100, the sequence yields 1, 3, 5 and so on up to
        // 99.
        String sql = "create sequence mysequence start with 1 maxvalue 100 increment by 2";
        
        statement.execute(sql);

        // The DDL is committed before closing, so the system connection opened next works with a
        // committed sequence.
        connection.commit();
        
        connection.close();
        
        connection = connect("system", "CHANGEME");
        
        // The cast requires the driver's own metadata class, because getSequences, getDBFiles and
        // getDBFileData are not part of the standard DatabaseMetaData interface.
        CloudDatabaseMetaData metaData = (CloudDatabaseMetaData)connection.getMetaData();
        
        ResultSet rs = metaData.getSequences("itest");
        
        display(rs);
        
        rs = metaData.getSequences(null);
        
        display(rs);
        
        rs.close();

        connection.close();
        
        dropUserSchema();
    }
    
    @Test
    public void testDBFiles() throws Exception
    {
        System.out.println("testGetDBFiles");
        
        Connection connection = connect("system", "CHANGEME");
        
        CloudDatabaseMetaData metaData = (CloudDatabaseMetaData)connection.getMetaData();
        
        ResultSet rs = metaData.getDBFiles();
        
        display(rs);
        
        rs.close();
        
        connection.close();
    }
    
    @Test
    public void testDBFileData() throws Exception
    {
        System.out.println("testGetDBFileData");
        
        Connection connection = connect("system", "CHANGEME");
        
        CloudDatabaseMetaData metaData = (CloudDatabaseMetaData)connection.getMetaData();
        
        // The absolute path is hard-coded and passed unchanged to getDBFileData, so running this
        // against another server means editing it.
        ResultSet rs = metaData.getDBFileData("C:/Products/ralnovik/server/base/schemas/ITEST/basetables/CLOUDWAVETEST1/tablets/tablet_0/data.dbf");
        
        display(rs);
        
        rs.close();
        
        connection.close();
    }
}
