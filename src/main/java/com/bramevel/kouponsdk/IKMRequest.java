package com.bramevel.kouponsdk;

import org.json.JSONObject;

/**
 * Implemented by KMRequest; sendRequest blocks the calling thread until the reply is parsed, while
 * sendRequestAsync returns at once.
 */
public interface IKMRequest {

	// prints requests
	void print();

	// gets json string via a http request
	JSONObject sendRequest();

	// gets json string via an asynchronous http request
	void sendRequestAsync(KMRequest.AsyncTaskListener listener);

}
