/*
 * Builds requests for a remote web service and turns each HTTP outcome into a call on a
 * caller-supplied ICallback. Most request methods first require a static LoginQuery, use its query
 * string as the credential part of the request and pass a body string, a service path and an HTTP
 * method to an HttpPostMan, which executePostman runs against the current base URL. Because the
 * LoginQuery and the fallback deadline are static, every instance shares the same credentials and
 * the same choice between the primary and fallback host. A 302 response or a transport error can
 * switch to the fallback host for one minute and mark the request for retry, unless the app's
 * websiteToUse setting pins a host. setLoginQuery must run before any method that throws
 * MissingCredentialsException; login, createAccount and sendTemporaryPassword do not need it.
 */
package ca.vallania.gpsiris.services;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.Toast;

import ca.vallania.gpsiris.R;
import ca.vallania.gpsiris.services.callbacks.CallResponse;
import ca.vallania.gpsiris.services.callbacks.ICallback;
import ca.vallania.gpsiris.services.exception.MissingCredentialsException;
import ca.vallania.gpsiris.services.queries.AccountQuery;
import ca.vallania.gpsiris.services.queries.AddAllUnitsInformationRequestQuery;
import ca.vallania.gpsiris.services.queries.AddStatisticsRequestQuery;
import ca.vallania.gpsiris.services.queries.ChangePasswordQuery;
import ca.vallania.gpsiris.services.queries.DeleteKitPositionsQuery;
import ca.vallania.gpsiris.services.queries.DeleteVehicleQuery;
import ca.vallania.gpsiris.services.queries.GetTargetKitsRequestQuery;
import ca.vallania.gpsiris.services.queries.InitiateUploadLogFileQuery;
import ca.vallania.gpsiris.services.queries.LoginQuery;
import ca.vallania.gpsiris.services.queries.RegisterKitRequestQuery;
import ca.vallania.gpsiris.services.queries.TemporaryPasswordQuery;
import ca.vallania.gpsiris.services.queries.UpdateKitRequestQuery;
import ca.vallania.gpsiris.services.queries.UpdateRegistrationIdAndLanguageQuery;
import ca.vallania.gpsiris.services.queries.UpdateTargetTypeRequestQuery;
import ca.vallania.gpsiris.services.queries.UpdateTokenAndLanguageQuery;
import ca.vallania.gpsiris.services.queries.UpdateUserQuery;
import ca.vallania.gpsiris.services.utils.Connectivity;
import ca.vallania.gpsiris.ui.activity.GpsIrisActivity;

import com.michaelflisar.lumberjack.L2;

import java.io.File;

public class WebProxy {
    /**
     * The primary and fallback hosts share one path prefix, so every service path built below
     * resolves the same way on either host; getWsURL picks which one to use.
     */
    static final String WEBSERVICE_BASE_URL = "https://telematics.fleetservice.example:4436/v1.0/";
    static final String WEBSERVICE_FALLBACK_URL = "https://telematics2.fleetservice.example:4436/v1.0/";

    /**
     * Fallback length in milliseconds of elapsedRealtime, which is one minute.
     */
    static final int FALLBACK_MODE_DURATION = 60000;

    private Context context;
    private GpsIrisActivity gpsIrisActivity;
    /**
     * One LoginQuery shared by all instances; a null value means the authenticated calls below
     * throw MissingCredentialsException.
     */
    private static LoginQuery loginQuery;
    /**
     * Deadline on the elapsedRealtime clock. The starting value of 0 already lies in the past once
     * the device has been running, so the proxy starts on the primary host.
     */
    private static Long fallbackModeUntil = 0L;

    /**
     * Return true if the webProxy work on fallback mode
     */
    public static synchronized boolean isInFallbackMode() {

        // The comparison includes the deadline itself, so it returns true on the exact
        // millisecond. Example: fallback switched on at 1,000,000 ms is active through 1,060,000
        // ms and ends at 1,060,001.
        return SystemClock.elapsedRealtime() <= fallbackModeUntil;
    }

    public static LoginQuery getLoginQuery() {
        return loginQuery;
    }

    /**
     * Replacing or clearing this affects every WebProxy instance at once, because the field is
     * static.
     */
    public static void setLoginQuery(LoginQuery loginQueryParam) {
        loginQuery = loginQueryParam;
    }

