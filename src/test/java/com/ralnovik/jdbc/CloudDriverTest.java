/*
 * Opens one connection through CloudDriver directly, without DriverManager, toggles auto-commit on
 * it and closes it. The URL comes from the dbclient properties when they load, and otherwise from
 * a localhost default.
 */
package com.ralnovik.jdbc;

import com.ralnovik.tools.util.PropertiesLoader;

import java.sql.Connection;
import java.util.Properties;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class CloudDriverTest
{

	public CloudDriverTest()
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
	public void testConnect() throws Exception
	{
		String targetURL = "jdbc:ralnovik:@localhost:1978";
		
		// A RuntimeException from loading dbclient is swallowed, which keeps the localhost default
		// URL.
		try
		{
			Properties connInfo = PropertiesLoader.load("dbclient");

			targetURL = connInfo.getProperty("ralnovik.jdbc.url", "jdbc:ralnovik:@localhost:1978");
		}
		catch (RuntimeException e)
		{
		}

		String userName = "system";
		String password = "CHANGEME";

		CloudDriver driver = new CloudDriver();

		Properties info = new Properties();

		info.put("user", userName);
		info.put("password", "CHANGEME");

		long time0 = System.currentTimeMillis();
		
		System.out.println("***************************");
		System.out.println("URL:" + targetURL);
		
		Connection connection = driver.connect(targetURL, info);
		
		// The loop runs twice. The timing line prints only when i is a positive multiple of 100,
		// and time0 is reset after each print so each figure covers the last 100 calls.
		for(int i = 0; i <= 1; i++)
		{
			connection.setAutoCommit(false);
			
			if(i > 0 && i % 100 == 0)
			{
				long time1 = System.currentTimeMillis();

				System.out.println("set auto commit 100 times, time: " + (time1 - time0));

				time0 = System.currentTimeMillis();
			}
		}
		
		connection.close();
		
		System.out.println("Successfully build up connection");
	}
}
