/*
 * Notifies listeners when the app moves to the background or to the foreground.
 */
package ca.vallania.gpsiris.services.callbacks;

public interface ILifeCycleHandlerCallback
{
    public void onEnterBackground();
    public void onEnterForeground();
}