    /**
     * True only after setLoginQuery has stored a non-null query; the authenticated request methods
     * throw until then.
     */
    public boolean isReadyToWork() {
        return WebProxy.loginQuery != null;
    }

    /**
     * Uses the activity for both roles, so the connectivity check, the toast and the websiteToUse
     * lookup all go through the same object.
     */
    public WebProxy(GpsIrisActivity context) {
        this.context = context;
        this.gpsIrisActivity = context;
    }

    /**
     * A null gpsIrisActivity makes getWsURL and turnOnFallback act as if websiteToUse were 1. That
     * means the primary host is always used and fallback is never switched on.
     */
    public WebProxy(Context context, GpsIrisActivity gpsIrisActivity)
    {
        this.context = context;
        this.gpsIrisActivity = gpsIrisActivity;
    }

    /**
     * Authenticates with the given query instead of the stored one, so it works before
     * setLoginQuery. It does not store the query; the caller has to do that.
     */
    public void login(LoginQuery query, final ICallback callback) {

        String queryString = query.queryString();

        // The four arguments are the body (empty for a GET), the service path, the credential
        // query string and the method.
        HttpPostMan postman = new HttpPostMan("", "DataService.svc/Login" , queryString, HttpPostMan.HTTPMethod.Get);

        executePostman(postman, callback);
    }

    /**
     * Same pattern as the other authenticated GETs: the stored credentials become the query string
     * and the body stays empty.
     */
    public void getUserInfos(final ICallback callback) throws MissingCredentialsException {

        if (loginQuery == null)
            throw new MissingCredentialsException();

        String queryString = loginQuery.queryString();

        HttpPostMan postman = new HttpPostMan("", "DataService.svc/User" , queryString, HttpPostMan.HTTPMethod.Get);

        executePostman(postman, callback);
    }

    /**
     * In the POST methods the credentials still travel in the query string, while the request's
     * own queryString() becomes the JSON body.
     */
    public void updateUser(UpdateUserQuery query, final ICallback callback) throws MissingCredentialsException {

        if (loginQuery == null)
            throw new MissingCredentialsException();

        String queryString = loginQuery.queryString();
        String jsonBodyString =  query.queryString();

        HttpPostMan postman = new HttpPostMan(jsonBodyString,"DataService.svc/UpdateUser" , queryString, HttpPostMan.HTTPMethod.Post);

        executePostman(postman, callback);
    }

    /**
     * Posts the request's serialized body to UpdateTokenAndLanguage with the stored credentials.
     */
    public void updateTokenAndLanguage(UpdateTokenAndLanguageQuery query, final ICallback callback) throws MissingCredentialsException {

        if (loginQuery == null)
            throw new MissingCredentialsException();

        String queryString = loginQuery.queryString();
        String jsonBodyString =  query.queryString();

        HttpPostMan postman = new HttpPostMan(jsonBodyString,"DataService.svc/UpdateTokenAndLanguage" , queryString, HttpPostMan.HTTPMethod.Post);

        executePostman(postman, callback);
    }

    /**
     * Same shape as updateTokenAndLanguage, but aimed at the UpdateRegistrationIdAndLanguage path.
     */
    public void updateRegistrationIdAndLanguage(UpdateRegistrationIdAndLanguageQuery query, final ICallback callback) throws MissingCredentialsException {

        if (loginQuery == null)
            throw new MissingCredentialsException();

        String queryString = loginQuery.queryString();
        String jsonBodyString =  query.queryString();

        HttpPostMan postman = new HttpPostMan(jsonBodyString,"DataService.svc/UpdateRegistrationIdAndLanguage" , queryString, HttpPostMan.HTTPMethod.Post);

        executePostman(postman, callback);
    }



    /**
     * The new password goes only in the body. The stored LoginQuery is not updated here, so later
     * calls keep sending the old credentials unless the caller replaces it.
     */
    public void changePassword(ChangePasswordQuery query, final ICallback callback) throws MissingCredentialsException {

        if (loginQuery == null)
            throw new MissingCredentialsException();

        String queryString = loginQuery.queryString();
        String jsonBodyString =  query.queryString();

        HttpPostMan postman = new HttpPostMan(jsonBodyString,"DataService.svc/ChangePassword" , queryString, HttpPostMan.HTTPMethod.Post);

        executePostman(postman, callback);
    }

