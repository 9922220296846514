/*
 * Holds counts, keyed by text, for a time block whose start is the Milliseconds epoch time; date()
 * wraps that value in a new Date.
 */
package ca.vallania.gpsiris.services.models;

import java.util.Date;
import java.util.HashMap;

public class StatisticBlock {
    public long Milliseconds;
    public double BlockDuration_1m;
    public Integer CrowdsourcingIndex;
    public HashMap<String, Integer> Counts;

    public Date date(){
        return new Date(Milliseconds);
    }
}
