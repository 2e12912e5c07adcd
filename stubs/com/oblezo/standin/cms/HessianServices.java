/*
 * Stand-in for the maker's CMS Hessian services (versions 4, 5 and 6, not available): part of
 * CmsStandInServer. Each service interface the clients call (DistributionHessianClientService
 * and ...TokenService V4/V5/V6, IntegrationHessianClientServiceV2) is served through the hessian
 * jar's HessianSkeleton by a proxy that answers from the server's data; the replies are the
 * project's own result classes, filled through their setters.
 */
package com.oblezo.standin.cms;

import com.caucho.hessian.io.SerializerFactory;
import com.caucho.hessian.server.HessianSkeleton;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class HessianServices {

    private static final String PKG = "com.oblezo.ws.hostlynx.services.";

    /** Path of each service, as the managers build it, and its interface. */
    private static final String[][] SERVICES = {
        { "DistributionHessianClientServiceV4", PKG + "distribution.client.v4.DistributionHessianClientService" },
        { "DistributionHessianClientTokenServiceV4", PKG + "distribution.client.v4.token.DistributionHessianClientTokenService" },
        { "DistributionHessianClientServiceV5", PKG + "distribution.client.v5.DistributionHessianClientService" },
        { "DistributionHessianClientTokenServiceV5", PKG + "distribution.client.v5.token.DistributionHessianClientTokenService" },
        { "DistributionHessianClientServiceV6", PKG + "distribution.client.v6.DistributionHessianClientService" },
        { "DistributionHessianClientTokenServiceV6", PKG + "distribution.client.v6.token.DistributionHessianClientTokenService" },
        { "IntegrationHessianClientServiceV2", PKG + "integration.client.v2.IntegrationHessianClientService" },
    };

    /** Short JSON keys and the property names of the Hessian result classes. */
    private static final Map<String, String> ALIASES = new HashMap<String, String>();

    static {
        ALIASES.put("at", "authorizationToken");
        ALIASES.put("st", "serverToken");
        ALIASES.put("or", "operationResult");
        ALIASES.put("fr", "failureReason");
        ALIASES.put("cId", "customerId");
        ALIASES.put("ui", "uniqueUserIdentifier");
        ALIASES.put("ek", "encryptionKey");
    }

    private final CmsStandInServer cms;

    private final Map<String, HessianSkeleton> skeletons = new HashMap<String, HessianSkeleton>();

    /** Serializers from this class's own loader, which also loaded the result classes. */
    private final SerializerFactory serializerFactory;

    HessianServices(CmsStandInServer cms) {
        this.cms = cms;
        ClassLoader loader = HessianServices.class.getClassLoader();
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            serializerFactory = new SerializerFactory(loader);
            // the base result classes (e.g. BTokenResultWrapper) are not Serializable
            serializerFactory.setAllowNonSerializable(true);
            for (String[] service : SERVICES) {
                Class<?> api = Class.forName(service[1], true, loader);
                String version = service[0].substring(service[0].length() - 1);
                Object impl = Proxy.newProxyInstance(loader, new Class<?>[] { api }, new Handler(version));
                skeletons.put(service[0], new HessianSkeleton(impl, api));
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    byte[] invoke(String serviceName, byte[] request) throws Exception {
        HessianSkeleton skeleton = skeletons.get(serviceName);
        if (skeleton == null) {
            throw new IllegalArgumentException("no Hessian service " + serviceName);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(HessianServices.class.getClassLoader());
        try {
            skeleton.invoke(new ByteArrayInputStream(request), out, serializerFactory);
        } finally {
            thread.setContextClassLoader(previous);
        }
        return out.toByteArray();
    }

    private class Handler implements InvocationHandler {
        private final String version;

        Handler(String version) {
            this.version = version;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, args);
            }
            JSONObject reply = answer(version, method.getName(), args);
            Class<?> type = method.getReturnType();
            if (method.getName().equals("getToken")) {
                // the service interface names the base class; the service answers with its version's
                type = Class.forName(PKG + "distribution.client.v" + version + ".token.TokenResultWrapper", true,
                    HessianServices.class.getClassLoader());
            }
            return reply == null ? null : toObject(type, method.getGenericReturnType(), reply);
        }
    }

    /** The request parameters object of a call (or the one inside a ...WithUiInfo wrapper). */
    private static Object params(Object arg) throws Exception {
        if (arg == null) {
            return null;
        }
        try {
            return arg.getClass().getMethod("getMdrp").invoke(arg);
        } catch (NoSuchMethodException e) {
            return arg;
        }
    }

    private static String property(Object bean, String name) throws Exception {
        Object value = bean.getClass().getMethod("get" + Character.toUpperCase(name.charAt(0)) + name.substring(1)).invoke(bean);
        return value == null ? null : value.toString();
    }

    JSONObject answer(String version, String name, Object[] args) throws Exception {
        synchronized (cms) {
            switch (name) {
                case "getToken":
                    return cms.reply(cms.newToken(), "NONE").put("af", 0);
                case "firstAuthenticate": {
                    CmsStandInServer.User user = cms.findUser((String) args[0], (String) args[2]);
                    String fr = user == null ? "USER_DOES_NOT_EXIST" : !user.password.equals(args[1]) ? "ACCESS_DENIED" : "NONE";
                    return cms.reply(cms.newToken(), fr).put("cId", "NONE".equals(fr) ? user.customerId : null);
                }
                case "secondAuthenticate": {
                    CmsStandInServer.User user = cms.findUser((String) args[0], (String) args[2]);
                    String fr = user == null ? "USER_DOES_NOT_EXIST" : "ACCESS_DENIED";
                    for (CmsStandInServer.Device device : cms.getDevices()) {
                        if (device.user == user && device.key.equals(args[1])) {
                            fr = "NONE";
                        }
                    }
                    return cms.reply(cms.newToken(), fr).put("cId", "NONE".equals(fr) ? user.customerId : null);
                }
                case "activateV2": {
                    CmsStandInServer.User user = cms.findUser((String) args[0], (String) args[2]);
                    if (user == null || !user.password.equals(args[1])) {
                        return cms.reply(cms.newToken(), user == null ? "USER_DOES_NOT_EXIST" : "ACCESS_DENIED");
                    }
                    CmsStandInServer.Device device = cms.newDevice(user, null, null);
                    return cms.reply(cms.newToken(), "NONE").put("ui", device.uuid).put("ek", device.key);
                }
                case "getAvailableDomainsV2":
                    return cms.domainsJson(property(args[0], "at"));
                default:
                    break;
            }
            Object params = params(args[0]);
            String at = property(params, "at");
            CmsStandInServer.Device device = cms.getDevice(String.valueOf(property(params, "uid")));
            String fr = device == null ? "USER_DOES_NOT_EXIST" : !device.user.serviceActive ? "SERVICE_IS_DISABLED"
                : at == null || !cms.isToken(at) ? "AUTHORIZATION_REQUIRED" : "NONE";
            if (!"NONE".equals(fr)) {
                return cms.reply("AUTHORIZATION_REQUIRED".equals(fr) ? cms.newToken() : at, fr);
            }
            switch (name) {
                case "combinedLogin":
                case "combinedLoginWithUiInfo":
                    return cms.combinedLoginJson(device, at);
                case "keepAlive": {
                    JSONObject result = cms.reply(at, device.loggedIn ? "NONE" : "LOGIN_REQUIRED");
                    List<String> messages = cms.drainMessages(device);
                    if (!messages.isEmpty()) {
                        JSONArray msg = new JSONArray();
                        for (String type : messages) {
                            msg.put(new JSONObject().put("messageType", type));
                        }
                        result.put("msg", msg);
                    }
                    return result;
                }
                case "sendSms":
                    // version 5 takes (params, message, destination), versions 4 and 6 (params, destination, text)
                    cms.sentSms.add(version.equals("5") ? new String[] { device.user.name, (String) args[2], (String) args[1] }
                        : new String[] { device.user.name, (String) args[1], (String) args[2] });
                    return cms.reply(at, "NONE");
                case "triggerCallback":
                    cms.callbacks.add(new String[] { device.user.name, (String) args[1] });
                    return cms.reply(at, "NONE");
                case "queryApplicationUsers": {
                    JSONArray found = new JSONArray();
                    Object entries = args[1].getClass().getMethod("getEntries").invoke(args[1]);
                    for (Object entry : (Collection<?>) entries) {
                        String phone = property(entry, "phoneNumber");
                        if (cms.findUserByPhone(phone) != null) {
                            found.put(new JSONObject().put("uid", property(entry, "uid")).put("phoneNumber", phone)
                                .put("hasApp", true));
                        }
                    }
                    return new JSONObject().put("authorizationToken", at).put("serverToken", cms.newSecret())
                        .put("operationResult", true).put("failureReason", "NONE").put("applicationUsers", found);
                }
                default:
                    return cms.reply(at, "NOT_IMPLEMENTED");
            }
        }
    }

    /** Builds a result object of the given type from JSON through its no-argument constructor and setters. */
    static Object toObject(Class<?> type, Type genericType, Object value) throws Exception {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (type == String.class) {
            return value.toString();
        }
        if (type == int.class || type == Integer.class) {
            // BTriggerCallbackResultWrapper keeps its operation result as an int
            return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
        }
        if (type == long.class || type == Long.class) {
            return ((Number) value).longValue();
        }
        if (type == boolean.class || type == Boolean.class) {
            return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
        }
        if (type == float.class || type == Float.class) {
            return ((Number) value).floatValue();
        }
        if (type == double.class || type == Double.class) {
            return ((Number) value).doubleValue();
        }
        if (type.isEnum()) {
            return enumValue(type, value.toString());
        }
        if (Collection.class.isAssignableFrom(type)) {
            Type elementType = ((ParameterizedType) genericType).getActualTypeArguments()[0];
            Class<?> elementClass = (Class<?>) (elementType instanceof ParameterizedType
                ? ((ParameterizedType) elementType).getRawType() : elementType);
            Collection<Object> collection = java.util.Set.class.isAssignableFrom(type) ? new HashSet<Object>() : new ArrayList<Object>();
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                collection.add(toObject(elementClass, elementType, array.get(i)));
            }
            return collection;
        }
        JSONObject json = (JSONObject) value;
        Object bean;
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            bean = constructor.newInstance();
        } catch (NoSuchMethodException e) {
            // result classes without a no-argument constructor read themselves from JSON (long names)
            JSONObject named = new JSONObject(json.toString());
            for (Map.Entry<String, String> alias : ALIASES.entrySet()) {
                if (json.has(alias.getKey())) {
                    named.put(alias.getValue(), json.get(alias.getKey()));
                }
            }
            bean = type.getConstructor(JSONObject.class).newInstance(named);
        }
        for (Iterator<String> keys = json.keys(); keys.hasNext();) {
            String key = keys.next();
            Method setter = setter(type, key);
            if (setter == null && ALIASES.containsKey(key)) {
                setter = setter(type, ALIASES.get(key));
            }
            if (setter != null) {
                setter.invoke(bean, toObject(setter.getParameterTypes()[0], setter.getGenericParameterTypes()[0], json.get(key)));
            }
        }
        return bean;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object enumValue(Class<?> type, String name) {
        return Enum.valueOf((Class) type, name);
    }

    private static Method setter(Class<?> type, String property) {
        String name = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == 1) {
                return method;
            }
        }
        return null;
    }
}
