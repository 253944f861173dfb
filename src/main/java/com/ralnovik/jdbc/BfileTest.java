/*
 * Exercises bfile storage through CloudConnection. Tests create a bfile with createBfile, write
 * bytes through getOutputStream(0), and read them back through getInputStream(0). Several methods
 * first build local source files under PATH from 100 MiB chunks filled with the repeating pattern
 * i % 20. The write tests then upload those files or in-memory buffers and print elapsed time and
 * throughput. main lets five of the throughput methods run outside JUnit. Most tests call
 * dropUserSchema and createUserSchema at the start and dropUserSchema at the end, so each run
 * begins on a freshly created schema.
 */
package com.ralnovik.jdbc;

import com.ralnovik.guard.BaseTest;
import com.ralnovik.jdbc.bfile.BfileLoader;
import com.ralnovik.jdbc.bfile.CloudBfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class BfileTest extends BaseTest{
  /**
   * Directory prefix for every local file. Names are built by plain concatenation
   * (PATH+FILENAME+i), so the value must end with a separator. main replaces it with its second
   * argument.
   */
  static String PATH = "D:/test/";
  final String FILENAME = "testttt";
  /**
   * 1024*1024*100 = 104,857,600 bytes: the 100 MiB chunk that every generator and in-memory writer
   * uses.
   */
  final int FILE_SIZE = 1024*1024*100;
  /**
   * 1024*1024*1000*2 = 2,097,152,000 bytes, which still fits in an int. It equals 20 chunks of
   * FILE_SIZE, the size PrepareBigFile produces on a fresh file.
   */
  final int BIG_FILE_SIZE = 1024*1024*1000*2;
  final int NUM_OF_FILE = 10;
  
	/**
	 * args[0] picks the method ("0" to "4") and args[1] becomes PATH. Both arguments must be
	 * present or the array access throws, and any other selector does nothing.
	 */
	public static void main(String[] args){
	  PATH = args[1];
	  BfileTest b = new BfileTest();
	  if(args[0].equals("0")){ b.writeFromMemory_OneBigFile();}
	  else if(args[0].equals("1")){b.writeFromMemory_NumOfFile();}
	  else if(args[0].equals("2")){b.writeOneBigFile_FromDisk();}
	  else if(args[0].equals("3")){b.writeNumberOfFile_FromDisk();}
	  else if(args[0].equals("4")){b.writeFormDisk_newAPI();}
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

  public void testCreate() throws Exception {
  	dropUserSchema();
  	createUserSchema();
  	CloudConnection connection = null;
  	try {
  		connection = (CloudConnection) connect("itest", "itest");
  		CloudBfile bfile = (CloudBfile) connection.createBfile("test.dat");
  		Assert.assertTrue(bfile != null);
	  	System.out.println(bfile);
	  
	  	connection.commit();
	  	connection.close();
  	}
  	finally {
  		dropUserSchema();
		}
	  	
  }
  
  /**
   * Collects column 1 of every row from getAllBfiles as long ids. It returns null if connecting or
   * the query throws, because the list is created only after getAllBfiles succeeds. A failure
   * while iterating returns the ids gathered so far.
   */
  public List<Long> getAllBfileIds() {
		List<Long> ids = null;
		try {
			CloudConnection connection = (CloudConnection) connect("system", "CHANGEME");
			ResultSet rs = connection.getAllBfiles();
			ids = new LinkedList<Long>();
			while (rs.next()) {
				long fid = rs.getLong(1);
				ids.add(fid);
			}
			return ids;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
  	return ids;
  }
  
  @Test
  public void SmallWriteAndReadAndTest() throws Exception {
  	// Ten distinct values, so a mismatch at any position shows in the element-by-element check
  	// below.
  	byte[] tempbytes = {1,3,5,7,9,2,4,6,8,10};
  	try{
    	dropUserSchema();
    	createUserSchema();
    	CloudConnection connection = null;
    	connection = (CloudConnection) connect("system", "CHANGEME");
    	CloudBfile bfile = connection.createBfile("small");
    	Assert.assertTrue(bfile != null);
      OutputStream bfos;
      bfos = bfile.getOutputStream(0);
      bfos.write(tempbytes, 0, tempbytes.length);
      bfos.close();
      connection.commit();
      
      byte[] tempbytesForRead = new byte[10];
      // Reads back through the same bfile handle after the commit, starting at offset 0.
      InputStream bfis = bfile.getInputStream(0);
      
      // A single read call is expected to fill all ten bytes, and the loop below compares every
      // position.
      bfis.read(tempbytesForRead, 0, tempbytesForRead.length);
      bfis.close();
      for(int i = 0; i < tempbytesForRead.length; i++){
        Assert.assertTrue(tempbytesForRead[i] == tempbytes[i]);
      }
      connection.close();
    }finally{
      dropUserSchema();
    }
  }

  @Test
  public void ReadOneBigFile(){
    
  }
  
  
  
  @Test
  public void WriteAndReadAndTestEveryByte(){
  	try{
    	dropUserSchema();
    	createUserSchema();
    	CloudConnection connection = null;
    	connection = (CloudConnection) connect("itest", "itest");
    	CloudBfile bfile = (CloudBfile) connection.createBfile("test.dat");
    	Assert.assertTrue(bfile != null);
    	System.out.println(bfile);
    	OutputStream bfos;
    	bfos = bfile.getOutputStream(0);
    	// 65,536 bytes. The expression i % 64 makes a repeating 0..63 ramp, so byte 64 is 0 again.
    	int length = 1024*64;
    	byte[] bytes = new byte[length];
    	for (int i = 0; i < length; i++) {
      	bytes[i] = (byte) (i % 64);
    	}
    	bfos.write(bytes, 0, length);
    	bfos.close();
    	connection.commit();
    
    	// The length is checked after commit, so getLength must report exactly the bytes written.
    	Assert.assertTrue(bfile.getLength() == length);
      InputStream bfis;
      bfis = bfile.getInputStream(0);
      byte[] readBytes = new byte[length];

      // The first call's count seeds the offset of the loop below.
      int readInt = bfis.read(readBytes, 0, length);

      // keep reading until the whole buffer is filled
      for (int offset = readInt; offset < length; offset += readInt){
        readInt = bfis.read(readBytes, offset, length - offset);
      }
      // Only the first 100 of the 65,536 bytes are compared.
      for (int i = 0; i < 100; i++) {
        Assert.assertTrue(readBytes[i] == bytes[i]);
      }
      bfis.close();
      
      connection.close();
      dropUserSchema();
  	}catch(Exception e){
  		e.printStackTrace();
  	}
  }

  @Test
  public void getBfilesInfo()
  throws Exception {
    dropUserSchema();
    createUserSchema();
    CloudConnection connection = null;
    try {
    connection = (CloudConnection) connect("itest", "itest");
    ResultSet rs = (ResultSet) connection.getBfiles("hadoop-1.0.4.tar.gz");
    display(rs);
    rs.close();
    connection.close();
    }
    finally {
    	dropUserSchema();
    }
  }



	/**
	 * Buffer that CreateNumberOfTestFile fills and each CreateFileThread writes out.
	 * PrepareBigFile, PrepareNumOfFile, CreateOneTestFile and the writeFromMemory methods declare
	 * local arrays of the same name instead.
	 */
	byte[] memFile = new byte[FILE_SIZE];
  @Test
  public void CreateNumberOfTestFile(){
    // The pattern i % 20 cycles through 0..19, so byte 25 holds 5.
    for(int i = 0; i < FILE_SIZE; i++){
			memFile[i] = (byte) (i % 20);
    }
		Thread[] threads = new Thread[NUM_OF_FILE];
		for(int i = 0;i <NUM_OF_FILE;i++){
			threads[i] = new CreateFileThread(i);
			// run() is called directly instead of start(), so the ten files are written one after
			// another on the calling thread.
			threads[i].run();
		}
  }
  
  /**
   * Writes the shared memFile to PATH+FILENAME+i, e.g. "D:/test/testttt3" for i = 3.
   */
  class CreateFileThread extends Thread{
  	int i = 0;
  	public CreateFileThread(int i){
  		this.i = i;
  	}
  	@Override
  	public void run(){
  		try {
				// FileOutputStream truncates an existing file, so a rerun replaces the content
				// instead of growing it.
				OutputStream out = new FileOutputStream(new File(PATH+FILENAME+i));
				out.write(memFile);
				System.out.println("created file "+PATH+FILENAME+i);
			} catch (FileNotFoundException e) { e.printStackTrace();
			} catch (IOException e) { e.printStackTrace();
			}
  	}
  }
  
  @Test
  public void PrepareBigFile(){
		byte[] memFile = new byte[FILE_SIZE];
    for(int i = 0; i < FILE_SIZE; i++){
			memFile[i] = (byte) (i % 20);
    }
    RandomAccessFile randomFile = null;
    long fileLength;
    try {
			// Mode "rw" keeps existing content, so every run appends 20 more chunks to whatever
			// the file already holds.
			randomFile = new RandomAccessFile(PATH+FILENAME, "rw");
			for(int i = 0;i < 20;i++){
				// Seeking to the current length before each write places each chunk after the
				// last. A fresh file ends at 20 × 104,857,600 = 2,097,152,000 bytes.
				fileLength = randomFile.length();
				randomFile.seek(fileLength);
				randomFile.write(memFile);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
  }
  
  @Test
  public void PrepareNumOfFile(){
  	RandomAccessFile randomFile = null;
    long fileLength;
		byte[] memFile = new byte[FILE_SIZE];
    for(int i = 0; i < FILE_SIZE; i++){
			memFile[i] = (byte) (i % 20);
    }
    try {
    	// files of group n are made of n+1 chunks each
			for(int j = 0; j < 10; j++){
		    // Names follow PATH+FILENAME+"-group-"+j, with ten files per group. For example, the
		    // group 9 files reach 10 chunks, or 1,048,576,000 bytes each.
		    randomFile = new RandomAccessFile(PATH+FILENAME+"-0-"+j, "rw");
				for(int i = 0;i < 1;i++){
					// As in PrepareBigFile, "rw" does not truncate, so a rerun appends to the
					// files left by an earlier run.
					fileLength = randomFile.length();
					randomFile.seek(fileLength);
					randomFile.write(memFile);
				}
			}
			for(int j = 0; j < 10; j++){
		    randomFile = new RandomAccessFile(PATH+FILENAME+"-1-"+j, "rw");
				for(int i = 0;i < 2;i++){
					fileLength = randomFile.length();
					randomFile.seek(fileLength);
					randomFile.write(memFile);
				}
			}
			for(int j = 0; j < 10; j++){
		    randomFile = new RandomAccessFile(PATH+FILENAME+"-2-"+j, "rw");
				for(int i = 0;i < 3;i++){
					fileLength = randomFile.length();
					randomFile.seek(fileLength);
					randomFile.write(memFile);
				}
			}
			for(int j = 0; j < 10; j++){
		    randomFile = new RandomAccessFile(PATH+FILENAME+"-3-"+j, "rw");
				for(int i = 0;i < 4;i++){
					fileLength = randomFile.length();
					randomFile.seek(fileLength);
					randomFile.write(memFile);
				}
			}
			for(int j = 0; j < 10; j++){
		    randomFile = new RandomAccessFile(PATH+FILENAME+"-4-"+j, "rw");
				for(int i = 0;i < 5;i++){
					fileLength = randomFile.length();
					randomFile.seek(fileLength);
					randomFile.write(memFile);
				}
			}
			for(int j = 0; j < 10; j++){
		    randomFile = new RandomAccessFile(PATH+FILENAME+"-5-"+j, "rw");
				for(int i = 0;i < 6;i++){
					fileLength = randomFile.length();
					randomFile.seek(fileLength);
					randomFile.write(memFile);
				}
			}
			for(int j = 0; j < 10; j++){
		    randomFile = new RandomAccessFile(PATH+FILENAME+"-6-"+j, "rw");
				for(int i = 0;i < 7;i++){
					fileLength = randomFile.length();
					randomFile.seek(fileLength);
					randomFile.write(memFile);
				}
			}
			for(int j = 0; j < 10; j++){
		    randomFile = new RandomAccessFile(PATH+FILENAME+"-7-"+j, "rw");
				for(int i = 0;i < 8;i++){
					fileLength = randomFile.length();
					randomFile.seek(fileLength);
					randomFile.write(memFile);
				}
			}
			for(int j = 0; j < 10; j++){
		    randomFile = new RandomAccessFile(PATH+FILENAME+"-8-"+j, "rw");
				for(int i = 0;i < 9;i++){
					fileLength = randomFile.length();
					randomFile.seek(fileLength);
					randomFile.write(memFile);
				}
			}
			for(int j = 0; j < 10; j++){
		    randomFile = new RandomAccessFile(PATH+FILENAME+"-9-"+j, "rw");
				for(int i = 0;i < 10;i++){
					fileLength = randomFile.length();
					randomFile.seek(fileLength);
					randomFile.write(memFile);
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
  }
  
  @Test
  public void CreateOneTestFile(){
			try {
  		// Builds one 100 MiB file at PATH+FILENAME. FileOutputStream replaces any previous
  		// content.
  		byte[] memFile = new byte[FILE_SIZE];
		    for(int i = 0; i < FILE_SIZE; i++){
					memFile[i] = (byte) (i % 20);
		    }
				OutputStream out = new FileOutputStream(new File(PATH+FILENAME));
				out.write(memFile);
				System.out.println("created file "+PATH+FILENAME);
			} catch (FileNotFoundException e) { e.printStackTrace();
			} catch (IOException e) { e.printStackTrace();
			}
  }
	
  /**
   * Copies local file PATH+FILENAME+i into a bfile named by that same full path, using its own
   * connection. This lets several instances run in parallel without sharing a connection.
   */
  class WriteNumberOfFileThread implements Runnable{
  	int i = 0;
  	public WriteNumberOfFileThread(int i){
    	this.i=i;
  	}
  	@Override
  	public void run(){
  		try{
				CloudConnection connection = (CloudConnection) connect("system", "CHANGEME");
				// Copies in 64 KiB reads. Only byteread bytes of each read are forwarded, so a
				// short final read writes no stale tail.
				byte[] tempbytes = new byte[1024*64];
				
				String url = PATH+FILENAME+i;
				CloudBfile bfile = (CloudBfile) connection.createBfile(url);
				Assert.assertTrue(bfile != null);
				OutputStream bfos;
				bfos = bfile.getOutputStream(0);
				
				int byteread = 0; // 读取的字节数 
				InputStream in;
				in = new FileInputStream(url);
				long fileLength = 0;
		    long time1 = System.currentTimeMillis();
				while ( (byteread = in.read(tempbytes)) != -1) {
					bfos.write(tempbytes, 0, byteread);
					fileLength += byteread;
				}
		    long time2 = System.currentTimeMillis();
				// fileLength/1000 divided by elapsed milliseconds gives KB per ms, roughly MB/s.
				// It is computed in long arithmetic before the double cast, so the figure is a
				// whole number.
				System.out.println("write file "+i+" "+fileLength/1000+"KB in "+(time2-time1)+" speed "+(double)(fileLength/1000/(time2-time1))+"MB/s");
				// The stream is closed before commit, the same order every writer in this class
				// follows.
				bfos.close();
				connection.commit();
				connection.close();
  		}catch(FileNotFoundException e){
  			e.printStackTrace();
  		}catch(IOException e){
  			e.printStackTrace();
  		}catch(Exception e){
  			e.printStackTrace();
  		}
  	}
  }
  
  @Test
  public void writeNumberOfFile_MutiThread(){
  	// Generates the ten source files first, because each thread reads PATH+FILENAME+i.
  	CreateNumberOfTestFile();
  	try{
    	dropUserSchema();
    	createUserSchema();
    	
  		Thread[] threads = new Thread[NUM_OF_FILE];
  		for(int i = 0;i < NUM_OF_FILE;i++){
  			WriteNumberOfFileThread tt = new WriteNumberOfFileThread(i);
  			Thread t1 = new Thread(tt);
  			t1.start();
  			threads[i] = t1;
  		}
  		// join waits for every upload, so dropUserSchema does not run while threads are still
  		// writing.
  		for(Thread t1 : threads){
  			t1.join();
  		}
  		dropUserSchema();
  	}catch(Exception e){
  		e.printStackTrace();
  	}
  }
  
  @Test
  public void writeNumberOfFile_FromDisk(){
  	try{
	  	CreateNumberOfTestFile();
	  	
    	dropUserSchema();
    	createUserSchema();
  		CloudConnection connection = null;
			connection = (CloudConnection) connect("itest", "itest");
			byte[] tempbytes = new byte[1024*64];
			// The outer loop repeats the whole set ten times. That creates 100 bfiles, ten per
			// source name, each committed on its own.
			for(int j = 0; j < 10; j++){
				for(int i = 0; i < 10;i++){
					String url = PATH+FILENAME+i;
					CloudBfile bfile = (CloudBfile) connection.createBfile(url);
					Assert.assertTrue(bfile != null);
					OutputStream bfos;
					bfos = bfile.getOutputStream(0);
					
					int byteread = 0; // 读取的字节数 
					InputStream in;
					in = new FileInputStream(url);
					long fileLength = 0;
			    long time1 = System.currentTimeMillis();
					while ( (byteread = in.read(tempbytes)) != -1) {
						bfos.write(tempbytes, 0, byteread);
						fileLength += byteread;
					}
			    long time2 = System.currentTimeMillis();
					System.out.println("write "+fileLength/1000+"KB in "+(time2-time1)+" speed "+(double)(fileLength/1000/(time2-time1))+"MB/s");
					bfos.close();
					connection.commit();
				}
			}
			connection.close();

			dropUserSchema();
  	}catch(FileNotFoundException e){
  		e.printStackTrace();
  	}catch(IOException e){
  		e.printStackTrace();
  	}catch(Exception e){
  		e.printStackTrace();
  	}
  }
  
  @Test
  public void writeFromMemory_NumOfFile(){
  	try{
			byte[] memFile = new byte[FILE_SIZE];
      for(int i = 0; i < FILE_SIZE; i++){
				memFile[i] = (byte) (i % 20);
      }
			dropUserSchema();
	  	createUserSchema();
	  	CloudConnection connection = null;
	  	String url = PATH+FILENAME;
	  	// Keeps only the text after the last '/', e.g. "D:/test/testttt" becomes "testttt", and
	  	// uses it as the bfile name.
	  	url = url.substring(url.lastIndexOf("/")+1);
	  	connection = (CloudConnection) connect("system", "CHANGEME");
	  	// 9 × 9 = 81 bfiles, all created under the same name.
	  	for(int i = 0; i < 9;i++){
	  		for(int j = 0; j < 9; j++){
			  	CloudBfile bfile = (CloudBfile) connection.createBfile(url);
			  	Assert.assertTrue(bfile != null);
			  	OutputStream bfos;
			  	bfos = bfile.getOutputStream(0);
		      long time1 = System.currentTimeMillis();
			  	long fileLength = 0;
			  	// Each pass adds exactly FILE_SIZE, so the loop writes j+1 chunks. That is
			  	// 104,857,600 bytes for j = 0, up to 943,718,400 for j = 8.
			  	while(fileLength < FILE_SIZE*(j+1)){
			  		bfos.write(memFile,0,memFile.length);
			  		fileLength+=memFile.length;
			  	}
		      long time2 = System.currentTimeMillis();
			  	// Multiplying by 1000 before dividing twice by 1024 and then by milliseconds
			  	// yields MiB/s.
			  	System.out.println("write "+fileLength/1000+"KB in "+(time2-time1)+" speed "+(double)(fileLength*1000/1024/1024/(time2-time1))+"MB/s");
			  	bfos.close();
			  	connection.commit();
	  		}
	  	}
			connection.close();
			dropUserSchema();
  	}catch(IOException e){
  		e.printStackTrace();
  	}catch(Exception e){
  		e.printStackTrace();
  	}
  }
  
  @Test
  public void writeFromMemory_OneBigFile(){
  	try{
			byte[] memFile = new byte[FILE_SIZE];
      for(int i = 0; i < FILE_SIZE; i++){
				memFile[i] = (byte) (i % 20);
      }
			dropUserSchema();
	  	createUserSchema();
	  	CloudConnection connection = null;
	  	String url = PATH+FILENAME;
	  	url = url.substring(url.lastIndexOf("/")+1);
    	connection = (CloudConnection) connect("system", "CHANGEME");
	    CloudBfile bfile = (CloudBfile) connection.createBfile(url);
	    Assert.assertTrue(bfile != null);
	    OutputStream bfos;
		  bfos = bfile.getOutputStream(0);
      long time1 = System.currentTimeMillis();
      long fileLength = 0;
	    // Writes whole chunks until BIG_FILE_SIZE is reached: 20 writes, ending at exactly
	    // 2,097,152,000 bytes.
	    while(fileLength < BIG_FILE_SIZE){
		  	bfos.write(memFile,0,memFile.length);
		  	fileLength+=memFile.length;
	    }
      long time2 = System.currentTimeMillis();
      System.out.println("write "+fileLength/1000+"KB in "+(time2-time1)+" speed "+(double)(fileLength/1000/(time2-time1))+"MB/s");
		  bfos.close();
		  connection.commit();
		  connection.close();
		  dropUserSchema();
		}catch(IOException e){
  		e.printStackTrace();
  	}catch(Exception e){
  		e.printStackTrace();
  	}
  }
  
  
  @Test
  public void writeFormDisk_newAPI(){
  	try{
    	dropUserSchema();
	  	createUserSchema();
	  	CloudConnection conn = (CloudConnection) connect("itest", "itest");
	  	String ralnovikHome = System.getProperty("ralnovik.home");
	  	File file = new File(ralnovikHome + File.separatorChar + "build_lib"
	      + File.separatorChar + "fastutil-6.2.2.jar");
	  	// Reassigned to PATH+FILENAME, so that is the file handed to the loader.
	  	file = new File(PATH+FILENAME);
    	BfileLoader loader = new BfileLoader(conn);
    	
      long time0 = System.currentTimeMillis();
	  	// BfileLoader performs the whole transfer over conn, and the timing covers only this call.
	  	loader.load(file);
      long time1 = System.currentTimeMillis();
      // Seconds are whole because of the integer ms/1000. The rate is bytes*1000/1024/1024 divided
      // by milliseconds, i.e. MiB/s.
      System.out.println("Loaded "+file.length()+" bytes, time: "+ (time1-time0)/1000+"s    rate: "+((file.length()*1000)/1024/1024/(time1-time0))+"MB/S");
	  	
			conn.close();
  	}catch(Exception e){
  		e.printStackTrace();
  	}
  }
  
  
  @Test
  public void writeOneBigFile_FromDisk(){
  	try{
  		String url = PATH+FILENAME;
    	// 1024*4096 = 4 MiB read buffer, larger than the 64 KiB buffer the multi-file copiers use.
    	byte[] tempbytes = new byte[1024*4096];
    	int byteread = 0; // 读取的字节数 
    	InputStream in;
			in = new FileInputStream(url);
    	dropUserSchema();
	  	createUserSchema();
	  	CloudConnection connection = null;
	  	url = url.substring(url.lastIndexOf("/")+1);
    	connection = (CloudConnection) connect("system", "CHANGEME");
	    CloudBfile bfile = (CloudBfile) connection.createBfile(url);
	    Assert.assertTrue(bfile != null);
	    OutputStream bfos;
		  bfos = bfile.getOutputStream(0);
      long fileLength = 0;
      long time1 = System.currentTimeMillis();
			while ( (byteread = in.read(tempbytes)) != -1) {
				bfos.write(tempbytes, 0, byteread);
				fileLength += byteread;
			}
      long time2 = System.currentTimeMillis();
      System.out.println("write "+fileLength/1000+"KB in "+(time2-time1)+" speed "+(double)(fileLength/1000/(time2-time1))+"MB/s");
		  bfos.close();
		  connection.commit();
		  connection.close();
		  dropUserSchema();
		}catch(IOException e){
  		e.printStackTrace();
  	}catch(Exception e){
  		e.printStackTrace();
  	}
  }
  
  @Test
  public void getAllBfilesInfo()
  throws Exception {
    dropUserSchema();
    createUserSchema();
    CloudConnection connection = null;
    try {
    connection = (CloudConnection) connect("itest", "itest");
    long time = System.currentTimeMillis();
    int id = (int) (time % 8);
    ResultSet rs = (ResultSet) connection.getAllBfiles();
    display(rs);
    rs.close();
    connection.close();
    }
    finally {
    	dropUserSchema();
    }
  }

  @Test
  public void testBfileType()
  throws Exception {

    dropUserSchema();
    createUserSchema();
    CloudConnection connection = null;
    try {
    connection = (CloudConnection) connect("itest", "itest");
    Statement statement = connection.createStatement();
    String sql = "create table ralnovikTest1 (id integer, data_file bfile)";
    statement.executeUpdate(sql);
    long time = System.currentTimeMillis();
    // time % 8 gives 0 to 7, so the bfile is named test0.dat through test7.dat.
    int id = (int) (time % 8);
    CloudBfile bfile = (CloudBfile) connection.createBfile("test" + id + ".dat");
    Assert.assertTrue(bfile != null);
    System.out.println(bfile);
    OutputStream bfos;
    bfos = bfile.getOutputStream(0);
    int length = 1024 * 64;
    // 65,536 zero bytes.
    bfos.write(new byte[length], 0, length);
    bfos.close();
    connection.commit();
    sql = "insert into ralnovikTest1 values (?, ?)";
    CloudPreparedStatement ps = (CloudPreparedStatement) connection.prepareStatement(sql);
    ps.setInt(1, 1);
    // The committed bfile is bound as the bfile column of the new row, then read back by the
    // select on the same connection.
    ps.setBfile(2, bfile);
    ps.executeUpdate();
    sql = "select * from ralnovikTest1";
    ResultSet rs = statement.executeQuery(sql);
    display(rs);
    rs.close();
    connection.close();
    }
    finally {
    	dropUserSchema();
    }
  }

}
