package app.contacts

/** Hands the chats list to its row swipe actions. */
class ChatDataSource(val messagesFragment: MessagesFragment)
