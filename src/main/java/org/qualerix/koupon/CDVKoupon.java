/*
 * Bridges JavaScript calls from a Cordova web view to the Koupon SDK for consumer identities,
 * offer state, offer lists and push registration. Cordova calls initialize once, which builds the
 * SDK object that every action uses, and then routes each JavaScript call through execute by its
 * action name. Each handler asks the SDK for a KMRequest and, when it gets one, attaches a
 * listener and sends it asynchronously. So execute returns before the result is known, and the
 * listener later answers the CallbackContext with success or error. An identity returned by
 * createConsumerIdentity is kept both in this plugin and in the SDK's static field.
 */
package org.qualerix.koupon;

import android.util.Log;

import com.bramevel.kouponsdk.KMRequest;
import com.bramevel.kouponsdk.Koupon;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CDVKoupon extends CordovaPlugin {
    public static final String TAG = "CDVKoupon";
    private Koupon koupon;
    /**
     * Set only when createConsumerIdentity succeeds.
     */
    private String consumerId;

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Stays true for any known action even though the real outcome arrives later through
        // callbackContext; false tells Cordova the action name is not handled here.
        boolean hit = true;
        if (action.equals("createConsumerIdentity")) {
            this.createConsumerIdentity(callbackContext);
        } else if (action.equals("updateOfferState")) {
            // A missing index makes getString throw JSONException, which execute passes on to
            // Cordova without calling the handler.
            String offerId = args.getString(0);
            String newState = args.getString(1);
            this.updateOfferState(offerId, newState, callbackContext);
        } else if (action.equals("registerConsumerWithEmail")) {
            String email = args.getString(0);
            this.registerConsumerWithEmail(email, callbackContext);
        } else if (action.equals("getConsumerOfferList")) {
            this.getConsumerOfferList(callbackContext);
        } else if (action.equals("registerForPushWithToken")) {
            Log.i(TAG,"registerForPushWithToken()");
            String reg_id = args.getString(0);
            Log.i(TAG,"execute sees reg_id " + reg_id);
            this.registerForPushWithToken(reg_id, callbackContext);
        } else {
            hit = false;
        }
        return hit;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // Uses the application context, so the SDK object does not hold the activity itself; it
        // must exist before any action runs, since every handler dereferences it.
        this.koupon = new Koupon(cordova.getActivity().getApplicationContext());
        super.initialize(cordova, webView);
    }

    private void createConsumerIdentity(final CallbackContext callbackContext) {

        KMRequest km;
        JSONObject consumerData = new JSONObject();

        // No consumer data is supplied here, unlike registerConsumerWithEmail, which sends an
        // email field through the same SDK call.
        km = this.koupon.createConsumerIdentity(consumerData, null);

        if (km == null) {
            Log.e(TAG, "null request for createConsumerIdentity() ");
        } else {

            KMRequest.AsyncTaskListener listener = new KMRequest.AsyncTaskListener() {
                @Override
                public void onSuccess(JSONObject obj) {
                    try {
                        // A response without "consumer_identity" is reported as an error.
                        if (obj.has("consumer_identity")) {
                            // The chained assignment stores the identity in the SDK's static field
                            // and in this plugin's field before JavaScript receives it as a plain
                            // string.
                            Koupon.consumerId = consumerId = (String) obj.get("consumer_identity");
                            Log.i(TAG, consumerId);
                            callbackContext.success(consumerId);
                        } else {
                            callbackContext.error("Failed to create a consumer identity.");
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, e.toString());
                        e.printStackTrace();
                        callbackContext.error(e.toString());
                    }
                }

                @Override
                public void onFailure(JSONObject result) {
                    Log.e(TAG, "Failed to create a consumer identity.");
                    callbackContext.error("Failed to create a consumer identity.");
                }
            };
            km.sendRequestAsync(listener);
        }
    }

    private void updateOfferState(final String offerId, final String newState, final CallbackContext callbackContext) {

        KMRequest km;
        // The SDK takes the state first and the offer id second, the reverse of the JavaScript
        // order: args ["42", "redeemed"] become updateConsumerState("redeemed", "42", null).
        km = this.koupon.updateConsumerState(newState, offerId, null);

        if (km == null) {
            Log.e(TAG, "null request for updateOfferState() ");
            callbackContext.error("Failed to updateOfferState(" + offerId + ", " + newState + ").");
        } else {
            KMRequest.AsyncTaskListener listener = new KMRequest.AsyncTaskListener() {
                @Override
                public void onSuccess(JSONObject result) {
                    Log.i(TAG,"updateOfferState " + result.toString());
                    // JavaScript receives the whole SDK response serialized as JSON text, not a
                    // parsed object.
                    callbackContext.success(result.toString());
                }

                @Override
                public void onFailure(JSONObject err) {
                    callbackContext.error("Failed to updateOfferState(" + offerId + ", " + newState + ").");
                }
            };
            km.sendRequestAsync(listener);
        }
    }

    private void registerConsumerWithEmail(final String email, final CallbackContext callbackContext) {
        KMRequest km;
        JSONObject consumerData = new JSONObject();
        try {
            // The email is the only field in the consumer data given to the SDK's
            // createConsumerIdentity call.
            consumerData.put("email",email);
        } catch (JSONException e) {
            e.printStackTrace();
            callbackContext.error("Expected one non-empty string argument.");
        }

        km = this.koupon.createConsumerIdentity(consumerData, null);

        if (km == null) {
            Log.i(TAG, "null request for registerConsumerWithEmail() ");
            callbackContext.error("Failed registerConsumerWithEmail(" + email + ").");
        } else {
            KMRequest.AsyncTaskListener listener = new KMRequest.AsyncTaskListener() {
                @Override
                public void onSuccess(JSONObject result) {
                    Log.i(TAG, "createConsumerIdentity " + result.toString());
                    // Unlike createConsumerIdentity, success here returns the full response text
                    // and does not store a consumer identity.
                    callbackContext.success(result.toString());
                }

                @Override
                public void onFailure(JSONObject result) {
                    callbackContext.error("Failed registerConsumerWithEmail(" + email + ").");
                }
            };
            km.sendRequestAsync(listener);
        }
    }

    private void registerForPushWithToken(String token, final CallbackContext callbackContext) {
        Log.i(TAG,"exec registerForPushWithToken(" + token + ")");
        KMRequest km;
        JSONObject consumerData = new JSONObject();
        try {
            // The push token travels as device_id, with the platform value fixed, inside an app
            // event named "pushreg".
            consumerData.put("device_id",token);
            consumerData.put("platform", "and");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Unlike the other actions, the request is not null-checked; a null request throws inside
        // the try below and is reported as an error.
        km = this.koupon.reportAppEvent("pushreg", consumerData);

        KMRequest.AsyncTaskListener listener = new KMRequest.AsyncTaskListener()   {
            @Override
            public void onSuccess(JSONObject obj) {
                Log.i(TAG,"registerForPushWithToken onSuccess " + obj.toString());
                callbackContext.success(obj.toString());
            }
            @Override
            public void onFailure(JSONObject obj) {
                Log.i(TAG,obj.toString());
                // Failure passes the SDK's error object to JavaScript as text rather than a fixed
                // message.
                callbackContext.error(obj.toString());
            }
        };
        try {
            km.sendRequestAsync(listener);
        } catch (Exception e) {
            Log.i(TAG,e.toString());
            callbackContext.error("Failed registerForPushWithToken(" + token + ").");
        }
    }

    private void getConsumerOfferList(final CallbackContext callbackContext) {
        // Both SDK arguments are null here; a null request is reported to JavaScript as an error.
        KMRequest km = koupon.getConsumerOfferList(null, null);
        if (km == null) {
            Log.i(TAG, "null request for getConsumerOfferList() ");
            callbackContext.error("Failed getConsumerOfferList().");
        } else {
            KMRequest.AsyncTaskListener listener = new KMRequest.AsyncTaskListener()   {
                @Override
                public void onSuccess(JSONObject obj) {
                    Log.i(TAG,"getConsumerOfferList " + obj.toString());
                    // Offers come back as the serialized response; parsing is left to JavaScript.
                    callbackContext.success(obj.toString());
                }
                @Override
                public void onFailure(JSONObject obj) {
                    Log.i(TAG,"getConsumerOfferList " + obj.toString());
                    // The SDK's failure object is only logged; JavaScript gets a fixed message.
                    callbackContext.error("Failed getConsumerOfferList().");
                }
            };
            km.sendRequestAsync(listener);
        }
    }
}
