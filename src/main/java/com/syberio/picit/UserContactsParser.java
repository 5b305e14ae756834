/*
 * Writing and reading share one shape: a contacts root holding contact elements with name and id
 * attributes. XML written by getXmlFromContactsList therefore parses back to the same name and id
 * pairs, in the same order. Both directions use the platform Xml factories, and any error from
 * them propagates to the caller.
 */
package com.syberio.picit;

import android.util.Xml;

import com.beldara.widget.ContactItemInterface;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the user's contacts as XML, one contact element with name and id per contact, and reads
 * them back.
 */
public class UserContactsParser {

	public String getXmlFromContactsList(ArrayList<ContactItemInterface> contacts) throws Exception {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		serializer.setOutput(writer);
		serializer.startDocument("UTF-8", true);
		serializer.startTag("", "contacts");
		for (ContactItemInterface item : contacts) {
			// The cast requires every item to be a UserContact.
			UserContact contact = (UserContact) item;
			serializer.startTag("", "contact");
			serializer.attribute("", "name", contact.getName());
			serializer.attribute("", "id", contact.getId());
			serializer.endTag("", "contact");
		}
		serializer.endTag("", "contacts");
		serializer.endDocument();
		return writer.toString();
	}

	public List parse(InputStream is) throws Exception {
		List<UserContact> contacts = new ArrayList<UserContact>();
		XmlPullParser parser = Xml.newPullParser();
		// A null encoding lets the parser take it from the XML declaration or detect it.
		parser.setInput(is, null);
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			// Only start tags named contact produce entries, and the root and any other elements
			// are skipped. A missing attribute comes back as null and is passed on as such.
			if (event == XmlPullParser.START_TAG && parser.getName().equals("contact")) {
				contacts.add(new UserContact(parser.getAttributeValue(null, "name"),
						parser.getAttributeValue(null, "id")));
			}
		}
		// Input with no contact elements yields an empty list.
		return contacts;
	}
}
