package com.lorrolor.util.async;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * Base for a form POST call whose result reaches the listener as an ApiResponse. Subclasses add
 * inputs with addFormInput and parse the body in processResponse. The status code is the HTTP
 * status, -1 on an I/O failure, or -2 on any other exception, including one thrown by
 * processResponse.
 */
public abstract class AsyncApiCall<T> extends CoroutinesAsyncTask<Void, Void, ApiResponse<T>> {
	private static final String CONTENT_TYPE_HEADER_NAME = "Content-Type";
	private static final String CONTENT_TYPE_HEADER_VALUE = "application/x-www-form-urlencoded";
	private static final String CHARSET_HEADER_NAME = "charset";
	private static final String FORM_POST_CHARSET = "UTF-8";
	private static final String CONTENT_LENGTH_HEADER_NAME = "Content-Length";

	/**
	 * Api client id
	 */
	private static String ClientId = "";


	/**
	 * Set api client id
	 * @param id Api client id
	 */
	public static void SetClientId(String id){
		ClientId = id;
	}


	/**
	 * Url to call for this api request
	 */
	private String mUrl;

	/**
	 * Api request post data (form body)
	 */
	private String mFormBody;

	/**
	 * Listener to notify as soon as call completes
	 */
	private OnApiResponseListener<T> mOnResponseListener;

	public interface OnApiResponseListener<T>{
		void OnApiResponse(ApiResponse<T> response);
	}


	/**
	 * Constructor
	 * @param url Url to call
	 * @param listener Response listener to notify
	 */
	public AsyncApiCall(String url, OnApiResponseListener<T> listener){
		mUrl = url;
		mFormBody = null;
		mOnResponseListener = listener;
	}


	/**
	 * Add a form input to the url (POST form request)
	 * @param name Name of form input
	 * @param value Value (string will be url encoded)
	 */
	protected void addFormInput(String name, String value){

		// The first input leaves no leading "&", so later inputs are joined by "&". For example,
		// ("a","x y") then ("b","1") gives "a=x+y&b=1". Only the value is encoded; the name goes
		// in as given.
		if (mFormBody == null)
			mFormBody = "";
		else if (!mFormBody.isEmpty())
			mFormBody += "&";

		try {
			mFormBody += name + "=" + URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			Log.e("AsyncApiCall", "Could not encode input!", e);
		}
	}


	/**
	 * Url to call
	 * @return String url
	 */
	protected String getUrl(){
		return mUrl;
	}


	/**
	 * Build a post connection to the provided url, including all inputs
	 * @return Open connection with inputs added and ready to connect
	 * @throws IOException
	 */
	protected HttpURLConnection buildConnection() throws IOException {
		URL url = new URL(mUrl);

		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("POST");
		connection.setDoInput(true);

		// With no inputs added, the POST is sent without a body or form headers.
		if (mFormBody != null)
			addBodyToConnection(connection);

		return connection;
	}


	/**
	 * Call the api and read the output
	 * @param voids Not used
	 * @return ApiResponse built from the web response, or holding only the status code on failure
	 */
	@Override
	public final ApiResponse<T> doInBackground(Void... voids) {
		HttpURLConnection connection = null;
		ApiResponse<T> response;
		int httpStatus = 0;

		try{
			//Open the connection and check the response code
			connection = buildConnection();
			// This call sends the request and the body written in buildConnection.
			httpStatus = connection.getResponseCode();

			// A non-200 response is not read and processResponse is not called, so the result
			// holds only the status.
			if (httpStatus != HttpURLConnection.HTTP_OK){
				response = new ApiResponse<T>();
				response.setHttpStatusCode(httpStatus);
				return response;
			}

			//Read the input stream, all at once, process it, and return it
			response = processResponse(httpStatus, readInputStream(connection));
			response.setHttpStatusCode(httpStatus);

		} catch (IOException e) {
			Log.e("AsyncApiCall", "Error opening connection to " + mUrl, e);
			httpStatus = ApiResponse.HTTP_STATUS_NO_INTERNET;
			response = new ApiResponse<T>();
			response.setHttpStatusCode(httpStatus);
		} catch (Exception e) {
			Log.e("AsyncApiCall", "error processing response from " + mUrl, e);
			httpStatus = ApiResponse.HTTP_STATUS_UNKNOWN;
			response = new ApiResponse<T>();
			response.setHttpStatusCode(httpStatus);
		} finally {
			// Runs on every path, including the early return for a non-200 status.
			if (connection != null) connection.disconnect();
		}

		return response;
	}


	/**
	 * Post execute used to fire listener
	 * @param response ApiResponse generated in doInBackground
	 */
	@Override
	public void onPostExecute(ApiResponse<T> response){
		mOnResponseListener.OnApiResponse(response);
	}


	/**
	 * Add form data to connection as input field data
	 * @param connection The open connection formatted properly for post requests
	 * @throws IOException
	 */
	private void addBodyToConnection(URLConnection connection)
		throws IOException {
		byte[] data = mFormBody.getBytes(FORM_POST_CHARSET);

		// This must be set before getOutputStream, which otherwise throws.
		connection.setDoOutput(true);

		//Set the content type and charset for the inputs
		connection.setRequestProperty(CONTENT_TYPE_HEADER_NAME, CONTENT_TYPE_HEADER_VALUE);
		connection.setRequestProperty(CHARSET_HEADER_NAME, FORM_POST_CHARSET);
		// The length counts encoded bytes, not characters.
		connection.setRequestProperty(CONTENT_LENGTH_HEADER_NAME, Integer.toString(data.length));

		//Open an output stream and write the form data
		DataOutputStream output = new DataOutputStream(connection.getOutputStream());
		output.write(data);
		output.close();
	}


	/**
	 * Read entire input stream referenced by the provided connection
	 * @param connection Connection that has been opened and inputs added
	 * @return Entire response represented as string
	 * @throws IOException
	 */
	private String readInputStream(URLConnection connection)
		throws IOException {

		BufferedReader inputReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

		String inputLine;
		StringBuilder response = new StringBuilder();
		// readLine drops line terminators, so the lines are joined with no separator.
		while ((inputLine = inputReader.readLine()) != null){
			response.append(inputLine);
		}
		inputReader.close();

		return response.toString();
	}


	/**
	 * Method to define in sub classes. Method should process the passed string into a usable
	 * object represented by this ApiResponse
	 * @param httpStatusCode HTTP status of the web response
	 * @param webResponse The string received from the server
	 * @return An ApiResponse<T> parsed from the web string
	 */
	protected abstract ApiResponse<T> processResponse(int httpStatusCode, String webResponse);
}
