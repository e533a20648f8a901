/*
 * Declares how other components register and unregister Android handlers to receive messages.
 */
package philips.myremote;

import android.os.Handler;

public interface MessageNotifier {
    void addMessageHandler(Handler handler);

    void removeMessageHandler(Handler handler);
}
