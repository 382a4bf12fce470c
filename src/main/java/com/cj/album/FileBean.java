/*
 * Captures a file's name and last-modified time once, at construction, so the getters never touch
 * the file system again.
 */
package com.cj.album;

import java.io.File;

/**
*   An image file of the grid: its name and last-modified time
*
**/
public class FileBean {
	private String name;
	private long time;

	public FileBean(File file) {
		name = file.getName();
		time = file.lastModified();
	}

	public String getName() {
		return name;
	}

	public long getTime() {
		return time;
	}
}
