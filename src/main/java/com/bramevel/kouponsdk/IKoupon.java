/*
 * Declares the SDK's consumer, offer and event operations. Every method except initWithAuthKey
 * returns a KMRequest rather than a result, so the caller decides when to run it: blocking with
 * sendRequest, or in the background with sendRequestAsync and a listener. The auth secret comes
 * before the key in initWithAuthKey.
 */
package com.bramevel.kouponsdk;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IKoupon
{
  void initWithAuthKey(String authSecret, String authKey);

  KMRequest registerDeviceToken(String deviceToken, JSONObject parameters);

  KMRequest createConsumerIdentity(JSONObject data, JSONObject parameters);

  KMRequest updateConsumerState(String state, String offerId, JSONObject parameters);

  KMRequest updateConsumerData(JSONObject data, JSONObject parameters);

  KMRequest getConsumerOfferList(JSONObject filter, JSONObject parameters);

  KMRequest getConsumerOffer(String offerId, JSONObject parameters);

  KMRequest addOfferToConsumer(String offerId, JSONObject parameters);

  KMRequest addMultipleOffersToConsumer(JSONArray offers, JSONObject parameters);

  KMRequest generatePassbookOffer(String offerId, JSONObject parameters);

  KMRequest getConsumerData(JSONObject parameters);

  KMRequest reportAppEvent(String eventType, JSONObject metaData);

  KMRequest reportGeofenceEvent(String fenceEvent, String fenceName, String fenceId, String dwellTime, JSONObject parameters);
}
