/*
 * Carries out the FTP object's actions: a number from the host picks a handler that changes the
 * CRunKcftp fields or sends commands through its shared FtpClient. Actions that use the connection
 * do nothing while it is closed, and most of them also return at once while the last download or
 * upload is still running. Directory and file commands first move to the root, then to the saved
 * current directory, and then to any folder part of the given path, so they resolve the same way
 * whatever directory the server was left in. Failures are kept in lastError as server reply text
 * and are not rethrown.
 */
import Actions.CActExtension;

import java.util.StringTokenizer;

import sun.net.TelnetInputStream;

public class KcftpActs
{
	static final int ACT_OPEN_CONNECTION = 0;
	static final int ACT_CLOSE_CONNECTION = 1;
	static final int ACT_DOWNLOAD_NAME = 2;
	static final int ACT_UPLOAD_NAME = 3;
	static final int ACT_SET_CURRENTDIR = 4;
	static final int ACT_FINDFIRST = 5;
	static final int ACT_FINDNEXT = 6;
	static final int ACT_SET_USER_PWD = 7;
	static final int ACT_CREATEDIR = 8;
	static final int ACT_REMOVEDIR = 9;
	static final int ACT_DELETEFILE = 10;
	static final int ACT_ABORT = 11;
	static final int ACT_EMPTY = 12;
	static final int ACT_SETPORT = 13;
	static final int ACT_SETBINARYMODE = 14;
	static final int ACT_SETASCIIMODE = 15;

	CRunKcftp thisObject;
	
	public KcftpActs(CRunKcftp instance)
	{
		thisObject = instance;
	}

	/**
	 * Numbers with no matching case are ignored.
	 */
	public void action(int num, CActExtension act)
	{
		switch(num)
		{
			case ACT_OPEN_CONNECTION:
	            Open_Connection(act.getParamExpString(thisObject.rh, 0));
	            break;
			case ACT_CLOSE_CONNECTION:
	            Close_Connection();
	            break;
			case ACT_DOWNLOAD_NAME:
	            DownLoad_Name(act.getParamExpString(thisObject.rh, 0), act.getParamFilename(thisObject.rh, 1));
	            break;
			case ACT_UPLOAD_NAME:
	            UpLoad_Name(act.getParamFilename(thisObject.rh, 0),act.getParamExpString(thisObject.rh, 1));
	            break;
			case ACT_SET_CURRENTDIR:
	            SetCurrentDir(act.getParamExpString(thisObject.rh, 0));
				break;
			case ACT_FINDFIRST:
	            CNC_FindFirst(act.getParamExpString(thisObject.rh, 0));
	            break;
			case ACT_FINDNEXT:
	            CNC_FindNext();
	            break;
			case ACT_SET_USER_PWD:
	            SetUserAndPassword(act.getParamExpString(thisObject.rh, 0),act.getParamExpString(thisObject.rh, 1));
	            break;
			case ACT_CREATEDIR:
	            CNC_CreateDir(act.getParamExpString(thisObject.rh, 0));
	            break;
			case ACT_REMOVEDIR:
	            CNC_RemoveDir(act.getParamExpString(thisObject.rh, 0));
	            break;
			case ACT_DELETEFILE:
	            CNC_DeleteFile(act.getParamExpString(thisObject.rh, 0));
	            break;
			case ACT_ABORT:
	            AbortTransfer();
	            break;
			case ACT_SETPORT:
	            // Only stored; it takes effect the next time a connection is opened.
	            thisObject.port = act.getParamExpression(thisObject.rh, 0);
	            break;
			case ACT_SETBINARYMODE:
	            CNC_SetBinaryMode();
	            break;
			case ACT_SETASCIIMODE:
	            CNC_SetASCIIMode();
	            break;

		}
	}

