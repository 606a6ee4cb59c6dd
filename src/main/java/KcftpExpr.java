/*
 * Produces the numeric and string values the FTP object exposes: get maps an expression number to
 * a field of the shared CRunKcftp state or to a helper. The listing helpers split the line at
 * scannedIndex in scannedDir on whitespace, taking indexes 5 to 7 as the date and index 8 as the
 * name. The rate and byte-count helpers ask the download or upload held in lastTransfer. The size
 * helpers query the server through getFTPFileSize, but only while no transfer thread is alive.
 */
import Expressions.CValue;

import java.util.StringTokenizer;

public class KcftpExpr
{
	final static int EXP_CURRENT_URL = 0;
	final static int EXP_LASTERROR = 1;
	final static int EXP_NAMEFOUND = 2;
	final static int EXP_CURRENTDIR = 3;
	final static int EXP_TRANSFERT_RATE = 4;
	final static int EXP_RTIME_RATE = 5;
	final static int EXP_TRANSFERED = 6;
	final static int EXP_FILESIZE = 7;
	final static int EXP_LASTERROR_STR = 8;
	final static int EXP_GET_USERNAME = 9;
	final static int EXP_GET_PASSWORD = 10;
	final static int EXP_GET_PORT = 11;
	final static int EXP_FILEMODDATE = 12;
	final static int EXP_CURFILESIZE = 13;

	CRunKcftp thisObject;

	public KcftpExpr( CRunKcftp thisObject )
	{
		this.thisObject = thisObject;
	}

	/**
	 * Unknown numbers give the default of 0.
	 */
	public CValue get( int num )
	{
		switch ( num )
		{
			case EXP_CURRENT_URL:
				return CurrentURL();
			case EXP_LASTERROR:
				return LastError();
			case EXP_NAMEFOUND:
				return NameFound();
			case EXP_CURRENTDIR:
				return new CValue( thisObject.currentDir );
			case EXP_TRANSFERT_RATE:
				return LastTransfertRate();
			case EXP_RTIME_RATE:
				return LastRTimeRate();
			case EXP_TRANSFERED:
				return LastByteTransfered();
			case EXP_FILESIZE:
				// The file name comes from the expression's string parameter, read here before
				// FileSize runs.
				return FileSize( thisObject.ho.getExpParam().getString() );
			case EXP_LASTERROR_STR:
				return new CValue( thisObject.lastError );
			case EXP_GET_USERNAME:
				return new CValue( thisObject.userName );
			case EXP_GET_PASSWORD:
				return new CValue( thisObject.password );
			case EXP_GET_PORT:
				return new CValue( thisObject.port );
			case EXP_FILEMODDATE:
				return FileModDate();
			case EXP_CURFILESIZE:
				return CurFileSize();
			default:
				return new CValue( 0 );
		}
	}

	private CValue CurrentURL()
	{
		String url = thisObject.host;

		if ( url.length() >= 6 && url.substring( 0, 6 ).equals( "ftp://" ) )
		{
			return new CValue( url );
		} else
		{
			return new CValue( "ftp://" + url );
		}
	}

	/**
	 * Reads the first three characters of lastError as the reply code, e.g. "550 File not found"
	 * gives 550. A null, shorter or non-numeric lastError makes the parse throw and gives 0.
	 */
	private CValue LastError()
	{
		try
		{
			int errorNumber = Integer.parseInt( thisObject.lastError.substring( 0, 3 ) );
			return new CValue( errorNumber );

		} catch ( Exception e )
		{
		}

		return new CValue( 0 );
	}

	/**
	 * Returns the token at index 8 of the current listing line as the entry name, or an empty
	 * string when the index is outside scannedDir or the line is shorter.
	 */
	private CValue NameFound()
	{
		if ( thisObject.scannedIndex >= 0 && thisObject.scannedIndex < thisObject.scannedDir.size() )
		{
			StringTokenizer currentLine = new StringTokenizer( (String) thisObject.scannedDir.get( thisObject.scannedIndex ) );
			int index = 0;
			while ( currentLine.hasMoreTokens() )
			{
				String token = currentLine.nextToken();
				if ( index == 8 )
				{
					return new CValue( token );
				}
				index++;
			}
		}
		return new CValue( "" );
	}

