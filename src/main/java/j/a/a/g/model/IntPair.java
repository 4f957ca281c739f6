/*
 * Mutable pair of ints; the no-argument constructor leaves both at 0.
 */
package j.a.a.g.model;

public class IntPair {
	public int first;
	public int second;
	
	public IntPair() {
		super();
	}
	
	public IntPair(int f, int s) {
		super();
		this.first = f;
		this.second = s;
	}
}