    /**
     * The method name says kit, but the request is posted to the ActivateVehicle service path.
     */
    public void registerKit(RegisterKitRequestQuery query, final ICallback callback) throws MissingCredentialsException {

        if (loginQuery == null)
            throw new MissingCredentialsException();

        String queryString = loginQuery.queryString();
        String jsonBodyString =  query.queryString();

        HttpPostMan postman = new HttpPostMan(jsonBodyString,"DataService.svc/ActivateVehicle" , queryString, HttpPostMan.HTTPMethod.Post);

        executePostman(postman, callback);
    }

    /**
     * The unitId is appended to the path as given, without encoding, so it must already be safe to
     * use as a path segment.
     */
    public void getKitAuthorizations(String unitId, final ICallback callback) throws MissingCredentialsException {

        if (loginQuery == null)
            throw new MissingCredentialsException();

        String queryString = loginQuery.queryString();

        HttpPostMan postman = new HttpPostMan("","DataService.svc/GetVehicleAuthorizations/" + unitId , queryString, HttpPostMan.HTTPMethod.Get);

        executePostman(postman, callback);
    }

    /**
     * Sent as a GET with an empty body, even though this call revokes an authorization.
     */
    public void revokeKitAuthorization(String unitId, final ICallback callback) throws MissingCredentialsException {

        if (loginQuery == null)
            throw new MissingCredentialsException();

        String queryString = loginQuery.queryString();

        HttpPostMan postman = new HttpPostMan("", "DataService.svc/RevokeVehicleAuthorization/" + unitId , queryString, HttpPostMan.HTTPMethod.Get);

        executePostman(postman, callback);
    }

    /**
     * The path spelling differs from the method name; the service path string is what the server
     * receives.
     */
    public void generateAccessAuthorizationVoucher(String unitId, final ICallback callback) throws MissingCredentialsException {

        if (loginQuery == null)
            throw new MissingCredentialsException();

        String queryString = loginQuery.queryString();

        HttpPostMan postman = new HttpPostMan("", "DataService.svc/GenerateAccessAutorizationVoucher/" + unitId , queryString, HttpPostMan.HTTPMethod.Get);

        executePostman(postman, callback);
    }

    /**
     * Same shape as generateAccessAuthorizationVoucher, but it calls the transfer voucher path.
     */
    public void generateTransfertAuthorizationVoucher(String unitId, final ICallback callback) throws MissingCredentialsException {

        if (loginQuery == null)
            throw new MissingCredentialsException();

        String queryString = loginQuery.queryString();

        HttpPostMan postman = new HttpPostMan("", "DataService.svc/GenerateTransfertAutorizationVoucher/" + unitId , queryString, HttpPostMan.HTTPMethod.Get);

        executePostman(postman, callback);
    }

    /**
     * Posts the vehicle deletion body to DeleteVehicle.
     */
    public void deleteKit(DeleteVehicleQuery query, ICallback callback) throws MissingCredentialsException {

        if (loginQuery == null)
            throw new MissingCredentialsException();

        String queryString = loginQuery.queryString();
        String jsonBodyString =  query.queryString();

        HttpPostMan postman = new HttpPostMan(jsonBodyString,"DataService.svc/DeleteVehicle" , queryString, HttpPostMan.HTTPMethod.Post);

        executePostman(postman, callback);
    }

    /**
     * Fetches the whole vehicle list from GetVehicles with no parameters beyond the credentials.
     */
    public void getAllDisplayKits(final ICallback callback) throws MissingCredentialsException {

        if (loginQuery == null)
            throw new MissingCredentialsException();

        String queryString = loginQuery.queryString();

        HttpPostMan postman = new HttpPostMan("","DataService.svc/GetVehicles" , queryString, HttpPostMan.HTTPMethod.Get);

        executePostman(postman, callback);
    }

    /**
     * Posts the kit's updated fields to UpdateVehicle.
     */
    public void updateKit(UpdateKitRequestQuery query, ICallback callback) throws MissingCredentialsException {

        if (loginQuery == null)
            throw new MissingCredentialsException();

        String queryString = loginQuery.queryString();
        String jsonBodyString =  query.queryString();

        HttpPostMan postman = new HttpPostMan(jsonBodyString,"DataService.svc/UpdateVehicle" , queryString, HttpPostMan.HTTPMethod.Post);

        executePostman(postman, callback);
    }