	/**
	 * Tokens 5 to 7 of the listing line at scannedIndex, joined by single spaces, are the entry's
	 * modification date. The result is empty when the index is out of range or the line has fewer
	 * than eight tokens.
	 */
	private CValue FileModDate()
	{
		if ( thisObject.scannedIndex >= 0 && thisObject.scannedIndex < thisObject.scannedDir.size() )
		{
			StringTokenizer currentLine = new StringTokenizer( (String) thisObject.scannedDir.get( thisObject.scannedIndex ) );
			String date = "";
			int index = 0;
			while ( currentLine.hasMoreTokens() )
			{
				String token = currentLine.nextToken();
				if ( index == 5 || index == 6 )
				{
					date += token + " ";
				} else if ( index == 7 )
				{
					return new CValue( date + token );
				}
				index++;
			}
		}
		return new CValue( "" );
	}

	/**
	 * Exact class checks pick the transfer type; anything else, like a null lastTransfer, gives 0.
	 */
	private CValue LastTransfertRate()
	{
		if ( thisObject.lastTransfer == null )
		{
			return new CValue( 0 );
		}
		if ( thisObject.lastTransfer.getClass() == KcftpDownload.class )
		{
			KcftpDownload download = (KcftpDownload) thisObject.lastTransfer;
			return new CValue( download.getSpeed() );
		} else if ( thisObject.lastTransfer.getClass() == KcftpUpload.class )
		{
			KcftpUpload upload = (KcftpUpload) thisObject.lastTransfer;
			return new CValue( upload.getSpeed() );
		}

		return new CValue( 0 );
	}

	private CValue LastRTimeRate()
	{
		if ( thisObject.lastTransfer == null )
		{
			return new CValue( 0 );
		}
		if ( thisObject.lastTransfer.getClass() == KcftpDownload.class )
		{
			KcftpDownload download = (KcftpDownload) thisObject.lastTransfer;
			return new CValue( download.getRealTimeSpeed() );
		} else if ( thisObject.lastTransfer.getClass() == KcftpUpload.class )
		{
			KcftpUpload upload = (KcftpUpload) thisObject.lastTransfer;
			return new CValue( upload.getRealTimeSpeed() );
		}

		return new CValue( 0 );
	}

	/**
	 * Reports the progress counter of the held transfer, which keeps its value after the thread
	 * ends.
	 */
	private CValue LastByteTransfered()
	{
		if ( thisObject.lastTransfer == null )
		{
			return new CValue( 0 );
		}
		if ( thisObject.lastTransfer.getClass() == KcftpDownload.class )
		{
			KcftpDownload download = (KcftpDownload) thisObject.lastTransfer;
			return new CValue( (int) download.getTotalDownloaded() );
		} else if ( thisObject.lastTransfer.getClass() == KcftpUpload.class )
		{
			KcftpUpload upload = (KcftpUpload) thisObject.lastTransfer;
			return new CValue( (int) upload.getTotalUploaded() );
		}

		return new CValue( 0 );
	}

	/**
	 * Same exact-class test as the transfer condition: true only while the held download or upload
	 * thread is alive.
	 */
	private boolean isTransfering()
	{
		if ( thisObject.lastTransfer != null )
		{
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

	/**
	 * Returns 0 instead of asking the server while a transfer thread is alive, so no size query is
	 * sent from here during a transfer.
	 */
	private CValue FileSize( String remoteFileName )
	{
		if ( !isTransfering() )
		{
			return new CValue( (int) thisObject.getFTPFileSize( remoteFileName ) );
		}

		return new CValue( 0 );
	}

	/**
	 * Looks up the size of the entry named at index 8 of the current listing line through the
	 * server, not from the listing text. It gives 0 while a transfer runs, when the index is out
	 * of range, or when the line is too short.
	 */
	private CValue CurFileSize()
	{
		if ( !isTransfering() && thisObject.scannedIndex >= 0 && thisObject.scannedIndex < thisObject.scannedDir.size() )
		{
			StringTokenizer currentLine = new StringTokenizer( (String) thisObject.scannedDir.get( thisObject.scannedIndex ) );

			int index = 0;
			while ( currentLine.hasMoreTokens() )
			{
				String token = currentLine.nextToken();
				if ( index == 8 )
				{
					return new CValue( (int) thisObject.getFTPFileSize( token ) );
				}
				index++;
			}
		}

		return new CValue( 0 );
	}
}
