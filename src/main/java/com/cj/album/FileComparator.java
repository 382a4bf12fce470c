/*
 * Orders FileBean entries by mode: "1" compares names lexically, "2" puts earlier times first, "3"
 * puts later times first. Any other mode string makes every pair equal.
 */
package com.cj.album;

import java.util.Comparator;

/**
* 
*	Comparator for sort files list:
*	"1" by name, "2" by time ascending, "3" by time descending
*
**/
public class FileComparator implements Comparator 
{
	private String howTo;

	public FileComparator(String howTo) {
		this.howTo = howTo;
	}

	public int compare(Object obj1, Object obj2)
	{
		FileBean file1 = (FileBean)obj1;
		FileBean file2 = (FileBean)obj2;
		
		// howTo must be non-null, or equals throws NullPointerException.
		if(howTo.equals("1"))
		{
			return file1.getName().compareTo(file2.getName());
		}
		else if(howTo.equals("2"))
		{
			long time1 = file1.getTime();
			long time2 = file2.getTime();
			// Times are compared, not subtracted, so the long difference never has to fit an int.
			// For time1=5 and time2=9 this gives -1, and mode "3" gives 1.
			if (time1 == time2) {
				return 0;
			} else if (time2 > time1) {
				return -1;
			} else {
				return 1;
			} 
			
		} else if (howTo.equals("3")) {
			long time1 = file1.getTime();
			long time2 = file2.getTime();
			if (time1 == time2) {
				return 0;
			} else if (time2 > time1) {
				return 1;
			} else {
				return -1;
			} 

		}
		
		return 0;
	}
}
