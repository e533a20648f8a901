package philips.myremote;

/**
 * The payload of a message that a MessageController posts: obj is the object the message is
 * about, for example the Device of DEVICE_DISCOVERED or DEVICE_LOST.
 */
public class InternalMessage {
	/**
	 * Whatever obj sendInternalMessage was given, including null.
	 */
	public final Object obj;

	public InternalMessage(Object obj) {
		this.obj = obj;
	}
}
