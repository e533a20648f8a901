/*
 * Keeps a list of devices reported by an SSDP service and passes each change to at most one
 * listener. start creates the service on first use, registers myHandler with it and starts it.
 * stop halts the service, and a later start reuses the same service object. Each service message
 * reaches myHandler, which adds a discovered device only if it has a presentation URL and removes
 * a lost one. getDeviceList returns the live list itself, so callers see changes as they happen.
 */
package com.philips.myremote;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.philips.simplyshare.util.OurLog;

import java.util.ArrayList;

import philips.myremote.Device;
import philips.myremote.InternalMessage;
import philips.myremote.MessageID;
import philips.myremote.services.SSDPService;

public class ScanDeviceManager {
	private static final String TAG = "ScanDeviceManager";
	private static ScanDeviceManager instance;
	private SSDPService ssdpService = null;
	private ArrayList<Device> deviceList = null;
	private ScanDeviceListener listener = null;
	private Context context;
	private boolean isStarted = false;
	private static final String text = "SSDP";
	
	/**
	 * Built with no Looper argument, so it runs on the looper of the thread that creates the
	 * manager; all list changes and listener calls happen on that thread.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message message) {
			OurLog.info(TAG, "handleMessage," + message.toString());
			MessageID msgId = MessageID.getID(message.what);
            Log.e("myDebug", "attention this : >>>> " + msgId);

			// Any message whose obj is not an InternalMessage is only logged.
			if (message.obj instanceof InternalMessage) {
				InternalMessage imsg = (InternalMessage) message.obj;

				if (imsg != null) {
					Device device = (Device) imsg.obj;
					// Discovered devices without a presentation URL are never listed or reported.
					boolean hasControlUrl = device.getPresentationURL() != null;

                    if (msgId.equals(MessageID.DEVICE_DISCOVERED)) {
                        if (hasControlUrl) {
                            deviceList.add(device);
                            if (listener != null) {
                                listener.onDeviceDiscovered(device);
                            }
                        }
                    } else if (msgId.equals(MessageID.DEVICE_LOST)) {
                        // Removal matches by equals; if the device is not in the list, the list is
                        // unchanged but the listener is still told.
                        deviceList.remove(device);
                        if (listener != null) {
                            listener.onDeviceLost(device);
                        }
                    }
				}
				
			} else {
				OurLog.error(TAG, "message.obj is " + message.obj);
			}
		}
	};
	
	public ScanDeviceManager(Context context) {
		this.context = context;
		deviceList = new ArrayList<Device>();
	}
	
	private static void initInstance(Context context) {
		if (instance == null) {
			instance = new ScanDeviceManager(context);
		}
	}
	
	private static ScanDeviceManager getInstance() {
		return instance;
	}
	
	/**
	 * Only one listener is kept: a new call replaces the old one, and null silences notifications.
	 */
	public void setScanDeviceListener(ScanDeviceListener listener) {
		this.listener = listener;
	}
	
	public synchronized void start() {
		// The isStarted guard makes repeated start calls no-ops; synchronized keeps start and stop
		// from interleaving.
		if (isStarted == false) {
            if (ssdpService == null) {
                ssdpService = new SSDPService(context, text);
                ssdpService.addMessageHandler(myHandler);
            }
            isStarted = true;
            ssdpService.start();
		}
	}
	
	public synchronized void stop() {
		if (isStarted && ssdpService != null) {
            try {
                ssdpService.stop();
                // Cleared only when stop returns normally; if it throws, the manager still counts
                // as started, and start() does nothing until a stop succeeds.
                isStarted = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
		}
	}

	public ArrayList<Device> getDeviceList() {
		return deviceList;
	}

}
