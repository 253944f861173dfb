/*
 * Calls procedures of CallableTest through JDBC {call ...} escape syntax on an itest connection.
 * One call takes no parameters, one takes an int, and one returns rows through executeQuery. Each
 * test closes the connection in a finally block.
 */
package com.ralnovik.jdbc;

import com.ralnovik.guard.BaseTest;

import java.sql.ResultSet;

import org.junit.Test;

public class CallableStatementTest extends BaseTest {
    @Test
    public void testNoResultBackNoParam() throws Exception {
    	CloudConnection conn = (CloudConnection) connect("itest", "itest"); 
    	try {
    		CloudCallableStatement callableStatement = null;
    		String sql = "{call CallableTest.testInsert2211()}";
    		callableStatement = (CloudCallableStatement)conn.prepareCall(sql);
    		// The inner try closes the statement even when execute throws, before the outer
    		// finally closes the connection.
    		try {
    			callableStatement.execute();
    		} finally {
    			callableStatement.close();
    		}
		} finally {
			conn.close();
		}
    }
    @Test
	public void testNoResultBack() throws Exception {
		CloudConnection conn = (CloudConnection) connect("itest", "itest"); 
		try {
    		CloudCallableStatement callableStatement = null; 
    		String sql = "{call CallableTest.testInsert2212(?)}";
            callableStatement = (CloudCallableStatement)conn.prepareCall(sql);
            // Binds 5 to the single ? placeholder.
            callableStatement.setInt(1, 5);
            callableStatement.execute();
            callableStatement.close();
		} finally {
			conn.close();
		}  
	}
    @Test
	public void testSelect() throws Exception {
		CloudConnection conn = (CloudConnection) connect("itest", "itest"); 
		try {
    		CloudCallableStatement  callableStatement = null;
    		String sql = "{call CallableTest.testSelect1111(?)}";
            callableStatement = (CloudCallableStatement)conn.prepareCall(sql);
            callableStatement.setInt(1, 5);
            ResultSet resultSet = callableStatement.executeQuery();
            // A null result set is reported on stdout instead of failing the test.
            if(resultSet == null){
            	System.out.println("Result is null");
            }else{
            	display(resultSet);
            }
            callableStatement.close();
		} finally {
			conn.close();
		}  
	}
}
