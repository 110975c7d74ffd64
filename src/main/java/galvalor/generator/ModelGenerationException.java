/*
 * Checked exception whose only constructor takes both a message and an underlying cause.
 */
package galvalor.generator;

/**
 * Thrown when a model document can't be built or searched.
 */
public class ModelGenerationException extends Exception {

    public ModelGenerationException(String message, Throwable cause) {
        super(message, cause);
    }
}
