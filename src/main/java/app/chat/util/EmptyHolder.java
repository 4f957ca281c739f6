/*
 * Declares an empty public class with no fields, methods or behavior.
 */
package app.chat.util;

public class EmptyHolder {
}
