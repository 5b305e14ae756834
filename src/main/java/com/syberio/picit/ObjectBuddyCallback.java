/*
 * Buddy callback that carries an object given at construction, which subclasses read back through
 * get_object.
 */
package com.syberio.picit;

import com.buddy.sdk.BuddyCallback;

public abstract class ObjectBuddyCallback<T> extends BuddyCallback<T> {

	private Object _object; 
	protected Object get_object() { return _object; }
	
	public ObjectBuddyCallback(Object object, Class<T> objectCls) {
		super(objectCls);
		_object = object;
	}

}
