/*
 * Runs a short JDBC session against a server given as host:port, or localhost:1978 by default: it
 * makes the fruit table if absent, empties it, inserts three rows and prints them in id order.
 */
package com.ralnovik.example;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

/** Connects through DriverManager, creates a table, inserts and queries rows. Usage: Example [host:port] */
public class Example {

	public static void main(String[] args) throws Exception {
		String server = args.length > 0 ? args[0] : "localhost:1978";
		Properties info = new Properties();
		info.put("user", "system");
		info.put("password", "CHANGEME");
		// The URL is jdbc:ralnovik:@ followed by host:port, and the credentials go in the
		// Properties; try-with-resources closes the statement before the connection.
		try (Connection conn = DriverManager.getConnection("jdbc:ralnovik:@" + server, info);
				Statement stmt = conn.createStatement()) {
			stmt.executeUpdate("create table if not exists fruit(id int primary key, name varchar(20), price decimal(6,2))");
			// Emptying the table first lets the example run again without clashing on primary keys
			// 1 to 3.
			stmt.executeUpdate("delete from fruit");
			stmt.executeUpdate("insert into fruit values (1, 'apple', 1.25), (2, 'pear', 0.80), (3, 'plum', 2.10)");
			try (ResultSet rs = stmt.executeQuery("select id, name, price from fruit order by id")) {
				while (rs.next()) {
					// The id and price columns are fetched by position and name by its label.
					System.out.println(rs.getInt(1) + " " + rs.getString("name") + " " + rs.getBigDecimal(3));
				}
			}
		}
	}
}
