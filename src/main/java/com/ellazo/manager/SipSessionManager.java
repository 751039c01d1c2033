/*
 * Lazily creates one SipSessionManager, keeping the first Context it is given together with the
 * shared engine and SipCallManager singletons. release waits two seconds before releasing an
 * initialized engine, then clears the fields and the static instance, so the next getInstance call
 * builds a new manager.
 */
package com.ellazo.manager;

import android.content.Context;

import app.contact2.ContactRepository;
import app.contact2.PortSipEngine;

public class SipSessionManager {
	static SipSessionManager instance;

	SipCallManager callManager = null;
	Context context;
	PortSipEngine sdkHolder;

	private SipSessionManager(Context context) {
		this.context = context;
		sdkHolder = PortSipEngine.getInstance();
		callManager = SipCallManager.getInstance();
	}

	public synchronized static SipSessionManager getInstance(Context context) {
		if (instance == null) {
			instance = new SipSessionManager(context);
		}

		return instance;
	}
	
	public SipCallManager getCallManager() {
		return callManager;
	}

	public int setLicenseKey(String licensekey) {
		return sdkHolder.setLicenseKey(licensekey);
	}

	public boolean release() {
		if (sdkHolder.isInitialized()) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			sdkHolder.release();
		}
		ContactRepository.getInstance().isInitialized();

		callManager = null;
		sdkHolder = null;
		instance = null;

		return true;
	}
}
