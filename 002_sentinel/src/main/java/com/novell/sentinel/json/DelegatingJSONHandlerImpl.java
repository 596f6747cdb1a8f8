/*
 * Forwards each JSONHandler event to an optional delegate and returns this wrapper, not the
 * delegate, so chained calls keep passing through it. When no delegate is set, events are dropped
 * silently with no error. The delegate can be replaced between events with setDelegate, and the
 * change applies from the next call on.
 */
package com.novell.sentinel.json;

import java.io.IOException;

public class DelegatingJSONHandlerImpl implements JSONHandler {
	/**
	 * Target of forwarded events; null means every event is discarded.
	 */
	private JSONHandler delegate;

    /*-----------------------------------------------------------------------------------------------------------------
	Constructors.
	-----------------------------------------------------------------------------------------------------------------*/
	public DelegatingJSONHandlerImpl() {
		super();
		this.delegate = null;
	}

	public DelegatingJSONHandlerImpl(JSONHandler _delegate) {
		// Goes through the setter, so a subclass overriding setDelegate also sees the
		// constructor's value.
		setDelegate(_delegate);
	}

	/*-----------------------------------------------------------------------------------------------------------------
	Getters/setters.
	-----------------------------------------------------------------------------------------------------------------*/
	public JSONHandler getDelegate() {
		return delegate;
	}

	public void setDelegate(JSONHandler _delegate) {
		this.delegate = _delegate;
	}

    /*-----------------------------------------------------------------------------------------------------------------
	JSONHandler implementation.
	-----------------------------------------------------------------------------------------------------------------*/
    public JSONHandler startObject() throws IOException {
		// The delegate is read through getDelegate each time, so a subclass overriding it decides
		// where events go. Each method uses the same null check and forwarding.
		if (getDelegate() != null) {
			getDelegate().startObject();
		}
		// The delegate's own return value is ignored, so a chained call such as
		// startObject().name("a") reaches the delegate only through this wrapper's null check.
		return this;
    }

	public JSONHandler endObject() throws IOException {
		if (getDelegate() != null) {
			getDelegate().endObject();
		}
		return this;
	}

	public JSONHandler startArray() throws IOException {
		if (getDelegate() != null) {
			getDelegate().startArray();
		}
		return this;
	}

	public JSONHandler endArray() throws IOException {
		if (getDelegate() != null) {
			getDelegate().endArray();
		}
		return this;
	}

	public JSONHandler name(String valueName) throws IOException {
		if (getDelegate() != null) {
			getDelegate().name(valueName);
		}
		return this;
	}

	public JSONHandler stringValue(String value) throws IOException {
		if (getDelegate() != null) {
			getDelegate().stringValue(value);
		}
		return this;
	}

	public JSONHandler numberValue(String numberValue) throws IOException {
		if (getDelegate() != null) {
			getDelegate().numberValue(numberValue);
		}
		return this;
	}

	public JSONHandler booleanValue(boolean booleanValue) throws IOException {
		if (getDelegate() != null) {
			getDelegate().booleanValue(booleanValue);
		}
		return this;
	}

	public JSONHandler nullValue() throws IOException {
		if (getDelegate() != null) {
			getDelegate().nullValue();
		}
		return this;
	}
}
