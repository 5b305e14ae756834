// Stand-in for the Buddy SDK and its cloud (not served by any registry): an in-process backend
// that keeps users, passwords, app metadata, check-ins, password reset codes and notifications in
// memory for the life of the process. Each callback is delivered later on the main looper, never
// inside the call. A password reset code is "mailed" by writing it to android.util.Log.
package com.buddy.sdk;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.buddy.sdk.models.MetadataItem;
import com.buddy.sdk.models.NotificationResult;
import com.buddy.sdk.models.PagedResult;
import com.buddy.sdk.models.User;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class Buddy {
    private static final Map<String, User> users = new LinkedHashMap<String, User>();
    private static final Map<String, String> passwords = new HashMap<String, String>();
    private static final Map<String, Object> metadata = new HashMap<String, Object>();
    private static final Map<String, String> resetCodes = new HashMap<String, String>();
    private static final List<Map<String, Object>> notifications = new ArrayList<Map<String, Object>>();
    private static final SecureRandom random = new SecureRandom();
    private static User currentUser;

    private interface Work {
        Object run();
    }

    private Buddy() {
    }

    /**
     * Ignores the app id and key in this stub, whereas the Buddy SDK's init uses them to set up
     * its client for the Buddy cloud.
     */
    public static void init(Context context, String appId, String appKey) {
        // The backend lives in this process: there is nothing to connect to.
    }

    public static <T> void get(String path, Map<String, Object> params, BuddyCallback<T> callback) {
        call("GET", path, params, callback);
    }

    public static <T> void post(String path, Map<String, Object> params, BuddyCallback<T> callback) {
        call("POST", path, params, callback);
    }

    public static <T> void put(String path, Map<String, Object> params, BuddyCallback<T> callback) {
        call("PUT", path, params, callback);
    }

    public static <T> void patch(String path, Map<String, Object> params, BuddyCallback<T> callback) {
        call("PATCH", path, params, callback);
    }

    public static <T> void delete(String path, Map<String, Object> params, BuddyCallback<T> callback) {
        call("DELETE", path, params, callback);
    }

    public static void getCurrentUser(BuddyCallback<User> callback) {
        run(callback, Buddy::signedIn);
    }

    public static void createUser(final String userName, final String password, String firstName,
                                  String lastName, final String email, Date dateOfBirth,
                                  final String gender, String tag, BuddyCallback<User> callback) {
        run(callback, () -> {
            if (userName == null || userName.trim().isEmpty() || password == null || password.isEmpty()) {
                throw new IllegalArgumentException("A user name and a password are required");
            }
            if (findByName(userName) != null) {
                throw new IllegalArgumentException("The user name " + userName + " is already taken");
            }
            User user = new User();
            user.id = "bv." + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            user.userName = userName;
            user.email = email;
            user.gender = gender;
            user.lastLogin = new Date();
            user.lastModified = user.lastLogin;
            users.put(user.id, user);
            passwords.put(user.id, password);
            currentUser = user;
            return user;
        });
    }

    public static void loginUser(final String userName, final String password, BuddyCallback<User> callback) {
        run(callback, () -> {
            User user = findByName(userName);
            if (user == null || !passwords.get(user.id).equals(password)) {
                throw new IllegalArgumentException("Invalid user name or password");
            }
            user.lastLogin = new Date();
            currentUser = user;
            return user;
        });
    }

    private static <T> void call(final String method, final String path, Map<String, Object> params,
                                 BuddyCallback<T> callback) {
        final Map<String, Object> p = params == null ? Collections.<String, Object>emptyMap() : params;
        run(callback, () -> route(method, path, p));
    }

    private static <T> void run(final BuddyCallback<T> callback, Work work) {
        Object value = null;
        String error = null;
        synchronized (Buddy.class) {
            try {
                value = work.run();
            } catch (RuntimeException ex) {
                error = ex.getMessage();
            }
        }
        T typed = callback.resultClass.isInstance(value) ? callback.resultClass.cast(value) : null;
        final BuddyResult<T> result = new BuddyResult<T>(error == null, typed, error);
        new Handler(Looper.getMainLooper()).post(() -> callback.completed(result));
    }

    private static Object route(String method, String path, Map<String, Object> p) {
        String route = method + " " + path;
        if (path.startsWith("/metadata/app/")) {
            String key = path.substring("/metadata/app/".length());
            if (method.equals("GET")) {
                if (!metadata.containsKey(key)) {
                    throw new IllegalArgumentException("No app metadata under the key " + key);
                }
                return new MetadataItem(metadata.get(key));
            } else if (method.equals("POST") || method.equals("PUT")) {
                metadata.put(key, required(p, "value"));
                return Boolean.TRUE;
            } else if (method.equals("DELETE")) {
                metadata.remove(key);
                return Boolean.TRUE;
            }
        } else if (route.equals("GET /users")) {
            return new PagedResult(searchUsers(p));
        } else if (route.equals("DELETE /users/me")) {
            User me = signedIn();
            users.remove(me.id);
            passwords.remove(me.id);
            currentUser = null;
            return Boolean.TRUE;
        } else if (route.equals("POST /users/password")) {
            User user = existingUser(required(p, "userName"));
            String code = String.format("%06d", random.nextInt(1000000));
            resetCodes.put(user.id, code);
            Log.i("Buddy", "Mail to " + user.email + ": " + p.get("subject") + "\n" + p.get("body")
                    + "\nReset code: " + code);
            return Boolean.TRUE;
        } else if (route.equals("PATCH /users/password")) {
            User user = existingUser(required(p, "userName"));
            if (!required(p, "resetCode").equals(resetCodes.get(user.id))) {
                throw new IllegalArgumentException("The reset code is not valid");
            }
            passwords.put(user.id, required(p, "newPassword").toString());
            resetCodes.remove(user.id);
            return Boolean.TRUE;
        } else if (method.equals("GET") && path.startsWith("/users/")) {
            User user = users.get(path.substring("/users/".length()));
            if (user == null) {
                throw new IllegalArgumentException("No user with the id " + path.substring("/users/".length()));
            }
            return user;
        } else if (route.equals("POST /checkins")) {
            User me = signedIn();
            String[] latLon = required(p, "location").toString().split(",");
            Location location = new Location("checkin");
            location.setLatitude(Double.parseDouble(latLon[0]));
            location.setLongitude(Double.parseDouble(latLon[1]));
            me.location = location;
            me.lastModified = new Date();
            return Boolean.TRUE;
        } else if (route.equals("POST /notifications")) {
            signedIn();
            Map<String, Object> notification = new HashMap<String, Object>();
            notification.put("recipients", required(p, "recipients"));
            notification.put("osCustomData", p.get("osCustomData"));
            notifications.add(notification);
            return new NotificationResult();
        }
        // Any method and path not handled above fails in this stub, while the Buddy cloud serves
        // many more routes.
        throw new IllegalArgumentException("Unknown route: " + route);
    }

    private static List<User> searchUsers(Map<String, Object> p) {
        List<User> found = new ArrayList<User>();
        for (User user : users.values()) {
            Object lastModified = p.get("lastModified");
            if (matches(p.get("userName"), user.userName) && matches(p.get("email"), user.email)
                    && matches(p.get("gender"), user.gender)
                    && (lastModified == null || ((DateRange) lastModified).contains(user.lastModified))
                    && inRange(p.get("locationRange"), user.location)) {
                found.add(user);
            }
        }
        if ("-lastModified".equals(p.get("sortingOrder"))) {
            Collections.sort(found, (a, b) -> b.lastModified.compareTo(a.lastModified));
        }
        if (p.get("pagingToken") != null) {
            String[] paging = p.get("pagingToken").toString().split(";");
            int offset = Math.min(Integer.parseInt(paging[1]), found.size());
            found = found.subList(offset, Math.min(offset + Integer.parseInt(paging[0]), found.size()));
        }
        return found;
    }

    private static boolean matches(Object wanted, String value) {
        return wanted == null || wanted.toString().equalsIgnoreCase(value);
    }

    private static boolean inRange(Object range, Location location) {
        if (range == null) {
            return true;
        }
        if (location == null) {
            return false;
        }
        String[] parts = range.toString().split(",");
        float[] meters = new float[1];
        Location.distanceBetween(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]),
                location.getLatitude(), location.getLongitude(), meters);
        return meters[0] <= Double.parseDouble(parts[2]);
    }

    private static Object required(Map<String, Object> p, String key) {
        if (p.get(key) == null) {
            throw new IllegalArgumentException("The parameter " + key + " is required");
        }
        return p.get(key);
    }

    private static User signedIn() {
        if (currentUser == null) {
            throw new IllegalStateException("No user is signed in");
        }
        return currentUser;
    }

    private static User findByName(String userName) {
        for (User user : users.values()) {
            if (user.userName.equals(userName)) {
                return user;
            }
        }
        return null;
    }

    private static User existingUser(Object userName) {
        User user = findByName(userName.toString());
        if (user == null) {
            throw new IllegalArgumentException("No user named " + userName);
        }
        return user;
    }
}
