/*
 * Exposes SSDP discovery as a DeviceDiscoveryServiceInterface. The constructor creates and
 * initializes the SSDP thread, so start and stop can be called right away to enable or disable
 * discovery. Handlers added here are registered with the MessageController that the SSDP thread
 * uses for its DEVICE_DISCOVERED and DEVICE_LOST messages.
 */
package philips.myremote.services;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import philips.myremote.DeviceDiscoveryServiceInterface;
import philips.myremote.MessageController;

public class SSDPService implements DeviceDiscoveryServiceInterface, Handler.Callback {

    private static final String LOG = SSDPService.class.getSimpleName();

    private final SSDP m_ssdpThread;
    /**
     * The same controller is passed to the SSDP thread, so its internal messages and the handlers
     * registered here go through one object.
     */
    private final MessageController m_messageController = new MessageController(this);
    public String text;

    /**
     * Starts the looper thread at construction, but no socket is opened until start is called.
     */
    public SSDPService(Context applicationContext, String text) {
        m_ssdpThread = new SSDP("SSDP discovery thread", m_messageController, applicationContext);
        m_ssdpThread.initialize();
        this.text = text;
    }

    public void start() {
        // Appends to this instance's text, which is separate from the static SSDP.text.
        text += "start SSDP service<br>";
        m_ssdpThread.enableDiscovery();
    }

    public void stop() {
        m_ssdpThread.disableDiscovery();
    }

    @Override
    public void addMessageHandler(Handler sslConnector) {
        m_messageController.addMessageHandler(sslConnector);
    }

    @Override
    public void removeMessageHandler(Handler sslConnector) {
        m_messageController.removeMessageHandler(sslConnector);

    }

    @Override
    public Handler getMessageHandler() {
        return m_messageController.getHandler();
    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    @Override
    public boolean isRunning() {
        return false;
    }

    @Override
    public void forceRescan() {

    }
}
