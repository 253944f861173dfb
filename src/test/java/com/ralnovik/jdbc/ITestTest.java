/*
 * Exercises DDL and query statements against a local server through the driver. Each test drops
 * and recreates the itest user and schema as the system account, loads three fixture tables, and
 * then runs its statements as itest and prints the results. The fixture fills ralnovikTest1 with
 * nine dated rows and leaves ralnovikTest2 empty. It fills ralnovikTest3 with one row per title,
 * each holding an image blob and a poem clob read from files under the client home directory. Only
 * createTableAsCopy and selectWithOr carry @Test; the other methods run only when they are called
 * directly.
 */
package com.ralnovik.jdbc;

import com.ralnovik.jdbc.lob.CloudBlob;
import com.ralnovik.jdbc.lob.CloudBlobUtil;
import com.ralnovik.jdbc.lob.CloudClob;
import com.ralnovik.jdbc.lob.CloudClobUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Properties;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ITestTest  {
    
    public ITestTest()  {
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
    
    private String schemaName = "itest";
    
    /**
     * Adds one column with the parenthesized form and one with the bare form, so both forms of the
     * syntax are exercised.
     */
    public void testAlterTableAddColumn() throws Exception {
        cleanUpData();
        setUpData();
        Connection connection = connect("itest", "itest");
        try {
            Statement statement = connection.createStatement();
            
            String sql = "alter table ralnovikTest1 add (Testname1 varchar(50))";
            
            statement.execute(sql);
            
            sql = "alter table ralnovikTest1 add Testname2 varchar(50)";
            
            statement.execute(sql);
            
            sql = "select * from ralnovikTest1";
            ResultSet rs = statement.executeQuery("select * from ralnovikTest1");
            display(rs);
            
            // The query is run again because display has already consumed the first result set.
            rs = statement.executeQuery("select * from ralnovikTest1");
            while(rs.next()) {
                Object obj = rs.getObject("Testname1");
                System.out.println("Testname1: " + obj);
            }
            
        } finally {
            connection.close();            
        }
    }

    public void testAlterTableDropColumn() throws Exception{
        cleanUpData();
        setUpData();
        Connection connection = connect("itest", "itest");
        try {
            Statement statement = connection.createStatement();
                        
            String sql = "alter table ralnovikTest1 drop Testdate";
            statement.execute(sql);
                
            sql = "select * from ralnovikTest1";
            ResultSet rs = statement.executeQuery("select * from ralnovikTest1");
            display(rs);
        } finally {
            connection.close();
        }
    }
    
    public void testAlterTableModifyColumnType() throws Exception {
        cleanUpData();
        setUpData();
        Connection connection = connect("itest", "itest");
        try {
            Statement statement = connection.createStatement();
            // Narrows Testname from varchar(2000) to varchar(20); the fixture strings, such as
            // 'this is a test1' at 15 characters, fit the new width.
            String sql = "alter table ralnovikTest1 modify (Testname varchar(20))";
            statement.execute(sql);
                
            sql = "select * from ralnovikTest1";
            ResultSet rs = statement.executeQuery("select * from ralnovikTest1");
            display(rs);
        } finally {
            connection.close();            
        }
    }
    
    public void testAlterTableModifyColumnRename() throws Exception{
        cleanUpData();
        setUpData();
        Connection connection = connect("itest", "itest");
        try {
            Statement statement = connection.createStatement();
            
            
            String sql = "alter table ralnovikTest1 modify Testname rename Testname1";
            
            statement.execute(sql);
                
            sql = "select * from ralnovikTest1";
            ResultSet rs = statement.executeQuery("select * from ralnovikTest1");
            display(rs);
        } finally {
            connection.close();            
        }
    }
    
    public void testDelete() throws Exception{
        cleanUpData();
        setUpData();
        Connection connection = connect("itest", "itest");
        try {
            Statement statement = connection.createStatement();
                        
            // Of the nine fixture ids (1 to 9), ids 3, 4 and 5 are removed, so six rows are
            // displayed.
            String sql = "Delete from ralnovikTest1 where id in (3,4,5)";
            statement.executeUpdate(sql);
                
            sql = "select * from ralnovikTest1";
            ResultSet rs = statement.executeQuery(sql);
            display(rs);
        } finally {
            connection.close();            
        }
    }
    
    public void createView() throws Exception{
        cleanUpData();
        setUpData();
        Connection connection = connect("itest", "itest");
        try {
            Statement statement = connection.createStatement();
            // The first view name is schema-qualified and the second is not, so both naming forms
            // are exercised. ralnovikTest2 is never filled, so the join displays no rows.
            String sql = "Create view itest.ralnovikTestView1 as Select * from ralnovikTest1 a, ralnovikTest2 b where a.id=b.id";
            statement.executeUpdate(sql);
                
            sql = "select * from ralnovikTestView1";
            ResultSet rs = statement.executeQuery(sql);
            display(rs);
            
            sql = "Create view ralnovikTestView2 as Select * from ralnovikTest1 a, ralnovikTest2 b where a.id=b.id";
            statement.executeUpdate(sql);
        } finally {
            connection.close();            
        }
    }    
    
    @Test
    public void createTableAsCopy() throws Exception {
        cleanUpData();
        setUpData();
        Connection connection = connect("itest", "itest");
        try {
            Statement statement = connection.createStatement();
            
            String sql = "select * from ralnovikTest3";
            ResultSet rs = statement.executeQuery(sql);
            display(rs);
                
            // The source table is displayed first, so its rows can be compared with the copy
            // printed below.
            sql = "Create table ralnovikTest3_copy as select * from ralnovikTest3";
            statement.executeUpdate(sql);
            System.out.println("displya copy******************");
                
            sql = "select * from ralnovikTest3_copy";
            rs = statement.executeQuery(sql);
            display(rs);
        } finally {
            connection.close();            
        }
    }
    
    @Test
    public void selectWithOr() throws Exception {
        cleanUpData();
        setUpData();
        Connection connection = connect("itest", "itest");
        try {
            Statement statement = connection.createStatement();
            
            // Since 1 <> 1 is always false, only the name match counts; that name is titles[5], so
            // one row is expected.
            String sql = "select * from ralnovikTest3 where name = '启功书画：竹' or 1 <> 1";
            ResultSet rs = statement.executeQuery(sql);
            display(rs);
        } finally {
            connection.close();            
        }
    }
    
    /**
     * Runs as the system account. Any failure is swallowed, including a user or schema that does
     * not exist yet on the first run. If dropping the user fails, the schema drop is skipped as
     * well, because both share one try.
     */
    private void cleanUpData() throws Exception{
        Connection connection = connect("system", "CHANGEME");
        try {
            Statement statement = connection.createStatement();
            String sql = "drop user itest";            
            statement.executeUpdate(sql);
            
            sql = "drop schema itest";
            statement.executeUpdate(sql);
            statement.close();
        } catch (Throwable t) {
            // the user or schema may not exist yet
        } finally {
            connection.close();
        }
    }
    
    /**
     * Runs as the system account, so every table name carries the itest prefix to land in that
     * schema. Ids are inserted out of order (1, 2, 7, 8, 9, 3, 4, 5, 6), giving nine rows in
     * ralnovikTest1.
     */
    private void setUpData() throws Exception {
        
        Connection connection = connect("system", "CHANGEME");
        try {
            Statement statement = connection.createStatement();
        
            String sql = "create user itest identified by itest";            
            statement.executeUpdate(sql);
            
            sql = "create schema itest authorization itest";
            statement.executeUpdate(sql);
            
            sql = "Create table itest.ralnovikTest1(Id number(10) primary key, Testname varchar(2000), testDate datetime)";
            statement.execute(sql);
            
            sql = "Insert into itest.ralnovikTest1(id,Testname,testdate) values(1,'this is a test1', '2011-08-01 00:00:00')";
            
            statement.executeUpdate(sql);
            
            sql = "Insert into itest.ralnovikTest1(id,Testname,testdate) values(2,'this is a test2', '2011-08-02 00:00:00')";
            statement.executeUpdate(sql);
            
            // The remaining inserts give testdate a date-only string and a plain number, so each
            // input form accepted for the datetime column is exercised.
            sql = "Insert into itest.ralnovikTest1(id,Testname,testdate) values(7,'this is a test2', '2011-08-02')";
            statement.executeUpdate(sql);

            sql = "Insert into itest.ralnovikTest1(id,Testname,testdate) values(8,'this is a test2', 123832174823)";
            statement.executeUpdate(sql);

            // Reuses the id 8 statement with its key changed to 9 and runs it through execute, so
            // rows 8 and 9 share the same data.
            statement.execute(sql.replace("values(8,", "values(9,"));
                        
            sql = "Insert into itest.ralnovikTest1(id,Testname,testdate) values(3,'this is a test1', '2011-08-01 00:00:00')";
            statement.executeUpdate(sql);
            
            sql = "Insert into itest.ralnovikTest1(id,Testname,testdate) values(4,'this is a test2', '2011-08-02 00:00:00')";
            statement.executeUpdate(sql);
            
            sql = "Insert into itest.ralnovikTest1(id,Testname,testdate) values(5,'this is a test2', '2011-08-02 00:00:00')";
            statement.executeUpdate(sql);
            
            sql = "Insert into itest.ralnovikTest1(id,Testname,testdate) values(6,'this is a test2', '2011-08-02 00:00:00')";
            statement.executeUpdate(sql);
            
            
            sql = "Create table itest.ralnovikTest2(Id number(10) primary key, Testname1 varchar(2000), Testname2 varchar(2000), Testname3 varchar(2000), Testname4 varchar(2000), Testname5 varchar(2000), testDate date)";
            
            statement.executeUpdate(sql);
            
            sql = "Create table itest.ralnovikTest3(name varchar(64) primary key,image blob, poems clob)";
            statement.executeUpdate(sql);
            
            
            String insertSql = "INSERT INTO itest.ralnovikTest3 (NAME, IMAGE, POEMS) VALUES (?, ?, ?)";
            
            PreparedStatement ps = connection.prepareStatement(insertSql);
            // The client home property is checked first and ralnovik.home is the fallback; the
            // fixture cannot locate its files without one of them.
            String ralnovikClientHome = System.getProperty("ralnovik.client.home");
            if(ralnovikClientHome == null) {
                ralnovikClientHome = System.getProperty("ralnovik.home");
            }
            if(ralnovikClientHome == null){
                throw new RuntimeException("ralnovik.client.home is not defined!");
            }
            // Row i is read from qigong<i>.jpg under conf/images and poem<i>.txt under conf/poems;
            // fourteen titles need files numbered 0 to 13. Names are the primary key, so the
            // titles must stay distinct.
            for(int i = 0; i < titles.length; i++) {
                ps.setString(1, titles[i]);
                String fileName = "qigong" + i + ".jpg";
                File imageFile = new File(ralnovikClientHome + File.separator + "conf" +
                        File.separator + "images" + File.separator + fileName);
                FileInputStream imageFis= new FileInputStream(imageFile);
                CloudBlob blob = (CloudBlob)connection.createBlob();
                CloudBlobUtil.writeBlob(blob, imageFis);
                ps.setBlob(2, blob);
                
                fileName = "poem" + i + ".txt";
                File textFile = new File(ralnovikClientHome + File.separator + "conf" +
                        File.separator + "poems" + File.separator + fileName);
                FileInputStream fis = new FileInputStream(textFile);
                // The poem files are decoded as UTF-16 before they are written into the clob.
                InputStreamReader    textReader= new InputStreamReader(fis, "UTF-16");
                CloudClob clob = (CloudClob)connection.createClob();
                CloudClobUtil.writeClob(clob, textReader);
                ps.setClob(3, clob);
                
                ps.executeUpdate();
                imageFis.close();
                textReader.close();
            }
            ps.close();
            // The commit runs once, after all fourteen blob and clob rows are inserted. If a file
            // is missing, the exception skips it, and finally closes the connection.
            connection.commit();
            
            statement.close();
        } finally {
            connection.close();
        }
    }
    
    /**
     * Creates a new driver instance for each call and connects to the fixed local URL, passing the
     * credentials as the user and password properties.
     */
    private Connection connect(String userName, String password) throws Exception{
        CloudDriver driver = new CloudDriver();
        Properties info = new Properties();
        info.put("user", userName);
        info.put("password", password);
        Connection connection = driver.connect("jdbc:ralnovik:@localhost:1978",
                info);
        return connection;
    }
    
    /**
     * Prints the header row, then every row numbered from 0, with no cap. The result set is left
     * fully consumed, so callers must run the query again to read it a second time.
     */
    private void display(ResultSet rs) throws Exception{
        ResultSetMetaData metaData = rs.getMetaData();
        int columnCount = metaData.getColumnCount();
        for(int i = 0; i < columnCount; i++) {
            System.out.print(metaData.getColumnName(i + 1) + " ");            
        }
        System.out.println("");
        int index = 0;
        while(rs.next()) {
            System.out.print(index + ": ");
            for(int i = 0; i < columnCount; i++) {
                System.out.print(rs.getObject(i + 1) + " ");   
            }
            System.out.println();
            index++;
        }
    }

    /**
     * Keys for the ralnovikTest3 rows; an entry's position selects its image and poem files, and
     * selectWithOr looks up the entry at index 5.
     */
    static private String[] titles = {"启功书法：流光可惜", 
        "启功书法：茶",
        "启功书画：莲花",
        "启功书画：荷叶", 
        "启功书法：桃李春风", 
        "启功书画：竹", 
        "启功书法：行为世范，学为人师", 
        "启功书画：石头", 
        "启功书法：春风一路", 
        "启功书画：水墨山水", 
        "启功书法：多福", 
        "启功书画：竹叶青", 
        "启功书法：日落人行", 
        "安徽风光"};
}
