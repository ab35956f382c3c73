/*
 * Holds an album's id, name and photo count, read from one JSON object of the album list. The id
 * and name are required, so the constructor throws JSONException when either is missing. A missing
 * count becomes 0 through optInt.
 */
package com.milalix.cloudhd.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One album of the Graph's me/albums answer. toString is the name, which the album spinner's
 * drop-down list shows.
 */
public class AlbumObj {
    private String id;
    private String name;
    /**
     * No setter exists, so only the JSON constructor fills this field and the empty constructor
     * leaves it at 0.
     */
    private int photoCount;

    public AlbumObj() {
    }

    public AlbumObj(JSONObject album) throws JSONException {
        id = album.getString("id");
        name = album.getString("name");
        photoCount = album.optInt("count");
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPhotoCount() {
        return photoCount;
    }

    @Override
    public String toString() {
        return name;
    }
}
