/*
 * Runs JUnit tests against the configuration calls of a CloudConnection. getConnection builds a
 * CloudDriver connection with user and password properties for a fixed address, and each test
 * opens its own connection either to print the config options or to send a one-entry config map
 * and print each returned key with its integer.
 */
package com.ralnovik.jdbc;

import com.ralnovik.guard.BaseTest;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

public class CloudMonitorTest extends BaseTest {
	
	public CloudMonitorTest(){
		
	}
	
	public CloudConnection getConnection() {
		String user = "system";
		String password = "CHANGEME";
		CloudDriver driver = new CloudDriver();
		Properties info = new Properties();
		info.put("user", user);
		info.put("password", password);
		Connection connection = null;
		try {
			connection = driver.connect("jdbc:ralnovik:@192.168.0.18:1978", info);
		} catch (SQLException e) {
			// On failure only the stack trace is printed, so null is returned and the calling test
			// then fails with NullPointerException.
			e.printStackTrace();
		}
		return (CloudConnection)connection;
	}
	
	@Test
	public void testConfig() {
		String[] options = getConnection().getConfigOptions(2);
		for (String option : options){
			System.out.println(option);
		}
	}
	@Test
	public void TabletinputConfig() {
		Map<String,String> thismap = new HashMap<String, String>();
		thismap.put("this", "mark");
		Map<String, Integer> temp = getConnection().updateConfig(thismap);
		for (String s : temp.keySet()) {
			System.out.println(s);
			System.out.println(temp.get(s));
		}
			try {
				getConnection().close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
	}

}
