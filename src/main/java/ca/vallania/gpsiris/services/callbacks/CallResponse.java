/*
 * Holds the result of one call: an integer response code, the raw response text and the response
 * header map, each set through setters. The two JSON getters parse the raw text lazily and cache
 * what they parse.
 */
package ca.vallania.gpsiris.services.callbacks;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallResponse
{
    private int codeResponse;
    private String rawResponse;
    private JSONObject jsonObject;
    private JSONArray jsonArray;
    private Map<String, List<String>> responseHeaderFields;

    public int getResponseCode()
    {
        return codeResponse;
    }

    public void setResponseCode(int code)
    {
        this.codeResponse = code;
    }

    public String getRawResponse()
    {
        return rawResponse;
    }

    public void setRawResponse(String value)
    {
        this.rawResponse = value;
    }

    /**
     * Parses rawResponse on the first call and returns the cached object after that. If parsing
     * throws, the stack trace is printed, the field stays null and null is returned, so the next
     * call tries to parse again. Calling setRawResponse later does not clear a cached object.
     */
    public JSONObject getJSONObject()
    {
        try
        {
            if (jsonObject == null)
                jsonObject = new JSONObject(rawResponse);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Follows the same lazy parse and cache rules as getJSONObject, but expects a JSON array.
     */
    public JSONArray getJSONArray()
    {
        try
        {
            if (jsonArray == null)
                jsonArray = new JSONArray(rawResponse);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        return jsonArray;
    }

    public Map<String, List<String>> getResponseHeaderFields()
    {
        return responseHeaderFields;
    }

    public void setResponseHeaderFields(Map<String, List<String>> responseHeaderFields)
    {
        this.responseHeaderFields = responseHeaderFields;
    }
}
