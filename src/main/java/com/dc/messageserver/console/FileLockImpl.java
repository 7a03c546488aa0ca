/*
 * Provides mutual exclusion between processes through an OS file lock. The constructor creates the
 * lock file if it is absent, and obtain tries a non-blocking lock, keeping the file handle and
 * lock in fields. Release drops the lock, closes the handle and deletes the file. Each method
 * synchronizes on the class object, so lock changes across all instances in one JVM are
 * serialized.
 */
package com.dc.messageserver.console;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class FileLockImpl {

	protected File lockedFile = null;

	protected RandomAccessFile raf = null;

	protected FileLock fl = null;

	public FileLockImpl(String filepath) throws IOException {
		synchronized (FileLockImpl.class) {
			this.lockedFile = new File(filepath);
			if (!lockedFile.exists()) {
				createNewFile(lockedFile);
			}
		}
	}

	private void createNewFile(File file) throws IOException {
		file.createNewFile();
	}

	/**
	 * 试图获得文件锁
	 * 
	 * @return 如果以前文件未锁住，已经成功获得锁，则返回true,否则返回false;
	 * @throws IOException
	 */
	public boolean obtain() throws IOException {
		synchronized (FileLockImpl.class) {
			RandomAccessFile raf = new RandomAccessFile(lockedFile
					.getAbsolutePath(), "rw");
			FileChannel fc = raf.getChannel();
			// tryLock returns null instead of waiting when another process holds the lock, and
			// within this JVM an overlapping lock throws OverlappingFileLockException.
			FileLock fl = fc.tryLock();
			this.fl = fl;
			this.raf = raf;

			if (fl == null) {
				raf.close();
				raf = null;
			}
			return fl != null;
		}
	}

	/**
	 * 释放文件锁
	 * 
	 * @return 总是返回true
	 * @throws IOException
	 */
	public boolean release() throws IOException {
		synchronized (FileLockImpl.class) {
			if (fl != null) {
				fl.release();
				raf.close();
				// The file is deleted after release, so a later constructor call recreates it
				// before the next obtain.
				lockedFile.delete();
				fl = null;
				raf = null;
			} else {
				return true;
			}
			return true;
		}
	}

}