    /**
     * Posts the serialized target type change to UpdateTargetType.
     */
    public void updateTargetType(UpdateTargetTypeRequestQuery query, final ICallback callback) throws MissingCredentialsException {

        if (loginQuery == null)
            throw new MissingCredentialsException();

        String queryString = loginQuery.queryString();
        String jsonBodyString =  query.queryString();

        HttpPostMan postman = new HttpPostMan(jsonBodyString, "DataService.svc/UpdateTargetType", queryString, HttpPostMan.HTTPMethod.Post);

        executePostman(postman, callback);
    }

    public void getVehiclePosition(String vehicleId, final ICallback callback) throws MissingCredentialsException {
        if (loginQuery == null)
            throw new MissingCredentialsException();

        String queryString = loginQuery.queryString();

        // Here the vehicle id goes into the route as a query parameter rather than a path segment.
        // It is inserted by String.format without URL encoding.
        String route = String.format("DataService.svc/GetVehicleInfo?vehicleId=%s", vehicleId);

        HttpPostMan postman = new HttpPostMan("" ,route , queryString, HttpPostMan.HTTPMethod.Get);

        executePostman(postman, callback);
    }

    /**
     * Unlike getVehiclePosition, this calls GetPosition and allows a longer wait for the answer.
     */
    public void getLiveVehiclePosition(String vehicleId, final ICallback callback) throws MissingCredentialsException {
        if (loginQuery == null)
            throw new MissingCredentialsException();

        String queryString = loginQuery.queryString();

        String route = String.format("DataService.svc/GetPosition?vehicleId=%s", vehicleId);

        HttpPostMan postman = new HttpPostMan("" ,route , queryString, HttpPostMan.HTTPMethod.Get);
        // This call waits up to 60000 for a reply, far longer than sendTemporaryPassword's 15000;
        // the units are whatever HttpPostMan.setTimeout uses.
        postman.setTimeout(60000);

        executePostman(postman, callback);
    }

    /**
     * Posts with an empty body; the only data is the vehicleId in the route.
     */
    public void requestLiveVehiclePosition(String vehicleId, final ICallback callback) throws MissingCredentialsException {
        if (loginQuery == null)
            throw new MissingCredentialsException();

        String queryString = loginQuery.queryString();

        String route = String.format("DataService.svc/RequestPosition?vehicleId=%s", vehicleId);

        HttpPostMan postman = new HttpPostMan("" ,route , queryString, HttpPostMan.HTTPMethod.Post);

        executePostman(postman, callback);
    }

    /**
     * Puts the vehicle id into the path as a path segment.
     */
    public void getLastRegisteredUser(String vehicleId, final ICallback callback) throws MissingCredentialsException {
        if (loginQuery == null)
            throw new MissingCredentialsException();

        String queryString = loginQuery.queryString();

        String route = String.format("DataService.svc/GetLastRegistredUser/%s", vehicleId);

        HttpPostMan postman = new HttpPostMan("" , route , queryString, HttpPostMan.HTTPMethod.Get);

        executePostman(postman, callback);
    }

    /**
     * Both kitId and cursor become path segments, in that order. A cursor with a slash or other
     * reserved characters would change the route, because nothing encodes it.
     */
    public void getBatchKitPositions(String kitId, String cursor, final ICallback callback) throws MissingCredentialsException {
        if (loginQuery == null)
            throw new MissingCredentialsException();

        String queryString = loginQuery.queryString();

        String route = String.format("DataService.svc/GetBatchKitPositions/%s/%s", kitId, cursor);

        HttpPostMan postman = new HttpPostMan("" ,route , queryString, HttpPostMan.HTTPMethod.Get);

        executePostman(postman, callback);
    }

    /**
     * Posts the serialized selection to GetTargetKits; the results come back through onResult.
     */
    public void getTargetKits(GetTargetKitsRequestQuery query, ICallback callback) throws MissingCredentialsException {
        if (loginQuery == null)
            throw new MissingCredentialsException();

        String queryString = loginQuery.queryString();
        String jsonBodyString =  query.queryString();

        HttpPostMan postman = new HttpPostMan(jsonBodyString,"DataService.svc/GetTargetKits" , queryString, HttpPostMan.HTTPMethod.Post);

        executePostman(postman, callback);
    }

