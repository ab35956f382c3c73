/*
 * Tests the share screen that receives photos from another app. Signed out, it forwards the photos
 * to the main screen; signed in, it lists albums, shows a preview per photo, lets the user pick a
 * place near a photo's GPS position and friends to tag, and hands everything to UploadService.
 * Before each test two JPEGs are written into a TemporaryFolder, one with GPS coordinates and one
 * without. openShare and pick drive the screen and its picker as a user would.
 */
package com.milalix.cloudhd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.milalix.cloudhd.R;
import com.milalix.cloudhd.TestSupport;
import com.milalix.cloudhd.model.AlbumObj;
import com.milalix.cloudhd.util.SiteUtils;
import com.milalix.cloudhd.util.UploadService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Uri gpsPhoto;
    private Uri plainPhoto;

    @Before
    public void writePhotos() throws Exception {
        // 50°5'15" N, 14°25'17" E: beside Old Town Square.
        gpsPhoto = Uri.fromFile(TestSupport.jpeg(folder.newFile("gps.jpg"), 64, 48, 6, "50/1,5/1,15/1", "14/1,25/1,17/1"));
        plainPhoto = Uri.fromFile(TestSupport.jpeg(folder.newFile("plain.jpg"), 80, 60, 1, null, null));
    }

    private static Intent share(Uri... photos) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UploadActivity.class);
        // ACTION_SEND_MULTIPLE with EXTRA_STREAM holding a list of Uris is how several photos are
        // shared; the list keeps the order given.
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(photos)));
        return intent;
    }

    /** Opens the share screen signed in, with the albums answered and the previews built. */
    private static UploadActivity openShare(Uri... photos) {
        TestSupport.signIn("user_photos", "user_friends", "publish_actions");
        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, share(photos)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        return upload;
    }

    /** Opens the picker the share screen asked for, checks those rows, confirms and hands back the result. */
    private static ListView pick(UploadActivity upload, int button, int... rows) {
        upload.findViewById(button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(upload).getNextStartedActivityForResult();
        // The picker is built from the exact intent the share screen sent, so it sees the extras
        // put there.
        Activity picker = Robolectric.buildActivity(PickerActivity.class, request.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) picker.findViewById(R.id.list);
        for (int row : rows) {
            list.setItemChecked(row, true);
        }
        picker.findViewById(R.id.btn_done).performClick();
        // Only the result code is passed back, with null data, so the share screen has to learn
        // the chosen rows from somewhere other than the result intent.
        shadowOf(upload).receiveResult(request.intent, shadowOf(picker).getResultCode(), null);
        return list;
    }

    @Test
    public void shareWhileSignedOutGoesToLogin() {
        // No signIn here, so the screen is expected to treat the user as signed out.
        Activity upload = Robolectric.buildActivity(UploadActivity.class, share(plainPhoto)).setup().get();

        Intent next = shadowOf(upload).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The same Uri list must be carried on to the main screen.
        assertEquals(Arrays.asList(plainPhoto), next.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        assertTrue(upload.isFinishing());
    }

    @Test
    public void shareWhileSignedInListsAlbumsAndPreviews() {
        // Saving album 200002 beforehand makes the spinner open on that album, Holidays, instead
        // of the prompt row.
        SiteUtils.saveFacebookAlbum(RuntimeEnvironment.getApplication(), "200002");
        UploadActivity upload = openShare(gpsPhoto, plainPhoto);

        Spinner albums = (Spinner) upload.findViewById(R.id.album);
        // Four rows: the prompt at position 0 and three albums after it.
        assertEquals(4, albums.getCount());
        assertEquals("Choose an album", albums.getItemAtPosition(0).toString());
        assertEquals("Holidays", ((AlbumObj) albums.getSelectedItem()).getName());
        assertEquals(2, ((ViewGroup) upload.findViewById(R.id.images)).getChildCount());

        // Choosing position 3 saves its id, 200003, as the remembered album.
        albums.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("200003", SiteUtils.readFacebookAlbum(upload));
    }

    @Test
    public void placePickedNearThePhotoBecomesTheTitleSuffix() {
        UploadActivity upload = openShare(gpsPhoto);
        EditText title = (EditText) upload.findViewById(R.id.title);
        title.setText("Trip");

        // Checking row 0 adds " at Old Town Square" to the typed title. Picking row 1 next
        // replaces that suffix rather than adding a second one, and a pick with no rows removes
        // it, leaving "Trip".
        ListView places = pick(upload, R.id.location, 0);
        assertEquals(2, places.getCount());
        assertEquals("Old Town Square", places.getItemAtPosition(0));
        assertEquals("Charles Bridge", places.getItemAtPosition(1));
        assertEquals("Trip at Old Town Square", title.getText().toString());

        pick(upload, R.id.location, 1);
        assertEquals("Trip at Charles Bridge", title.getText().toString());

        pick(upload, R.id.location);
        assertEquals("Trip", title.getText().toString());
    }

    @Test
    public void friendsPickedShowThreeNamesAndOthers() {
        UploadActivity upload = openShare(plainPhoto);

        // Five friends are checked: the first three are named and the remaining 5 - 3 = 2 are
        // counted.
        pick(upload, R.id.tag, 0, 1, 2, 3, 4);

        assertEquals("with Bruno Costa, Chloe Dubois, David Evans and 2 others",
                ((TextView) upload.findViewById(R.id.tv_tag)).getText().toString());
    }

    @Test
    public void postSendsAlbumTitlePlaceAndImagesToTheService() {
        UploadActivity upload = openShare(gpsPhoto, plainPhoto);
        ((EditText) upload.findViewById(R.id.title)).setText("Trip");
        pick(upload, R.id.location, 0);

        upload.findViewById(R.id.post).performClick();

        Intent service = shadowOf(upload).getNextStartedService();
        assertEquals(UploadService.class.getName(), service.getComponent().getClassName());
        assertEquals("200001", service.getStringExtra("albumId"));
        assertEquals("Trip", service.getStringExtra("title"));
        // The place goes to the service as the picked row's id, 300001. The title goes as only
        // what was typed, without the " at Old Town Square" suffix the field shows.
        assertEquals("300001", service.getStringExtra("place"));
        // Photos reach the service in share order.
        assertEquals(Arrays.asList(gpsPhoto, plainPhoto), service.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        assertTrue(upload.isFinishing());
    }
}
