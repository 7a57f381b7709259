package app.models;

/**
 * The options a ModelFileHelper is built with.
 */
public class ModelOptions {
}