	private void Open_Connection(String host)
	{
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

		if (host.indexOf("@")>=0)	//if username/password
		{
			String temp = host.substring(0,host.indexOf("@"));
			// Without a colon before the "@", the stored user name and password stay as they were.
			if (temp.indexOf(":")>=0)
			{
				thisObject.userName = temp.substring(0,temp.indexOf(":"));
				thisObject.password = temp.substring(temp.indexOf(":")+1);
			}
			host = host.substring(host.indexOf("@")+1);

			if (host.indexOf(":")>=0)
			{
				try
				{
					thisObject.port = Integer.parseInt(
						host.substring(host.indexOf(":")+1)
					);
				}
				catch(Exception e)
				{
					;
				}
				host = host.substring(0,host.indexOf(":"));
			}
		}
		
		thisObject.host = host;	
		if (thisObject.ftp.serverIsOpen())
		{
		    try
		    {
		    	thisObject.ftp.closeServer();
		    }
		    catch(Exception e1)
	        {
	        }
		}

		try
		{
            thisObject.ftp.openServer(thisObject.host, thisObject.port);

			try
			{
			    thisObject.ftp.login(thisObject.userName, thisObject.password);
            	// The stored mode is applied on each new connection, so a mode chosen while
            	// disconnected still takes effect.
            	if (thisObject.binary)
            		thisObject.ftp.binary();
        		else
            		thisObject.ftp.ascii();
            }
            catch(Exception e1)
            {
            	thisObject.lastError = thisObject.ftp.getResponseString();
            }
		}
		catch(Exception e)
		{
			thisObject.lastError="Error Connecting to server";
		}
	}

	private void Close_Connection()
	{
		if (thisObject.ftp.serverIsOpen())
		{
			try
			{
				thisObject.ftp.closeServer();
			}
			catch (Exception e)
			{
				;
			}
		}
	}
	
	/**
	 * Reports whether the last transfer object says it is still running; with no transfer, or an
	 * object of another class, it returns false.
	 */
	private boolean isTransfering()
	{
		if (thisObject.lastTransfer != null)
		{
			if (thisObject.lastTransfer.getClass() == KcftpDownload.class)
				return ((KcftpDownload)thisObject.lastTransfer).isDownloading();
			else if (thisObject.lastTransfer.getClass() == KcftpUpload.class)
				return ((KcftpUpload)thisObject.lastTransfer).isUploading();
		}
		return false;
	}

	/**
	 * A second transfer cannot start while one is running. In synchronous mode the host is paused
	 * and this call spins until the download reports it has finished, then resumes the host.
	 */
	private void DownLoad_Name(String remoteName, String saveName)
	{
		if (isTransfering()) return;

		KcftpDownload downloader = new KcftpDownload(thisObject, remoteName, saveName);
		thisObject.lastTransfer = downloader;
		if (thisObject.displayStatus) downloader.setVisible(true);
		
		if (!thisObject.AsyncMode)
		{
			thisObject.ho.pause();
			while (downloader.isDownloading())
			{
				;
			}
			thisObject.ho.resume();
		}
	}

	/**
	 * Mirrors DownLoad_Name with the local file first and the remote name second.
	 */
	private void UpLoad_Name(String saveName, String remoteName)
	{
		if (isTransfering()) return;

		KcftpUpload uploader = new KcftpUpload(thisObject, saveName, remoteName);
		thisObject.lastTransfer = uploader;
		if (thisObject.displayStatus) uploader.setVisible(true);
		
		if (!thisObject.AsyncMode)
		{
			thisObject.ho.pause();
			while (uploader.isUploading())
			{
				;
			}
			thisObject.ho.resume();
		}
	}
	
	private void SetCurrentDir(String dir)
	{
		if (isTransfering()) return;
		if (thisObject.ftp.serverIsOpen())
		{
			try
			{
				thisObject.ftp.cd(dir);
				// The directory is stored only after the server accepts it, and later commands
				// rebuild the path from the root with this value.
				thisObject.currentDir = dir;
			}
			catch (Exception e)
			{
				thisObject.lastError = thisObject.ftp.getResponseString();
			}
		}
	}
	
