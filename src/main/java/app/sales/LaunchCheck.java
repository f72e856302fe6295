package app.sales;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

/**
 * Whether this is the only running copy of a tool: it holds a lock on a file in the temporary
 * folder for as long as the program runs.
 */
public class LaunchCheck
{
	private static FileLock lock;

	public static synchronized boolean isSingleInstance()
	{
		if (lock != null)
			return true;
		try
		{
			File file = new File(System.getProperty("java.io.tmpdir"), "fact-" + System.getProperty("user.name") + ".lock");
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			lock = raf.getChannel().tryLock();
			if (lock == null)
				raf.close();
			return lock != null;
		}
		catch (IOException e)
		{
			return false;
		}
	}
}
