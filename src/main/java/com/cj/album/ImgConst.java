package com.cj.album;

/**
*   Constants shared by the imagesGrid tag and the showImage servlet
*
**/
public interface ImgConst {
		/**
		 * Session attribute key for the table that maps each directory to its number. The tag
		 * writes this table and showImage reads it.
		 */
		public static final String IMAGES_GRID = "mgsgrdcj2002" ;
		public static final String FNAME = "fname";
		public static final String DIR = "dir";
		public static final String IMG = "img";
}
