/*
 * Loads TPC-H query text for a named server from files o1.sql to o22.sql in a directory given by
 * the static sqlfilePathMap, keeping each file's statements by query number. All loading happens
 * in the constructor; getQuery then only reads the map. Each file has blank lines and lines
 * starting with "--" dropped, the rest joined and split on semicolons, keeping only pieces longer
 * than five characters.
 */
package com.ralnovik.jdbc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TpchSql {
	private Map<Integer, List<String>> qeuryMap = new HashMap<Integer, List<String>>(22);
	private static final Map<String, String> sqlfilePathMap = new HashMap<String, String>();
	private String server;

	public TpchSql(String server) {
		this.server = server;
		initialize();
	}

	private void initialize() {
		// A server name missing from sqlfilePathMap gives a null path, and the File constructor
		// throws NullPointerException.
		File baseFile = new File(sqlfilePathMap.get(server));
		if (!baseFile.exists()) {
			throw new RuntimeException(baseFile.getAbsolutePath()
					+ " not exists.");
		}
		
		for (int i = 1; i <= 22; i++) {
			File sqlFile = new File(baseFile, "o" + i + ".sql");
			// Any one missing file aborts construction.
			if (!sqlFile.exists()) {
				throw new RuntimeException(sqlFile.getAbsolutePath()
						+ " not exists.");
			}
			StringBuffer buffer = new StringBuffer();
			try {
				if(i == 15)
					System.out.println();
				
				FileReader fileReader = new FileReader(sqlFile);
				BufferedReader bufferedReader = new BufferedReader(fileReader);
				String line = bufferedReader.readLine();
				while (line != null) {
					line = line.trim();
					if (line.startsWith("--") || "\n".equals(line) || "".equals(line)){
						line = bufferedReader.readLine();
						continue;
					}
					
					// A line ending in a semicolon gets no newline, so the statement split off at
					// it has no trailing newline.
					if(line.endsWith(";")) {
						buffer.append(line);
					} else {
						buffer.append(line).append('\n');
					}

					line = bufferedReader.readLine();
				}

				String output = buffer.toString();
				// Splits on every semicolon, including any inside string literals.
				String[] sqls = output.split(";");
				List<String> sqlList = new ArrayList<String>();
				for (int j = 0; j < sqls.length; j++) {
					// Drops fragments of five characters or fewer, such as stray whitespace
					// between statements.
					if (null != sqls[j] && sqls[j].length() > 5) {
						sqlList.add(sqls[j]);
					}
				}
				qeuryMap.put(i, sqlList);

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Query numbers run from 1 to 22; the list holds every statement found in that file.
	 */
	public List<String> getQuery(int i) {
		return qeuryMap.get(i);
	}

	public static void main(String[] args) {
		TpchSql tpchSql = new TpchSql("sqlserver");
		int i = 15;
		List<String> sqls = tpchSql.getQuery(i);
		System.out.println(sqls.size());
		for (String sql : sqls)
			System.out.println("Query" + i + "'" + sql + "'");
	}

	static {
		sqlfilePathMap.put("sqlserver",  "/home/oracle/Desktop/tpch/tpch-dbgen/dbgen/sqlserver");
		sqlfilePathMap.put("oracle",  "/home/oracle/Desktop/tpch/tpch-dbgen/dbgen/oracle");
	}
}