	/**
	 * Splits the mask on "*" and requires each piece to occur in order, each search starting after
	 * the previous match. "*.txt" passes "readme.txt"; "a*b" fails "bca" because nothing follows
	 * the "a". The match is not anchored, so a mask without "*" passes any line containing it, and
	 * an empty mask or "*" alone passes everything.
	 */
	private boolean wildcardPass(String s, String mask)		
	{
		String temp;

		StringTokenizer st = new StringTokenizer(mask, "*");
		while (st.hasMoreTokens())
		{
			temp = st.nextToken();
			if (s.indexOf(temp)<0)
				return false;
			
			s = s.substring(s.indexOf(temp)+temp.length());
		}
		return true;
	}

	/**
	 * The old results are cleared before the connection check, so find-first while disconnected
	 * leaves an empty list. Whole listing lines, not bare names, are tested and stored; errors are
	 * ignored, and any lines already added are kept.
	 */
	private void CNC_FindFirst(String mask)
	{
		if (isTransfering()) return;
		thisObject.scannedDir.clear();
		thisObject.scannedIndex = -1;
		
		if (thisObject.ftp.serverIsOpen())
		{
			try
			{
				thisObject.ftp.cd("/");
				thisObject.ftp.cd(thisObject.currentDir);
			
				TelnetInputStream IncomingData = thisObject.ftp.list();	//retrieve reply data from list send to server
				int c;
				String build = "";

				while (true)
				{
					c = IncomingData.read();
					if (c < 0 || c == '\n')
					{
						String temp = build.toLowerCase();
						if (wildcardPass(temp,mask.toLowerCase()))
							thisObject.scannedDir.add(temp);
						build = "";
					}
					if (c <= 0) break;
					build+=(char)c;
				}
				IncomingData.close();
			}
			catch (Exception e)
			{
				;
			}
		}
	}
	
	/**
	 * Advances the index and pushes the file and directory condition events with the host's
	 * current event parameter; the index is not checked against the list size here.
	 */
	private void CNC_FindNext()
	{
		thisObject.scannedIndex++;
		thisObject.ho.pushEvent(KcftpCnds.CND_ISFILE, thisObject.ho.getEventParam());
    	thisObject.ho.pushEvent(KcftpCnds.CND_ISDIRECTORY, thisObject.ho.getEventParam());
	}

	private void SetUserAndPassword(String userName, String password)
	{
		thisObject.userName = userName;
		thisObject.password = password;
	}
	
	/**
	 * A path is split at its last "/": "a/b/new" moves to "a/b/" and creates "new". A reply code
	 * of 400 or more, which covers FTP's temporary and permanent failures, is kept as lastError.
	 */
	private void CNC_CreateDir(String remoteDir)
	{
		if (isTransfering()) return;
		if (thisObject.ftp.serverIsOpen())
		{
			String cd = "";
			if (remoteDir.contains("/"))
			{
				cd = remoteDir.substring(0,remoteDir.lastIndexOf("/")+1);
				remoteDir = remoteDir.substring(remoteDir.lastIndexOf("/")+1);
			}
			
			try
			{
				if (thisObject.currentDir != null)
				{
					thisObject.ftp.cd("/");
					thisObject.ftp.cd(thisObject.currentDir);
				}
				if (!cd.equals(""))
				{
					thisObject.ftp.cd("/");
					thisObject.ftp.cd(cd);
				}
				// line breaks would start a new FTP command
				thisObject.ftp.sendServer("MKD "+remoteDir.replace("\r", "").replace("\n", "")+"\n");
				if (thisObject.ftp.readServerResponse() >= 400)
					thisObject.lastError = thisObject.ftp.getResponseString();
			}
			catch (Exception e)
			{
				thisObject.lastError = thisObject.ftp.getResponseString();
			}
		}
	}