    /**
     * Posts the serialized unit data to AddAllUnitsInformation.
     */
    public void addAllUnitsInformation(AddAllUnitsInformationRequestQuery query, ICallback callback) throws MissingCredentialsException {
        if (loginQuery == null)
            throw new MissingCredentialsException();

        String queryString = loginQuery.queryString();
        String jsonBodyString =  query.queryString();

        HttpPostMan postman = new HttpPostMan(jsonBodyString,"DataService.svc/AddAllUnitsInformation" , queryString, HttpPostMan.HTTPMethod.Post);

        executePostman(postman, callback);
    }

    /**
     * Posts the serialized statistics to AddStatistics.
     */
    public void addStatistics(AddStatisticsRequestQuery query, ICallback callback) throws MissingCredentialsException {
        if (loginQuery == null)
            throw new MissingCredentialsException();

        String queryString = loginQuery.queryString();
        String jsonBodyString =  query.queryString();

        HttpPostMan postman = new HttpPostMan(jsonBodyString,"DataService.svc/AddStatistics" , queryString, HttpPostMan.HTTPMethod.Post);

        executePostman(postman, callback);
    }

    /**
     * The method name says locations, but the request goes to the DeleteKitLocations path with a
     * DeleteKitPositionsQuery body.
     */
    public void deleteKitLocations(DeleteKitPositionsQuery query, ICallback callback) throws MissingCredentialsException {
        if (loginQuery == null)
            throw new MissingCredentialsException();

        String queryString = loginQuery.queryString();
        String jsonBodyString =  query.queryString();

        HttpPostMan postman = new HttpPostMan(jsonBodyString,"DataService.svc/DeleteKitLocations" , queryString, HttpPostMan.HTTPMethod.Post);

        executePostman(postman, callback);
    }

    /**
     * First step of a log upload: it posts the request to InitiateUploadLogFile. uploadLogFile
     * then needs a taskId, which the caller gets from this response.
     */
    public void initiateUploadLogFile(InitiateUploadLogFileQuery query, ICallback callback) throws MissingCredentialsException {
        if (loginQuery == null)
            throw new MissingCredentialsException();

        String queryString = loginQuery.queryString();
        String jsonBodyString =  query.queryString();

        HttpPostMan postman = new HttpPostMan(jsonBodyString,"DataService.svc/InitiateUploadLogFile" , queryString, HttpPostMan.HTTPMethod.Post);

        executePostman(postman, callback);
    }

    /**
     * Sends the file through HttpPostFile and executePostFile instead of HttpPostMan, with the
     * taskId as a route query parameter.
     */
    public void uploadLogFile(String taskId, File file, ICallback callback) throws MissingCredentialsException {
        if (loginQuery == null)
            throw new MissingCredentialsException();

        String queryString = loginQuery.queryString();
        String route = String.format("DataService.svc/UploadLogFile?taskId=%s", taskId);

        // The body argument is null because the file is passed as the last argument.
        HttpPostFile httpPostFile = new HttpPostFile(null,route, queryString, HttpPostFile.HTTPMethod.Post, file);

        executePostFile(httpPostFile, callback);
    }


    /**
     * Works without a stored LoginQuery, so it can run before any login.
     */
    public void createAccount(AccountQuery query, ICallback callback) {

        String jsonBodyString =  query.queryString();

        // The query string is empty because no credentials exist yet; the new account's data is
        // all in the JSON body.
        HttpPostMan postman = new HttpPostMan(jsonBodyString,"AccountService.svc/CreateUser" , "", HttpPostMan.HTTPMethod.Post);

        executePostman(postman, callback);
    }

    /**
     * Also works without a stored LoginQuery, using an empty credential query string.
     */
    public void sendTemporaryPassword(TemporaryPasswordQuery query, ICallback callback) {

        String jsonBodyString =  query.queryString();

        HttpPostMan postman = new HttpPostMan(jsonBodyString,"AccountService.svc/SendResetPassword" , "", HttpPostMan.HTTPMethod.Post);
        // Gets a timeout of its own, 15000, where other requests keep HttpPostMan's default.
        postman.setTimeout(15000);

        executePostman(postman, callback);
    }

    /**
     * Reads the static loginQuery directly, so setLoginQuery must have stored a query before this
     * is called. The route argument is the full URL to post to, not a service path.
     */
    public void loginToDashboard(ICallback callback, String route)
    {
        String queryString = loginQuery.queryString();

        // Builds a form-encoded password-grant body from the stored login and password; Uri.encode
        // escapes characters such as '&' and '=' so they cannot split the fields.
        String token = String.format("grant_type=password&username=%s&password=%s", Uri.encode(loginQuery.getLogin()), Uri.encode(loginQuery.getPassword()));

        // The service path is empty, so the request goes to exactly the URL the caller passed in.
        HttpPostMan postman = new HttpPostMan(token,"" , queryString, HttpPostMan.HTTPMethod.Post);

        executePostman(postman, callback, route);
    }

