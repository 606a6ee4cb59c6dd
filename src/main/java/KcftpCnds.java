/*
 * Answers yes/no conditions for the FTP object: get maps a condition number to a check on the
 * shared CRunKcftp state. The listing checks split the line at scannedIndex in scannedDir on
 * whitespace. The second token decides file or directory, and the ninth token is the entry name.
 * The transfer check asks the download or upload held in lastTransfer whether its thread still
 * runs.
 */
import Conditions.CCndExtension;

import java.util.StringTokenizer;

public class KcftpCnds
{
	final static int CND_WAS_ERROR = 0;
	final static int CND_ISFILE = 1;
	final static int CND_ISDIRECTORY = 2;
	final static int CND_REMAIN_NAMES = 3;
	final static int CND_TRANSFERTINPROGRESS = 4;
	final static int CND_CONNECTED = 5;
	final static int CND_ISBINARYMODE = 6;

	CRunKcftp thisObject;

	public KcftpCnds( CRunKcftp thisObject )
	{
		this.thisObject = thisObject;
	}

	/**
	 * num is the condition number, 0 to 6, and any other value gives false. IsFile and
	 * IsDirectory take their name from the first expression parameter.
	 */
	public boolean get( int num, CCndExtension cnd )
	{
		switch ( num )
		{
			case CND_WAS_ERROR:
				return WasError();
			case CND_ISFILE:
				return IsFile( cnd.getParamExpString( thisObject.rh, 0 ) );
			case CND_ISDIRECTORY:
				return IsDirectory( cnd.getParamExpString( thisObject.rh, 0 ) );
			case CND_REMAIN_NAMES:
				return RemainNames();
			case CND_TRANSFERTINPROGRESS:
				return CNC_TransfertInProgress();
			case CND_CONNECTED:
				return Connected();
			case CND_ISBINARYMODE:
				return CNC_IsBinaryMode();
			default:
				return false;
		}
	}

	/**
	 * True only when lastError is set and differs from the exact text "No error"; a null lastError
	 * counts as no error.
	 */
	private boolean WasError()
	{
		if ( thisObject.lastError != null )
		{
			return !thisObject.lastError.equals( "No error" );
		}
		return false;
	}

	/**
	 * Walks the tokens of the current listing line and treats the entry as a file if the second
	 * token parses to 1. It then compares the ninth token with name, ignoring case. A second token
	 * that is not a number leaves the entry a directory. A line with fewer than nine tokens, or an
	 * index outside scannedDir, gives false. Only the ninth token is compared, so for a name
	 * holding spaces only its first word is seen.
	 */
	private boolean IsFile( String name )
	{
		if ( thisObject.scannedIndex >= 0 && thisObject.scannedIndex < thisObject.scannedDir.size() )
		{
			StringTokenizer currentLine = new StringTokenizer( (String) thisObject.scannedDir.get( thisObject.scannedIndex ) );
			int index = 0;
			boolean isFileFound = false;

			while ( currentLine.hasMoreTokens() )
			{
				String token = currentLine.nextToken();
				if ( index == 1 )
				{
					try
					{
						if ( Integer.parseInt( token ) == 1 )
						{
							isFileFound = true;
						}
					} catch ( Exception e )
					{
					}
				} else if ( index == 8 && isFileFound )
				{
					return name.toLowerCase().equals( token.toLowerCase() );
				}
				index++;
			}
		}
		return false;
	}

	/**
	 * Mirror of IsFile: the ninth token is compared only when the second token is not the number
	 * 1. For example, a line whose second token is 3 and ninth is "Docs" matches "docs".
	 */
	private boolean IsDirectory( String name )
	{
		if ( thisObject.scannedIndex >= 0 && thisObject.scannedIndex < thisObject.scannedDir.size() )
		{
			StringTokenizer currentLine = new StringTokenizer( (String) thisObject.scannedDir.get( thisObject.scannedIndex ) );
			int index = 0;
			boolean isFileFound = false;

			while ( currentLine.hasMoreTokens() )
			{
				String token = currentLine.nextToken();
				if ( index == 1 )
				{
					try
					{
						if ( Integer.parseInt( token ) == 1 )
						{
							isFileFound = true;
						}
					} catch ( Exception e )
					{
					}
				} else if ( index == 8 && !isFileFound )
				{
					return name.toLowerCase().equals( token.toLowerCase() );
				}
				index++;
			}
		}
		return false;
	}

	/**
	 * True while scannedIndex is below the listing size and the listing is not empty; a negative
	 * index also gives true.
	 */
	private boolean RemainNames()
	{
		if ( thisObject.scannedDir.size() > 0 && thisObject.scannedIndex < thisObject.scannedDir.size() )
		{
			return true;
		} else
		{
			return false;
		}
	}

	private boolean CNC_TransfertInProgress()
	{
		if ( thisObject.lastTransfer != null )
		{
			// Compares exact runtime classes, so a subclass of either transfer type gives false.
			if ( thisObject.lastTransfer.getClass() == KcftpDownload.class )
			{
				return ( (KcftpDownload) thisObject.lastTransfer ).isDownloading();
			} else if ( thisObject.lastTransfer.getClass() == KcftpUpload.class )
			{
				return ( (KcftpUpload) thisObject.lastTransfer ).isUploading();
			}
		}
		return false;
	}

	private boolean Connected()
	{
		return thisObject.ftp.serverIsOpen();
	}

	private boolean CNC_IsBinaryMode()
	{
		return thisObject.binary;
	}
}
