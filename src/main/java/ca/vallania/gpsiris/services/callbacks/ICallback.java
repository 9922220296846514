/*
 * Receives a finished call's CallResponse through onResult or through onError.
 */
package ca.vallania.gpsiris.services.callbacks;

public interface ICallback {
    void onResult(CallResponse callResponse);
    void onError(CallResponse callResponse);
}
