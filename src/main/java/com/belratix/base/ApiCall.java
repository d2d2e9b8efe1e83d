/*
 * Plain holder. The constructor sets method, parameters and delegate, while synchronously starts
 * false and is set separately by whoever queues the call.
 */
package com.belratix.base;

/**
 * One queued server call: the method name, its parameters and the delegate told of the result.
 * A synchronous caller waits on the call object itself until the worker has the response.
 */
public class ApiCall {
	public String method;
	public StormHashMap parameters;
	public StormApiRequestDelegate delegate;	// may be null
	public boolean synchronously;

	public ApiCall(String method, StormHashMap parameters, StormApiRequestDelegate delegate) {
		this.method = method;
		this.parameters = parameters;
		this.delegate = delegate;
	}
}