	/**
	 * Uses the same path split, directory moves and error rule as CNC_CreateDir, sending RMD.
	 */
	private void CNC_RemoveDir(String remoteDir)
	{
		if (isTransfering()) return;
		if (thisObject.ftp.serverIsOpen())
		{
			String cd = "";
			if (remoteDir.contains("/"))
			{
				cd = remoteDir.substring(0,remoteDir.lastIndexOf("/")+1);
				remoteDir = remoteDir.substring(remoteDir.lastIndexOf("/")+1);
			}
			try
			{
				if (thisObject.currentDir != null)
				{
					thisObject.ftp.cd("/");
					thisObject.ftp.cd(thisObject.currentDir);
				}
				if (!cd.equals(""))
				{
					thisObject.ftp.cd("/");
					thisObject.ftp.cd(cd);
				}

				thisObject.ftp.sendServer("RMD "+remoteDir.replace("\r", "").replace("\n", "")+"\n");
				if (thisObject.ftp.readServerResponse() >= 400)
					thisObject.lastError = thisObject.ftp.getResponseString();
			}
			catch (Exception e)
			{
				thisObject.lastError = thisObject.ftp.getResponseString();
			}
		}
	}

	/**
	 * Uses the same path split, directory moves and error rule as CNC_CreateDir, sending DELE for
	 * the file name.
	 */
	private void CNC_DeleteFile(String remoteFile)
	{
		if (isTransfering()) return;
		if (thisObject.ftp.serverIsOpen())
		{
			String cd = "";
			if (remoteFile.contains("/"))
			{
				cd = remoteFile.substring(0,remoteFile.lastIndexOf("/")+1);
				remoteFile = remoteFile.substring(remoteFile.lastIndexOf("/")+1);
			}
			try
			{
				if (thisObject.currentDir != null)
				{
					thisObject.ftp.cd("/");
					thisObject.ftp.cd(thisObject.currentDir);
				}
				if (!cd.equals(""))
				{
					thisObject.ftp.cd("/");
					thisObject.ftp.cd(cd);
				}

				thisObject.ftp.sendServer("DELE "+remoteFile.replace("\r", "").replace("\n", "")+"\n");
				if (thisObject.ftp.readServerResponse() >= 400)
					thisObject.lastError = thisObject.ftp.getResponseString();
			}
			catch (Exception e)
			{
				thisObject.lastError = thisObject.ftp.getResponseString();
			}
		}
	}

	/**
	 * Aborts only a transfer that is still running; a finished or missing one is left alone.
	 */
	private void AbortTransfer()
	{
		if (thisObject.lastTransfer == null) return;
		if (thisObject.lastTransfer.getClass() == KcftpDownload.class)
		{
			KcftpDownload downloader = ((KcftpDownload)thisObject.lastTransfer);
			if (downloader.isDownloading())
				downloader.abort();
		}
		else if (thisObject.lastTransfer.getClass() == KcftpUpload.class)
		{
			KcftpUpload uploader = ((KcftpUpload)thisObject.lastTransfer);
			if (uploader.isUploading())
				uploader.abort();
		}
	}

	/**
	 * The mode flag is set first, so a later connection uses it even if the server is not open
	 * now.
	 */
	private void CNC_SetBinaryMode()
	{
		thisObject.binary = true;
		if (thisObject.ftp.serverIsOpen())
		{
			try
			{
				thisObject.ftp.binary();
			}
			catch (Exception e)
			{
				thisObject.lastError = thisObject.ftp.getResponseString();
			}
		}
	}
	
	/**
	 * Like CNC_SetBinaryMode but stores and applies ASCII mode.
	 */
	private void CNC_SetASCIIMode()
	{
		thisObject.binary = false;
		if (thisObject.ftp.serverIsOpen())
		{
			try
			{
				thisObject.ftp.ascii();
			}
			catch (Exception e)
			{
				thisObject.lastError = thisObject.ftp.getResponseString();
			}
		}
	}

}
