/*
 * Wraps the SIP SDK in one shared instance and pairs its call manager with an initialized flag.
 * This lets initialize be called again: a second call releases the old call manager before
 * creating a new one.
 */
package app.contact2;

import android.content.Context;

import com.portsip.PortSipSdk;

public class PortSipEngine extends PortSipSdk {
    private static PortSipEngine instance;
    /**
     * Set before the SDK's initialize runs, so it stays true whatever code that call returns. Only
     * release clears it.
     */
    volatile boolean initialized=false;
    private PortSipEngine() {

    }
    public static synchronized PortSipEngine getInstance() {
        if (instance==null){
            instance=new PortSipEngine();
        }
        return instance;
    }

    public synchronized int initialize(Context context,
                                       int transports,
                                       String localIP,
                                       int localSIPPort,
                                       int loglevel,
                                       String logPath,
                                       int maxLineCount,
                                       String agent,
                                       int audioDeviceLayer,
                                       int videoDeviceLayer,
                                       String TLSCertificatesRootPath,
                                       String TLSCipherList,
                                       boolean verifyTLSCertificate,
                                       String dnsServer){
        // Releasing first keeps only one call manager alive. Both methods lock the same instance,
        // so release cannot run midway through an initialize.
        if (initialized) {
           release();
        }
        initialized=true;
        CreateCallManager(context.getApplicationContext());
        return  super.initialize(transports,localIP,localSIPPort,loglevel,logPath,maxLineCount,agent,audioDeviceLayer,videoDeviceLayer,TLSCertificatesRootPath,TLSCipherList,verifyTLSCertificate,dnsServer);
    }
    public boolean isInitialized() {
        return  initialized;
    }
    public synchronized void release(){
        // DeleteCallManager runs only while the flag is set, so a second release only clears the
        // flag.
        if (initialized) {
            DeleteCallManager();
        }
        initialized=false;
    }
}
