package app.chat;

import com.fenvotor.saltim.db.Message2;
import app.events.BroadcastEvents;
import java.util.function.Consumer;

public final class MessageSaveConsumer implements Consumer {
    public final MessageSender handler;
    public final BroadcastEvents.MessageContent pending;

    public MessageSaveConsumer(MessageSender handler, BroadcastEvents.MessageContent pending) {
        this.handler = handler;
        this.pending = pending;
    }

    @Override
    public final void accept(Object item) {
        // Items must be Message2, or the cast throws. The edit uses the edit time and body
        // captured at construction.
        Message2 message = (Message2) item;
        handler.getMessageRepository().editMessage(message, this.pending.edit.getEditedTime(), this.pending.body);
    }
}
