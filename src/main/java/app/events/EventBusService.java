package app.events;

import org.greenrobot.eventbus.EventBus;

/** Posts the app's events on the default EventBus. */
public class EventBusService {

    public void post(Object event) {
        EventBus.getDefault().post(event);
    }
}
