/*
 * Uploads a batch of images to the Graph API in the background and reports progress in one
 * notification. Each image URI from the intent is decoded, scaled so its longer side is at most
 * 2048 pixels, and rotated by its EXIF orientation. It then becomes one photo request with an
 * optional place and user tags. An image that fails at any step is skipped with a toast. The
 * requests run together as one blocking batch, and each request's callback updates a shared
 * counter and the shared notification builder.
 */
package com.milalix.cloudhd.util;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.milalix.cloudhd.ClouHDApplication;
import com.milalix.cloudhd.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadService extends IntentService {
    private NotificationManager notificationManager;
    /**
     * One builder serves every update, so settings such as progress and the ongoing flag carry
     * over to later builds unless a call resets them.
     */
    private NotificationCompat.Builder notification;
    /**
     * Every update reuses this id, so it replaces the same notification instead of adding new
     * ones.
     */
    private static final int UPLOAD_NOTIFICATION_ID = 4141;

    public UploadService() {
        super("Upload Service");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onHandleIntent, so both fields are set before any notification
        // call.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notification = new NotificationCompat.Builder(UploadService.this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String title;

        if (intent.hasExtra("title")) {
            title = intent.getStringExtra("title");
        } else {
            title = getString(R.string.title_photo);
        }

        // The value "0" means no album: the request then posts to the plain "photos" edge.
        String albumId = intent.getStringExtra("albumId");
        String placeId;

        if (intent.hasExtra("place")) {
            placeId = intent.getStringExtra("place");
        } else {
            // An empty string stands for "no place" and keeps the place parameter out of the
            // request.
            placeId = "";
        }

        final ArrayList<Parcelable> pUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

        ArrayList<Uri> uris = new ArrayList<Uri>();

        // Each stream extra must be a Uri, since it is cast directly.
        for (Parcelable pUri : pUris) {
            uris.add((Uri) pUri);
        }

        // Callbacks divide by this list's size. They run only during the batch, after the loop has
        // finished filling it, so the size is the final total.
        final List<GraphRequest> photoRequests = new ArrayList<>();

        // Atomic wrappers let the anonymous callbacks, which can capture only final locals, update
        // shared values.
        final AtomicInteger count = new AtomicInteger();
        // The last Graph error, shown again once every request is done, over "Upload done".
        final AtomicReference<String> failure = new AtomicReference<>();

        for (final Uri uri : uris) {
            try {
                final int MAX_IMAGE_SIZE = 2048;
                final int width, height;

                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass reads only the dimensions, so the full image is not held in
                // memory just to pick the scale.
                options.inJustDecodeBounds = true;

                InputStream in = getContentResolver().openInputStream(uri);
                BitmapFactory.decodeStream(in, null, options);
                in.close();


                height = options.outHeight;
                width = options.outWidth;
                float ratio = 1;

                // The ratio comes from the longer side, and a square image goes through the width
                // branch. For example, 3000x4000 gives 2048/4000 = 0.512, so the result is
                // 1536x2048. An image whose longer side is 2048 or less keeps ratio 1.
                if (width < height) {
                    if (height > MAX_IMAGE_SIZE) {
                        ratio = (float) MAX_IMAGE_SIZE / height;
                    }
                } else {
                    if (width > MAX_IMAGE_SIZE) {
                        ratio = (float) MAX_IMAGE_SIZE / width;
                    }
                }

                // The second pass decodes at full size because no sample size is set. It needs a
                // fresh stream because the first one was closed.
                options.inJustDecodeBounds = false;

                in = getContentResolver().openInputStream(uri);
                Bitmap bmp = BitmapFactory.decodeStream(in, null, options);
                in.close();

                // Each side is rounded half up, so 3000 × 0.512 = 1536.0 stays 1536. If the decode
                // returned null, the call on bmp throws and the generic catch below skips this
                // image.
                bmp = Bitmap.createScaledBitmap(bmp, roundHalfUp(bmp.getWidth() * ratio), roundHalfUp(bmp.getHeight() * ratio), true);

                ExifInterface exif = new ExifInterface(FileUtils.getPath(this, uri));
                // Only the three rotation values are acted on. Any other orientation, including
                // the mirrored ones, leaves the bitmap as is.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                int rotationAngle = 0;

                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;

                if (rotationAngle != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotationAngle);
                    // For 90 and 270 degrees, the rotated copy swaps width and height. The scaled
                    // bitmap is recycled right after, because only the copy is used from then on.
                    Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                    bmp.recycle();
                    bmp = rotatedBitmap;
                }

                Bundle params = new Bundle();

                if (!placeId.equals("")) {
                    params.putString("place", placeId);
                }

                params.putBoolean("include_headers", false);

                // Each selected user is tagged at point (0, 0). A JSONException stops the loop but
                // keeps the tags added so far, and an empty array adds no "tags" parameter at all.
                if (ClouHDApplication.getInstance().getSelectedUsers() != null) {
                    JSONArray tags = new JSONArray();
                    try {
                        for (JSONObject user : ClouHDApplication.getInstance().getSelectedUsers()) {
                            JSONObject tag = new JSONObject();
                            tag.put("tag_uid", user.getString("id"));
                            tag.put("x", 0);
                            tag.put("y", 0);
                            tags.put(tag);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (tags.length() > 0) {
                        params.putString("tags", tags.toString());
                    }
                }

                // The path is "123/photos" for album id "123" and "photos" for "0".
                GraphRequest photoRequest = GraphRequest.newUploadPhotoRequest(
                        AccessToken.getCurrentAccessToken(),
                        ((!albumId.equals("0")) ? (albumId + "/") : "") + "photos",
                        bmp,
                        title,
                        params,
                        new GraphRequest.Callback() {
                            @Override
                            public void onCompleted(GraphResponse response) {
                                // The callback runs once per request. A failed request still
                                // counts toward progress, and its error then overwrites the
                                // notification text, both now and after the last request.
                                FacebookRequestError error = response.getError();
                                if (error != null) {
                                    failure.set(error.getErrorMessage());
                                }

                                count.incrementAndGet();

                                // Update progress
                                updateNotificationProgress(title, (count.get() * 100) / photoRequests.size());

                                // The last response first sets the "done" state and then writes
                                // any stored error over its text. The progress stays at 100, and
                                // the notification stays dismissible.
                                if (error != null || (count.get() == photoRequests.size() && failure.get() != null)) {
                                    updateNotificationError(failure.get());
                                }
                            }
                        });

                photoRequests.add(photoRequest);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(UploadService.this, e.getMessage(), Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(UploadService.this, e.getMessage(), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(UploadService.this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        // If every image failed, no notification is created and no request is sent.
        if (photoRequests.size() == 0) {
            Toast.makeText(UploadService.this, getString(R.string.title_no_image_to_upload), Toast.LENGTH_LONG).show();
            return;
        }

        // The notification exists before the batch runs, so the first callback updates an ongoing
        // notification rather than creating one.
        createNotification(title);

        // This blocks the worker thread until every request has completed. IntentService stops
        // once onHandleIntent returns, so the callbacks finish before that.
        GraphRequest.executeBatchAndWait(new GraphRequestBatch(photoRequests));
    }

    /**
     * The upload starts at 15% progress, ongoing and silent, so it cannot be swiped away while
     * requests are pending.
     */
    private void createNotification(String title) {
        notification
                .setContentTitle(getString(R.string.title_post_photo))
                .setContentText(title + " " + getString(R.string.title_is_uploading))
                .setSmallIcon(R.mipmap.ic_launcher_noti)
                .setProgress(100, 15, false)
                .setOngoing(true)
                .setSound(null);

        notificationManager.notify(UPLOAD_NOTIFICATION_ID, notification.build());
    }

    /**
     * Only the title, text, icon and sound change here. The progress bar and ongoing flag stay as
     * the last progress update left them.
     */
    private void updateNotificationError(String error) {
        notification
                .setContentTitle(getString(R.string.title_post_photo))
                .setContentText(error)
                .setSmallIcon(R.mipmap.ic_launcher_noti);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        notification.setSound(alarmSound);

        notificationManager.notify(UPLOAD_NOTIFICATION_ID, notification.build());
    }

    /**
     * Below 100 the notification shows the uploading text, stays ongoing and is silent. At 100 or
     * more it shows the done text, can be dismissed and plays the default notification sound.
     */
    private void updateNotificationProgress(String title, int progress) {
        boolean isOnGoing = true;
        String subTitle = "";

        if (progress < 100) {
            subTitle = title + " " + getString(R.string.title_is_uploading);
        } else {
            subTitle = getString(R.string.title_upload_done);
            isOnGoing = false;
        }

        LogUtils.LOGD("UPLOAD SERVICE PROGRESS:", progress + "");

        notification
                .setContentTitle(getString(R.string.title_post_photo))
                .setContentText(subTitle)
                .setSmallIcon(R.mipmap.ic_launcher_noti)
                .setProgress(100, progress, false)
                .setOngoing(isOnGoing);

        if (progress >= 100) {
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            notification.setSound(alarmSound);
        } else {
            notification.setSound(null);
        }

        notificationManager.notify(UPLOAD_NOTIFICATION_ID, notification.build());
    }

    /**
     * BigDecimal takes the float's exact binary value, and then HALF_UP rounds it to a whole
     * number. For example, 1535.5 becomes 1536 and 1535.4 becomes 1535.
     */
    private int roundHalfUp(float number) {
        BigDecimal bd = new BigDecimal(number);

        bd = bd.setScale(0, BigDecimal.ROUND_HALF_UP);

        LogUtils.LOGD("UploadService", "Round half up:" + bd.intValue());

        return bd.intValue();
    }
}
