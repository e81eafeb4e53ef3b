package com.brivono.fs.trframework;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Files the framework keeps beside its database (owner logos and photos), in the app's files
 * directory. The controller creates the instance; the static members use the directory it gave.
 */
final class FileStore
{
	private static File directory;

	FileStore(Context context)
	{
		directory = context.getFilesDir();
	}

	static boolean exists(String name)
	{
		return directory != null && new File(directory, name).exists();
	}

	/**
	 * Replaces the file's contents. A failure is logged and leaves no file behind.
	 */
	static void write(String name, byte[] data)
	{
		if (directory == null) { return; }
		File file = new File(directory, name);
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write(data);
		}
		catch (Exception e)
		{
			FrameworkLogger.logErrorThrowable(FileStore.class, "write", e);
			file.delete();
		}
	}
}
