/*
 * Plain holder of four int fields and a label, with no behavior.
 */
package j.a.a.g.model;

public class NumberInfo {
	public int kind;
	public int state;
	public int extra;
	public int count;
	public String label;
}
