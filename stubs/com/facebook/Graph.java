/*
 * Stand-in for Facebook's Graph servers, part of the Facebook SDK stand-in: the account, its
 * albums, friends and nearby places live in memory, seeded from graph.json beside this file, and
 * every answer is computed from that state and the request.
 */
package com.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Graph {
    private static final String MOBILE_UPLOADS = "Mobile Uploads";

    private static JSONObject sAccount;
    private static final Map<String, JSONObject> sObjects = new HashMap<>();
    private static final List<String> sAlbums = new ArrayList<>();
    private static final List<String> sFriends = new ArrayList<>();
    private static final List<String> sPlaces = new ArrayList<>();
    private static final List<String> sPhotos = new ArrayList<>();
    private static final Set<String> sRevokedTokens = new HashSet<>();
    private static long sNextId;

    private Graph() {
    }

    /**
     * Replaces the whole state with the seed data.
     */
    static synchronized void load() {
        try (InputStream in = Graph.class.getResourceAsStream("graph.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            JSONObject seed = new JSONObject(out.toString("UTF-8"));
            sObjects.clear();
            sAlbums.clear();
            sFriends.clear();
            sPlaces.clear();
            sPhotos.clear();
            sRevokedTokens.clear();
            sNextId = seed.getLong("next_id");
            sAccount = seed.getJSONObject("account");
            sObjects.put(sAccount.getString("id"), sAccount);
            store(seed.getJSONArray("albums"), sAlbums);
            store(seed.getJSONArray("friends"), sFriends);
            store(seed.getJSONArray("places"), sPlaces);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("graph.json can't be read", e);
        }
    }

    private static void store(JSONArray objects, List<String> ids) throws JSONException {
        for (int i = 0; i < objects.length(); i++) {
            JSONObject object = objects.getJSONObject(i);
            sObjects.put(object.getString("id"), object);
            ids.add(object.getString("id"));
        }
    }

    /**
     * The account that the stand-in's sign-in signs in.
     */
    public static synchronized JSONObject getAccount() {
        return sAccount;
    }

    static synchronized GraphResponse handle(GraphRequest request) {
        try {
            AccessToken token = request.accessToken;
            // Tokens of any user but the seeded account are refused here, whereas the real Graph
            // accepts a valid token of any user of the app.
            if (token == null || sRevokedTokens.contains(token.getToken())
                    || !token.getUserId().equals(sAccount.getString("id"))) {
                return error("An active access token must be used to query information about the current user.");
            }
            String[] path = request.graphPath.replaceFirst("^/", "").split("/");
            if (path[0].equals("me")) {
                path[0] = token.getUserId();
            }
            Bundle params = request.parameters;
            boolean isAccount = path[0].equals(token.getUserId());
            String edge = path.length == 2 ? path[1] : null;

            switch (request.httpMethod) {
                case GET:
                    if (path.length == 1 && path[0].equals("search")) {
                        return "place".equals(params.getString("type")) ? searchPlaces(params)
                                : error("Unsupported search type: " + params.getString("type"));
                    } else if (path.length == 1 && sObjects.containsKey(path[0])) {
                        // This returns every stored field; the real Graph returns only default
                        // fields unless a fields parameter asks for more, and this code ignores
                        // fields.
                        return answer(new JSONObject(sObjects.get(path[0]).toString()));
                    } else if (isAccount && "albums".equals(edge)) {
                        return list(sAlbums, null, null);
                    } else if (isAccount && "friends".equals(edge)) {
                        return list(sFriends, null, null);
                    } else if (sAlbums.contains(path[0]) && "photos".equals(edge)) {
                        return list(sPhotos, "album", path[0]);
                    }
                    break;
                case POST:
                    if (path.length == 1 && path[0].equals("photos")) {
                        return uploadPhoto(token, findAlbum(MOBILE_UPLOADS), params);
                    } else if ("photos".equals(edge)) {
                        return uploadPhoto(token, path[0], params);
                    }
                    break;
                case DELETE:
                    if (isAccount && "permissions".equals(edge)) {
                        // Afterwards only this token string is refused; the real Graph revokes the
                        // app's login for the user, so every token it issued for them stops
                        // working.
                        sRevokedTokens.add(token.getToken());
                        return answer(new JSONObject().put("success", true));
                    }
                    break;
            }
            return error("Unknown path components: /" + request.graphPath);
        } catch (JSONException e) {
            return error(e.getMessage());
        }
    }

    private static GraphResponse searchPlaces(Bundle params) throws JSONException {
        String center = params.getString("center");
        List<String> found = new ArrayList<>();
        for (String id : sPlaces) {
            JSONObject location = sObjects.get(id).getJSONObject("location");
            if (center == null || distance(center, location.getDouble("latitude"),
                    location.getDouble("longitude")) <= Double.parseDouble(params.getString("distance", "1000"))) {
                found.add(id);
            }
        }
        return list(found, null, null);
    }

    /**
     * Metres between the "lat,lon" center and the given point, on a sphere the size of the Earth.
     */
    private static double distance(String center, double latitude, double longitude) {
        String[] parts = center.split(",");
        double lat1 = Math.toRadians(Double.parseDouble(parts[0].trim()));
        double lat2 = Math.toRadians(latitude);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(longitude - Double.parseDouble(parts[1].trim()));
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private static GraphResponse uploadPhoto(AccessToken token, String albumId, Bundle params) throws JSONException {
        if (!token.getPermissions().contains("publish_actions")) {
            return error("(#200) Requires extended permission: publish_actions");
        }
        if (albumId == null || !sAlbums.contains(albumId)) {
            return error("(#120) Invalid album id");
        }
        Bitmap picture = params.getParcelable("picture");
        if (picture == null) {
            return error("(#324) Requires upload file");
        }
        String id = String.valueOf(sNextId++);
        JSONObject photo = new JSONObject()
                .put("id", id)
                .put("album", albumId)
                .put("width", picture.getWidth())
                .put("height", picture.getHeight())
                .put("name", params.getString("caption", ""))
                .put("place", params.getString("place", ""))
                .put("tags", new JSONArray(params.getString("tags", "[]")));
        sObjects.put(id, photo);
        sPhotos.add(id);
        JSONObject album = sObjects.get(albumId);
        album.put("count", album.getInt("count") + 1);
        return answer(new JSONObject().put("id", id));
    }

    private static String findAlbum(String name) throws JSONException {
        for (String id : sAlbums) {
            if (sObjects.get(id).getString("name").equals(name)) {
                return id;
            }
        }
        return null;
    }

    /**
     * {"data": [...]} of the stored objects with those ids, only those whose key holds value
     * when a key is given.
     */
    private static GraphResponse list(List<String> ids, String key, String value) throws JSONException {
        // Lists come whole in one data array, without the paging object and default limit the real
        // Graph adds.
        JSONArray data = new JSONArray();
        for (String id : ids) {
            JSONObject object = sObjects.get(id);
            if (key == null || value.equals(object.optString(key))) {
                data.put(new JSONObject(object.toString()));
            }
        }
        return answer(new JSONObject().put("data", data));
    }

    private static GraphResponse answer(JSONObject object) {
        return new GraphResponse(object, null);
    }

    private static GraphResponse error(String message) {
        return new GraphResponse(null, new FacebookRequestError(message));
    }
}
