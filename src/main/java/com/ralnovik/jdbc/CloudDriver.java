/*
 * Registers a JDBC driver for URLs of the form jdbc:ralnovik:@host:port, optionally followed by
 * more @host:port pairs, and opens connections over a socket. connect parses the URL and the user
 * and password properties, then tries each host in order through createConnection, moving on only
 * when an attempt ends in ConnectException. createConnection sends a login request with a 9-byte
 * header and reads one length-prefixed reply. On success it wraps the socket streams in a
 * CloudConnection. copyConnection reuses an existing connection's login to open another one, and
 * createInternalConnection hands out one shared in-server connection created by reflection.
 */
package com.ralnovik.jdbc;

import com.ralnovik.common.DataBuffer;
import com.ralnovik.common.DataInputFactory;
import com.ralnovik.common.Encrypter;
import com.ralnovik.server.jdbc.CloudServerInternalConnection;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.logging.Logger;

public class CloudDriver implements Driver
{

	/**
	 * Loading the class registers one instance with DriverManager; any failure is rethrown
	 * unchecked, which makes the class initialisation itself fail.
	 */
	static
	{
		try
		{
			DriverManager.registerDriver(new CloudDriver());
		}
		catch (Throwable t)
		{
			throw new RuntimeException(t);
		}
	}
	
	/**
	 * Shared by every driver instance and created lazily by createInternalConnection; it stays
	 * null until that method first succeeds.
	 */
	private static CloudServerInternalConnection internalConnection = null;
	
	// URL format: jdbc:ralnovik:@addr1:port1[:@addr2:port2...]

	public boolean acceptsURL(String url) throws SQLException
	{
		if (url == null)
		{
			return false;
		}
		
		StringTokenizer stz = new StringTokenizer(url, ":");

		int tokenCount = stz.countTokens();

		// A valid URL has 4 tokens for one host plus 2 for each extra host, so the count minus 4
		// must be even: jdbc:ralnovik:@a:1 gives 4 tokens, and adding :@b:2 gives 6.
		if ((tokenCount - 4) % 2 != 0)
		{
			return false;
		}

		String jdbc = stz.nextToken();

		if (!jdbc.equals("jdbc"))
		{
			return false;
		}

		String server = stz.nextToken();

		if (!server.equals("ralnovik"))
		{
			return false;
		}

		String host = stz.nextToken();

		if (!host.startsWith("@"))
		{
			return false;
		}

		// Only the first pair is checked here; connect checks each host's @ prefix and parses each
		// port when it tries that host.
		String port = stz.nextToken();

		try
		{
			Integer.parseInt(port);
		}
		catch (NumberFormatException e)
		{
			// the port is not a number
			return false;
		}

		return true;
	}

	public Connection connect(String url, Properties info) throws SQLException
	{
		if (url == null)
		{
			throw new SQLException("Connection url can not be null");
		}

		if (info == null)
		{
			throw new SQLException("Connection properties can not be null");
		}

		StringTokenizer stz = new StringTokenizer(url, ":");

		int tokenCount = stz.countTokens();

		if ((tokenCount - 4) % 2 != 0)
		{
			throw new SQLException("Bad url format:" + url);
		}

		String jdbc = stz.nextToken();

		if (!jdbc.equals("jdbc"))
		{
			throw new SQLException("Bad url format, it should start with jdbc: " + url);
		}

		String server = stz.nextToken();

		if (!server.equals("ralnovik"))
		{
			throw new SQLException(
				"Bad url format, the second token should be ralnovik: " + url);
		}

		List hosts = new ArrayList();
		List ports = new ArrayList();

		while (stz.hasMoreTokens())
		{
			String host = stz.nextToken();

			if (!host.startsWith("@"))
			{
				throw new SQLException(
					"Bad url format, host should start with @: " + url);
			}

			// The @ marker is stripped so only the host name or address is kept; hosts and ports
			// stay index-aligned in the two lists.
			host = host.substring(1);

			hosts.add(host);

			// Because the token count passed the even check, every host token has a port token
			// after it.
			String port = stz.nextToken();

			ports.add(port);
		}

		int count = hosts.size();

		String userName = (String)info.get("user");

		if (userName == null)
		{
			throw new SQLException("Properties should contain user name");
		}
		
		String password = (String)info.get("password");
		
		if (password == null)
		{
			throw new SQLException("Properties should contain password");
		}

		Connection conn = null;
		
		// try each host in turn, skipping those that refuse the connection
		for (int i = 0; i < count; i++)
		{
			String host = (String) hosts.get(i);
			String port = (String) ports.get(i);
			
			try
			{
				int portNumber = Integer.parseInt(port);
				conn = createConnection(host, portNumber, userName, password);
			}
			catch(Exception t)
			{
				// Only a refused or unresolvable host moves on to the next address, since
				// createConnection turns UnknownHostException into ConnectException. A bad port
				// number, a rejected login or any other error stops the loop. For
				// jdbc:ralnovik:@a:1:@b:2 with a refusing connections, the connection to b is
				// returned.
				if(t instanceof ConnectException)
				{
					continue;
				}
				else
				{
					throw new SQLException(t.getMessage());
				}
			}
			
			if(conn != null)
			{
				break;
			}
		}
		
		// Reached when every listed host refused the connection.
		if(conn == null)
		{
			throw new SQLException("Can not connect to url: " + url);
		}

		return conn;
	}
	
	private Connection createConnection(String hostName, 
		int portNumber, String userName, String password) throws SQLException, ConnectException
	{
		return createConnection(hostName, portNumber, userName, password, false);
	}
	
