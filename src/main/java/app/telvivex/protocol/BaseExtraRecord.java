package app.telvivex.protocol;

/**
 * Adds no fields; a separate type with exactly BaseRecord's fields.
 */
public class BaseExtraRecord extends BaseRecord {
}