    /**
     * Wraps the three-argument version with the base URL that getWsURL picks at the time of the
     * call.
     */
    public void executePostman(final HttpPostMan postman, final ICallback callback) {
        executePostman(postman, callback, getWsURL());
    }

    /**
     * The callback is reached through onError(null) when offline or on a transport error that is
     * not retried, or through responseWithSuccess/responseWithFail. Status 302 and status 404 call
     * neither.
     */
    public <T> void executePostman(final HttpPostMan postman, final ICallback callback, String route) {

        // Offline, no request is made and the callback gets onError with a null response; callers
        // cannot tell this apart from a transport failure that is not retried.
        if(!Connectivity.isConnected(context))
        {
            L2.d("WebProxy: Connectivity: is not connected");
            callback.onError(null);
            return;
        }

        // The third argument becomes the URL of the request, so the base-URL overload sends the
        // service path relative to the chosen host, while loginToDashboard supplies a complete
        // URL.
        postman.setURL(route);

        L2.d("WebProxy: Executing postman...");

        // The listener carries the request's outcome back to this class. Only the status code
        // decides which callback method runs; the listener's type parameter T plays no part in
        // that choice.
        postman.execute(new HttpPostMan.ResponseListener<T>() {
            @Override
            public void onResponse(CallResponse response) {
                L2.d(String.format("WebProxy: Postman OnResponse with code %s", response.getResponseCode()));
                switch (response.getResponseCode())
                {
                    // A redirect is read as a signal to use the fallback host. If turnOnFallback
                    // agrees, the URL and retry flag on the postman are updated and the callback
                    // is not called. If not, nothing reaches the callback.
                    case 302:
                        if (turnOnFallback()) {
                            postman.setURL(getWsURL());
                            postman.setRetry(true);
                        }
                        break;
                    // A 404 shows an update-required toast instead of calling the callback.
                    case 404:
                        showMustUpdateMessage();
                        break;
                    // Client and server errors pass the response to onError, so the caller can
                    // read its code and content.
                    case 401:
                    case 400:
                    case 500:
                    case 410:
                        responseWithFail(response);
                        break;
                    // These codes get the same treatment as the group above; the two groups are
                    // only listed apart.
                    case 503:
                    case 504:
                    case 405:
                    case 403:
                    case 502:
                        responseWithFail(response);
                        break;
                    // Any status not listed above goes to onResult, including every 2xx code and
                    // the 409 that callers read.
                    default:
                        responseWithSuccess(response);
                }

                // notify needs the postman's monitor, so it is taken here. This wakes one thread,
                // if any, waiting on the postman after its URL and retry flag have been updated.
                synchronized (postman)
                {
                    postman.notify();
                }
            }

            @Override
            public void onError(Exception e) {
                // e.toString() here would throw a NullPointerException if the listener received a
                // null exception, so it assumes HttpPostMan always passes one.
                L2.d(String.format("WebProxy: Postman onError with Exception: %s", e.toString()));
                // Transport failures switch to fallback once and flag a retry. Without a retry the
                // call ends as "service unavailable".
                if (turnOnFallback()) {
                    postman.setURL(getWsURL());
                    postman.setRetry(true);
                } else {
                    callback.onError(null);
                }

                // Same wake-up as in onResponse, so a waiting thread sees the retry decision made
                // just before.
                synchronized (postman)
                {
                    postman.notify();
                }
            }

            // The helpers capture callback from the enclosing method, so each request reports to
            // its own caller.
            private void responseWithSuccess(CallResponse response) {
                callback.onResult(response);
            }

            private void responseWithFail(CallResponse response) {
                callback.onError(response);
            }
        });
    }

    /**
     * Uses gpsIrisActivity as the toast context, so this needs a non-null activity; the
     * two-argument constructor allows a null one.
     */
    private void showMustUpdateMessage() {
        Toast.makeText(gpsIrisActivity, R.string.common_alert_must_update, Toast.LENGTH_SHORT).show();
    }

