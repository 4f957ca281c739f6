/*
 * Orders strings by String.compareTo, which compares them lexicographically by UTF-16 code units.
 * A null argument throws.
 */
package j.a.a.k.m.groupsearch;

import java.util.Comparator;

public class StringOrderComparator implements Comparator<String >{

	@Override
	public int compare(String lhs, String rhs) {
		return lhs.compareTo(rhs);
	}

}
