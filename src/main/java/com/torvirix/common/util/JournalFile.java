package com.torvirix.common.util;

import android.content.Context;

import java.io.File;
import java.io.RandomAccessFile;
import java.security.InvalidParameterException;

/**
 * A journal of fixed 1024-byte records in the app's private files. Record n starts at byte n*1024,
 * for example record 3 at 3072. Both methods are synchronized on the class, so reads and writes do
 * not interleave.
 */
public class JournalFile
{
	private final static String MODE_READ_ONLY = "r";
	private final static String MODE_READ_WRITE = "rw";
	private static final String FILENAME = "journal.bin";
	//Fixed record length in bytes.
	private static final int DEFAULT_RECORD_SIZE = 1024;
	//Maximum number of records (512 KB in total).
	private static final int MAX_RECORD_COUNT = 512;

	private static synchronized void writeRecord(
		Context context, int nRecordId, byte[] arRecordBytes)
	{
		File file = context.getFileStreamPath(FILENAME);
		RandomAccessFile raf = null;
		//Any I/O error is swallowed so that a failed write is soft.
		long nBlockOffset = nRecordId * DEFAULT_RECORD_SIZE;
		// The size is checked before opening the file, so a wrong length throws instead of being
		// swallowed.
		if (arRecordBytes.length != DEFAULT_RECORD_SIZE)
		{
			throw new InvalidParameterException("Invalid record size");
		}//if
		try
		{
			// "rw" creates the file if it is missing, and writing past the end extends it.
			raf = new RandomAccessFile(file, MODE_READ_WRITE);
			if (raf != null)
			{
				raf.seek(nBlockOffset);
				raf.write(arRecordBytes);
			}//if
		}
		catch (Exception e)
		{
			//Ignore...
		}//catch
		finally
		{
			try
			{
				if (raf != null)
					raf.close();
			}
			catch (Exception e)
			{
				//Never mind...
			}//catch
		}//finally
	}//writeRecord()

	private static synchronized void readRecord(
		Context context, int nRecordId, byte[] arRecordBytes)
	{
		File file = context.getFileStreamPath(FILENAME);
		RandomAccessFile raf = null;
		//Any I/O error (e.g. reading beyond the end of file) is swallowed so
		//that a failed read is soft.
		long nBlockOffset = nRecordId * DEFAULT_RECORD_SIZE;
		try
		{
			raf = new RandomAccessFile(file, MODE_READ_ONLY);
			if (raf != null)
			{
				raf.seek(nBlockOffset);
				// readFully fills the whole buffer. If the file is missing or short, the error is
				// swallowed and the buffer may be left partly filled or unchanged.
				raf.readFully(arRecordBytes);
			}//if
		}
		catch (Exception e)
		{
			//Ignore...
		}//catch
		finally
		{
			try
			{
				if (raf != null)
					raf.close();
			}
			catch (Exception e)
			{
				//Never mind...
			}//catch
		}//finally
	}//readRecord()
}//JournalFile
