/*
 * Calls WebProxy methods with no screen involved, and checks the state each call leaves on the
 * base class's server. A single callback stores whichever answer arrives, success or error, in one
 * field. call clears that field, runs the request and waits for it to be set, so the requests run
 * strictly one after another. The login query is later edited in place, and the calls after that
 * run as the new user.
 */
package ca.vallania.gpsiris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.vallania.gpsiris.services.WebProxy;
import ca.vallania.gpsiris.services.callbacks.CallResponse;
import ca.vallania.gpsiris.services.callbacks.ICallback;
import ca.vallania.gpsiris.services.queries.LoginQuery;
import ca.vallania.gpsiris.services.queries.RegisterKitRequestQuery;
import ca.vallania.gpsiris.services.queries.UpdateTargetTypeRequestQuery;
import ca.vallania.gpsiris.services.queries.UpdateTokenAndLanguageQuery;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The calls that no screen makes reach the replacement and answer from its state. */
public class ServerOnlyCallsTest extends AppTest {
    /**
     * The last response, or null while a request is pending. Both callback paths write it, so
     * success and error are told apart only by the response code.
     */
    private CallResponse answer;

    private final ICallback callback = new ICallback() {
        @Override
        public void onResult(CallResponse response) {
            answer = response;
        }

        @Override
        public void onError(CallResponse response) {
            answer = response;
        }
    };

    /**
     * Clears the answer before running the request, so the wait cannot return the previous call's
     * response.
     */
    private CallResponse call(ThrowingRunnable request) throws Exception {
        answer = null;
        request.run();
        await(() -> answer != null);
        return answer;
    }

    /**
     * Lets call take lambdas that throw checked exceptions, such as the JSON getters.
     */
    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void callsNoScreenMakesAnswerFromTheServiceState() throws Exception {
        LoginQuery login = new LoginQuery();
        login.setLogin("alice@fleet.example");
        login.setPassword("secret1");
        WebProxy.setLoginQuery(login);
        // Built from the application with a null second argument, since no screen is involved.
        WebProxy proxy = new WebProxy(RuntimeEnvironment.getApplication(), null);

        call(() -> proxy.updateTokenAndLanguage(new UpdateTokenAndLanguageQuery("tok-1", "fr-CA", "1.0.200"), callback));
        assertEquals("tok-1", server.findUser("alice@fleet.example").get("Token").getAsString());

        UpdateTargetTypeRequestQuery target = new UpdateTargetTypeRequestQuery();
        target.setKitId("K-100");
        target.setTargetType(UpdateTargetTypeRequestQuery.TargetType.Lost);
        call(() -> proxy.updateTargetType(target, callback));
        // The Lost target type is stored on the server as 2. That value shows up again in the
        // last-registered-user answer below.
        assertEquals(2, server.findVehicle("KitId", "K-100").get("TargetType").getAsInt());

        // The fix date is read before the live request, so the check below can show that the
        // request advanced it.
        long fix = server.findVehicle("VehicleId", "V-100").get("FixDate").getAsLong();
        JSONObject live = call(() -> proxy.getLiveVehiclePosition("V-100", callback)).getJSONObject();
        assertEquals("V-100", live.getString("VehicleId"));
        assertTrue(server.findVehicle("VehicleId", "V-100").get("FixDate").getAsLong() > fix);
        // An unknown vehicle, or one this user can't see, is gone for them, and stays unmarked.
        assertEquals(410, call(() -> proxy.getLiveVehiclePosition("V-999", callback)).getResponseCode());
        assertEquals(410, call(() -> proxy.getLiveVehiclePosition("V-300", callback)).getResponseCode());
        // The refused request leaves no PendingFix key on the vehicle the user cannot see.
        assertFalse(server.findVehicle("VehicleId", "V-300").has("PendingFix"));

        JSONObject last = call(() -> proxy.getLastRegisteredUser("V-100", callback)).getJSONObject();
        assertEquals("P-3", last.getJSONObject("KitPositionLog").getString("KitActivityLogId"));
        // The target type read back is the Lost value set earlier in this test.
        assertEquals(2, last.getInt("TargetType"));

        String code = call(() -> proxy.generateTransfertAuthorizationVoucher("V-100", callback)).getJSONObject().getString("Code");
        // The new voucher is recorded as not yet activated and as transferring ownership.
        assertTrue(server.authorizations.toString().contains("\"Code\":\"" + code + "\",\"Activated\":false,\"Owner\":true"));

        // Bob, who drives the vehicle, takes the transfer: he becomes its owner.
        login.setLogin("bob@fleet.example");
        login.setPassword("secret2");
        // The code is the voucher generated above as alice, now redeemed as bob under the unit
        // name "Pickup".
        call(() -> proxy.registerKit(new RegisterKitRequestQuery(code, "Pickup"), callback));
        // Reads IsOwner from the first kit in bob's list, which this test expects to be the
        // transferred vehicle.
        assertTrue(call(() -> proxy.getAllDisplayKits(callback)).getJSONArray().getJSONObject(0).getBoolean("IsOwner"));
    }
}
