/*
 * Serializes a list of statistic blocks into a JSON array, one object per block. Each object
 * carries the block's date as text from DateUtils, its duration and crowdsourcing index, and three
 * counters read by name from the block's Counts map. The list comes from the constructor or the
 * setter and is held as given, not copied.
 */
package ca.vallania.gpsiris.services.queries;

import ca.vallania.gpsiris.services.models.StatisticBlock;
import ca.vallania.gpsiris.services.utils.DateUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// ************** AddStatisticsRequest ****************
public class AddStatisticsRequestQuery   implements IQuery
{
	/**
	 * Stays null after the no-argument constructor, so setStatisticBlock or the list constructor
	 * must run before addStatisticBlock or queryString.
	 */
	private ArrayList<StatisticBlock> statisticBlocks;

	public ArrayList<StatisticBlock> getStatisticBlocks()
	{
		return statisticBlocks;
	}

	public void setStatisticBlock(ArrayList<StatisticBlock> statisticBlocks)
	{
		this.statisticBlocks = statisticBlocks;
	}

	public void addStatisticBlock(StatisticBlock s)
	{
		statisticBlocks.add(s);
	}

	public AddStatisticsRequestQuery()
	{
	}

	public AddStatisticsRequestQuery(ArrayList<StatisticBlock> statisticBlocks)
	{
		this.statisticBlocks = statisticBlocks;
	}

	@Override
	public String queryString()
	{
		JSONArray localJsonArray = new JSONArray();
		try
		{
			for (StatisticBlock statisticBlock : this.statisticBlocks)
			{
				JSONObject localJsonObj = new JSONObject();
				localJsonObj.put("Date", DateUtils.dateToString(statisticBlock.date()));
				localJsonObj.put("BlockDuration_1m", statisticBlock.BlockDuration_1m);
				localJsonObj.put("CrowdsourcingIndex", statisticBlock.CrowdsourcingIndex);
				// A counter missing from Counts reads as null, and JSONObject.put with a null
				// value removes the key, so that block's object simply lacks it.
				localJsonObj.put("BeaconWakeCount", statisticBlock.Counts.get("BeaconWakeCount"));
				localJsonObj.put("GetPositionCount", statisticBlock.Counts.get("GetPositionCount"));
				localJsonObj.put("ServerRequestCount", statisticBlock.Counts.get("ServerRequestCount"));
				localJsonArray.put(localJsonObj);
			}
		} catch (JSONException e)
		{
			// On a JSON error the array built so far is returned, holding only the blocks before
			// the failing one.
			e.printStackTrace();
		}
		return localJsonArray.toString();
	}

}
// ************** //AddStatisticsRequest ****************