    /**
     * Resolves the base URL anew on each request, so a fallback switch on one request affects
     * requests made later by any instance.
     */
    private synchronized String getWsURL() {

        int websiteToUse;

        // Without an activity the value defaults to 1, which pins the primary host.
        if (gpsIrisActivity != null)
            websiteToUse = gpsIrisActivity.getGpsIrisApplication().getWebsiteToUse();
        else
            websiteToUse = 1;

        L2.d(String.format("WebProxy: The WebsiteToUse is (%d).", websiteToUse));

        // The initial value covers the default branch when fallback mode is not active.
        String url = WEBSERVICE_BASE_URL;

        // 1 forces the base URL, 2 forces the fallback URL, anything else picks automatically
        switch (websiteToUse) {
            case 2:
                url = WEBSERVICE_FALLBACK_URL;
                break;
            case 1:
                url = WEBSERVICE_BASE_URL;
                break;
            default:
                if (isInFallbackMode())
                {
                    url = WEBSERVICE_FALLBACK_URL;
                }
        }

        L2.d(String.format("WebProxy: The WebsiteToUse to (%s).", url));

        return url;
    }

    /**
     * Turn on the fallback mode if not already in fallback mode.
     */
    private synchronized boolean turnOnFallback() {
        // Reads the same setting as getWsURL, so the two methods agree on when fallback is
        // allowed.
        int websiteToUse;

        if (gpsIrisActivity != null)
            websiteToUse = gpsIrisActivity.getGpsIrisApplication().getWebsiteToUse();
        else
            websiteToUse = 1;

        // Manual override. The user has forced a specific websiteToUse.
        if (websiteToUse == 1 ||
            websiteToUse == 2)
            return false;

        // The deadline is shared by every instance, so it is checked and set under the class
        // lock that isInFallbackMode also takes.
        synchronized (WebProxy.class) {
            // We are already in fallback mode, return false.
            if (isInFallbackMode())
                return false;

            // Otherwise, set fallback until.
            fallbackModeUntil = SystemClock.elapsedRealtime() + FALLBACK_MODE_DURATION;
        }

        // Only reached when this call started a new fallback period, so the log line appears once
        // per switch.
        L2.d(String.format("WebProxy: Fallback mode enabled for %d milliseconds.", FALLBACK_MODE_DURATION));

        return true;
    }

    /**
     * Mirrors executePostman for file uploads but always targets getWsURL and never logs.
     */
    public <T> void executePostFile(final HttpPostFile postfile, final ICallback callback) {

        // When offline the callback gets onError(null), as in executePostman.
        if(!Connectivity.isConnected(context)) {
            callback.onError(null);
            return;
        }

        // The URL is chosen when the upload starts. A later switch to fallback only reaches this
        // upload through the setURL calls in the listener.
        postfile.setURL(getWsURL());

        postfile.execute(new HttpPostFile.ResponseListener<T>() {
            @Override
            public void onResponse(CallResponse response) {

                // Same status mapping as executePostman, with all failure codes in one group: 302
                // may switch hosts, 404 shows the toast, and unlisted codes go to onResult.
                switch (response.getResponseCode())
                {
                    case 302:
                        if (turnOnFallback()) {
                            postfile.setURL(getWsURL());
                            postfile.setRetry(true);
                        }
                        break;
                    case 404:
                        showMustUpdateMessage();
                        break;
                    case 401:
                    case 400:
                    case 500:
                    case 410:
                    case 503:
                    case 504:
                    case 405:
                    case 403:
                    case 502:
                        responseWithFail(response);
                        break;

                    default:
                        responseWithSuccess(response);
                }

                // Takes the upload object's monitor so notify can wake a thread waiting on it, as
                // in executePostman.
                synchronized (postfile)
                {
                    postfile.notify();
                }
            }

            @Override
            public void onError(Exception e) {

                // A transport error on an upload switches to fallback once per period and flags a
                // retry; otherwise the caller gets onError(null).
                if (turnOnFallback()) {
                    postfile.setURL(getWsURL());
                    postfile.setRetry(true);
                } else {
                    callback.onError(null);
                }

                synchronized (postfile)
                {
                    postfile.notify();
                }
            }

            // Like executePostman's helpers, these pass the raw CallResponse through unchanged.
            private void responseWithSuccess(CallResponse response) {
                callback.onResult(response);
            }

            private void responseWithFail(CallResponse response) {
                callback.onError(response);
            }
        });
    }
}
