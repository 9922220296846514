/*
 * Holds three timestamps, all null at first, and a crowdsourcing beacon index that starts at 0, as
 * plain public fields.
 */
package ca.vallania.gpsiris.services.models;

import java.util.Date;

public class ApplicationStates {
    public Date SendStatisticsDate;
    public Date GetTargetKitsDate;
    public Date SendUnitsInformationDate; 
    public Integer CrowdsourcingBeaconIndex = 0;
}
