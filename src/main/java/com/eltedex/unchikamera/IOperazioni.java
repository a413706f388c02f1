/*
 * File helpers that copy a photo into the app cache for sharing and that make or locate the
 * DCIM/UnchiCamera folder on external storage.
 */
package com.eltedex.unchikamera;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class IOperazioni {
	
	final static String folderName = "UnchiCamera";

	static File copiaFile(String fSrcPath, Context c) throws IOException { 
		File fSrc = new File(fSrcPath);
		// Keeps the same file name in the external cache directory, so an earlier copy with that
		// name is overwritten.
		File fDst = new File(c.getExternalCacheDir(), fSrc.getName());
		FileInputStream from = null;
		FileOutputStream to = null;
		try {
			from = new FileInputStream(fSrc);
			to = new FileOutputStream(fDst);
			byte[] buffer = new byte[4096];
			int bytesRead;

			// Copies in 4096-byte chunks until read returns -1 at end of file. Read or write
			// errors propagate once both streams are closed, while errors on close are ignored.
			while ((bytesRead = from.read(buffer)) != -1)
				to.write(buffer, 0, bytesRead); // write
		} finally {
			if (from != null)
				try {
					from.close();
				} catch (IOException e) {
					;
				}
			if (to != null)
				try {
					to.close();
				} catch (IOException e) {
					;
				}
		}
		return fDst;
	}
	static void verificaCartellaCamera(){
		File mCameraFolder = new File(Environment.getExternalStorageDirectory().toString()+"/DCIM/",folderName);

		if(!mCameraFolder.isDirectory())mCameraFolder.mkdirs();  
	}

	static String unchiCameraFolderPath(){
		File mCameraFolder = new File(Environment.getExternalStorageDirectory().toString()+"/DCIM/",folderName);
		return mCameraFolder.getAbsolutePath();

	}
}
