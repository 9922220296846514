/*
 * Pairs a log text with its epoch time in milliseconds; date() builds a new Date on each call.
 */
package ca.vallania.gpsiris.services.models;

import java.util.Date;

public class LogEntry {
	public long milliseconds;
	public String log;

	public Date date(){
		return new Date(milliseconds);
	}
}
