package com.ralnovik.jdbc;

import com.ralnovik.guard.BaseTest;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Test;

public class CallableStatementTest extends BaseTest {
    @Test
    public void testNoResultBackNoParam() {
    	try {
    		CloudConnection conn = (CloudConnection) connect("itest", "itest"); 
    		CloudCallableStatement callableStatement = null;
    		String sql = "{call CallableTest.testInsert2211()}";
    		callableStatement = (CloudCallableStatement)conn.prepareCall(sql);
    		callableStatement.execute();
    		callableStatement.close();
    		conn.close();
		} catch (SQLException e) {
			System.out.println(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    @Test
	public void testNoResultBack() {
		try {
    		CloudConnection conn = (CloudConnection) connect("itest", "itest"); 
    		CloudCallableStatement callableStatement = null; 
    		String sql = "{call CallableTest.testInsert2212(?)}";
            callableStatement = (CloudCallableStatement)conn.prepareCall(sql);
            callableStatement.setInt(1, 5);
            callableStatement.execute();
            callableStatement.close();
      	    conn.close();
		} catch (SQLException e) {
			System.out.println(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}  
	}
    @Test
	public void testSelect() {
		try {
    		CloudConnection conn = (CloudConnection) connect("itest", "itest"); 
    		CloudCallableStatement  callableStatement = null;
    		String sql = "{call CallableTest.testSelect1111(?)}";
            callableStatement = (CloudCallableStatement)conn.prepareCall(sql);
            callableStatement.setInt(1, 5);
            ResultSet resultSet = callableStatement.executeQuery();
            if(resultSet == null){
            	System.out.println("Result is null");
            }else{
            	display(resultSet);
            }
            callableStatement.close();
      	    conn.close();
		} catch (Exception e) {
			e.printStackTrace();
		}  
	}
}
