/*
 * A one-method contract; UserContactAdapter and UserContactsParser take lists of it but cast every
 * item to UserContact.
 */
package com.beldara.widget;

/**
 * An item of a contact list, indexed by the text it returns.
 */
public interface ContactItemInterface {

	public String getItemForIndex();
}
