/*
 * Holds one parsed roster response as four lists: contacts, circles, services and guests. Each
 * list starts empty. toString reports only their sizes, so logging a bundle never prints contact
 * data.
 */
package roster

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.Expose
import com.fenvotor.saltim.db.Circle
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.GroupInvitee

class RosterBundle {
    @Expose
    @JsonProperty
    var contacts: List<Contact> = ArrayList()
    @Expose
    @JsonProperty
    var circles: ArrayList<Circle> = ArrayList()
    @Expose
    @JsonProperty
    var services: List<Service> = ArrayList()
    @Expose
    @JsonProperty
    var guests: List<GroupInvitee> = ArrayList()

    override fun toString(): String {
        return ("Circles count: " + circles.size + " contacts count = "
                + contacts.size + " guests count = " + guests.size + " services count = " + services.size)
    }
}
