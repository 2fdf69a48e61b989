package seven.emomusic.music.sh;

import android.app.Service;
import android.os.Binder;

/** Binder handing the bound service itself to the client in the same process. */
public class ServiceBinder extends Binder {
    private final Service service;

    public ServiceBinder(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
