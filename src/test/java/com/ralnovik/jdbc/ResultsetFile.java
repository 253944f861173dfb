/*
 * Saves query results to a text file and later checks new results against it. Each result is
 * written as a block that opens with "+Q" and closes with "-Q", both followed by the id, with one
 * line per row and every value followed by "##". Nulls are written as "NULL". The writer and
 * reader are each opened lazily once and reused, so several blocks go into one file and must be
 * compared in the order they were written. Values are compared by column type: numbers within a
 * relative tolerance, dates and timestamps by parsed value, everything else as trimmed text.
 */
package com.ralnovik.jdbc;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;

public class ResultsetFile 
{
	private String file = null;
	private BufferedReader reader = null;
	private BufferedWriter writer = null;
	
	private static final String NULLEXP = "NULL";
	private static final String DELIM = "##";
	private static final String STARTLINE = "+Q";
	private static final String ENDLINE = "-Q";
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Relative tolerance for numeric columns; only the upper bound is used in comparisons.
	 */
	private static final Double DOUBLE_IGNORE_TOP = new Double("0.0001");
	private static final Double DOUBLE_IGNORE_BOT = new Double("-0.0001");
	
	public ResultsetFile(String file)
	{
		// A missing file is created empty. A creation error is only printed, so compare can still
		// succeed against an empty file.
		File theFile = new File(file);
		if (!theFile.exists())
		{
			try {
				theFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.file = file;
	}
	
	/**
	 * Resetting both fields to null makes the next write reopen the file and truncate it, and
	 * makes the next compare read from the start again.
	 */
	public void close() throws IOException
	{
		if (writer!=null)
		{
			writer.close();
			writer = null;
		}
		if (reader!=null)
		{
			reader.close();
			reader = null;
		}
	}
	
	/**
	 * write the query result to local file
	 * @param resultset
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public long write(ResultSet resultset, int id) throws Exception
	{
		if (writer==null)
		{
			// FileWriter truncates the file on this first open only. Later calls append blocks
			// through the same writer until close.
			writer = new BufferedWriter(new FileWriter(file), 262144);
		}
		// A negative id writes plain "+Q" and "-Q" markers.
		String sequence = id<0?"":id+"";
		writer.write(STARTLINE+sequence + "\n");
		ResultSetMetaData meta = resultset.getMetaData();
		
		long columnCount = meta.getColumnCount();
		long recordCount = 0;
		StringBuilder sb = new StringBuilder();
		resultset.setFetchSize(10000);
		while (resultset.next())
		{
			for (int i=0;i<columnCount;i++)
			{
				String value = resultset.getString(i+1);
				if (value==null)
				{
					sb.append(NULLEXP+DELIM);
				}
				else
				{
					sb.append(value+DELIM);
				}
			}
			writer.write(sb.toString()+"\n");
			sb.setLength(0);
			recordCount++;
		}
		writer.write(ENDLINE+sequence+"\n");
		writer.flush();
		return recordCount;
	}
	
	/**
	 * compare result with localfile
	 * @param reader
	 * @param resultset
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public boolean compare(BufferedReader reader, ResultSet resultset, int id) throws Exception
	{
		List<Integer> types = new ArrayList<Integer>();
		//check the result columns
		ResultSetMetaData meta = resultset.getMetaData();
		int columnCount = meta.getColumnCount();
		for (int i=0;i<columnCount;i++)
		{
			types.add(meta.getColumnType(i+1));
		}
		
		String sequence = id<0?"":id+"";
		//skip line
		String line = reader.readLine();
		// Skips lines up to the matching start marker. If the marker is missing, the reader
		// reaches end of file and the first row fails as extra records.
		while (line!=null){
			if (line.equals(STARTLINE+sequence)) break;
			line = reader.readLine();
		}
		long recordCount = 0;
		List<String> LColumns = new ArrayList<String>();
		List<String> RColumns = new ArrayList<String>();
		while (resultset.next())
		{
			for (int i=0;i<columnCount;i++)
			{
				String temp = resultset.getString(i+1);
				LColumns.add(temp==null?NULLEXP:temp);
			}
			
			//compare one line
			String rRecord = reader.readLine();
			if (rRecord==null || rRecord.startsWith(ENDLINE))
			{
				//reached the end
				throw new Exception("ResultSet has more records than LocalFile, record index:" + recordCount);
			}else{
				// split drops trailing empty strings, so "a##NULL##" yields ["a", "NULL"],
				// matching the column count.
				String[] tokens = rRecord.split(DELIM);
				for (String tok : tokens){
					RColumns.add(tok);
				};
			}
			
			try
			{
				int index = compareRecord(LColumns.toArray(new String[0]), RColumns.toArray(new String[0]), types.toArray(new Integer[0]));
				// compareRecord returns the 1-based column number of a mismatch, or 0 when every
				// column matches.
				if (index>0){
					throw new Exception("Inconsistent column index:" + index);
				}
			}catch (Throwable e){
				e.printStackTrace();
				throw new Exception("ResultSet has different record with LocalFile, record index:" + recordCount + "\n"
						+ "  " + e.getMessage() + "\n"
						+ "  ResultRecord:" + contactRecord(LColumns.toArray(new String[0])) + ",\n"
						+ "  LcfileRecord:" + rRecord);
			}
			
			recordCount++;
			LColumns.clear();
			RColumns.clear();
		}
		String rRecord = reader.readLine();
		// Any remaining row line before the end marker means the file had more rows than the
		// result set.
		if (rRecord != null && !rRecord.startsWith(ENDLINE))
		{
			throw new Exception("ResultSet has less records than LocalFile, current record index:" + recordCount);
		}
		System.out.println("Passed, finished comparing " + recordCount + " records");
		return true;
	}
	
	public boolean compare(ResultSet resultset, int id) throws Exception
	{
		if (reader==null)
		{
			//check localfile
			File ifile = new File(file);		
			if (!ifile.exists())
			{
				throw new Exception("Local file not exist.");
			}
			// Opened only once, so each later call continues from where the previous block ended.
			reader = new BufferedReader(new FileReader(ifile), 262144);
		}
		return compare(reader, resultset, id);
	}
	
	/**
	 * Renders a row in the same "value##" form that write uses, for error messages.
	 */
	public String contactRecord(String[] tokens)
	{
		StringBuilder sb = new StringBuilder();
		for (String t : tokens)
		{
			if (t==null)
			{
				sb.append(NULLEXP+DELIM);
			}
			else
			{
				sb.append(t+DELIM);
			}
		}
		return sb.toString();
	}
	
	public int compareRecord(String[] Ltokens, String[] Rtokens, Integer[] types) throws Exception
	{
		Assert.assertTrue(Ltokens.length==Rtokens.length);
		
		for (int i=0;i<Ltokens.length;i++)
		{
			String leftToken = Ltokens[i];
			String rightToken = Rtokens[i];
			
			if ((leftToken==null && rightToken!=null) || (leftToken!=null && rightToken==null))
			{
				return i+1;
			}
			if (leftToken==null || rightToken==null) 
			{
				continue;
			}
			// A database NULL skips the check for that column, whatever the file holds there.
			if (leftToken.equals(NULLEXP))
				continue;
			if (types[i]==java.sql.Types.DOUBLE
					|| types[i]==java.sql.Types.DECIMAL
					|| types[i]==java.sql.Types.FLOAT
					|| types[i]==java.sql.Types.NUMERIC
					|| types[i]==java.sql.Types.BIGINT
					|| types[i]==java.sql.Types.INTEGER)
			{
				double leftNumber, rightNumber;
				double diff;
				leftNumber = new Double(leftToken); 
				rightNumber = new Double(rightToken); 
				diff = leftNumber - rightNumber;
				// The difference is taken relative to the file value: 16.38077863 against
				// 16.31177863 gives a ratio minus one of about 0.0042, above 0.0001, so the column
				// mismatches.
				if (diff==0) continue;
				if (rightNumber!=0)
					diff = leftNumber/rightNumber - 1;
				else
					diff = rightNumber/leftNumber - 1;
				if (Math.abs(diff)>DOUBLE_IGNORE_TOP)
				{
					return i+1;
				}
			} else if (types[i]==java.sql.Types.TIME
					|| types[i]==java.sql.Types.TIMESTAMP
					|| types[i]==java.sql.Types.DATE){
				// A colon marks a time or timestamp, parsed with Timestamp.valueOf. Otherwise both
				// values are parsed as yyyy-MM-dd dates.
				if (leftToken.contains(":"))
				{
					//time, or timestamp
					if (!Timestamp.valueOf(leftToken).equals(Timestamp.valueOf(rightToken)))	return i+1;
				}else{
					if (!dateFormat.parse(leftToken).equals(dateFormat.parse(rightToken)))	return i+1;
				}
			} else {
				//string
				leftToken = leftToken.trim();
				rightToken = rightToken.trim();
				if (!leftToken.equals(rightToken))
				{
					return i+1;
				}
			}
		}
		return 0;
	}
	
	public static void main(String[] args) throws Exception
	{
		// Runs the numeric tolerance check on a sample pair and parses a sample date, printing the
		// outcome of each.
		String leftText = "16.38077863";
		String rightText = "1.63117786263955401479927414629204408104E01";
		double leftNumber, rightNumber;
		double diff;
		leftNumber = new Double(leftText); 
		rightNumber = new Double(rightText); 
		diff = leftNumber - rightNumber;
		if (diff==0)
			System.out.println(">>> equals");
		else if (rightNumber!=0)
			diff = leftNumber/rightNumber - 1;
		else 
			diff = rightNumber/leftNumber - 1;
		if (Math.abs(diff)>DOUBLE_IGNORE_TOP)
			System.out.println(">>> not equals: " + diff);
		
		String value = "1993-09-02";
		System.out.println(dateFormat.parse(value).toString());
	}
}
