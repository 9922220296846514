/*
 * Checked exception with no message or cause; its only constructor takes no arguments.
 */
package ca.vallania.gpsiris.services.exception;

public class MissingCredentialsException extends Exception {
    public MissingCredentialsException()
    {

    }
}
