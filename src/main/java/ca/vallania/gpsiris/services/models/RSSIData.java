/*
 * Holds one signal-strength reading together with its time and a percentage value.
 */
package ca.vallania.gpsiris.services.models;

import java.util.Date;

public class RSSIData {
    public Date date;
    public int rssi;
    public int percentage;
}
