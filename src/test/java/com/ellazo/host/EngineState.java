/*
 * Reads private fields of the SDK class from the shared engine instance by reflection, for state
 * that tests must check but commands do not return: subscriptions, do-not-disturb, forwarding and
 * per-session windows. Each getter looks up its field by name on every call, so a renamed field
 * fails with NoSuchFieldException in the test that reads it.
 */
package com.ellazo.host;

import com.portsip.PortSipSdk;

import java.lang.reflect.Field;
import java.util.Map;

import app.contact2.PortSipEngine;

/**
 * Reads back the engine stand-in's kept state that its commands do not return.
 */
public class EngineState {
    /** The status text a watcher's subscription carries, or null when there is no such one. */
    public static String presenceText(long subscribeId) throws Exception {
        // The id is boxed to a Long for the map lookup, so it can match only Long keys.
        Object subscription = ((Map<?, ?>) field(PortSipSdk.class, "subscriptions").get(PortSipEngine.getInstance()))
                .get(subscribeId);
        // The status text is read by field name from whatever class the subscription object has.
        return subscription == null ? null : (String) field(subscription.getClass(), "statusText").get(subscription);
    }

    public static boolean doNotDisturb() throws Exception {
        return (Boolean) field(PortSipSdk.class, "doNotDisturb").get(PortSipEngine.getInstance());
    }

    /** The forwarding target, null while calls are not forwarded. */
    public static String forwardTo() throws Exception {
        return (String) field(PortSipSdk.class, "forwardTo").get(PortSipEngine.getInstance());
    }

    public static boolean forwardBusyOnly() throws Exception {
        return (Boolean) field(PortSipSdk.class, "forwardBusyOnly").get(PortSipEngine.getInstance());
    }

    /** The view the session's remote video ("remoteWindow") or shared screen ("screenWindow") goes to. */
    public static Object window(long sessionId, String name) throws Exception {
        // Unlike presenceText, an unknown session id is not checked here, so the next line throws
        // NullPointerException.
        Object session = ((Map<?, ?>) field(PortSipSdk.class, "sessions").get(PortSipEngine.getInstance())).get(sessionId);
        return field(session.getClass(), name).get(session);
    }

    /** The stand-in's kept value of that name, as codecs and media options are kept. */
    public static Object kept(String name) throws Exception {
        return field(PortSipSdk.class, name).get(PortSipEngine.getInstance());
    }

    /**
     * getDeclaredField searches only the given class, not its superclasses; setAccessible lets
     * private fields be read.
     */
    static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
