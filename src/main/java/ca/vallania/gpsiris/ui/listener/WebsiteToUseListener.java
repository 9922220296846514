package ca.vallania.gpsiris.ui.listener;

/**
 * Reads and stores the web service choice: 1 forces the base address, 2 the fallback, anything
 * else picks automatically.
 */
public interface WebsiteToUseListener {
    int getWebsiteToUse();

    void setWebsiteToUse(int website);
}