	private Connection createConnection(String hostName, 
		int portNumber, String userName, String password, boolean isEncrypted) throws SQLException, ConnectException
	{
		Socket socket = null;
		try
		{
			socket = new Socket(hostName, portNumber);
			
			OutputStream os = socket.getOutputStream();
			
			socket.setSendBufferSize(128 * 1024);
			socket.setReceiveBufferSize(128 * 1024);
			
			// The header is 9 bytes: a leading byte of 2, a 4-byte length and a 4-byte request
			// type. The body is written first, starting at index 9, and the header is filled in
			// afterwards, once the body size is known.
			DataBuffer requestBuffer = new DataBuffer(9);
			
			// leave room for the 9-byte header written below
			requestBuffer.setByteIndex(9);
			
			if (!isEncrypted)
			{
				// The password is sent as an SHA hash; callers that already hold the hashed form
				// pass isEncrypted true so it is not hashed twice.
				password = Encrypter.encrypt(password, "SHA");
			}
			
			String timeZoneId = TimeZone.getDefault().getID();
			
			requestBuffer.writeUTF(userName);
			requestBuffer.writeUTF(password);
			requestBuffer.writeUTF(timeZoneId);
			
			int byteIndex = requestBuffer.getByteIndex();
			
			requestBuffer.setByteIndex(0);
			requestBuffer.write(2);
			// The length counts everything after itself, the request type plus the body: with a
			// 30-byte body the index ends at 39, and 39 - 5 = 34 is written.
			requestBuffer.writeInt(byteIndex - 5);
			requestBuffer.writeInt(RequestType.BUILD_CONNECTION);
			
			// Restoring the end index matters because the write below sends getByteIndex() bytes;
			// left at 9, it would send only the header.
			requestBuffer.setByteIndex(byteIndex);
			
			os.write(requestBuffer.getBackingBytes(), 0, requestBuffer.getByteIndex());
			os.flush();
			
			InputStream is = socket.getInputStream();
			
			DataInputStream dis = new DataInputStream(is);
			
			//first read 4 bytes to get the whole capacity
			
			int capacity = dis.readInt();
			
			// The reply's length prefix includes its own 4 bytes, so a capacity of 29 leaves 25
			// bytes to read. Replies over 4096 bytes are refused before any buffer is allocated.
			int needRead = capacity - 4;
			
			if(needRead > 1024 * 4)
			{
				throw SQLExceptionFactory.build("Can not connect to " + hostName + ":" + portNumber);
			}
			
			byte[] inputBytes = new byte[needRead];
			
			int totalRead = 0;
			
			// read may return fewer bytes than asked, so this loops until the whole reply is in.
			// An early end of stream raises EOFException, which the catch below wraps as
			// SQLException.
			while(totalRead < needRead)
			{
				int result = dis.read(inputBytes, totalRead, needRead - totalRead);
				
				if (result < 0)
				{
					throw new EOFException();
				}
				
				totalRead += result;
			}
			
			DataInput input = DataInputFactory.build(inputBytes);
			
			byte responseCode = input.readByte();
			
			// Response code 1 carries three longs describing the session; any other code carries
			// an error that SQLExceptionFactory decodes from the remaining bytes.
			if (responseCode == 1)
			{
				long sessionTime = input.readLong();
				long sessionSequence = input.readLong();
				long token = input.readLong();
				
				CloudConnection connection = new CloudConnection(is, os, 
					sessionTime, sessionSequence, token, "DEFAULT_");				
				
				// The stored password is the hashed one, which is why copyConnection reopens with
				// isEncrypted true.
				connection.setLoginInfo(hostName, portNumber, userName, password);
				
				connection.setSocket(socket);
				
				return connection;
			}
			else
			{
				SQLException sqlException = SQLExceptionFactory.build(input);
				
				is.close();
				os.close();
				
				throw sqlException;
			}
		}
		catch(Throwable t)
		{
			// Every failure lands here, including the server error thrown just above. The socket
			// is closed, connection-level failures become ConnectException so connect can try the
			// next host, and everything else is rewrapped with its message and cause.
			if (socket != null)
			{
				try
				{
					socket.close();
				}
				catch (IOException e)
				{
					// closing anyway
				}
			}
			
			if((t instanceof ConnectException) 
				|| (t instanceof UnknownHostException))
			{
				throw new ConnectException(t.getMessage());
			}			
			else
			{
				throw SQLExceptionFactory.build(t.getMessage(), t);
			}
		}
	}

	/**
	 * Lazily creates one CloudServerInternalConnection by reflection and returns that same
	 * instance on every later call from any driver instance; creation errors become SQLException.
	 */
	public Connection createInternalConnection() throws SQLException
	{
		if(internalConnection == null)
		{
			try
			{
				internalConnection = (CloudServerInternalConnection)Class.forName(
					"com.ralnovik.server.jdbc.CloudServerInternalConnection").newInstance();
			}
			catch(Throwable t)
			{
				throw SQLExceptionFactory.build(t.getMessage(), t);
			}
		}
		
		return internalConnection;
	}

	/**
	 * Opens a new socket connection with the same host, port, user and password as an existing
	 * connection. The argument must be a CloudConnection, or the cast throws ClassCastException.
	 */
	public CloudConnection copyConnection(Connection connection) throws SQLException, ConnectException
	{
		CloudConnection conn = (CloudConnection)connection;
		
		return (CloudConnection) (createConnection(conn.getServerAddr(), 
			conn.getServerPort(), conn.getUserName(), conn.getPassword(), true));		
	}

	public int getMajorVersion()
	{
		return 1;
	}

	public int getMinorVersion()
	{
		return 0;
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
		throws SQLException
	{
		return null;
	}

	public boolean jdbcCompliant()
	{
		return true;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
