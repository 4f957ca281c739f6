package j.a.a.k.m.groupsearch;

import java.util.Comparator;

public class StringOrderComparator implements Comparator<String >{

	@Override
	public int compare(String str1, String str2) {
		// Natural String order. A null argument throws NullPointerException.
		return str1.compareTo(str2);
	}

}
