package app.sales;

import java.io.File;

/**
 * File operations that answer with success instead of throwing.
 */
final class FileUtils
{
	private FileUtils()
	{
	}

	/** @return whether the file is gone: deleted now, or it did not exist. */
	static boolean delete(File file)
	{
		return file.delete() || !file.exists();
	}

	static boolean rename(File from, File to)
	{
		return from.renameTo(to);
	}
}
