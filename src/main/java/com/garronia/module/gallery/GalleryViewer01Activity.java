/*
 * Displays all images of one gallery category in a swipeable, zoomable viewer with thumbnails.
 * onCreate resolves the category from one of three kinds of extras; when only a uuid is known and
 * the shop version allows it, loadCategory fetches its details first and then calls loadImages,
 * otherwise loadImages runs at once. loadImages fetches the category's images and hands their
 * original URLs to the scroll gallery. closeAction, also used for the back button, decides whether
 * to simply finish or to restart the app from the splash screen when this viewer was opened by
 * reference and is alone in its task.
 */
package com.garronia.module.gallery;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.garronia.app.R;
import com.garronia.helper.GalleryImageLoader;
import com.garronia.model.ApiError;
import com.garronia.model.Gallery;
import com.garronia.model.GalleryCategory;
import com.garronia.single_theme.AbstractFragmentActivity;
import com.garronia.single_theme.SplashActivity;
import com.veinhorn.scrollgalleryview.MediaInfo;
import com.veinhorn.scrollgalleryview.ScrollGalleryView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GalleryViewer01Activity extends AbstractFragmentActivity {
    private ScrollGalleryView galleryView;

    /**
     * Set only when the screen was opened with a "ref_id" extra; closeAction uses it to decide
     * whether a plain finish could leave the app.
     */
    private String refId;
    private GalleryCategory category;

    private void loadCategory() {
        // The fetched category replaces the uuid-only placeholder, so its name can be tracked and
        // later resumes report it too.
        GalleryCategory.fetchByUuid(this, category.getUuid(), screenTag, new GalleryCategory.GalleryCategoryCallback() {
            @Override
            public void onResult(GalleryCategory response, ApiError apiError) {
                if (apiError == null) {
                    category = response;

                    // Analytics is sent here because onResume already ran before the name was
                    // known.
                    if (category != null) {
                        String categoryName = category.getName();

                        if (categoryName != null && !categoryName.equals("")) {
                            trackScreen("Gallery - "+category.getName());
                        }
                    }

                    // display gallery
                    loadImages();
                } else {
                    // On failure the images are never requested and the screen stays open behind
                    // the alert.
                    showAlert(apiError.message);
                }
            }
        });
    }

    private void loadImages() {
        Gallery.fetchByCategory(this, category.getUuid(), screenTag, new Gallery.GalleryListCallback() {
            @Override
            public void onResult(List<Gallery> responses, ApiError apiError) {
                if (apiError != null) {
                    showAlert(apiError.message);
                    return;
                }

                // A null list with no error ends silently, leaving the viewer empty.
                if (responses == null) {
                    return;
                }

                // An empty gallery shows the alert and closes the viewer.
                if (responses.size() == 0) {
                    showAlert("Not found any image in this gallery!");
                    GalleryViewer01Activity.this.finish();
                    return;
                }

                List<MediaInfo> items = new ArrayList<MediaInfo>(responses.size());

                int index = 0;
                while (index < responses.size()) {
                    Gallery gallery = responses.get(index);
                    // Each image is loaded from its original-size URL through the custom loader,
                    // in the order the server returned them.
                    items.add(MediaInfo.mediaLoader(new GalleryImageLoader(gallery.getImage().originalUrl)));
                    index++;
                }

                galleryView = (ScrollGalleryView)findViewById(R.id.scroll_gallery_view);
                // The view is configured only after results arrive, with 100 px thumbnails and
                // zoom enabled.
                galleryView
                        .setThumbnailSize(100)
                        .setZoom(true)
                        .setFragmentManager(getSupportFragmentManager())
                        .addMedia(items);
            }
        });
    }

    public void closeAction(View view) {
        boolean neededClearTop = false;

        // Only a screen opened by "ref_id" needs the task check; any other entry just finishes.
        if (refId != null && !refId.isEmpty()) {
            neededClearTop = true;
        }

        if (neededClearTop) {
            ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);

            boolean canGoBack = true;
            // From Lollipop isTaskRoot answers directly; older versions count the activities in
            // the top running task, where 1 means this is the only one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                canGoBack = !isTaskRoot();
            } else {
                canGoBack = (am.getRunningTasks(10).get(0).numActivities != 1);
            }

            if (!canGoBack) {
                Intent i = new Intent(GalleryViewer01Activity.this, SplashActivity.class);
                // FLAG_ACTIVITY_CLEAR_TASK exists only from API 11, so older versions use the
                // other two flags alone.
                if (Build.VERSION.SDK_INT < 11)
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                else
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);

                return;
            }
        }

        // Reached when there is an activity to return to, or the screen was not opened by
        // reference.
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back is routed through closeAction so it behaves exactly like the close button.
        closeAction(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_viewer_01);

        screenTag = GalleryViewer01Activity.class.getSimpleName();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Extras are checked in order: a full category parcel, then a bare "ref_id", then a
            // layout parameter whose "item" key holds the uuid.
            if (extras.containsKey("category")) {
                category = extras.getParcelable("category");
            } else if (extras.containsKey("ref_id")) {
                category = new GalleryCategory();

                refId = extras.getString("ref_id");
                category.setUuid(extras.getString("ref_id"));
            } else if (extras.containsKey("layout_param")) {
                String layout_param = extras.getString("layout_param");

                try {
                    JSONObject json = new JSONObject(layout_param);

                    category = new GalleryCategory();
                    // optString returns an empty string when "item" is absent, so the fetch then
                    // runs with an empty uuid.
                    category.setUuid(json.optString("item"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // A category known only by uuid has no name, so its details are fetched first when
        // the shop version is at least 8; otherwise the images load directly.
        if (category != null && (category.getName() == null || category.getName().equals("")) && app.shopInfo.version >= 8) {
            // fetch the category details before loading its images
            loadCategory();
        } else if (category != null) {
            // load image
            loadImages();
        } else {
            // Without any usable extras there is nothing to show, so the screen closes
            // immediately.
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Tracking only happens when a name is known; categories fetched by uuid are tracked in
        // loadCategory instead.
        if (category != null) {
            String categoryName =  category.getName();

            if (categoryName != null && !categoryName.equals("")) {
                trackScreen("Gallery - " + category.getName());
            }
        }
    }
}
