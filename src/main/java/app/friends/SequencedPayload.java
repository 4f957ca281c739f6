/*
 * Pairs an int sequence number with a payload of any type.
 */
package app.friends;

public class SequencedPayload {
	public int sequence;
	public Object payload;
}
