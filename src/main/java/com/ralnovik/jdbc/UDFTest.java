/*
 * Tests driver-specific connection features. One test recreates the user schema and connects as
 * itest. The other two open a connection through DBConnectionHelper and either register a UDF from
 * compiled class bytes read off disk, or delete a UDF by name.
 */
package com.ralnovik.jdbc;

import com.ralnovik.common.FileLoader;
import com.ralnovik.guard.BaseTest;
import com.ralnovik.tools.dbclient.DBConnectionHelper;

import java.sql.Connection;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class UDFTest extends BaseTest {

	public UDFTest() {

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
	public void test() throws Exception {
		// The schema is dropped before it is created, so each run starts from an empty schema.
		dropUserSchema();
		createUserSchema();

		CloudConnection conn = (CloudConnection) connect("itest", "itest");		
		conn.close();
	}

	@Test
	public void testCreate() throws Exception {
		// The raw bytes of a compiled class file are read whole and passed to createUDF under the
		// name given.
		byte[] classBytes = FileLoader.loadFileAsBytes("d:\\CallableTest.class");
		String userName = "system";
		String password = "CHANGEME";
		String url = "jdbc:ralnovik:@localhost:1978";
		Connection connection = DBConnectionHelper.getConnection("ralnovik", url, userName, password);
	
		// The finally block closes the connection even when createUDF throws.
		try {
			((CloudConnection) connection).createUDF("CallableTest", classBytes);
		} finally {
			connection.close();
		}
	}

	@Test
	public void testDelete() throws Exception {
		FileLoader.loadFileAsBytes("c:\\test\\A.class");
		String userName = "system";
		String password = "CHANGEME";
		String url = "jdbc:ralnovik:@localhost:1978";
		Connection connection = DBConnectionHelper.getConnection("ralnovik", url, userName, password);
	
		((CloudConnection) connection).deleteUDF("otherName");
		connection.close();
	}
}
