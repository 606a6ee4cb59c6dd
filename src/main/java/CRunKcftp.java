/*
 * Provides an FTP client object for the host runtime by keeping one connection, its settings and
 * its transfer and listing state in shared fields. createRunObject reads the stored settings and
 * may connect at once. saveRunObject and loadRunObject write and read the same field order, and
 * loading reconnects when the saved state was connected. Conditions, actions and expressions are
 * passed by number to the KcftpCnds, KcftpActs and KcftpExpr helpers, which read and change these
 * fields directly. Failures are kept as text in lastError rather than thrown.
 */
import Actions.CActExtension;

import Conditions.CCndExtension;

import Expressions.CValue;

import Extensions.CRunExtension;

import RunLoop.CCreateObjectInfo;

import Services.CBinaryFile;
import Services.CFontInfo;
import Services.CRect;

import Sprites.CMask;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.JDialog;

import sun.net.TelnetInputStream;
import sun.net.ftp.FtpClient;

public class CRunKcftp extends CRunExtension
{
	String host;
	String userName;
	String password;
	int port;
	/**
	 * One client shared by every helper; serverIsOpen() is checked before each command, and a new
	 * connection closes the old one first.
	 */
	FtpClient ftp = new FtpClient();
	String lastError = "No error";
	boolean AsyncMode;
	boolean displayStatus;
	boolean binary = true;
	/**
	 * Holds either a KcftpDownload or a KcftpUpload; callers tell them apart by exact class, so a
	 * subclass of either would be treated as neither.
	 */
	JDialog lastTransfer;
	String currentDir = "";
	/**
	 * Lowercased directory listing lines that passed the last find-first mask; scannedIndex stays
	 * -1 until find-next advances it.
	 */
	ArrayList scannedDir = new ArrayList();
	int scannedIndex = -1;
		
	KcftpActs actions = new KcftpActs(this);
	KcftpCnds conditions = new KcftpCnds(this);
	KcftpExpr expressions = new KcftpExpr(this);

	public int getNumberOfConditions()
	{
		return 4;
	}

	/**
	 * Cuts the text at the first character whose code is below 10, which drops the padding of a
	 * fixed-width stored string; "host" followed by zero bytes becomes "host", and text without
	 * such a character is returned whole.
	 */
	private String fixString(String text)
	{
    	String s1=text;
    	char c;
    	int i;
	    	for(i=0;i<s1.length();i++)
	    	{
		    	c=s1.charAt(i);
		    	if(c<10)
		    	{
	    			s1=s1.substring(0,i);
	    			break;
		    	}
	    	}
	    	return s1;
    }
    
	public boolean createRunObject(CBinaryFile file, CCreateObjectInfo cob, int version)
	{
    	int flags;

		// The two shorts are read only to move past them, and every later read must keep this
		// order to stay aligned with the stored data.
		flags=file.readShort();
		flags=file.readShort();
		host=file.readString(1024);
		host=fixString(host);
		if (host.length()>=6)
		{
			if (host.substring(0,6).equals("ftp://"))
				host = host.substring(6);
		}

		if (host.length()>=1)
		{
			if (host.substring(host.length()-1).equals("/"))
				host = host.substring(0,host.length()-1);
		}

		int connect = file.readInt();
		boolean isConnect = (connect != 0);
		AsyncMode = (file.readInt() != 0);
		displayStatus = (file.readInt() != 0);

		connect = file.readInt();
		// The value is read so the port field that follows starts at the right offset.
		boolean hiddenTransferBox = (connect != 0);
		userName=file.readString(128);
		userName=fixString(userName);
		password=file.readString(128);
		password=fixString(password);
		port=file.readInt();
		
        if (isConnect)
        {
			try
			{
                ftp.openServer(host,port);
                ftp.login(userName, password);
                ftp.binary();
			}
			catch(Exception e)
			{
				// Any failure while opening, logging in or switching to binary keeps the server's
				// last reply text and closes a half-open connection.
				lastError = ftp.getResponseString();
				if (ftp.serverIsOpen())
				{
	                try
	                {
				    	ftp.closeServer();
	                }
	                catch(Exception e1)
	                {
	                }
				}
			}
        }
        return true;
	}

	public void destroyRunObject(boolean bFast)
	{
		if (ftp.serverIsOpen())
		{
		    try
		    {
			    ftp.closeServer();
		    }
		    catch(Exception e)
		    {
		    }
		}
	}

	/**
	 * Lists the current remote directory and, for the first line whose lowercased text ends with a
	 * space and the lowercased name, returns the fifth whitespace token as the size. For
	 * "-rw-r--r-- 1 owner group 2048 jan 1 a.txt" and "A.TXT" the tokens at indexes 0 to 4 reach
	 * "2048", giving 2048. It returns -1 when not connected, when no line matches, when that token
	 * is not a number, or on any exception.
	 */
	public long getFTPFileSize (String file)	//checking filesize of a remote file
	{
		long fileSize = -1;
		if (ftp.serverIsOpen())
		{
			try{
				TelnetInputStream IncomingData = ftp.list();	//retrieve reply data from list send to server
				int c;
				String build = "";

				file = file.toLowerCase();
				while (true)
				{
					c = IncomingData.read();
					// A line is tested at each newline and again at end of stream, so a last line
					// without a newline is still seen.
					if (c < 0 || c == '\n')
					{
						String temp = build.toLowerCase();
				    	if (temp.trim().endsWith(" " + file))
				    	{
				    		StringTokenizer st = new StringTokenizer(temp);
                    		int no =0;
                    		while (st.hasMoreTokens())
                        	{
                            	String value = st.nextToken();
                            	if(no==4)
                            	{
                                	try
                                	{
	                                IncomingData.close();
    	                            fileSize = Long.parseLong(value);
			    	             	return fileSize;
                                	}
                                	catch (NumberFormatException e)
                                	{
                                   		return -1;
                                 	}
                            	}
                            	no++;
                        	}
						}

						build = "";
					}
					// A zero byte ends the scan as end of stream does.
					if (c <= 0) break;
					build+=(char)c;
				}
				IncomingData.close();
			}
			catch (Exception e)
			{
				return -1;
			}
		}
		return fileSize;
	}

