/*
 * Orders contacts by friendlyName using case-sensitive String comparison.
 */
package app.calls

import com.fenvotor.saltim.db.Contact

class ContactNameComparator : Comparator<Contact> {

    override fun compare(contact1: Contact, contact2: Contact): Int {
        return contact1.friendlyName.compareTo(contact2.friendlyName)
    }
}
