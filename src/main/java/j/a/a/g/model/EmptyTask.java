/*
 * Object whose constructor and run method both do nothing.
 */
package j.a.a.g.model;

public class EmptyTask {

	public EmptyTask() {

	}

	public void run() {

	}
}