	public int handleRunObject()
	{ 
		return REFLAG_ONESHOT;
	}

	public void displayRunObject(Graphics2D graphics)
	{
	}
	
	public void pauseRunObject()
	{
	}

	public void continueRunObject()
	{
	}

	/**
	 * Writes version 1, then settings, connection flag, last error, modes, the transfer marker,
	 * current directory, scanned lines and index; loadRunObject must read them in exactly this
	 * order. Returns false if any write fails.
	 */
	public boolean saveRunObject(DataOutputStream dos)
	{
    	try
    	{
    		dos.writeInt(1);		//save version number
    		dos.writeUTF(host);
    		dos.writeUTF(userName);
    		dos.writeUTF(password);
    		dos.writeInt(port);
    		dos.writeBoolean(ftp.serverIsOpen());
    		dos.writeUTF(lastError);
    		
    		dos.writeBoolean(AsyncMode);
    		dos.writeBoolean(displayStatus);
    		dos.writeBoolean(binary);

			// The transfer's dialog can't be serialized (its layout and thread aren't), so null
			// stands in its place; flush, not close, leaves the host's stream open for the rest.
			if (lastTransfer != null && lastTransfer.getClass() == KcftpDownload.class)
			{
    			dos.writeBoolean(true);
				ObjectOutputStream out = new ObjectOutputStream(dos);
				out.writeObject(null);
				out.flush();
			}
			else
			{
    			dos.writeBoolean(false);
				ObjectOutputStream out = new ObjectOutputStream(dos);
				out.writeObject(null);
				out.flush();
			}
    		
    		
    		dos.writeUTF(currentDir);
    		dos.writeInt(scannedDir.size());
    		for (int i=0; i<scannedDir.size(); i++)
    			dos.writeUTF((String)scannedDir.get(i));
    		dos.writeInt(scannedIndex);
    		
    		return true;
    	}
    	catch(IOException e)
    	{
    	}
    	return false;
    }
    
	/**
	 * Rejects any version other than 1. The boolean only chooses which cast to apply, and because
	 * null was saved the transfer is null after loading.
	 */
	public boolean loadRunObject(DataInputStream dis)
	{
		boolean isConnect;
    	try
    	{
    		int ver = dis.readInt();
    		if (ver != 1) return false;
    		
    		host = dis.readUTF();
    		userName = dis.readUTF();
    		password = dis.readUTF();
    		port = dis.readInt();
    		isConnect = dis.readBoolean();
    		lastError = dis.readUTF();
    		AsyncMode = dis.readBoolean();
    		displayStatus = dis.readBoolean();
    		binary = dis.readBoolean();

    		boolean download = dis.readBoolean();
    		if (download)
    		{
				ObjectInputStream in = new ObjectInputStream(dis);
				lastTransfer = (KcftpDownload)in.readObject();
			}
			else
			{
				ObjectInputStream in = new ObjectInputStream(dis);
				lastTransfer = (KcftpUpload)in.readObject();
			}
    		
    		currentDir = dis.readUTF();
    		int size = dis.readInt();
    		scannedDir.clear();
    		for (int i=0; i<size; i++)
    			scannedDir.add(dis.readUTF());
    		scannedIndex =  dis.readInt();

            // If the object was connected when saved, it reconnects with the saved credentials and
            // restores binary or ASCII mode; a failure keeps the server's reply in lastError but
            // still reports a successful load.
            if (isConnect)
   	        {
                try
   	            {
                    if (ftp.serverIsOpen())
                    {
                        try
                        {
						    ftp.closeServer();
                        }
                        catch(Exception e1)
                        {
                        }
					}
    	            
                   	ftp.closeServer();
               		ftp.openServer(host,port);
               	    ftp.login(userName, password);
    	            if (binary)
   		            	ftp.binary();
       		        else
           		    	ftp.ascii();
       	    	}
       	    	catch(Exception e1)
                {
                	lastError = ftp.getResponseString();
           	    }
       	    }
        	return true;
    	}
    	catch(IOException e)
    	{
    		return false;
    	}
    	catch(ClassNotFoundException e)
    	{
    		return false;
    	}
    }
    

	public void saveBackground(BufferedImage bitmap)
	{
    }

	public void restoreBackground(Graphics2D graphics)
	{
    }

	public void killBackground()
	{
	}


	public CFontInfo getRunObjectFont()
	{
		return null;
	}
	
	public void setRunObjectFont(CFontInfo fi, CRect rc)
	{
	}
	
	public int getRunObjectTextColor()
	{
		return 0;
	}
	
	public void setRunObjectTextColor(int rgb)
	{
	}
	
	public CMask getRunObjectCollisionMask(int flags)
	{
		return null;
	}

	public BufferedImage getRunObjectSurface()
	{
		return null;
	}

	public void getZoneInfos()
	{
	}

/* Conditions */

    public boolean condition(int num, CCndExtension cnd)
    {
    	return conditions.get(num, cnd);
    }

/* Actions */
   
	public void action(int num, CActExtension act)
    {
    	actions.action(num, act);
    }

/* Expressions */

    public CValue expression(int num)
    {
    	return expressions.get(num);
    }
}
