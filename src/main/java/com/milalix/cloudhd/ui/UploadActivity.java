/*
 * Receives one or more shared images through a send intent, shows a scaled and rotated thumbnail
 * of each, and lets the user pick a Facebook album, tag a place and friends, and type a title. On
 * post, it hands the album id, title, place id and image URIs to UploadService and closes. Place
 * and friend choices are made in PickerActivity and passed back through the ClouHDApplication
 * singleton, which this screen clears on creation and reads in onActivityResult and on post. GPS
 * coordinates read from the first image that has them are kept in mLat/mLon and passed to the
 * place picker. The chosen place is shown as a colored, clickable suffix appended to the title,
 * tracked by mLocationClickSpan.
 */
package com.milalix.cloudhd.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.milalix.cloudhd.AppforoVolley;
import com.milalix.cloudhd.ClouHDApplication;
import com.milalix.cloudhd.R;
import com.milalix.cloudhd.http.ImageLoaderAnimate;
import com.milalix.cloudhd.model.AlbumObj;
import com.milalix.cloudhd.util.FileUtils;
import com.milalix.cloudhd.util.SiteUtils;
import com.milalix.cloudhd.util.UploadService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends BaseActivity implements AdapterView.OnItemSelectedListener{

    /**
     * Request code for the place picker; onActivityResult uses it to tell which picker returned.
     */
    public static final int PLACE_REQUEST = 100;
    /**
     * Request code for the friend picker, handled in the FRIENDS_REQUEST branch of
     * onActivityResult.
     */
    public static final int FRIENDS_REQUEST = 101;

    private ImageView mAvatar;
    private Spinner mAlbums;
    private ImageView mLocation;
    private TextView mPost;
    private TextView mTagNames;
    private ImageView mTag;
    private EditText mTitle;
    private ViewGroup mImages;
    /**
     * URIs of the shared images in display order, after any Google Photos conversion; sent to
     * UploadService on post and reused to rebuild thumbnails after a configuration change.
     */
    private ArrayList<Uri> mImageUris = new ArrayList<>();
    /**
     * Albums from the Graph request, with a placeholder of id "0" inserted at index 0; backs the
     * spinner adapter and the "Mobile Uploads" fallback on post.
     */
    private ArrayList<AlbumObj> albumObjs = new ArrayList<>();

    /**
     * Latitude and longitude from image EXIF; both at zero means no location has been found yet,
     * so resize keeps trying and startPickerActivity sends no coordinates.
     */
    private Float mLat = 0.0f;
    private Float mLon = 0.0f;


    /**
     * Span over the place suffix in the title; null when no place is attached, and used to find
     * and strip that suffix before a new place is added or the title is posted.
     */
    private ClickableSpan mLocationClickSpan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The version check and directory cleanup run on a worker thread, started before the token
        // check, so they happen even when the screen redirects.
        new Thread(new Runnable() {
            @Override
            public void run() {

                SiteUtils.checkNewVersion(UploadActivity.this);
                FileUtils.cleanDirectory();
            }
        }).start();

        String token = SiteUtils.readFacebookToken(this);
        // With no stored token, the user is sent to MainActivity with this intent's extras, such
        // as the shared stream, and this screen ends before any view is set up.
        if (token.equals("")){
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtras(getIntent().getExtras());
            startActivity(intent);
            finish();
            return;
        }

        // Clearing the app-wide place and friend selections means the picker results and the post
        // handler here see only choices made on this screen.
        ClouHDApplication.getInstance().setSelectedPlace(null);
        ClouHDApplication.getInstance().setSelectedUsers(null);

        setContentView(R.layout.activity_upload);

        mAvatar = (ImageView) findViewById(R.id.avatar);
        mAlbums = (Spinner) findViewById(R.id.album);
        mAlbums.setOnItemSelectedListener(this);
        mPost = (TextView)findViewById(R.id.post);
        mTagNames = (TextView)findViewById(R.id.tv_tag);
        mTagNames.setVisibility(View.GONE);
        mTitle = (EditText)findViewById(R.id.title);
        // A link movement method is needed for the ClickableSpan on the place suffix to receive
        // taps inside the EditText.
        mTitle.setMovementMethod(LinkMovementMethod.getInstance());
        mImages = (ViewGroup)findViewById(R.id.images);


        mLocation = (ImageView)findViewById(R.id.location);
        mLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPickerActivity(PickerActivity.PLACE_PICKER, PLACE_REQUEST);
            }
        });

        mTag = (ImageView)findViewById(R.id.tag);
        mTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPickerActivity(PickerActivity.FRIEND_PICKER, FRIENDS_REQUEST);
            }
        });

        mPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "0" is the placeholder's id, so it stands for no real album until a match is
                // found below.
                String album_id = "0";
                if (mAlbums.getSelectedItem() != null)
                    album_id = (((AlbumObj) (mAlbums.getSelectedItem())).getId());

                // When nothing or the placeholder is selected, the first album named "Mobile
                // Uploads" (case-insensitive) is used; if none exists the id stays "0".
                if (album_id.equals("0")){
                    for (AlbumObj obj :albumObjs){
                        if (obj.getName().toLowerCase().equals("Mobile Uploads".toLowerCase())){
                            album_id = obj.getId();
                            break;
                        }
                    }
                }

                String title = mTitle.getText().toString();

                String place = "";

                Spanned spanned = mTitle.getText();

                // getSpanStart returns -1 when the span is not in the text, so start > 0 means a
                // place suffix is present. The suffix always begins one past a space, so start - 1
                // takes the space too: for title "Hi" plus suffix " S", start is 3 and
                // substring(2, end) is " S", removed by replace.
                int start = spanned.getSpanStart(mLocationClickSpan);
                int end = spanned.getSpanEnd(mLocationClickSpan);
                if (start > 0){
                    title = mTitle.getText().toString();
                    title = title.replace(title.substring(start - 1, end), "");
                }

                // The place id comes from the JSON object the picker stored; a missing "id" key
                // leaves place empty, and then no "place" extra is sent.
                try {
                    if (ClouHDApplication.getInstance().getSelectedPlace() != null)
                        place = ClouHDApplication.getInstance().getSelectedPlace().getString("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                Intent intent = new Intent(UploadActivity.this, UploadService.class);
                intent.putExtra("albumId", album_id);
                intent.putExtra("title", title);
                if (!place.equals(""))
                    intent.putExtra("place", place);

                // The images go under EXTRA_STREAM, the same key the share intent used, together
                // with the album id and stripped title.
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mImageUris);

                startService(intent);


                Toast.makeText(UploadActivity.this, getString(R.string.title_uploading), Toast.LENGTH_LONG).show();

                finish();
            }
        });
        init();
    }

    private void init(){

        // The avatar URL is built from the stored Facebook user id and loaded asynchronously into
        // mAvatar, with the same empty-person drawable as both default and error image.
        String userId = SiteUtils.readFacebookID(this);

        String url = "https://graph.facebook.com/"+userId+"/picture?type=large";

        ImageLoaderAnimate loader = AppforoVolley.getImageLoaderAnimate();

        loader.get(url, ImageLoaderAnimate
                .getImageListener(mAvatar,R.drawable.person_image_empty,
                        R.drawable.person_image_empty, true));

        // Only the fields can_upload, count and name are requested for the current user's albums.
        Bundle params = new Bundle();
        params.putString("fields","can_upload,count,name");
        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "me/albums",
                params,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    // The callback runs after the Graph request finishes; on success the real
                    // albums fill the spinner, otherwise only the placeholder does.
                    public void onCompleted(GraphResponse response) {
                        try {
                            if (response.getJSONObject() != null) {

                                JSONArray data = response.getJSONObject().getJSONArray(
                                        "data");

                                for (int i = 0; i < data.length(); i++) {

                                    albumObjs.add(new AlbumObj(data.getJSONObject(i)));
                                }
                                // The saved album id is read before the adapter is attached, so
                                // the value stays at hand even if the selection callback then
                                // saves a different id.
                                String album_id = SiteUtils.readFacebookAlbum(UploadActivity.this);

                                // Placeholder entry with id "0" at position 0; the adapter shows
                                // it grey and without a photo count.
                                AlbumObj choose = new AlbumObj();
                                choose.setId("0");
                                choose.setName(getString(R.string.title_choose_album));

                                albumObjs.add(0, choose);

                                AlbumsAdapter adapter = new AlbumsAdapter(UploadActivity.this,
                                        android.R.layout.simple_spinner_item, albumObjs);
                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                mAlbums.setAdapter(adapter);

                                // Restores the last album the user chose by matching ids;
                                // setSelection fires onItemSelected, which saves that id again.
                                if (!album_id.equals("")) {

                                    for (int i = 0; i < albumObjs.size(); i++) {

                                        if (albumObjs.get(i).getId().equals(album_id)) {

                                            mAlbums.setSelection(i);
                                            return;
                                        }
                                    }
                                }
                            }else{
                                AlbumObj choose = new AlbumObj();
                                choose.setId("0");
                                choose.setName(getString(R.string.title_choose_album));

                                albumObjs.add(0, choose);

                                AlbumsAdapter adapter = new AlbumsAdapter(UploadActivity.this,
                                        android.R.layout.simple_spinner_item, albumObjs);
                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                mAlbums.setAdapter(adapter);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

        request.executeAsync();


        // Image loading is started right after the album request is queued, without waiting for
        // its result.
        loadImages();
    }

    private void loadImages(){


        // Thumbnails are built after an 800 ms delay on the main thread's handler; each one runs
        // resize, which decodes the image on this thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                LayoutInflater inflater = (LayoutInflater) UploadActivity.this
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Multiple shared images come as a URI list and a single one as one URI; any other
                // action or a missing stream adds nothing.
                if (Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction())
                        && getIntent().hasExtra(Intent.EXTRA_STREAM)) {

                    List<Uri> imageUris = UploadActivity.this.getIntent()
                            .getParcelableArrayListExtra(Intent.EXTRA_STREAM);


                    for (Uri uri : imageUris) {

                        addUri(inflater, uri);

                    }
                }else if (Intent.ACTION_SEND.equals(getIntent().getAction())
                        && getIntent().hasExtra(Intent.EXTRA_STREAM)) {

                    Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                    addUri(inflater, uri);
                }


            }
        },800);


    }

    private void addUri(LayoutInflater inflater, Uri uri){

        // Google Photos URIs are first turned into another URI by FileUtils; the result, even
        // null, is what gets stored and uploaded.
        if (FileUtils.isGooglePhotosUri(uri)) {

            uri = FileUtils.getImageUriWithAuthority(UploadActivity.this, uri);
        }
        mImageUris.add(uri);

        if (uri != null) {

            // A view is inflated from image_view and only its image child is added to the
            // container, then filled with the resized bitmap (null if decoding failed).
            View view = inflater.inflate(R.layout.image_view, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.image);
            mImages.addView(imageView);
            imageView.setImageBitmap(resize(uri));
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with no items inflated gives an empty options menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {
        // Every selection, including the placeholder, is saved as the preferred album so init can
        // restore it next time.
        AlbumObj album = (AlbumObj)mAlbums.getSelectedItem();
        SiteUtils.saveFacebookAlbum(this, album.getId());
    }


    @Override
    public void onNothingSelected(AdapterView<?> arg0) {

    }


    private void uploadPhoto() {
    }


    /**
     * Decodes the image in two passes: first bounds only, to choose a sample size keeping the
     * longer side near 1920 pixels, then the real decode. It also reads EXIF orientation to rotate
     * the result and, while no location is known, EXIF GPS into mLat/mLon. Returns null on a
     * missing file or read error.
     */
    private Bitmap resize(Uri imageUri){

        try {


            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            // The first stream is used up by the bounds pass, so a second one is opened for the
            // real decode.
            InputStream in = getContentResolver().openInputStream(imageUri);
            BitmapFactory.decodeStream(in, null, o);
            in.close();

            int scale = 1;

            int h = o.outHeight;
            int w = o.outWidth;

            // Ratio stays 1 when the longer side is 1920 or less. For 4000x3000, ratio = 1920/4000
            // = 0.48, so the target is 1920x1440.
            float ratio = 1;

            int scaleMax = 1920;

            // Scale the longer side down to at most scaleMax
            if (w < h) {

                if (h > scaleMax){
                    ratio = scaleMax * 1.0f/h;
                }


            } else {
                if (w > scaleMax){
                    ratio = scaleMax * 1.0f/w;
                }
            }

            scale = calculateInSampleSize(o, (int) (w * ratio), (int) (h * ratio));

            o.inSampleSize = scale;
            o.inJustDecodeBounds = false;

            in = getContentResolver().openInputStream(imageUri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, o);
            in.close();



            // EXIF is read through a file path from FileUtils, not the content stream.
            ExifInterface exifInterface = new ExifInterface(FileUtils.getPath(this, imageUri));

            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            // Only the first image with complete GPS tags sets the location; later images leave it
            // unchanged.
            if (mLat == 0 && mLon == 0){


                try {

                    String gpsLat = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                    String gpsLong = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
                    String gpsLatRef = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);

                    String gpsLonRef = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);

                    // All four tags must exist; the S and W references become negative values.
                    if (gpsLat != null && gpsLong != null && gpsLatRef != null && gpsLonRef != null) {

                        if (gpsLatRef.equals("N")) {

                            mLat = convertToDegree(gpsLat);
                        } else {

                            mLat = 0 - convertToDegree(gpsLat);
                        }

                        if (gpsLonRef.equals("E")) {

                            mLon = convertToDegree(gpsLong);
                        } else {

                            mLon = 0 - convertToDegree(gpsLong);
                        }


                    }
                }catch (Exception e){

                    e.printStackTrace();
                }
            }

            int rotate = 0;

            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotate = 90;
            }else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotate = 180;
            }else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotate = 270;
            }

            // ORIENTATION_ROTATE_90, 180 and 270 are handled; other values, including flipped
            // ones, leave the bitmap unrotated. After rotating, the unrotated source is recycled,
            // as only the rotated copy is returned.
            if (rotate != 0) {

                Matrix matrix = new Matrix();
                matrix.postRotate(rotate);
                Bitmap converted = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                bitmap.recycle();
                return converted;

            }


            return bitmap;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }catch (IOException e){
            e.printStackTrace();
        }



        return null;

    }

    /**
     * Spinner adapter whose closed view shows an album's name with its photo count in parentheses,
     * except for the placeholder.
     */
    public class AlbumsAdapter extends ArrayAdapter<AlbumObj> {
        Context context;
        int layoutResourceId;
        ArrayList<AlbumObj> data = null;

        public AlbumsAdapter(Context context, int layoutResourceId,
                             ArrayList<AlbumObj> albums) {
            super(context, layoutResourceId, albums);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.data = albums;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            AlbumHolder holder = null;

            // Rows are reused: a new row stores its text view in a holder tag, and a recycled row
            // reads it back.
            if (row == null) {
                LayoutInflater inflater = ((Activity) context)
                        .getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);

                holder = new AlbumHolder();
                holder.txtTitle = (TextView) row.findViewById(android.R.id.text1);

                row.setTag(holder);
            } else {
                holder = (AlbumHolder) row.getTag();
            }

            AlbumObj item = data.get(position);

            // The placeholder (id "0") shows just its name in light grey; real albums show name
            // and count in the toolbar blue.
            holder.txtTitle.setText(item.getName() + (item.getId().equals("0") ? "" : " (" + item.getPhotoCount() + ")"));

            if (item.getId().equals("0"))
                holder.txtTitle.setTextColor(Color.LTGRAY);
            else
                holder.txtTitle.setTextColor(getResources().getColor(R.color.toolbar_blue));

            return row;
        }

        class AlbumHolder {
            TextView txtTitle;
            ImageView imgIcon;
        }
    }

    /**
     * Picks a power-of-two sample size. Tracing 4000x3000 with target 1920x1440: halves 2000 and
     * 1500 exceed the target at sample 1, so it becomes 2; 750 does not, so the loop stops. Then
     * pixels 12,000,000 / 2 = 6,000,000 exceed the cap 1920*1440*2 = 5,529,600, so the sample
     * becomes 4 and pixels 3,000,000, and 4 is returned.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image already within both target sides keeps sample size 1.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and
            // keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }

            long totalPixels = width * height / inSampleSize;

            // Anything more than 2x the requested pixels we'll sample down
            // further
            final long totalReqPixelsCap = reqWidth * reqHeight * 2;

            while (totalPixels > totalReqPixelsCap) {
                inSampleSize *= 2;
                totalPixels /= 2;
            }
        }
        return inSampleSize;
    }


    /**
     * The data URI selects the picker mode; coordinates are sent only to the place picker and only
     * when both are non-zero.
     */
    private void startPickerActivity(Uri data, int requestCode) {
        Intent intent = new Intent();
        if (requestCode == PLACE_REQUEST && mLat != 0 && mLon != 0){
            intent.putExtra("lat", mLat);
            intent.putExtra("lon", mLon);
        }
        intent.setData(data);
        intent.setClass(this, PickerActivity.class);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){

        // A cancelled picker changes nothing on screen and leaves the shared selections as they
        // were.
        if (resultCode == RESULT_OK) {


            if (requestCode == PLACE_REQUEST){

                Spanned spanned = mTitle.getText();

                int start = spanned.getSpanStart(mLocationClickSpan);
                int end = spanned.getSpanEnd(mLocationClickSpan);
                // The old place suffix and its leading space are removed first, using the same
                // start - 1 rule as on post; setText with a plain String also drops all old spans.
                if (start > 0){
                    String title = mTitle.getText().toString();
                    mTitle.setText(title.replace(title.substring(start - 1, end), ""));
                }

                if (ClouHDApplication.getInstance().getSelectedPlace() != null) {

                    try {

                        // Tapping the suffix moves the cursor to just before its leading space
                        // after 100 ms, so typed text goes in front of the place.
                        mLocationClickSpan = new ClickableSpan() {
                            @Override
                            public void onClick(View textView) {

                                final int i = mTitle.getText().getSpanStart(this);
                                if ( i > 0){

                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            mTitle.setSelection(i - 1, i - 1);
                                        }
                                    }, 100);

                                }
                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                ds.setUnderlineText(false);
                            }
                        };
                        // The suffix is a space followed by the formatted place name; both spans
                        // cover index 1 to the end, so the space is uncolored and not clickable.
                        String n = " " + String.format(getString(R.string.title_suffix), ClouHDApplication.getInstance().getSelectedPlace().getString("name"));
                        Spannable wordtoSpan = new SpannableString(n);
                        wordtoSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.toolbar_blue)), 1, n.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        wordtoSpan.setSpan(mLocationClickSpan, 1, n.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        mTitle.append(wordtoSpan);


                        mLocation.setColorFilter(getResources().getColor(R.color.toolbar_blue));

                        // After appending, the cursor is moved before the suffix with the same 100
                        // ms delay, keeping the place text at the end of the title.
                        start = mTitle.getText().getSpanStart(mLocationClickSpan);
                        if (start > 0){
                            final int st = start;

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mTitle.setSelection(st - 1, st - 1);
                                }
                            }, 100);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {

                    // With no place chosen the icon tint is cleared and the span dropped, so post
                    // sends the title as typed and no place.
                    mLocation.clearColorFilter();
                    mLocationClickSpan = null;
                }
            }else if (requestCode == FRIENDS_REQUEST){

                // The tag line is rebuilt from scratch each time the friend picker returns.
                mTagNames.setText("");
                if (ClouHDApplication.getInstance().getSelectedUsers() != null && ClouHDApplication.getInstance().getSelectedUsers().size() > 0) {

                    mTagNames.setVisibility(View.VISIBLE);
                    List<JSONObject> list = ClouHDApplication.getInstance().getSelectedUsers();
                    // At most three names are listed, joined by commas; the rest appear as a
                    // count. With five friends, three names are shown and title_others is
                    // formatted with 2.
                    int max = 3;
                    int i = 0;
                    mTagNames.append(getString(R.string.title_with) + " ");
                    boolean needsComma = false;

                    for (JSONObject jsonObject : list){

                        if (i >= max)
                            break;

                        if (needsComma){
                            mTagNames.append(", ");
                        }
                        // A friend with no "name" adds nothing but still uses one of the three
                        // slots, and the next name gets a comma.
                        try {
                            mTagNames.append(jsonObject.getString("name"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        needsComma = true;
                        i++;

                    }

                    if (list.size() > max){

                        mTagNames.append(" " + String.format(getString(R.string.title_others), list.size() - max));

                    }

                    mTag.setColorFilter(getResources().getColor(R.color.toolbar_blue));
                } else {
                    mTagNames.setVisibility(View.GONE);
                    mTag.clearColorFilter();
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);


        // After 100 ms the thumbnails are rebuilt from mImageUris, each decoded again through
        // resize; the stored URI list is not changed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                mImages.removeAllViews();


                LayoutInflater inflater = (LayoutInflater) UploadActivity.this
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


                for (Uri uri : mImageUris) {


                    if (FileUtils.isGooglePhotosUri(uri)) {

                        uri = FileUtils.getImageUriWithAuthority(UploadActivity.this, uri);
                    }

                    if (uri != null) {

                        View view = inflater.inflate(R.layout.image_view, null);
                        ImageView imageView = (ImageView) view.findViewById(R.id.image);
                        imageView.setImageBitmap(resize(uri));
                        mImages.addView(imageView);
                    }

                }
            }
        }, 100);


    }

    /**
     * Converts an EXIF rational DMS string "d/n,m/n,s/n" to decimal degrees. For
     * "51/1,30/1,1800/100": 51 + 30/60 + 18/3600 = 51.505. Malformed input throws, which resize
     * catches around its GPS reading.
     */
    private Float convertToDegree(String stringDMS){
        String[] DMS = stringDMS.split(",", 3);

        String[] stringD = DMS[0].split("/", 2);
        Double D0 = new Double(stringD[0]);
        Double D1 = new Double(stringD[1]);
        Double degrees = D0/D1;

        String[] stringM = DMS[1].split("/", 2);
        Double M0 = new Double(stringM[0]);
        Double M1 = new Double(stringM[1]);
        Double minutes = M0/M1;

        String[] stringS = DMS[2].split("/", 2);
        Double S0 = new Double(stringS[0]);
        Double S1 = new Double(stringS[1]);
        Double seconds = S0/S1;

        return new Float(degrees + (minutes/60) + (seconds/3600));

    }

}
