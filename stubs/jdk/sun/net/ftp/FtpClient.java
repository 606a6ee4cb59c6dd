/*
 * Stand-in for sun.net.ftp.FtpClient of the old JDK form (made with new FtpClient()), which JDK 17
 * no longer has: there the class is abstract, with another API. This is the project's own small
 * FTP client, written from what the FTP object calls, over the JDK's own TransferProtocolClient.
 * It is compiled into java.base with --patch-module (see pom.xml and README.md).
 *
 * Data connections are passive (PASV). A 4xx or 5xx reply throws an IOException, and
 * getResponseString() then gives that reply. The closing reply of a transfer is read when its
 * stream is closed; the caller of sendServer reads its reply with readServerResponse().
 */
package sun.net.ftp;

import java.io.IOException;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sun.net.TelnetInputStream;
import sun.net.TelnetOutputStream;
import sun.net.TransferProtocolClient;

public class FtpClient extends TransferProtocolClient
{
	private static final Pattern PASSIVE_ADDRESS = Pattern.compile("(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+)");

	private boolean binaryMode = true;
	private int pendingReplies;

	public void openServer(String host, int port) throws IOException
	{
		pendingReplies = 0;
		try
		{
			super.openServer(host, port);
		}
		catch (IOException e)
		{
			// no reply to give: getResponseString() tells why the connection failed instead
			serverResponse.setSize(0);
			serverResponse.addElement(e.toString());
			throw e;
		}
		check(readServerResponse());
	}

	public void login(String user, String password) throws IOException
	{
		if (issueCommand("USER " + user) / 100 == 3)
			issueCommand("PASS " + password);
	}

	public void binary() throws IOException
	{
		issueCommand("TYPE I");
		binaryMode = true;
	}

	public void ascii() throws IOException
	{
		issueCommand("TYPE A");
		binaryMode = false;
	}

	public void cd(String dir) throws IOException
	{
		if (dir.length() > 0)
			issueCommand("CWD " + dir);
	}

	public TelnetInputStream list() throws IOException
	{
		return new DataIn(openDataConnection("LIST"));
	}

	public TelnetInputStream get(String name) throws IOException
	{
		return new DataIn(openDataConnection("RETR " + name));
	}

	public TelnetOutputStream put(String name) throws IOException
	{
		return new DataOut(openDataConnection("STOR " + name));
	}

	/** A command of the caller's, ended with CR LF as FTP wants. */
	public void sendServer(String cmd)
	{
		super.sendServer(cmd.replaceAll("\\r?\\n\\z", "\r\n"));
	}

	private void readPendingReplies() throws IOException
	{
		while (pendingReplies > 0)
		{
			pendingReplies--;
			readServerResponse();
		}
	}

	private int issueCommand(String cmd) throws IOException
	{
		readPendingReplies();
		super.sendServer(cmd + "\r\n");
		return check(readServerResponse());
	}

	private int check(int reply) throws IOException
	{
		if (reply < 100 || reply >= 400)
			throw new IOException(getResponseString());
		return reply;
	}

	/** Opens a passive data connection, then sends cmd; a 1xx reply leaves the closing reply owed. */
	private Socket openDataConnection(String cmd) throws IOException
	{
		issueCommand("PASV");
		Matcher address = PASSIVE_ADDRESS.matcher(getResponseString());
		if (!address.find())
			throw new IOException(getResponseString());
		Socket data = new Socket(address.group(1) + "." + address.group(2) + "." + address.group(3) + "." + address.group(4),
			Integer.parseInt(address.group(5)) * 256 + Integer.parseInt(address.group(6)));
		try
		{
			if (issueCommand(cmd) < 200)
				pendingReplies++;
		}
		catch (IOException e)
		{
			data.close();
			throw e;
		}
		return data;
	}

	/** A transfer's data, read; closing it waits for the transfer's closing reply. */
	private class DataIn extends TelnetInputStream
	{
		DataIn(Socket data) throws IOException
		{
			super(data.getInputStream(), FtpClient.this.binaryMode);
		}

		public void close() throws IOException
		{
			super.close();
			readPendingReplies();
		}
	}

	/** A transfer's data, written; closing it waits for the transfer's closing reply. */
	private class DataOut extends TelnetOutputStream
	{
		DataOut(Socket data) throws IOException
		{
			super(data.getOutputStream(), FtpClient.this.binaryMode);
		}

		public void close() throws IOException
		{
			super.close();
			readPendingReplies();
		}
	}
}
