package com.bramevel.kouponsdk;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every method except initWithAuthKey builds a KMRequest and returns it. The caller then sends it
 * with sendRequest or sendRequestAsync.
 */
public abstract interface IKoupon
{
  public abstract void initWithAuthKey(String clientId, String authKey);

  public abstract KMRequest registerDeviceToken(String deviceToken, JSONObject options);

  public abstract KMRequest createConsumerIdentity(JSONObject identity, JSONObject options);

  public abstract KMRequest updateConsumerState(String consumerId, String state, JSONObject options);

  public abstract KMRequest updateConsumerData(JSONObject data, JSONObject options);

  public abstract KMRequest getConsumerOfferList(JSONObject filter, JSONObject options);

  public abstract KMRequest getConsumerOffer(String offerId, JSONObject options);

  public abstract KMRequest addOfferToConsumer(String offerId, JSONObject options);

  public abstract KMRequest addMultipleOffersToConsumer(JSONArray offerIds, JSONObject options);

  public abstract KMRequest generatePassbookOffer(String offerId, JSONObject options);

  public abstract KMRequest getConsumerData(JSONObject options);

  public abstract KMRequest reportAppEvent(String eventName, JSONObject options);

  /**
   * Coordinates are taken as strings, not numbers.
   */
  public abstract KMRequest reportGeofenceEvent(String geofenceId, String eventType, String latitude, String longitude, JSONObject options);
}
