/*
 * Runs game API requests against an HTTPS endpoint and delivers each parsed JSON reply to per-call
 * delegates on the UI thread. Calls whose method the subclass marks as blocking go one at a time
 * through a FIFO queue served by this object's own thread; other calls each get a fresh thread.
 * Every request is signed with calculateHash, sent through an HttpClient borrowed from a small
 * static pool, retried with growing delays on some failures, and parsed into a StormHashMap.
 * Synchronous callers wait on the ApiCall's monitor until the HTTP result is in, and a failed
 * queued call cancels everything still queued behind it.
 */
package com.belratix.base;

import android.util.Log;

import com.belratix.app.AppConfig;
import com.belratix.app.model.GameContext;
import com.belratix.dolphin.AppBase;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.NoRouteToHostException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class StormApiBase extends Thread
{
	public static final boolean usePost = true;
	public static final boolean useCompression = true;

	private static final int RETRIES = 2; // Number of application-level
											// retries

	private static final int RETRY_INTERVAL = 1000;
	/**
	 * Upper bound on idle clients kept in httpClients; clients checked in beyond this are not
	 * pooled and are simply dropped.
	 */
	private static final int MAX_NUM_HTTP_CLIENTS = 5;
	/**
	 * Produces the value sent as the sh query parameter from the session token, method name, JSON
	 * parameters and API context; its body is native.
	 */
	public static native String calculateHash(final String sessionToken, final String methodName, final String dataString,
			final String extraData);

	public static native String calculateHmac(final String data, final String secretKey);
	/**
	 * Shared by every instance and every thread, so all access goes through
	 * synchronized(httpClients).
	 */
	private static final Queue<HttpClient> httpClients;

	static
	{
		httpClients = new LinkedList<HttpClient>();
	}

	/**
	 * Optional observer told before and after each call's own delegate receives a result; may be
	 * null.
	 */
	public StormApiDelegate delegate;
	/**
	 * Pending blocking calls in arrival order, guarded by its own monitor, which is also what
	 * run() waits on and what enqueuers notify.
	 */
	protected Queue<ApiCall> queue;

	protected abstract String getApiContext();

	/**
	 * Decides per method name whether a call is serialized through queue and this thread (true) or
	 * runs on its own thread (false).
	 */
	protected abstract boolean isBlockingCall(String methodName);

	/**
	 * Called in executeApiCall just before parameters are serialized, so anything it adds to
	 * newCall ends up in both the JSON and the hash.
	 */
	protected abstract void addPiggyBackedParameters(ApiCall newCall);

	public StormApiBase()
	{
		queue = new LinkedList<ApiCall>();
		// Starts the worker at once; queue is assigned first because run() locks on it.
		start();
	}

	/**
	 * Only the poll needs the lock, so a new client is built outside it when the pool is empty.
	 */
	protected HttpClient checkOutHttpClient()
	{
		HttpClient httpClient;
		synchronized (httpClients)
		{
			httpClient = httpClients.poll();
		}
		if (httpClient == null)
		{
			httpClient = new DefaultHttpClient();
		}
		return httpClient;
	}

	protected void checkInHttpClient(HttpClient httpClient)
	{
		synchronized (httpClients)
		{
			if (httpClients.size() < MAX_NUM_HTTP_CLIENTS)
			{
				httpClients.offer(httpClient);
			}
		}
	}

	public void run()
	{
		while (true)
		{
			ApiCall apiCall;
			synchronized (queue)
			{
				apiCall = queue.poll();
				if (apiCall == null)
				{
					try
					{
						queue.wait();
					} catch (InterruptedException e)
					{
					}
					// Polled again after waking; it can still be null after an interrupt or
					// spurious wakeup, and the loop then simply starts over.
					apiCall = queue.poll();
				}
			}
			if (apiCall != null)
			{
				HttpClient httpClient = checkOutHttpClient();
				boolean success = executeApiCall(httpClient, apiCall);
				// A failure aborts the rest of the queue: pending calls get a success=false result
				// on the UI thread, synchronous waiters are released, then the queue is emptied.
				if (!success)
				{
					synchronized (queue)
					{
						AppBase.runOnUiThread(new Runnable()
						{
							Queue<ApiCall> queue_;
							{
								// Snapshot taken while queue is still locked, so the UI runnable
								// still sees the calls that queue.clear() below removes.
								queue_ = new LinkedList<ApiCall>(queue);
							}

							public void run()
							{
								StormHashMap callResult = new StormHashMap();
								callResult.put("success", false);
								for (ApiCall call : queue_)
								{
									if (call.delegate != null)
									{
										call.delegate.apiCalledWithResult(callResult);
									}
								}
							}
						});
						// Wakes callers blocked in syncCallMethod on these dropped calls so they
						// do not wait forever.
						for (ApiCall call : queue)
						{
							if (call.synchronously)
							{
								synchronized (call)
								{
									call.notify();
								}
							}
						}
						queue.clear();
					}
				}
				// The client goes back to the pool whether or not the call succeeded.
				checkInHttpClient(httpClient);
			}
		}
	}

	/**
	 * Returns at once; the result reaches finished later on the UI thread through
	 * receivedApiCallResult.
	 */
	public void asyncCallMethod(String methodName, StormHashMap parameters, StormApiRequestDelegate finished)
	{
		final ApiCall apiCall = new ApiCall(methodName, parameters, finished);
		apiCall.synchronously = false;
		if (this.isBlockingCall(methodName))
		{
			synchronized (queue)
			{
				queue.offer(apiCall);
				queue.notify();
			}
		} else
		{
			Thread thread = new Thread()
			{
				ApiCall apiCall_;
				{
					apiCall_ = apiCall;
				}

				public void run()
				{
					HttpClient httpClient = checkOutHttpClient();
					executeApiCall(httpClient, apiCall_);
					checkInHttpClient(httpClient);
				}
			};
			thread.start();
		}
	}

	/**
	 * Blocks until the HTTP exchange finishes or the call is dropped by a queue failure; the
	 * delegate is still invoked on the UI thread and may run after this returns.
	 */
	public void syncCallMethod(String methodName, StormHashMap parameters, StormApiRequestDelegate finished)
	{
		final ApiCall apiCall = new ApiCall(methodName, parameters, finished);
		apiCall.synchronously = true;

		if (isBlockingCall(methodName))
		{
			// The call's monitor is taken before queueing, so the worker's notify cannot fire
			// until wait() releases it; otherwise an early notify would be lost and the caller
			// would hang.
			synchronized (apiCall)
			{
				synchronized (queue)
				{
					queue.offer(apiCall);
					queue.notify();
				}
				try
				{
					apiCall.wait();
				} catch (InterruptedException e)
				{
				}
			}
		} else
		{
			// Same ordering: the thread is started while the monitor is held.
			synchronized (apiCall)
			{
				Thread thread = new Thread()
				{
					ApiCall apiCall_;
					{
						apiCall_ = apiCall;
					}

					public void run()
					{
						HttpClient httpClient = checkOutHttpClient();
						executeApiCall(httpClient, apiCall_);
						checkInHttpClient(httpClient);
					}
				};
				thread.start();
				try
				{
					apiCall.wait();
				} catch (InterruptedException e)
				{
				}
			}
		}
	}

	/**
	 * Returns true only when the reply has a callResult that passes callSucceeded and carries
	 * success true; a null result, missing callResult, nonzero requestErrorCode or sessionTimeOut
	 * server error all give false.
	 */
	protected boolean executeApiCall(HttpClient httpClient, final ApiCall apiCall)
	{
		String apiContext = this.getApiContext();
		String newsFeedLastReadTime = "";
		String sessionToken = "";
		// A null token becomes an empty string so hashing and URL encoding always get a string.
		if (GameContext.instance().session != null)
		{
			sessionToken = GameContext.instance().session.getString("token");
			if (sessionToken == null)
			{
				sessionToken = "";
			}
		}

		String methodName = apiCall.method;

		this.addPiggyBackedParameters(apiCall);
		String paramsData;
		if (apiCall.parameters != null)
		{
			// Serialized after addPiggyBackedParameters, so the extra parameters are part of both
			// the hashed string and the p parameter.
			paramsData = new JSONObject(apiCall.parameters).toString();
		} else
		{
			paramsData = new JSONObject().toString();
		}

		String sessionHash;
		String sessionHash2;
		if (methodName.equals("login"))
		{
			// login goes out without a session token
			sessionToken = "";
			sessionHash = calculateHash(sessionToken, methodName, paramsData, apiContext);
			sessionHash2 = calculateHash(sessionToken, methodName, paramsData, apiContext);
		} else
		{
			sessionHash = calculateHash(sessionToken, methodName, paramsData, apiContext);
			sessionHash2 = calculateHash(sessionToken, methodName, paramsData, apiContext);
		}
		
		// Both hashes come from identical inputs; if they disagree the inputs are logged and the
		// process exits.
		if (!sessionHash.equals(sessionHash2))
		{
			Log.d(AppConfig.LOG_TAG, "The new hash function doesn't match. Got: " + sessionHash2 + ", expected: " + sessionHash);
			Log.d(AppConfig.LOG_TAG, "Input: " + methodName + ", " + paramsData + ", "
					+ apiContext);
			System.exit(1);
		}

		String apiURL;

		// The JSON parameters are not in this URL; executeHttpRequest adds them as a POST body or
		// a GET parameter.
		apiURL = "https://" + AppConfig.BASE_HOST + "/api.php?cv=" + AppConfig.CLIENT_VERSION + "&method=" + methodName + "&ctx="
				+ URLEncoder.encode(apiContext) + "&nflrt=" + URLEncoder.encode(newsFeedLastReadTime) + "&st="
				+ URLEncoder.encode(sessionToken) + "&sh=" + URLEncoder.encode(sessionHash);

		if (AppConfig.API_LOGGING)
		{
			Log.d(AppConfig.LOG_TAG, "API call: host=" + AppConfig.BASE_HOST);
			Log.d(AppConfig.LOG_TAG, "          &method=" + methodName);
			Log.d(AppConfig.LOG_TAG, "          &p=" + paramsData);
			Log.d(AppConfig.LOG_TAG, "          &ctx=" + apiContext);
			Log.d(AppConfig.LOG_TAG, "          &nflrt=" + newsFeedLastReadTime);
		}

		final StormHashMap result = executeHttpRequest(httpClient, apiCall, apiURL, paramsData, RETRIES);

		// The synchronous caller is woken before the UI post, so syncCallMethod can return before
		// receivedApiCallResult has run.
		if (apiCall.synchronously)
		{
			synchronized (apiCall)
			{
				apiCall.notify();
			}
		}

		// Every result, null included, is delivered on the UI thread regardless of the success
		// value computed below.
		AppBase.runOnUiThread(new Runnable()
		{
			ApiCall apiCall_;
			StormHashMap result_;
			{
				apiCall_ = apiCall;
				result_ = result;
			}

			public void run()
			{
				receivedApiCallResult(apiCall_, result_);
			}
		});

		boolean success;
		if (result == null)
		{
			// there were exceptions or whatever caused the method to fail
			success = false;
		} else
		{
			StormHashMap callResult = result.getDictionary("callResult");
			if (callResult == null)
			{
				// check the received data to see if callResult exists and is successfull. Strict check. If it's not to the standard, assume it's a bad thing.
				success = false;
			} else
			{
				if (callSucceeded(callResult))
				{
					success = callResult.getBoolean("success");
				} else
				{
					success = false;
				}
			}
		}
		return success;
	}

	/**
	 * Recurses with retriesLeft minus one on a null entity, IllegalStateException or any unlisted
	 * exception; protocol, unknown-host, no-route and encoding errors and malformed JSON return
	 * null without retrying.
	 */
	protected StormHashMap executeHttpRequest(final HttpClient httpClient, final ApiCall apiCall, final String apiURL,
			final String paramsData, final int retriesLeft)
	{
		// Do we have retries left on this request?
		if (retriesLeft < 0)
		{
			return null;
		}

		// Figure out how long to wait based on how many attempts remain
		int delay = RETRIES - retriesLeft <= 0 ? 0 : 1 << (RETRIES - retriesLeft - 1);
		delay *= RETRY_INTERVAL;

		if (delay > 0)
		{
			// First attempt no delay; Second attempt one second 'dealy'
			try
			{
				Thread.sleep(delay);
			} catch (InterruptedException ex)
			{
			}
		}

		StringBuffer sb = new StringBuffer();

		try
		{
			HttpUriRequest request = null;
			HttpResponse urlResponse;

			List<NameValuePair> params = new ArrayList<NameValuePair>(1);
			params.add(new BasicNameValuePair("p", paramsData));

			if (StormApiBase.usePost)
			{
				// POST's for bigger requests
				if (paramsData.length() >= 100)
				{
					// Parameters of 100 characters or more go in a UTF-8 form body; shorter ones
					// are appended to the URL as a p parameter.
					HttpPost post = new HttpPost(apiURL);
					if (StormApiBase.useCompression)
					{
						post.setHeader("Accept-Encoding", "gzip,deflate");
					}

					post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
					request = post;
				} else
				{
					HttpGet httpGet = new HttpGet(apiURL + "&" + URLEncodedUtils.format(params, "UTF-8"));
					if (StormApiBase.useCompression)
					{
						httpGet.setHeader("Accept-Encoding", "gzip,deflate");
					}
					request = httpGet;
				}
			}

			urlResponse = httpClient.execute(request);

			HttpEntity urlEntity = urlResponse.getEntity();
			if (urlEntity != null)
			{
				InputStream in = urlEntity.getContent();
				Header contentEncoding = urlEntity.getContentEncoding();

				// Decompression follows the response's Content-Encoding header; any other value is
				// read as it is.
				if (contentEncoding != null)
				{
					if (contentEncoding.getValue().equals("gzip"))
					{
						in = new GZIPInputStream(in);
					} else if (contentEncoding.getValue().equals("deflate"))
					{
						in = new InflaterInputStream(in);
					}
				}

				BufferedReader br;
				br = new BufferedReader(new InputStreamReader(in), 8192);
				String line;
				// Line breaks are dropped as lines are joined, which the JSON parser tolerates.
				while ((line = br.readLine()) != null)
					sb.append(line);
				in.close();
				if (AppConfig.API_LOGGING)
				{
					try
					{
						Log.d(AppConfig.LOG_TAG, "URL Connection Info:");
						Log.d(AppConfig.LOG_TAG, "  request method: " + request.getMethod());
						Log.d(AppConfig.LOG_TAG, "  header:");
						Header header[] = urlResponse.getAllHeaders();
						if (header != null)
						{
							for (int i = 0; i < header.length; ++i)
							{
								Log.d(AppConfig.LOG_TAG, "    " + header[i].getName() + ": " + header[i].getValue());
							}
						}
						Log.d(AppConfig.LOG_TAG, "  uncompressed-length: " + sb.length());
					} catch (Exception e)
					{
					}
				}
			} else
			{
				// Retry
				return executeHttpRequest(httpClient, apiCall, apiURL, paramsData, retriesLeft - 1);
			}

			try
			{
				JSONObject response = new JSONObject(sb.toString());

				if (AppConfig.API_LOGGING)
				{
					Log.d(AppConfig.LOG_TAG, "received ApiCall:" + apiCall.method + " results:");
					String s = response.toString(2);
					String lines[] = s.split("\n");
					for (String l : lines)
					{
						Log.d(AppConfig.LOG_TAG, l);
					}
				}

				// Converts the JSONObject into the StormHashMap that callers and
				// receivedApiCallResult read from.
				return new ModelObjectManager().parseHashMap(response);
			} catch (JSONException e)
			{
				// Warning: a malformed response is not retried
				Log.e(AppConfig.LOG_TAG, "StormApi JSONException buffer:" + sb.toString(), e);
			}
		} catch (ClientProtocolException e)
		{
			Log.e(AppConfig.LOG_TAG, "", e);
		} catch (UnknownHostException e)
		{
			Log.e(AppConfig.LOG_TAG, "", e);
		} catch (NoRouteToHostException nrthe)
		{
			Log.e(AppConfig.LOG_TAG, "", nrthe);
		} catch (UnsupportedEncodingException e)
		{
			Log.e(AppConfig.LOG_TAG, "", e);
		} catch (IllegalStateException e)
		{
			Log.e(AppConfig.LOG_TAG, "", e);
			return executeHttpRequest(httpClient, apiCall, apiURL, paramsData, retriesLeft - 1);
		} catch (Exception e)
		{
			Log.e(AppConfig.LOG_TAG, "StormApi IOException URL:" + apiURL, e);
			return executeHttpRequest(httpClient, apiCall, apiURL, paramsData, retriesLeft - 1);
		}

		return null;
	}

	/**
	 * gameData is merged into GameContext before any delegate runs, so callbacks see the updated
	 * state; the order is willReceiveResult, the call's delegate, then didReceiveResult.
	 */
	protected void receivedApiCallResult(ApiCall apiCall, StormHashMap result)
	{
		if (result == null)
		{
			// there were exceptions or whatever caused the method to fail
			if (apiCall.delegate != null)
			{
				StormHashMap callResult = new StormHashMap();
				// A null result means the HTTP layer gave up; only the call's delegate is told,
				// flagged with connectionError, and this.delegate is not notified.
				callResult.put("success", new Boolean(false));
				callResult.put("connectionError", new Boolean(true));
				apiCall.delegate.apiCalledWithResult(callResult);
			}
		} else
		{
			StormHashMap gameData = result.getDictionary("gameData");
			if (gameData != null)
			{
				GameContext.instance().mergeChanges(gameData);
				updateGameData(gameData);
				if (gameData.containsKey("userInfo"))
				{
					// Settings are cached only when the merged data included userInfo.
					GameContext.instance().userInfo.cacheSettings();
				}
			}

			StormHashMap callResult = result.getDictionary("callResult");
			if (callResult == null)
			{
				// A reply without callResult is reported as a plain failure.
				callResult = new StormHashMap();
				callResult.put("success", new Boolean(false));
			}
			if (this.delegate != null)
			{
				this.delegate.willReceiveResult(callResult);
			}
			if (apiCall.delegate != null)
			{
				apiCall.delegate.apiCalledWithResult(callResult);
			}
			if (this.delegate != null)
			{
				this.delegate.didReceiveResult(callResult);
			}
		}
	}

	/**
	 * Hook for subclasses, called right after gameData is merged; empty here.
	 */
	protected void updateGameData(StormHashMap newGameData)
	{
	}

	/**
	 * True when requestErrorCode is 0 and serverErrorCode is absent or anything other than
	 * sessionTimeOut; the success flag is not read here, and executeApiCall checks it separately.
	 */
	public static boolean callSucceeded(StormHashMap callResult)
	{
		boolean success = false;
		if (callResult.getInt("requestErrorCode") == 0)
		{
			String serverErrorCode = callResult.getString("serverErrorCode");
			if (serverErrorCode == null || !serverErrorCode.equals("sessionTimeOut"))
			{
				success = true;
			}
		}
		return success;
	}
}
