/*
 * Runs one file-system action, picked by a byte code, on a path and returns 1 if it succeeded or 0
 * otherwise; an unknown code also returns 0.
 */
package com.ixvovik.android;

import java.io.File;

public class eAndroidOS
{
	static final byte FILE_OP_MK_DIR = 0;
	static final byte FILE_OP_EXISTS_DIR = 1;
	static final byte FILE_OP_DEL_DIR = 2;
	static final byte FILE_OP_DEL_FILE = 3;
	
	public static byte FileOperation ( String path, byte operation )
	{
		boolean success = false;
		File f = new File(path);
		
		if ( f != null )
		{
			switch ( operation )
			{
				case FILE_OP_MK_DIR:
					success = f.mkdir();
					break;
					
				case FILE_OP_EXISTS_DIR:
					success = f.exists();
					break;
				
				// A missing path gives 0, and delete only removes empty directories.
				case FILE_OP_DEL_DIR:
				case FILE_OP_DEL_FILE:
					if ( f.exists() )
					{
						success = f.delete();
					}
					break;
			}
		}
		
		return (byte) (success ? 1 : 0);
	}
}
