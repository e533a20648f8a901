package philips.myremote;

import android.os.Handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Posts internal messages to every registered Handler: what is the MessageID's ordinal and obj an
 * InternalMessage. Its own Handler, made on the constructing thread, hands the messages sent to it
 * to the given callback.
 */
public class MessageController implements MessageNotifier {
	/**
	 * Copy-on-write, so sendInternalMessage can iterate from any thread while handlers are added
	 * or removed, without a lock.
	 */
	private final List<Handler> m_handlers = new CopyOnWriteArrayList<Handler>();
	private final Handler m_handler;

	public MessageController(Handler.Callback callback) {
		// Binds to the constructing thread's Looper; that thread must have one, or the constructor
		// throws.
		m_handler = new Handler(callback);
	}

	public void addMessageHandler(Handler handler) {
		m_handlers.add(handler);
	}

	public void removeMessageHandler(Handler handler) {
		m_handlers.remove(handler);
	}

	public Handler getHandler() {
		return m_handler;
	}

	/**
	 * May be called from any thread; each handler gets the message on its own looper.
	 */
	public void sendInternalMessage(MessageID id, Object obj) {
		for (Handler handler : m_handlers) {
			// A fresh Message for each handler, since a Message can be queued only once.
			handler.obtainMessage(id.ordinal(), new InternalMessage(obj)).sendToTarget();
		}
	}
}
