/*
 * Runs UploadService on a prepared intent and checks the photos, album count and notification it
 * leaves in the in-memory Graph. upload builds the intent the share screen would send, runs the
 * service's work directly and returns the notification posted under id 4141. graph reads a path
 * back with the signed-in token. Each test signs in with a chosen permission set first, since the
 * Graph checks the token on every request.
 */
package com.milalix.cloudhd.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.HttpMethod;
import com.milalix.cloudhd.ClouHDApplication;
import com.milalix.cloudhd.TestSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static Notification upload(String albumId, String place, File... images) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UploadService.class);
        intent.putExtra("albumId", albumId);
        intent.putExtra("title", "Trip");
        // Without a place, the intent carries no place extra at all.
        if (place != null) {
            intent.putExtra("place", place);
        }
        ArrayList<Uri> uris = new ArrayList<>();
        for (File image : images) {
            uris.add(Uri.fromFile(image));
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // create() alone does not start the work. Calling onHandleIntent directly runs it on the
        // test thread, so the Graph holds the results as soon as it returns.
        UploadService service = Robolectric.buildService(UploadService.class, intent).create().get();
        service.onHandleIntent(intent);
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when the service posted no notification under this id.
        return shadowOf(manager).getNotification(4141);
    }

    private static JSONObject graph(AccessToken token, String path) {
        GraphRequest request = new GraphRequest(token, path, null, HttpMethod.GET);
        return GraphRequest.executeBatchAndWait(new GraphRequestBatch(Collections.singletonList(request)))
                .get(0).getJSONObject();
    }

    @Test
    public void uploadStoresScaledUprightTaggedPhotosInTheAlbum() throws Exception {
        AccessToken token = TestSupport.signIn("user_photos", "publish_actions");
        // The friends to tag are read from the application object, not from the intent; their
        // order is the order expected in each photo's tags.
        ClouHDApplication.getInstance().setSelectedUsers(Arrays.asList(
                new JSONObject("{\"id\":\"100002\",\"name\":\"Bruno Costa\"}"),
                new JSONObject("{\"id\":\"100003\",\"name\":\"Chloe Dubois\"}")));
        File large = TestSupport.jpeg(folder.newFile("large.jpg"), 3000, 1000, 1, null, null);
        File turned = TestSupport.jpeg(folder.newFile("turned.jpg"), 400, 300, 6, null, null);

        Notification notification = upload("200002", "300001", large, turned);

        JSONArray photos = graph(token, "200002/photos").getJSONArray("data");
        assertEquals(2, photos.length());
        // The 3000x1000 image is scaled so its long side is 2048: 1000 x 2048 / 3000 = 682.67,
        // expected as 683.
        assertEquals(2048, photos.getJSONObject(0).getInt("width"));
        assertEquals(683, photos.getJSONObject(0).getInt("height"));
        // turned was written 400x300 and must arrive as 300x400, turned upright.
        assertEquals(300, photos.getJSONObject(1).getInt("width"));
        assertEquals(400, photos.getJSONObject(1).getInt("height"));
        JSONObject photo = photos.getJSONObject(1);
        assertEquals("Trip", photo.getString("name"));
        assertEquals("300001", photo.getString("place"));
        assertEquals("100003", photo.getJSONArray("tags").getJSONObject(1).getString("tag_uid"));
        // Graph.uploadPhoto adds one to the album's count per stored photo, so 14 means two
        // uploads on top of the 12 the album held before.
        assertEquals(14, graph(token, "200002").getInt("count"));
        assertEquals("Upload done", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(100, notification.extras.getInt(Notification.EXTRA_PROGRESS));
    }

    @Test
    public void unreadableImagesShowNoImageToastAndNoNotification() throws Exception {
        TestSupport.signIn("user_photos", "publish_actions");
        // Deleted after it was shared.
        File gone = new File(folder.getRoot(), "gone.jpg");

        // A missing file is expected to end with a toast and no notification at all.
        assertNull(upload("200002", null, gone));
        assertEquals("No image to upload", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void graphErrorShowsInTheNotification() throws Exception {
        // Only user_photos is granted. Graph.uploadPhoto checks publish_actions before the album,
        // so the request fails with the #200 message, which the notification shows as it is.
        TestSupport.signIn("user_photos");
        File image = TestSupport.jpeg(folder.newFile("photo.jpg"), 40, 30, 1, null, null);

        Notification notification = upload("200001", null, image);

        assertEquals("(#200) Requires extended permission: publish_actions",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
