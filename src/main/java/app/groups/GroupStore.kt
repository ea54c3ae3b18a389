package app.groups

import app.calls.GroupRepository

/** The group look-ups the incoming group-update handler uses, through its own GroupRepository. */
class GroupStore(val groupDao: GroupRepository)
