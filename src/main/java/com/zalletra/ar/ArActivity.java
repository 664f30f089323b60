/*
 * Hosts an ArFragment under a see-through nav bar and feeds it either one route point or the
 * current entity. In point mode, onCreate resolves the point from the launching intent on a
 * background task. Then, back on the UI thread, it sets the title and pushes the point to the
 * fragment through setupAr. In entity mode, set by the "entity" extra from getIntentForEntity,
 * onCreate skips that fetch, so point stays null and setupAr only builds an ArPlace from
 * EntityRepository.
 */
package com.zalletra.ar;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import bolts.Task;

import com.carlosefonseca.common.CFActivity;
import com.carlosefonseca.common.extensions.ImageViewExtensionsKt;
import com.carlosefonseca.common.utils.CFListUtils;
import com.carlosefonseca.common.utils.TaskUtils;
import com.zalletra.app.BaseApp;
import com.zalletra.app.NavBar;
import com.zalletra.common.ImageCache;
import com.zalletra.content.Content;
import com.zalletra.content.PlaceIntentBuilder;
import com.zalletra.services.Entity;
import com.zalletra.services.EntityRepository;

import java.util.List;

import pt.beware.RouteCore.Point;

/**
 * Shows a single point, or the current entity, in augmented reality.
 * {@link #getIntentForEntity(Context)}
 */
public class ArActivity extends CFActivity implements ArFragment.ARDataSourceDelegate {
    private NavBar navBar;
    /**
     * Set only after the background fetch succeeds, so it is null in entity mode and until the
     * fetch finishes; setupAr checks it for null before use.
     */
    private Point point;
    private boolean displayEntity;

    /**
     * Any content that is not a Content.PointContent throws, which faults the returned task
     * instead of yielding a point.
     */
    public static Task<Point> fetchPointFromIntent(Intent intent) {
        return Task.callInBackground(() -> {
            Content contentFromIntent = PlaceIntentBuilder.getContentFromIntent(intent);
            if (contentFromIntent instanceof Content.PointContent) {
                return ((Content.PointContent) contentFromIntent).getOriginal();
            }
            throw new RuntimeException("Invalid content!");
        });
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.zalletra.R.layout.navbar_fragment);

        navBar = findViewById(com.xtourmaker.latebirds.R.id.navbar);
        navBar.noButtons();
        // Alpha 150 of 255 lets the camera view show through the bar.
        navBar.setBackgroundColor(Color.argb(150, 0, 0, 0));
        navBar.setSpaceOnRight();
        navBar.setBackButton();
        navBar.setBackButtonDrawable(ImageCache.getInstance().getIcon(ImageCache.Icon.CLOSE));
        ImageViewExtensionsKt.tint(navBar.getBackButton(), BaseApp.theme().colorOverImage());

        ArFragment arFragment = new ArFragment();

        // add the fragment
        getSupportFragmentManager().beginTransaction()
                .add(com.zalletra.news.R.id.container, arFragment)
                .commit();

        arFragment.setDelegate(this);

        displayEntity = getIntent().getBooleanExtra("entity", false);
        // Entity mode returns before the point fetch; its data comes only from setupAr's entity
        // branch.
        if (displayEntity) return;

        Task<Point> pointTask = fetchPointFromIntent(getIntent());

        // Runs on the UI thread executor so the title and fragment updates touch views on the main
        // thread; a faulted fetch skips this block and goes to the continueWith at the end of the
        // chain.
        pointTask.onSuccess(it -> {
            point = it.getResult();

            //Safeguard to avoid configuring again an activity that already finished
            if (!isFinishing()) {
                setTitle(point.getName());
                setupAr(arFragment);
            }
            return null;

        }, Task.UI_THREAD_EXECUTOR).continueWith(TaskUtils.LogErrorContinuation);
    }

    /**
     * Mirrors every title into the nav bar too; navBar is assigned in onCreate before any call
     * here can happen.
     */
    @Override public void setTitle(CharSequence title) {
        super.setTitle(title);
        navBar.setTitle(title);
    }

    @Override public ArFragment.ARMode getArMode() {
        return ArFragment.ARMode.MANUAL;
    }

    @Override
    public void setupAr(ArFragment arFragment) {
        // Wraps the single point in a one-element list for the fragment.
        if (point != null) arFragment.setPoints(CFListUtils.list(point));

        if (displayEntity) {
            ArPlace place = new ArPlace();
            Entity entity = EntityRepository.getEntity();
            String name = entity.getName();
            place.setName(name);
            setTitle(name);
            place.setLocation(entity.getLocation());
            // The entity becomes one AR location, named and placed from
            // EntityRepository.getEntity().
            arFragment.setArLocations(CFListUtils.list(place));
        }
    }

    public static Intent getIntentForEntity(Context context) {
        Intent intent = new Intent(context, ArActivity.class);
        // This key must match the one read in onCreate; when it is absent it defaults to false,
        // and the activity then expects point content in the intent.
        intent.putExtra("entity", true);
        return intent;
    }

    /**
     * Always null; points reach the fragment through setPoints in setupAr instead.
     */
    @Override public List<Point> getPoints() {
        return null;
    }

}
